// Stand-in for Bamboo's API.
package com.atlassian.bamboo.deployments.projects.service;

import com.atlassian.bamboo.deployments.projects.DeploymentProject;

import java.util.List;

public interface DeploymentProjectService {
    List<DeploymentProject> getAllDeploymentProjects();
}
