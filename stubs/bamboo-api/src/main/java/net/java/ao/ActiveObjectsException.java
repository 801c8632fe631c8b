// Stand-in for Atlassian Active Objects' API (not in the net.java.ao 0.8.2 jar).
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
