// Stand-in for Bamboo's API.
package com.atlassian.bamboo.vcs.viewer.runtime;

import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.vcs.configuration.VcsRepositoryData;

import java.util.Map;
import java.util.stream.Stream;

public interface VcsRepositoryViewer {
    String getWebRepositoryUrlForFile(CommitFile commitFile, VcsRepositoryData vcsRepositoryData);

    String getWebRepositoryUrlForFileDiff(CommitFile commitFile, VcsRepositoryData vcsRepositoryData);

    String getWebRepositoryUrlForFileRevision(CommitFile commitFile, VcsRepositoryData vcsRepositoryData);

    String getWebRepositoryUrlForRevision(String revisionId, VcsRepositoryData vcsRepositoryData);

    Map<String, String> getWebRepositoryUrlForRevisions(Stream<String> revisionIds, VcsRepositoryData vcsRepositoryData);
}
