// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.license;

public interface LicenseHandler {
}
