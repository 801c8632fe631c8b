package net.brataro.atlassian.dry.api;

import java.util.Set;

/*
 * An interface for retrieving static information about a plugin and its host application. Since this information
 * will be different for each plugin you write, you will need to create your own implementation of this within your plugin.
 * 
 */

public interface PluginInfo {
		String getApplicationDisplayName();
		String getApplicationVersion();
		
		String getPluginArtifactId();
		String getPluginGroupId();
		String getPluginKey();
		String getPluginName();
		String getPluginFamilyKey();		
		String getPluginProjectKey();
		String getPluginSettingsNamespace();
		String getPluginServletPath();
		String getPluginVersion();
		
		String getHostIsDataCenter();
		String getHostIsEvaluation();
		String getHostSen();
		String getHostEdition();
		
		// Other plugins whose being enabled counts as a license for this plugin
		Set<WhitelistedPlugin> getLicenseCheckPluginWhitelist();
	
}
