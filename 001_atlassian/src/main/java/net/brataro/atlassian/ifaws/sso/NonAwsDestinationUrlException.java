/*
 * Unchecked error for a destination whose host matches no provider's console host.
 */
package net.brataro.atlassian.ifaws.sso;

public class NonAwsDestinationUrlException extends IllegalArgumentException {
    private static final long serialVersionUID = 2794671121765468655L;
}
