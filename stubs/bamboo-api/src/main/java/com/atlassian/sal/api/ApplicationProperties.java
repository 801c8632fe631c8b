// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getVersion();

    Optional<Path> getSharedHomeDirectory();

    Optional<Path> getLocalHomeDirectory();
}
