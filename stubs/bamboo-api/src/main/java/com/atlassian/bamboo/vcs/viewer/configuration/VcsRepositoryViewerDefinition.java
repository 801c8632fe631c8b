// Stand-in for Bamboo's API.
package com.atlassian.bamboo.vcs.viewer.configuration;

import java.util.Map;

public interface VcsRepositoryViewerDefinition {
    Map<String, String> getConfiguration();
}
