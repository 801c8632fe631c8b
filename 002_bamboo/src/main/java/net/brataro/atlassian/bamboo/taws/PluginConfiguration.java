package net.brataro.atlassian.bamboo.taws;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class PluginConfiguration {
    /**
     * Prefix for the settings keys of features.
     */
    private static final String FEATURE_KEY_PREFIX = "features";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginSettings globalPluginSettings;

    public static final String FEATURE_KEY_ENABLE_CHINA_PARTITION = "enableChinaPartition";
    public static final String FEATURE_KEY_ENABLE_GOV_CLOUD = "enableGovCloud";


    public PluginConfiguration(final PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
    }


    /**
     * Checks if a feature is enabled.
     *
     * @param featureKey The key (ID) of the feature to check.
     * @return true if the feature is enabled, false otherwise.
     */
    public boolean isFeatureEnabled(final String featureKey) {
        final String featureSettingsKey = createFeatureSettingsKey(featureKey);
        //noinspection ConstantConditions
        return (null != globalPluginSettings.get(featureSettingsKey));
    }


    /**
     * Enables a feature.
     *
     * @param featureKey The key (ID) of the feature to enable.
     */
    public void enableFeature(final String featureKey) {
        final String featureSettingsKey = createFeatureSettingsKey(featureKey);
        globalPluginSettings.put(featureSettingsKey, "enabled");
    }


    /**
     * Disables a feature.
     *
     * @param featureKey The key (ID) of the feature to disable.
     */
    public void disableFeature(final String featureKey) {
        final String featureSettingsKey = createFeatureSettingsKey(featureKey);
        globalPluginSettings.remove(featureSettingsKey);
    }


    /**
     * Creates the settings key by prepending the base namespace.
     *
     * @param settingsKey The base settings key.
     * @return The full settings key.
     */
    private String createSettingsKey(final String settingsKey) {
        return "net.brataro.atlassian.bamboo.tasks-for-aws".concat(".").concat(settingsKey);
    }


    /**
     * Creates the settings key for a feature by prepending the feature key prefix and the base namespace.
     *
     * @param featureKey The key (ID) of the feature.
     * @return The full settings key for the feature.
     */
    private String createFeatureSettingsKey(final String featureKey) {
        return createSettingsKey(FEATURE_KEY_PREFIX.concat(".").concat(featureKey));
    }


    public boolean isGovCloudEnabled() {
        return isFeatureEnabled(FEATURE_KEY_ENABLE_GOV_CLOUD);
    }

    public boolean isChinaPartitionEnabled() {
        return isFeatureEnabled(FEATURE_KEY_ENABLE_CHINA_PARTITION);
    }

}
