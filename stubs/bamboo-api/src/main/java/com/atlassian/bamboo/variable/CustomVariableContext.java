// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable;

import com.atlassian.bamboo.variable.substitutor.VariableSubstitutorFactory;

public interface CustomVariableContext {
    VariableSubstitutorFactory getVariableSubstitutorFactory();

    String substituteString(String stringToSubstitute);

    void addCustomData(String key, String value);
}
