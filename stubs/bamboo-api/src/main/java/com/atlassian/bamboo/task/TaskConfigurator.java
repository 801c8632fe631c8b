// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

public interface TaskConfigurator {
    Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition);

    void populateContextForCreate(Map<String, Object> context);

    void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition);

    void validate(ActionParametersMap params, ErrorCollection errorCollection);
}
