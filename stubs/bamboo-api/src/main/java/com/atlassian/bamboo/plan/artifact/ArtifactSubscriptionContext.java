// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

public interface ArtifactSubscriptionContext {
    String getDestinationPath();

    ArtifactDefinitionContext getArtifactDefinitionContext();
}
