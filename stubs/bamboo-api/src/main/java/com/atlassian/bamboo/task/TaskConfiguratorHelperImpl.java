// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;

import java.util.Map;

public class TaskConfiguratorHelperImpl implements TaskConfiguratorHelper {
    @Override
    public void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params, Iterable<String> keys) {
        for (String key : keys) {
            config.put(key, params.getString(key));
        }
    }

    @Override
    public void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition, Iterable<String> keys) {
        for (String key : keys) {
            context.put(key, taskDefinition.getConfiguration().get(key));
        }
    }
}
