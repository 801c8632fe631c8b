// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.message;

public interface Message {
}
