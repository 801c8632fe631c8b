// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;

import org.dom4j.Element;

public interface TaskModuleDescriptor {
    String getKey();

    void init(Plugin plugin, Element element) throws PluginParseException;
}
