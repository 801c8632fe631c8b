/*
 * Unchecked error for a redirect request whose connector id is blank.
 */
package net.brataro.atlassian.ifaws.sso;

public class MissingConnectorIdException extends IllegalArgumentException {
    private static final long serialVersionUID = -6066846588608289000L;
}
