/*
 * Defines the model view of a stored AWS account: its name, access key ID, secret key in stored
 * form, cloud provider key and V1 id, plus its connectors and the credentials derived from the
 * stored keys. getAWSAccountEntity exposes the underlying stored AWSAccount record.
 */
package net.brataro.atlassian.ifaws.model;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

import net.brataro.atlassian.dry.EncryptionFailureException;
import net.brataro.atlassian.ifaws.ao.AWSAccount;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;

/**
 * AWSAccountEntity interface.
 */
public interface AWSAccountEntity {
    AWSAccount getAWSAccountEntity();

    String getId();

    String getName();

    void setName(String name);

    String getAWSAccessKeyId();

    void setAWSAccessKeyId(String awsAccessKeyId);

    String getAWSSecretKey();

    void setAWSSecretKey(String awsSecretKey);

    String getCloudProviderKey();

    void setCloudProviderKey(String cloudProviderKey);

    int getV1Id();

    void setV1Id(int v1Id);

    AWSConnectorEntity[] getAWSConnectors();

    AwsCredentials getAWSCredentials() throws EncryptionFailureException;

    DefaultCloudProvider getCloudProvider();
}
