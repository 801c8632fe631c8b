// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

import java.util.Collection;

public interface ArtifactContext {
    Collection<ArtifactDefinitionContext> getDefinitionContexts();

    Collection<ArtifactSubscriptionContext> getSubscriptionContexts();
}
