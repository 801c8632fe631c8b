// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

public interface ArtifactDefinitionManager {
    ArtifactDefinition findArtifactDefinition(long id);
}
