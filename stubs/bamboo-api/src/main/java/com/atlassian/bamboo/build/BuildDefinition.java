// Stand-in for Bamboo's API.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.List;

public interface BuildDefinition {
    List<TaskDefinition> getTaskDefinitions();
}
