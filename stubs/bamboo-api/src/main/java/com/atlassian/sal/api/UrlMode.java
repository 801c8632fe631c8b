// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE,
    RELATIVE
}
