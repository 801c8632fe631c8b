// Stand-in for Bamboo's API (Atlassian plugins framework).
package com.atlassian.plugin.event;

public interface PluginEventManager {
    void register(Object listener);

    void unregister(Object listener);
}
