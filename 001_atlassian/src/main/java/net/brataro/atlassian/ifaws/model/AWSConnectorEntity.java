/*
 * Defines the model view of a stored AWS connector: its name, type, scope, linked account, role
 * ARN, external ID, inline IAM policy, managed policy ARNs, maximum session duration, V1 id and
 * groups, plus the long-lived credentials the connector starts from.
 */
package net.brataro.atlassian.ifaws.model;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.sts.model.PolicyDescriptorType;

import java.util.Collection;

import net.brataro.atlassian.ifaws.ao.AWSConnector;
import net.brataro.atlassian.ifaws.ao.AWSConnectorGroup;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;

/**
 * AWSConnectorEntity interface.
 */
public interface AWSConnectorEntity {
    AWSConnector getAWSConnectorEntity();

    String getId();

    String getName();

    void setName(String name);

    String getType();

    /**
     * Expects the exact name of an AWSConnectorType constant; any other name raises
     * IllegalArgumentException.
     */
    void setType(String typeName) throws IllegalArgumentException;

    AWSConnectorScope getScope();

    void setScope(AWSConnectorScope scope);

    /**
     * Returns a model view of the linked account rather than the stored record.
     */
    AWSAccountEntity getAWSAccount();

    void setAWSAccount(AWSAccountEntity awsAccount);

    String getRoleArn();

    void setRoleArn(String roleArn);

    String getExternalId();

    void setExternalId(String externalId);

    String getIAMPolicy();

    void setIAMPolicy(String policy);

    /**
     * Holds the same stored policy ARNs as getIAMPolicyArns, but as parsed objects instead of the
     * JSON string.
     */
    Collection<PolicyDescriptorType> getIAMPolicyArnsCollection();

    void setIAMPolicyArnsCollection(Collection<PolicyDescriptorType> policyArns);

    String getIAMPolicyArns();

    void setIAMPolicyArns(String policyArnsJson);

    Integer getDurationSecondsMax();

    void setDurationSecondsMax(Integer durationSecondsMax);

    int getV1Id();

    void setV1Id(int v1Id);

    AWSConnectorGroup[] getGroups();

    String[] getGroupNames();

    /**
     * Resolves credentials once; getLongLivedCredentialsProvider returns a provider instead.
     */
    @Deprecated
    AwsCredentials getLongLivedCredentials();

    AwsCredentialsProvider getLongLivedCredentialsProvider();

    DefaultCloudProvider getCloudProvider();

    void setTypeFromEnum(AWSConnectorType type);

    AWSConnectorType getTypeAsEnum();

    boolean hasScope(AWSConnectorScope scope);

}
