// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import java.util.Map;

public interface TaskDefinition {
    long getId();

    String getPluginKey();

    String getUserDescription();

    boolean isEnabled();

    Map<String, String> getConfiguration();

    void setConfiguration(Map<String, String> configuration);
}
