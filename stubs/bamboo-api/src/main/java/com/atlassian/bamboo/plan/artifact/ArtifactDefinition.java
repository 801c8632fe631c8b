// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

public interface ArtifactDefinition extends ImmutableArtifactDefinition {
}
