// Stand-in for Bamboo's API (Atlassian plugins framework).
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
