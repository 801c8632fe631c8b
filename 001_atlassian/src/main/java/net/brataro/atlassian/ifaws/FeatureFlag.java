package net.brataro.atlassian.ifaws;

/**
 * Optional features that an administrator can switch on or off.
 */
public enum FeatureFlag {
    ENABLE_GOV_CLOUD("enableGovCloud"),
    ENABLE_CHINA_PARTITION("enableChinaPartition"),
    DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE("disableImplicitAdminConnectorUsage"),
    ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT("enableRestrictedAdminConnectorManagement");

    private final String key;

    FeatureFlag(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
