// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable;

public interface VariableContext {
    void addLocalVariable(String key, String value);

    void addResultVariable(String key, String value);
}
