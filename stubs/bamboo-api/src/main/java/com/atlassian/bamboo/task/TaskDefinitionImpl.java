// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TaskDefinitionImpl implements TaskDefinition {
    private final long id;
    private final String pluginKey;
    private final String userDescription;
    private final boolean enabled;
    private Map<String, String> configuration;

    public TaskDefinitionImpl(long id, String pluginKey, String userDescription, boolean enabled,
                              Map<String, String> configuration) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.userDescription = userDescription;
        this.enabled = enabled;
        this.configuration = new HashMap<>(configuration);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public String getUserDescription() {
        return userDescription;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = new HashMap<>(configuration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskDefinition && id == ((TaskDefinition) o).getId()
                && Objects.equals(pluginKey, ((TaskDefinition) o).getPluginKey());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
