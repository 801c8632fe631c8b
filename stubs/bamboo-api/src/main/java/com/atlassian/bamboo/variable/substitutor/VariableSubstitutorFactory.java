// Stand-in for Bamboo's API.
package com.atlassian.bamboo.variable.substitutor;

import com.atlassian.bamboo.v2.build.CommonContext;

public interface VariableSubstitutorFactory {
    VariableSubstitutor newSubstitutorForCommonContext(CommonContext commonContext);
}
