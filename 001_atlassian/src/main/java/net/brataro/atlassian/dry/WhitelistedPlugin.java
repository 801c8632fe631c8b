/*
 * Immutable pair of a plugin key and a license status path. The key is checked for the enabled
 * state during the license check, and the path is relative to the host base URL as joined in
 * PluginDetector.isPluginLicensed.
 */
package net.brataro.atlassian.dry;

/**
 * Represents a whitelisted plugin accepted by 
 * this plugin to pass a license check.
 * 
 * The plugin needs to provide at least a status REST method,
 * which gets called on a HEAD request from this plugin.
 * Returning 402 stands for "Payment required" and therefore indicates
 * that this plugin cannot be used without a valid license.
 */
public class WhitelistedPlugin {
	
	private final String pluginKey;
	private final String licenseStatusUrl;
	
	public WhitelistedPlugin(String pluginKey, String licenseStatusUrl) {
		this.pluginKey = pluginKey;
		this.licenseStatusUrl = licenseStatusUrl;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public String getLicenseStatusUrl() {
		return licenseStatusUrl;
	}
}
