// Stand-in for Bamboo's API.
package com.atlassian.bamboo.commit;

public interface CommitFile {
    String getName();

    String getRevision();
}
