// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable.substitutor;

import com.atlassian.bamboo.variable.VariableDefinitionContext;

import java.util.Map;

public interface VariableSubstitutor {
    String substituteString(String stringToSubstitute);

    Map<String, VariableDefinitionContext> getVariableContexts();
}
