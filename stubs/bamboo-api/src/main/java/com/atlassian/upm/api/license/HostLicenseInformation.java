// Stand-in for Bamboo's API (Atlassian UPM).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.util.Option;

public interface HostLicenseInformation {
    boolean isDataCenter();

    boolean isEvaluation();

    Option<String> hostSen();

    Option<Integer> getEdition();
}
