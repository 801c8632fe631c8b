// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable;

public interface VariableDefinition {
    String getValue();
}
