// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan;

public class PlanKeys {
    public static PlanKey getPlanKey(String planKey) {
        return new PlanKey(planKey);
    }
}
