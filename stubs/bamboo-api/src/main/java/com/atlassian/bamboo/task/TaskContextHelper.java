// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;

import java.util.Map;

public class TaskContextHelper {
    public static final String PLAN = "plan";

    public static ImmutablePlan getPlan(Map<String, Object> context) {
        return (ImmutablePlan) context.get(PLAN);
    }
}
