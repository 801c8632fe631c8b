/*
 * Unchecked error raised when no credentials exist for a connector id; the caller supplies the
 * message.
 */
package net.brataro.atlassian.ifaws.sso;

public class UnknownConnectorIdException extends IllegalArgumentException {
    private static final long serialVersionUID = 2856735747686359284L;

    public UnknownConnectorIdException(String message) {
        super(message);
    }
}
