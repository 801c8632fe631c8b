/*
 * Seven fixed enum constants with no fields or behavior of their own.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

/**
 * valueOf accepts only these exact mixed-case spellings, such as Enabled.
 */
public enum AWSLambdaEventSourceMappingState {
    Creating,
    Enabled,
    Disabled,
    Enabling,
    Disabling,
    Updating,
    Deleting;
}
