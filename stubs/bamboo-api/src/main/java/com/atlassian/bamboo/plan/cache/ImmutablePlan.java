// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.cache;

public interface ImmutablePlan {
    String getName();
}
