// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

public interface ImmutableArtifactDefinition {
    long getId();

    String getName();
}
