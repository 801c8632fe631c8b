/*
 * The canned ACL names of SDK v1 (CannedAccessControlList), still accepted in task configurations,
 * each with the x-amz-acl header value it stands for.
 */
package net.brataro.atlassian.bamboo.taws.aws;

public enum SdkV1LegacyCannedAccessControlList {
    Private("private"),
    PublicRead("public-read"),
    PublicReadWrite("public-read-write"),
    AuthenticatedRead("authenticated-read"),
    LogDeliveryWrite("log-delivery-write"),
    BucketOwnerRead("bucket-owner-read"),
    BucketOwnerFullControl("bucket-owner-full-control"),
    AwsExecRead("aws-exec-read")
    ;

    private final String cannedAclHeader;

    SdkV1LegacyCannedAccessControlList(String cannedAclHeader) {
        this.cannedAclHeader = cannedAclHeader;
    }

    @Override
    public String toString() {
        return cannedAclHeader;
    }
}
