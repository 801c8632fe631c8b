// Stand-in for Bamboo's API (Atlassian web resources).
package com.atlassian.webresource.api;

public enum UrlMode {
    ABSOLUTE,
    RELATIVE
}
