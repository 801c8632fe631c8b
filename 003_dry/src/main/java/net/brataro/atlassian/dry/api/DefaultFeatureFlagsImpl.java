/*
 * Stores on/off feature flags as the strings "true" or "false" in the host's global plugin
 * settings, under keys built from the plugin's project key. Each of the three public methods turns
 * a feature name into a setting key and then reads or writes that one string value.
 */
package net.brataro.atlassian.dry.api;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public abstract class DefaultFeatureFlagsImpl implements FeatureFlags {
	private static final String FEATURE_KEY_PREFIX = "features";
	private final PluginSettings globalPluginSettings;	
	private final PluginInfo pluginInfo;
	
	
	public DefaultFeatureFlagsImpl(PluginSettingsFactory pluginSettingsFactory, PluginInfo pluginInfo) {
		globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginInfo = pluginInfo;
	}

	@Override
	public boolean isFeatureEnabled(String featureKey) {
	   // A flag that was never written reads as null, and Boolean.parseBoolean(null) is false, so
	   // unknown features count as disabled.
	   String featureSettingKey = createFeatureSettingKey(featureKey);
	   String settingValue = readStringSetting(featureSettingKey);
	   return Boolean.parseBoolean(settingValue);
	}
	
	@Override
	public void enableFeature(String featureKey) {
		String featureSettingKey = createFeatureSettingKey(featureKey);
		writeStringSetting(featureSettingKey, Boolean.TRUE.toString());
	}
	
	@Override
	public void disableFeature(String featureKey) {
		String featureSettingKey = createFeatureSettingKey(featureKey);
		writeStringSetting(featureSettingKey, Boolean.FALSE.toString());
	}
	
	
	
	private String createSettingKey(String settingKey) {
		return pluginInfo.getPluginProjectKey().concat(".").concat(settingKey);
	}
	
	
	private String createFeatureSettingKey(String featureKey) {
		// For project key "DRY" and feature "beta" the setting key is "DRY.features.beta".
		return createSettingKey(FEATURE_KEY_PREFIX.concat(".").concat(featureKey));
	}
	
	private void writeStringSetting(String settingKey, String value) {
		globalPluginSettings.put(settingKey, value);
	}
	

	private String readStringSetting(String settingKey) {
		// The cast holds for values written by this class, because it only ever stores strings.
		return (String) globalPluginSettings.get(settingKey);
	}

}
