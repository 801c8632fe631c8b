// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan.artifact;

import java.util.Set;

public interface ArtifactDefinitionContext {
    long getId();

    String getLocation();

    String getCopyPattern();

    Set<String> getCopyPatterns();
}
