// Stand-in for Bamboo's API.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.variable.VariableContext;

import java.util.List;

public interface CommonContext {
    VariableContext getVariableContext();

    List<RuntimeTaskDefinition> getRuntimeTaskDefinitions();
}
