// Stand-in for Bamboo's API.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.artifact.ArtifactContext;

public interface BuildContext extends CommonContext {
    ArtifactContext getArtifactContext();
}
