// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ArtifactDownloaderTaskConfigurationHelper {
    public static final String SOURCE_PLAN_KEY = "sourcePlanKey";
    public static final String ARTIFACT_ID_PREFIX = "artifactId_";

    public static String getSourcePlanKey(Map<String, String> configuration) {
        return configuration.get(SOURCE_PLAN_KEY);
    }

    public static List<String> getArtifactKeys(Map<String, String> configuration) {
        return configuration.keySet().stream()
                .filter(key -> key.startsWith(ARTIFACT_ID_PREFIX))
                .sorted((a, b) -> Integer.compare(getIndexFromKey(a), getIndexFromKey(b)))
                .collect(Collectors.toList());
    }

    public static int getIndexFromKey(String key) {
        return Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
    }
}
