// Stand-in for Bamboo's API.
package com.atlassian.bamboo.deployments;

import com.atlassian.bamboo.deployments.environments.Environment;

import java.util.Map;

public class DeploymentTaskContextHelper {
    public static final String ENVIRONMENT = "environment";

    public static Environment getEnvironment(Map<String, Object> context) {
        return (Environment) context.get(ENVIRONMENT);
    }
}
