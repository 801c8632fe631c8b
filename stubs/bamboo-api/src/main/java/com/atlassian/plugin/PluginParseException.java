// Stand-in for Bamboo's API (Atlassian plugins framework).
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
