/*
 * Wraps a stored AWSConnector record and forwards its properties to it, converting some on the
 * way. The type is kept as an enum constant's name, and managed policy ARNs as JSON parsed and
 * serialized by IAMPolicyValidator. The linked account is rewrapped as an AWSAccountEntityImpl on
 * each call. Long-lived credentials come from the external credentials provider of
 * ExternalCredentialsProviderService for a placeholder account, and from the account's decrypted
 * access keys for any other account.
 */
package net.brataro.atlassian.ifaws.model;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.sts.model.PolicyDescriptorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.brataro.atlassian.ifaws.IAMPolicyValidator;
import net.brataro.atlassian.ifaws.ao.AWSConnector;
import net.brataro.atlassian.ifaws.ao.AWSConnectorGroup;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;

/**
 * AWSConnectorEntityImpl class.
 */
public class AWSConnectorEntityImpl implements AWSConnectorEntity {
    /**
     * Never null; the constructor rejects null with a RuntimeException.
     */
    private final AWSConnector awsConnector;

    public AWSConnectorEntityImpl(AWSConnector awsConnector) {
        if (null == awsConnector) {
            throw new RuntimeException("AWSConnectorEntity can not be null");
        }
        this.awsConnector = awsConnector;
    }

    @Override
    public AwsCredentials getLongLivedCredentials() {
        // For a placeholder account, credentials come from its external credentials provider
        // and are resolved once, at this call; otherwise the stored keys are decrypted.
        if (ExternalCredentialsProviderService.isPlaceholderAccount(getAWSAccount())) {
            AwsCredentialsProvider provider = ExternalCredentialsProviderService.
                    getExternalCredentialsProvider(getAWSAccount());
            AwsCredentials credentials = provider.resolveCredentials();
            return credentials;
        }

        return getAWSAccount().getAWSCredentials();
    }

    @Override
    public AwsCredentialsProvider getLongLivedCredentialsProvider() {
        // A placeholder account gets the live provider, which can supply new credentials later.
        // Any other account gets a static provider holding keys decrypted now, so picking up a
        // later key change needs a new call.
        if (ExternalCredentialsProviderService.isPlaceholderAccount(getAWSAccount())) {
            return ExternalCredentialsProviderService.getExternalCredentialsProvider(getAWSAccount());
        }

        AwsCredentials credentials = getAWSAccount().getAWSCredentials();
        return StaticCredentialsProvider.create(credentials);
    }

    @Override
    public String[] getGroupNames() {
        AWSConnectorGroup[] groups = awsConnector.getGroups();
        List<String> groupNames = new ArrayList<>();
        // Names follow the order of the stored groups; no groups gives an empty array.
        for (AWSConnectorGroup group : groups) {
            groupNames.add(group.getName());
        }
        return groupNames.toArray(new String[groupNames.size()]);
    }

    @Override
    public void setType(String typeName) throws IllegalArgumentException {
        // valueOf is exact and case-sensitive, so an unknown name throws IllegalArgumentException
        // and nothing is stored.
        AWSConnectorType type = AWSConnectorType.valueOf(typeName);
        setTypeFromEnum(type);
    }

    @Override
    public void setTypeFromEnum(AWSConnectorType type) {
        // Persists the constant's name, which getTypeAsEnum turns back into the constant.
        awsConnector.setType(type.name());
    }

    @Override
    public AWSConnectorType getTypeAsEnum() {
        // Throws IllegalArgumentException if the stored string is not a constant name.
        return AWSConnectorType.valueOf(awsConnector.getType());
    }

    @Override
    public boolean hasScope(AWSConnectorScope scope) {
        // Compares with ==, so a null argument matches a connector whose scope is unset.
        return awsConnector.getScope() == scope;
    }

    @Override
    public DefaultCloudProvider getCloudProvider() {
        if (null != getAWSAccount()) {
            return getAWSAccount().getCloudProvider();
        }
        return null;
    }

