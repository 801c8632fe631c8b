/*
 * Wraps a stored AWSAccount record and forwards each property read and write straight to it, so
 * changes land on that record. Credentials are built on demand by decrypting the stored secret key
 * through the EncryptionHandler from StaticComponentAccessor. Connectors and the cloud provider
 * are derived from the record on each call. Equality and hash code follow the wrapped record.
 */
package net.brataro.atlassian.ifaws.model;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;

import java.util.Objects;

import net.brataro.atlassian.dry.EncryptionFailureException;
import net.brataro.atlassian.dry.StaticComponentAccessor;
import net.brataro.atlassian.ifaws.EncryptionHandler;
import net.brataro.atlassian.ifaws.ao.AWSAccount;
import net.brataro.atlassian.ifaws.ao.AWSConnector;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;

/**
 * AWSAccountEntityImpl class.
 */
public class AWSAccountEntityImpl implements AWSAccountEntity {
    /**
     * Never null; the constructor rejects null with a RuntimeException.
     */
    private final AWSAccount awsAccount;

    public AWSAccountEntityImpl(AWSAccount awsAccount) {
        if (null == awsAccount) {
            throw new RuntimeException("AWSAccountEntity can not be null");
        }

        this.awsAccount = awsAccount;
    }

    /**
     * Decrypts the stored secret key on every call and pairs it with the access key ID as stored;
     * a decryption failure surfaces as EncryptionFailureException, and no credentials are built.
     */
    @Override
    public AwsCredentials getAWSCredentials() throws EncryptionFailureException {
        String decrypted = decryptSecretKey(awsAccount.getAWSSecretKey());
        AwsCredentials credentials = AwsBasicCredentials.create(awsAccount.getAWSAccessKeyId(), decrypted);
        return credentials;
    }

    /**
     * Looks up the provider from the stored key; what an unknown key yields is decided by
     * DefaultCloudProvider.getByKey.
     */
    @Override
    public DefaultCloudProvider getCloudProvider() {
        return DefaultCloudProvider.getByKey(awsAccount.getCloudProviderKey());
    }

    private String decryptSecretKey(String awsSecretKey) throws EncryptionFailureException {
        EncryptionHandler encryptionHandler = StaticComponentAccessor.getEncryptionHandler();

        return encryptionHandler.decryptToString(awsSecretKey);
    }

    @Override
    public String getId() {
        return awsAccount.getId();
    }

    @Override
    public String getName() {
        return awsAccount.getName();
    }

    @Override
    public void setName(String name) {
        awsAccount.setName(name);
    }

    @Override
    public String getAWSAccessKeyId() {
        return awsAccount.getAWSAccessKeyId();
    }

    @Override
    public void setAWSAccessKeyId(String awsAccessKeyId) {
        awsAccount.setAWSAccessKeyId(awsAccessKeyId);
    }

    @Override
    public String getAWSSecretKey() {
        return awsAccount.getAWSSecretKey();
    }

    /**
     * Stores the value as given; getAWSCredentials later runs it through decryption, so it must be
     * in the form the encryption handler can decrypt.
     */
    @Override
    public void setAWSSecretKey(String awsSecretKey) {
        awsAccount.setAWSSecretKey(awsSecretKey);
    }

    @Override
    public String getCloudProviderKey() {
        return awsAccount.getCloudProviderKey();
    }

    @Override
    public void setCloudProviderKey(String cloudProviderKey) {
        awsAccount.setCloudProviderKey(cloudProviderKey);
    }

    @Override
    public int getV1Id() {
        return awsAccount.getV1Id();
    }

    @Override
    public void setV1Id(int v1Id) {
        awsAccount.setV1Id(v1Id);
    }

    /**
     * Builds a fresh array with a new wrapper for each stored connector, keeping their order; no
     * connectors gives an empty array.
     */
    @Override
    public AWSConnectorEntity[] getAWSConnectors() {
        AWSConnector[] aoEntities = awsAccount.getAWSConnectors();
        AWSConnectorEntity[] results = new AWSConnectorEntity[aoEntities.length];

        for (int i = 0; i < aoEntities.length; i++) {
            results[i] = new AWSConnectorEntityImpl(aoEntities[i]);
        }

        return results;
    }

    @Override
    public AWSAccount getAWSAccountEntity() {
        return awsAccount;
    }

    /**
     * Two wrappers are equal when they wrap equal AWSAccount records, so separate wrappers of the
     * same record compare equal; hashCode hashes that same record to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AWSAccountEntityImpl)) {
            return false;
        }

        AWSAccountEntityImpl other = (AWSAccountEntityImpl) obj;

        return awsAccount.equals(other.getAWSAccountEntity());
    }

    @Override
    public int hashCode() {
        return Objects.hash(awsAccount);
    }
}
