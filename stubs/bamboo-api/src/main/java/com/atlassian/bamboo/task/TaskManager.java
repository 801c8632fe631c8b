// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

public interface TaskManager {
    TaskModuleDescriptor getTaskDescriptor(String fullyQualifiedTaskKey);
}
