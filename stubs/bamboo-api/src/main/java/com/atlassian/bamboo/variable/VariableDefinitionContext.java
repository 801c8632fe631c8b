// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable;

public interface VariableDefinitionContext {
    String getValue();
}
