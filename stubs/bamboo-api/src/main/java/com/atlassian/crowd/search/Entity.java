// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search;

public enum Entity {
    USER,
    GROUP
}
