/*
 * Fixed set of AWS partitions. Each one pairs a lookup key and a display name with the SDK's
 * global Region, the management console and federation sign-in URLs, and a partition key. Lookups
 * go either by key or by partition key; both scan values() in declaration order. Both throw a
 * RuntimeException for an unknown or null argument rather than returning null.
 */
package net.brataro.atlassian.ifaws.ao;

import software.amazon.awssdk.regions.Region;

public enum DefaultCloudProvider {
  AWS("aws", "AWS Standard", Region.AWS_GLOBAL, "https://console.aws.amazon.com/",
      "https://signin.aws.amazon.com/federation", "aws"),
  AWS_US_GOV("aws.us-gov", "AWS GovCloud (US)", Region.AWS_US_GOV_GLOBAL,
      "https://console.amazonaws-us-gov.com/", "https://signin.amazonaws-us-gov.com/federation",
      "aws-us-gov"),
  AWS_CN("aws.cn", "AWS China", Region.AWS_CN_GLOBAL, "https://console.amazonaws.cn/",
      "https://signin.amazonaws.cn/federation", "aws-cn");

  /**
   * Dot-separated key such as "aws.cn", which is distinct from the hyphenated partitionKey such as
   * "aws-cn"; each lookup must be given its matching form.
   */
  private final String key;
  private final String displayName;
  /**
   * The SDK Region that stands for this partition as a whole, not a single regional endpoint.
   */
  private final Region globalRegion;
  private final String managementConsoleURL;
  private final String signinURL;
  private final String partitionKey;

  DefaultCloudProvider(String key, String displayName, Region globalRegion,
      String managementConsoleURL, String signinURL, String partitionKey) {
    this.key = key;
    this.displayName = displayName;
    this.globalRegion = globalRegion;
    this.managementConsoleURL = managementConsoleURL;
    this.signinURL = signinURL;
    this.partitionKey = partitionKey;
  }

  public String getKey() {
    return key;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Region getGlobalRegion() {
    return globalRegion;
  }

  public String getManagementConsoleURL() {
    return managementConsoleURL;
  }

  public String getSigninURL() {
    return signinURL;
  }

  public String getPartitionKey() {
    return partitionKey;
  }

  public static DefaultCloudProvider getByKey(String cloudProviderKey) {
    DefaultCloudProvider match = null;
    for (DefaultCloudProvider defaultCloudProvider : DefaultCloudProvider.values()) {
      // Exact, case-sensitive comparison; "AWS" does not match the key "aws".
      if (defaultCloudProvider.getKey().equals(cloudProviderKey)) {
        match = defaultCloudProvider;
        break;
      }
    }
    if (null == match) {
      throw new RuntimeException("Unknown cloud provider key: " + cloudProviderKey);
    }
    return match;
  }

  public static DefaultCloudProvider getByPartitionKey(String partitionKey) {
    DefaultCloudProvider match = null;
    for (DefaultCloudProvider defaultCloudProvider : DefaultCloudProvider.values()) {
      // Resolves hyphenated names such as "aws-us-gov", so the dotted form "aws.us-gov" is not
      // found here.
      if (defaultCloudProvider.getPartitionKey().equals(partitionKey)) {
        match = defaultCloudProvider;
        break;
      }
    }
    if (null == match) {
      throw new RuntimeException("Unknown partition key: " + partitionKey);
    }
    return match;
  }
}
