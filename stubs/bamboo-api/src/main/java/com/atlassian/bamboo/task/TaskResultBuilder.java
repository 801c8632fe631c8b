// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
    private TaskState taskState = TaskState.SUCCESS;

    private TaskResultBuilder() {
    }

    public static TaskResultBuilder newBuilder(CommonTaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success() {
        taskState = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResultBuilder failedWithError() {
        taskState = TaskState.ERROR;
        return this;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public TaskResult build() {
        final TaskState state = taskState;
        return new TaskResult() {
            @Override
            public TaskState getTaskState() {
                return state;
            }

            @Override
            public String toString() {
                return state.name();
            }
        };
    }
}
