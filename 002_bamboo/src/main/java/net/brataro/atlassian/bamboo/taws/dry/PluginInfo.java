/*
 * Reports the host application's name and version and this plugin's name and version. The plugin
 * is looked up once, at construction, by a key built from the group and artifact IDs. Application
 * values are read from ApplicationProperties on each call.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;

public class PluginInfo {
    public static final String PLUGIN_GROUP_ID = "net.brataro.atlassian.bamboo";
    public static final String PLUGIN_ARTIFACT_ID = "tasks-for-aws";
    /**
     * The key joins the group and artifact IDs with a dot. LicenseHelper also puts it into the
     * plugin-manager link.
     */
    public static final String PLUGIN_KEY = PLUGIN_GROUP_ID + "." + PLUGIN_ARTIFACT_ID;
    
    private final ApplicationProperties applicationProperties;
    private final Plugin plugin;

    public PluginInfo(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
        this.applicationProperties = applicationProperties;
        this.plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
    }
    
    public String getApplicationName() {
        return applicationProperties.getDisplayName();
    }
    
    public String getApplicationVersion() {
        return applicationProperties.getVersion();
    }
    
    public String getPluginName() {
        return plugin.getName();
    }
    
    public String getPluginVersion() {
        return plugin.getPluginInformation().getVersion();
    }
}
