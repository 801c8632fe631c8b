// Stand-in for Bamboo's API.
package com.atlassian.bamboo.deployments.environments.service;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.Map;

public interface EnvironmentTaskService {
    TaskDefinition editTask(long environmentId, long taskId, String userDescription, boolean isEnabled,
                            Map<String, String> configuration);
}
