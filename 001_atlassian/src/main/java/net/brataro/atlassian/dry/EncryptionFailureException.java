package net.brataro.atlassian.dry;

/**
 * Exception thrown when encryption is required but fails for some reason.
 * 
 *
 */
public class EncryptionFailureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EncryptionFailureException() {
		super();
	}

	public EncryptionFailureException(final String message) {
		super(message);
	}

	public EncryptionFailureException(final Throwable cause) {
		super(cause);
	}

	public EncryptionFailureException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
