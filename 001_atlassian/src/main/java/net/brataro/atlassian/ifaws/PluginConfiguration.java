package net.brataro.atlassian.ifaws;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashSet;
import java.util.Set;

import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.dry.WhitelistedPlugin;

/**
 * Feature flags and string settings of the plugin, kept in the global plugin settings under the plugin's namespace.
 */
public class PluginConfiguration {
    private static final String FEATURE_KEY_PREFIX = "features";

    private final PluginSettings globalPluginSettings;

    public PluginConfiguration(final PluginSettingsFactory pluginSettingsFactory) {
        this.globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * @return plugins whose enabled state counts as a valid license (none)
     */
    public static Set<WhitelistedPlugin> getLicenseCheckPluginWhitelist() {
        return new HashSet<WhitelistedPlugin>();
    }

    public boolean isFeatureEnabled(final FeatureFlag featureFlag) {
        return null != globalPluginSettings.get(createFeatureSettingsKey(featureFlag));
    }

    public void enableFeature(final FeatureFlag featureFlag) {
        globalPluginSettings.put(createFeatureSettingsKey(featureFlag), "enabled");
    }

    public void disableFeature(final FeatureFlag featureFlag) {
        globalPluginSettings.remove(createFeatureSettingsKey(featureFlag));
    }

    /**
     * @return the stored value, or null if unset
     */
    public String readStringSetting(final String key) {
        return (String) globalPluginSettings.get(createSettingsKey(key));
    }

    public void writeStringSetting(final String key, final String value) {
        globalPluginSettings.put(createSettingsKey(key), value);
    }

    private String createSettingsKey(final String settingsKey) {
        return PluginInfo.PLUGIN_SETTINGS_NAMESPACE.concat(".").concat(settingsKey);
    }

    private String createFeatureSettingsKey(final FeatureFlag featureFlag) {
        return createSettingsKey(FEATURE_KEY_PREFIX.concat(".").concat(featureFlag.getKey()));
    }
}
