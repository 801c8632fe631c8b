package net.brataro.atlassian.dry;

/**
 * Exception thrown when a request parameter is invalid.
 */
public class ParameterValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParameterValidationException(final String message) {
		super(message);
	}
}
