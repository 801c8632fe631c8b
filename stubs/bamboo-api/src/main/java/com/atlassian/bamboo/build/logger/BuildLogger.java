// Stand-in for Bamboo's API.
package com.atlassian.bamboo.build.logger;

public interface BuildLogger {
    String addBuildLogEntry(String logString);

    String addErrorLogEntry(String logString);

    void addErrorLogEntry(String logString, Throwable e);
}
