// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plugins.artifact;

import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionContext;
import com.atlassian.bamboo.serialization.WhitelistedSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestedArtifacts implements WhitelistedSerializable {
    private static final long serialVersionUID = 1L;

    private final Map<Integer, List<Request>> requestsByKeyIndex = new HashMap<>();

    public void add(int keyIndex, Request request) {
        requestsByKeyIndex.computeIfAbsent(keyIndex, k -> new ArrayList<>()).add(request);
    }

    public List<Request> getRequestsForKeyIndex(Integer keyIndex) {
        return requestsByKeyIndex.getOrDefault(keyIndex, new ArrayList<>());
    }

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ArtifactDefinitionContext context;
        private final String localPath;

        public Request(ArtifactDefinitionContext context, String localPath) {
            this.context = context;
            this.localPath = localPath;
        }

        public ArtifactDefinitionContext getContext() {
            return context;
        }

        public String getLocalPath() {
            return localPath;
        }
    }
}
