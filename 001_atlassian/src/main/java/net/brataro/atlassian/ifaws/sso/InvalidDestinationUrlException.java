/*
 * Unchecked error for a destination URL that cannot be parsed or lacks a host.
 */
package net.brataro.atlassian.ifaws.sso;

public class InvalidDestinationUrlException extends IllegalArgumentException {
    private static final long serialVersionUID = -4458424963551211364L;
}
