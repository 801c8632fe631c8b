/*
 * External sources of AWS credentials that a placeholder account can stand for. Each type names the
 * plugin setting holding its placeholder account id, the placeholder account's name and the dummy
 * value stored as that account's keys.
 */
package net.brataro.atlassian.ifaws.model;

public enum ExternalCredentialsProviderType {
    IAMRoleForEC2AndECS("iamRoleForEC2PlaceholderAccountId", "IAM Role for EC2 / ECS", "IAM_ROLE_FOR_EC2_AND_ECS"),
    WebIdentityToken("webIdentityTokenPlaceholderAccountId", "Web Identity Token", "WEB_IDENTITY_TOKEN");

    private final String placeholderAccountIdKey;
    private final String placeholderAccountName;
    private final String placeholderAccountKeyPlaceholder;

    ExternalCredentialsProviderType(String placeholderAccountIdKey, String placeholderAccountName, String placeholderAccountKeyPlaceholder) {
        this.placeholderAccountIdKey = placeholderAccountIdKey;
        this.placeholderAccountName = placeholderAccountName;
        this.placeholderAccountKeyPlaceholder = placeholderAccountKeyPlaceholder;
    }

    public String getPlaceholderAccountIdKey() {
        return placeholderAccountIdKey;
    }

    public String getPlaceholderAccountName() {
        return placeholderAccountName;
    }

    public String getPlaceholderAccountKeyPlaceholder() {
        return placeholderAccountKeyPlaceholder;
    }
}
