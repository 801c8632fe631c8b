// Stand-in for Bamboo's API.
package com.atlassian.bamboo.build;

public interface BuildDefinitionManager {
    void savePlanAndDefinition(Job job, BuildDefinition buildDefinition);
}
