// Stand-in for Bamboo's API.
package com.atlassian.bamboo.vcs.viewer.configurator;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.vcs.viewer.configuration.VcsRepositoryViewerDefinition;

import java.util.Map;

public interface VcsRepositoryViewerConfigurator {
    void populateContextForCreate(Map<String, Object> context);

    void populateContextForEdit(Map<String, Object> context, VcsRepositoryViewerDefinition vcsRepositoryViewerDefinition);

    void populateContextForView(Map<String, Object> context, VcsRepositoryViewerDefinition vcsRepositoryViewerDefinition);

    void validate(ActionParametersMap actionParametersMap, ErrorCollection errorCollection);

    Map<String, String> generateConfigMap(ActionParametersMap actionParametersMap,
                                          VcsRepositoryViewerDefinition previousViewerDefinition);
}
