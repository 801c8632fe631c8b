// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

public interface ImmutableArtifactSubscription {
    String getName();

    ImmutableArtifactDefinition getArtifactDefinition();
}
