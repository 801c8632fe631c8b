/*
 * Pairs another plugin's key, which LicenseCheck tests for being enabled, with a path that
 * PluginDetector.isPluginLicensed can probe.
 */
package net.brataro.atlassian.dry.api;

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
