package net.brataro.atlassian.ifaws.api;

/**
 * Exception thrown when the requesting user may not access a connector.
 */
public class NotAuthorizedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(final String message) {
		super(message);
	}
}
