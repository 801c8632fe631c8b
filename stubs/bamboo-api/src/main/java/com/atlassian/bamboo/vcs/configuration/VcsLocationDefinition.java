// Stand-in for Bamboo's API.
package com.atlassian.bamboo.vcs.configuration;

import java.util.Map;

public interface VcsLocationDefinition {
    Map<String, String> getConfiguration();
}
