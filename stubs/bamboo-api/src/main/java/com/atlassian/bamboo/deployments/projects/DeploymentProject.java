// Stand-in for Bamboo's API.
package com.atlassian.bamboo.deployments.projects;

import com.atlassian.bamboo.deployments.environments.Environment;

import java.util.List;

public interface DeploymentProject {
    List<Environment> getEnvironments();
}
