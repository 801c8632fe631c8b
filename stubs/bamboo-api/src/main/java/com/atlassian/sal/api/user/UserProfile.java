// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getUsername();
}