    @Override
    public String getId() {
        return awsConnector.getId();
    }

    @Override
    public String getName() {
        return awsConnector.getName();
    }

    @Override
    public void setName(String name) {
        awsConnector.setName(name);
    }

    @Override
    public String getType() {
        return awsConnector.getType();
    }

    @Override
    public AWSConnectorScope getScope() {
        return awsConnector.getScope();
    }

    @Override
    public void setScope(AWSConnectorScope scope) {
        awsConnector.setScope(scope);
    }

    @Override
    public AWSAccountEntity getAWSAccount() {
        // Builds a new wrapper on every call from the linked record; if no record is linked, the
        // wrapper's constructor throws RuntimeException.
        return new AWSAccountEntityImpl(awsConnector.getAWSAccount());
    }

    @Override
    public void setAWSAccount(AWSAccountEntity awsAccount) {
        // Stores the underlying record, not the wrapper.
        awsConnector.setAWSAccount(awsAccount.getAWSAccountEntity());
    }

    @Override
    public String getRoleArn() {
        return awsConnector.getRoleArn();
    }

    @Override
    public void setRoleArn(String roleArn) {
        awsConnector.setRoleArn(roleArn);
    }

    @Override
    public String getExternalId() {
        return awsConnector.getExternalId();
    }

    @Override
    public void setExternalId(String externalId) {
        awsConnector.setExternalId(externalId);
    }

    @Override
    public String getIAMPolicy() {
        return awsConnector.getIAMPolicy();
    }
    @Override
    public void setIAMPolicy(String policy) {
        awsConnector.setIAMPolicy(policy);
    }

    @Override
    public Collection<PolicyDescriptorType> getIAMPolicyArnsCollection() {
        String policyArnsJson = awsConnector.getIAMPolicyArns();
        // Parsed from the stored JSON on each call; to persist a changed collection, pass it to
        // setIAMPolicyArnsCollection, which serializes it back.
        Collection<PolicyDescriptorType> parsedJson = IAMPolicyValidator.parsePolicyArns(policyArnsJson);

        return parsedJson;
    }
    @Override
    public void setIAMPolicyArnsCollection(Collection<PolicyDescriptorType> policyArns) {
        String policyArnsJson = IAMPolicyValidator.serializePolicyArns(policyArns);

        awsConnector.setIAMPolicyArns(policyArnsJson);
    }

    @Override
    public String getIAMPolicyArns() {
        return awsConnector.getIAMPolicyArns();
    }

    @Override
    public void setIAMPolicyArns(String policyArnsJson) {
        // parsed only to validate the JSON before it is stored
        IAMPolicyValidator.parsePolicyArns(policyArnsJson);
        // Reached only when the parse above returned without throwing, so a string it rejects
        // leaves the stored value unchanged.
        awsConnector.setIAMPolicyArns(policyArnsJson);
    }
    @Override
    public Integer getDurationSecondsMax() {
        return awsConnector.getDurationSecondsMax();
    }

    @Override
    public void setDurationSecondsMax(Integer durationSecondsMax) {
        awsConnector.setDurationSecondsMax(durationSecondsMax);
    }

    @Override
    public int getV1Id() {
        return awsConnector.getV1Id();
    }

    @Override
    public void setV1Id(int v1Id) {
        awsConnector.setV1Id(v1Id);
    }

    @Override
    public AWSConnectorGroup[] getGroups() {
        return awsConnector.getGroups();
    }

    @Override
    public AWSConnector getAWSConnectorEntity() {
        return awsConnector;
    }

    /**
     * Equality and hashCode both follow the wrapped AWSConnector record, so two wrappers of the
     * same record are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AWSConnectorEntityImpl)) {
            return false;
        }

        AWSConnectorEntityImpl other = (AWSConnectorEntityImpl) obj;

        return awsConnector.equals(other.getAWSConnectorEntity());
    }

    @Override
    public int hashCode() {
        return Objects.hash(awsConnector);
    }
}
