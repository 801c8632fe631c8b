// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
