// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan;

import java.util.List;

public interface PlanManager {
    List<TopLevelPlan> getAllPlansUnrestricted();
}
