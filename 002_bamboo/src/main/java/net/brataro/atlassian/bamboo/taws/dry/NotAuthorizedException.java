/*
 * Unchecked exception for a request the current user may not make; the REST layer answers it
 * with 403.
 */
package net.brataro.atlassian.bamboo.taws.dry;

public class NotAuthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException(String message) {
        super(message);
    }
}
