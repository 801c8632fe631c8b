// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

public interface CommonTaskType {
    TaskResult execute(CommonTaskContext taskContext) throws TaskException;
}
