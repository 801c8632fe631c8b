// Stand-in for Bamboo's API.
package com.atlassian.bamboo.deployments.environments;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.List;

public interface Environment {
    long getId();

    List<TaskDefinition> getTaskDefinitions();
}
