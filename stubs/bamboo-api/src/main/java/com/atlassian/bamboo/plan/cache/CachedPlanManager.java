// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;

public interface CachedPlanManager {
    ImmutablePlan getPlanByKey(PlanKey planKey);
}
