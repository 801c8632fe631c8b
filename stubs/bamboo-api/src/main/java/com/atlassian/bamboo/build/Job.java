// Stand-in for Bamboo's API.
package com.atlassian.bamboo.build;

public interface Job {
    BuildDefinition getBuildDefinition();
}
