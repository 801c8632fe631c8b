// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebSudoSessionException(String message) {
        super(message);
    }
}
