// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.build.Job;

import java.util.List;

public interface TopLevelPlan {
    List<Job> getAllJobs();
}
