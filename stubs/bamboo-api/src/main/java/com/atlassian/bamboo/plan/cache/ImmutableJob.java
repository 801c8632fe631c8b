// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactSubscription;

import java.util.List;

public interface ImmutableJob extends ImmutablePlan {
    List<ImmutableArtifactSubscription> getArtifactSubscriptions();

    List<ImmutableArtifactDefinition> getArtifactDefinitions();

    BuildDefinition getBuildDefinition();
}
