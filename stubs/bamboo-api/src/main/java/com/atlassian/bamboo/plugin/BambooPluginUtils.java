// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plugin;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.function.Predicate;

public class BambooPluginUtils {
    public static Predicate<TaskDefinition> pluginKeyEquals(String pluginKey) {
        return taskDefinition -> pluginKey.equals(taskDefinition.getPluginKey());
    }
}
