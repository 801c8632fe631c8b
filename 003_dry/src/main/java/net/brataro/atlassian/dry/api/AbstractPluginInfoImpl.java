/*
 * Supplies most of the PluginInfo answers for a plugin, leaving subclasses to give the group id,
 * the artifact id and the project key. The plugin key is built from the two ids and is used in the
 * constructor to look up the Plugin object, and later name and version answers come from that
 * object. Application name and version come from ApplicationProperties, and license facts come
 * from UPM's host license information. Several values are chained: the servlet path is built from
 * the family key, the family key defaults to the plugin key, and the settings namespace is built
 * from the project key.
 */
package net.brataro.atlassian.dry.api;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractPluginInfoImpl implements PluginInfo {	
	
	private static final String PLUGIN_SETTINGS_NAMESPACE_PREFIX = "net.brataro.";
	private final ApplicationProperties applicationProperties;
	private final Plugin plugin;
	private final HostLicenseInformation hostLicenseInformation;
	
	
	public AbstractPluginInfoImpl(
			ApplicationProperties applicationProperties,
			PluginAccessor pluginAccessor,
			HostLicenseInformation upmHostLicenseInformation,
			LicenseHandler licenseHandler) {
		this.applicationProperties = applicationProperties;
		// getPluginKey calls the abstract id getters from inside this constructor, so subclass
		// overrides run before the subclass's own fields are set; they should return constants.
		plugin = pluginAccessor.getPlugin(getPluginKey());
		hostLicenseInformation = upmHostLicenseInformation;
	}


	// ===============================================================================
	// Implementing methods for the PluginInfo interface
	
	@Override public String getApplicationDisplayName() {
		return applicationProperties.getDisplayName();
	}


	@Override public String getApplicationVersion() {
		return applicationProperties.getVersion();
	}


	@Override public abstract String getPluginArtifactId();

	
	@Override public abstract String getPluginGroupId();
	

	
	
	@Override public String getPluginKey() {
		// Joins group id and artifact id with a dot; for example, group "net.brataro" and artifact
		// "dry" give "net.brataro.dry".
		return getPluginGroupId() + "." + getPluginArtifactId();
	}

	
	@Override public String getPluginName() {
		return plugin.getName();
	}
	

	@Override public String getPluginServletPath() {
		// With the default family key this is "/plugins/servlet/" followed by the plugin key; a
		// subclass that overrides getPluginFamilyKey changes this path as well.
		return "/plugins/servlet/" + getPluginFamilyKey();
	}
	

	@Override public String getPluginVersion() {
		// Returns null rather than throwing when the plugin carries no PluginInformation.
		PluginInformation pluginInformation = plugin.getPluginInformation();
		if (null != pluginInformation) {
			return pluginInformation.getVersion();
		}
		return null;
		
	}


	@Override public String getHostIsDataCenter() {
		// The boolean is returned as the string "true" or "false", which keeps every host field in
		// PluginInfoDTO a string.
		return String.valueOf(hostLicenseInformation.isDataCenter());
	}
	
	@Override public String getHostIsEvaluation() {
		return String.valueOf(hostLicenseInformation.isEvaluation());
	}	

	@Override public String getHostSen() {
		// hostSen is an Option: when it is empty the literal "unknown" is returned, and otherwise
		// its toString is returned.
		return hostLicenseInformation.hostSen().map(i -> i.toString()).getOrElse("unknown");
	}
	
	@Override public String getHostEdition() {
		// An empty edition is reported as the literal "unlimited".
		return hostLicenseInformation.getEdition().map(i -> i.toString()).getOrElse("unlimited");
	}
	
	@Override public String getPluginFamilyKey() {
		return getPluginKey();
	}
	
	
	@Override public String getPluginSettingsNamespace() {
		// Project key "DRY" gives "net.brataro.dry"; getPluginProjectKey must not return null
		// here.
		return PLUGIN_SETTINGS_NAMESPACE_PREFIX + getPluginProjectKey().toLowerCase();
	}
	
	@Override public Set<WhitelistedPlugin> getLicenseCheckPluginWhitelist() {
		// The set is empty unless a subclass overrides this, so LicenseCheck finds no indirect
		// license by default; each call returns a new mutable set.
		Set<WhitelistedPlugin> whitelist = new HashSet<WhitelistedPlugin>();
		return whitelist;
	}

}
