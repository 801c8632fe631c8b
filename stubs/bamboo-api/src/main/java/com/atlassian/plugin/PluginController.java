// Stand-in for Bamboo's API (Atlassian plugins framework).
package com.atlassian.plugin;

public interface PluginController {
}
