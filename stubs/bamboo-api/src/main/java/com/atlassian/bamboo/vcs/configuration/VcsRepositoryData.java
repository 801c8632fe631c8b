// Stand-in for Bamboo's API.
package com.atlassian.bamboo.vcs.configuration;

import com.atlassian.bamboo.vcs.viewer.configuration.VcsRepositoryViewerDefinition;

public interface VcsRepositoryData {
    String getPluginKey();

    VcsLocationDefinition getVcsLocation();

    VcsRepositoryViewerDefinition getViewerConfiguration();
}
