/*
 * Enumerates presign request methods; GET is the sole constant.
 */
package net.brataro.atlassian.bamboo.taws.aws;

public enum S3PresignMethod
{
    GET;
}
