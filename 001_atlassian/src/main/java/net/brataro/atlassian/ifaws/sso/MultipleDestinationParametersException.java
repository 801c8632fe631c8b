/*
 * Unchecked argument error with no message or state of its own.
 */
package net.brataro.atlassian.ifaws.sso;

public class MultipleDestinationParametersException extends IllegalArgumentException {
    private static final long serialVersionUID = 1176798535719602539L;
}
