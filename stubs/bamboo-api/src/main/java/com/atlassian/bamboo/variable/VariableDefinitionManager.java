// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable;

public interface VariableDefinitionManager {
    VariableDefinition getGlobalVariableByKey(String key);
}
