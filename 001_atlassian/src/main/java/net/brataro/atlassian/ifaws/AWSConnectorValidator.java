package net.brataro.atlassian.ifaws;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation service for AWSConnectorEntity properties collections.
 */
public class AWSConnectorValidator {

    private static final Logger log =
            LoggerFactory.getLogger(AWSConnectorValidator.class);

    private static final int ROLE_ARN_LENGTH_MAX = 2048;
    private static final int ROLE_ARN_LENGTH_MIN = 2;
    private static final int EXTERNAL_ID_LENGTH_MAX = 96;
    private static final int EXTERNAL_ID_LENGTH_MIN = 2;

    private final I18nResolver i18n;
    private final AWSConnectorPersistenceService awsConnectorPersistenceService;
    private final AWSAccountPersistenceService awsAccountPersistenceService;
    private final ExternalCredentialsProviderService externalCredentialsProviderService;

    public AWSConnectorValidator(I18nResolver i18n,
                                 AWSConnectorPersistenceService awsConnectorPersistenceService,
                                 AWSAccountPersistenceService awsAccountPersistenceService,
                                 ExternalCredentialsProviderService externalCredentialsProviderService) {
        this.i18n = i18n;
        this.awsConnectorPersistenceService = awsConnectorPersistenceService;
        this.awsAccountPersistenceService = awsAccountPersistenceService;
        this.externalCredentialsProviderService = externalCredentialsProviderService;
    }

    /**
     * Validate the provided value map for completeness and & internal consistency.
     *
     * Note that values and/or fields not applicable to the AWSConnectorType of the connector properties given may fail this validation.
     *
     * NOTE2: to remove non applicable entries from the map, use validateValueMapRemovingNonApplicableEntries()
     */
    public AWSConnectorValidationResult validateValueMap(Map<String,Object> awsConnectorProperties, Boolean isAddNew, boolean allowNoIamPolicies) {
        return validateValueMap(awsConnectorProperties, isAddNew, allowNoIamPolicies, false);
    }

    /**
     * Validate the provided value map for completeness and & internal consistency, and remove extraneous entries for the AWSConnectorType given.
     *
     * Note that values and/or fields not applicable to the AWSConnectorType of the connector properties given may fail this validation.
     * Unlike validateValueMap(), this validation will fix extraneous fields rather than remain in a valid/invalid state.
     */
    public AWSConnectorValidationResult validateValueMapRemovingNonApplicableEntries(Map<String,Object> awsConnectorProperties, Boolean isAddNew, boolean allowNoIamPolicies) {
        return validateValueMap(awsConnectorProperties, isAddNew, allowNoIamPolicies, true);
    }

    /**
     * Validate the provided value map for completeness and internal consistency, optionally removing extraneous entries for
     * the AWSConnectorType given.
     *
     * Note that values and/or fields not applicable to the AWSConnectorType of the connector properties given may fail this validation.
     */
    private AWSConnectorValidationResult validateValueMap(Map<String,Object> awsConnectorProperties, Boolean isAddNew, boolean allowNoIamPolicies, boolean removeNonApplicableEntries) {

        AWSConnectorValidationResult validationResult = new AWSConnectorValidationResult();

        // Basic validation checks
        validateAWSAccount(awsConnectorProperties, validationResult);
        validateName(awsConnectorProperties, validationResult);
        validateType(awsConnectorProperties, validationResult);
        validateSystemScope(awsConnectorProperties, validationResult);

        // Connector type specific field checks
        validateRoleArn(awsConnectorProperties, validationResult, removeNonApplicableEntries);
        validateExternalId(awsConnectorProperties, validationResult, removeNonApplicableEntries);

        boolean hasIAMPolicyArns = StringUtils.isNotBlank((String)awsConnectorProperties.get("IAM_POLICY_ARNS"));
        // If allowNoIamPolicies is true, then an empty policy or ARNs is acceptable.
        boolean allowEmptyIamPolicy = allowNoIamPolicies ? true : hasIAMPolicyArns;
        validateIAMPolicy(awsConnectorProperties, allowEmptyIamPolicy, validationResult, removeNonApplicableEntries);

        boolean hasIAMPolicy = StringUtils.isNotBlank((String)awsConnectorProperties.get("IAM_POLICY"));
        // If allowNoIamPolicies is true, then an empty policy or ARNs is acceptable.
        boolean allowEmptyIamPolicyArns = allowNoIamPolicies ? true : hasIAMPolicy;
        validateIAMPolicyArns(awsConnectorProperties, allowEmptyIamPolicyArns, validationResult, removeNonApplicableEntries);
        validateDurationSecondsMax(awsConnectorProperties, validationResult, removeNonApplicableEntries);

        return validationResult;
    }

    private void validateAWSAccount(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult) {

        String awsAccountId = (String)awsConnectorProperties.get("AWS_ACCOUNTID");

        // Check presence
        if (StringUtils.isBlank(awsAccountId) || "-1".equals(awsAccountId)) {
            validationResult.addFullError("awsAccountId",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.missingAccount"));
            return;
        }

        // Check AWS Account exists
        try {
            AWSAccountEntity awsAccount = awsAccountPersistenceService.getById(awsAccountId);
            if (null == awsAccount) {
                validationResult.addFullError("awsAccountId",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.unknownAccount"));
            }
            else {
                // Add new fields for checks below
                awsConnectorProperties.put("AWS_ACCOUNTID", awsAccountId);
                awsConnectorProperties.put("AWS_ACCOUNT", awsAccount);
            }
        } catch (NumberFormatException nfe) {
            validationResult.addFullError("awsAccountId",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidAccountId"));
        }
    }

    private void validateName(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult) {

        String name = (String)awsConnectorProperties.get("NAME");

        // Check presence
        if (StringUtils.isBlank(name)) {
            validationResult.addFullError("name",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.missingName"));
            return;
        }

        // Check for other AWSConnectorEntity w/ same name
        if (!isUniqueName(name, (String)awsConnectorProperties.get("ID"))) {
            validationResult.addConsistencyError("name",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.duplicateName"));
        }
    }

    private void validateType(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult) {

        String type = (String)awsConnectorProperties.get("TYPE");

        if (StringUtils.isBlank(type)) {
            validationResult.addFullError("type",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.missingType"));
            return;
        }

        try {
            AWSConnectorType parsedType = AWSConnectorType.valueOf(type);

            // If the AWS account ID is a placeholder AND the connector is not of a
            // type that can use an EC2-provided instance principal, something is wrong.

            String awsAccountId = (String)awsConnectorProperties.get("AWS_ACCOUNTID");
            boolean isPlaceholderAccountID = externalCredentialsProviderService.isPlaceholderAccountId(awsAccountId);

            if (AWSConnectorType.PROVIDED.equals(parsedType) && !isPlaceholderAccountID) {
                    validationResult.addFullError("type",
                            i18n.getText("ifaws.configAWSConnectorEdit.validationError.providedTypeNoEC2AccountMismatch"));
                validationResult.addFullError("awsAccountId",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.providedTypeNoEC2AccountMismatch"));
            }

            boolean isPlaceholderCompatibleType = (AWSConnectorType.ASSUME_ROLE.equals(parsedType))
                    || AWSConnectorType.PROVIDED.equals(parsedType);
            if (isPlaceholderAccountID && !isPlaceholderCompatibleType) {
                validationResult.addFullError("type",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.ec2AccountTypeMismatch"));
                validationResult.addFullError("awsAccountId",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.ec2AccountTypeMismatch"));
            }
        } catch (IllegalArgumentException iae) {
            validationResult.addFullError("type",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidType"));
        }
    }

    private void validateSystemScope(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult) {

        AWSConnectorScope scope = (AWSConnectorScope)awsConnectorProperties.get("SCOPE");

        // Assume if nothing is passed, or if System scope, that it is SYSTEM scope
        if ((null != scope) && (scope != AWSConnectorScope.SYSTEM)) {
            validationResult.addFullError("type",
                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidSystemScope"));
        }
    }

    private void validateRoleArn(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult, boolean removeNonApplicableEntries) {

        String roleArn = (String)awsConnectorProperties.get("ROLE_ARN");
        String type = (String)awsConnectorProperties.get("TYPE");

        if (null == type) {
            type = "";
        }

        if (type.equals(AWSConnectorType.ASSUME_ROLE.name())) {
            // Check present
            if (StringUtils.isBlank(roleArn)) {
                validationResult.addFullError("roleArn",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.missingRoleArn"));
                return;
            }

            // Check length is sane
            if (roleArn.length() > ROLE_ARN_LENGTH_MAX) {
                validationResult.addFullError("roleArn",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.roleArnTooLong",
                                ROLE_ARN_LENGTH_MAX));
                return;
            }
            if (roleArn.length() < ROLE_ARN_LENGTH_MIN) {
                validationResult.addFullError("roleArn",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.roleArnTooShort",
                                ROLE_ARN_LENGTH_MIN));
                return;
            }
        }
        else {
            // If role ARN were passed, but will not be used due to type, cause an error
            if (StringUtils.isNotBlank(roleArn)) {
                if (removeNonApplicableEntries) {
                    awsConnectorProperties.put("ROLE_ARN", "");
                }
                else {
                    validationResult.addConsistencyError("roleArn",
                            i18n.getText("ifaws.configAWSConnectorEdit.validationError.roleArnNotApplicable"));
                }
            }
        }
    }

    private void validateExternalId(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult, boolean removeNonApplicableEntries) {

        String externalId = (String)awsConnectorProperties.get("EXTERNAL_ID");
        String type = (String)awsConnectorProperties.get("TYPE");

        if (null == type) {
            type = "";
        }

        if (type.equals(AWSConnectorType.ASSUME_ROLE.name())) {
            // Do not require an external ID
            // If one's passed, check it's length is sane
            if (StringUtils.isNotBlank(externalId)) {
                if (externalId.length() > EXTERNAL_ID_LENGTH_MAX) {
                    validationResult.addFullError("externalId",
                            i18n.getText("ifaws.configAWSConnectorEdit.validationError.externalIdTooLong",
                                    EXTERNAL_ID_LENGTH_MAX));
                    return;
                }
                if (externalId.length() < EXTERNAL_ID_LENGTH_MIN) {
                    validationResult.addFullError("externalId",
                            i18n.getText("ifaws.configAWSConnectorEdit.validationError.externalIdTooShort",
                                    EXTERNAL_ID_LENGTH_MIN));
                }
            }
        }
        else {
            // If external ID were passed, but will not be used due to type, cause an error
            if (StringUtils.isNotBlank(externalId)) {
                if (removeNonApplicableEntries) {
                    awsConnectorProperties.put("EXTERNAL_ID", "");
                }
                else {
                    validationResult.addConsistencyError("externalId",
                            i18n.getText("ifaws.configAWSConnectorEdit.validationError.externalIdNotApplicable"));
                }
            }
        }
    }

    private void validateIAMPolicy(Map<String,Object> awsConnectorProperties, boolean allowEmptyIamPolicy, AWSConnectorValidationResult validationResult, boolean removeNonApplicableEntries) {

        String iamPolicy = (String)awsConnectorProperties.get("IAM_POLICY");
        String type = (String)awsConnectorProperties.get("TYPE");

        if (null == type) {
            type = "";
        }

        // The policy is, as with the external ID, not used if the connector is SESSION_TOKEN or PROVIDED
        boolean isNotApplicable = type.equals(AWSConnectorType.SESSION_TOKEN.name())
                || type.equals(AWSConnectorType.PROVIDED.name());
        if (StringUtils.isNotBlank(iamPolicy) && isNotApplicable) {
            if (removeNonApplicableEntries) {
                awsConnectorProperties.put("IAM_POLICY", "");
            }
            else {
                validationResult.addConsistencyError("iamPolicy",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyNotApplicableForPrincipalType"));
            }
            return;
        }

        // If there's a policy, and it's applicable, validate it
        if (StringUtils.isNotBlank(iamPolicy)) {
            // * Validate that policy is JSON
            if (!IAMPolicyValidator.validateJSON(iamPolicy)) {
                validationResult.addFullError("iamPolicy",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyJSON"));
                // Let others continue to be validated
            }

            // * Validate policy chars
            List<String> invalidChars = IAMPolicyValidator.validatePolicyChars(iamPolicy);
            if (!invalidChars.isEmpty()) {
                String charListing = StringUtils.join(invalidChars, "\", \"");
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyChars",
                        charListing);
                validationResult.addFullError("iamPolicy", errorMessage);
            }

            // * Validate policy length
            if (!IAMPolicyValidator.validatePolicyLength(iamPolicy)) {
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyLength",
                        2048);
                validationResult.addFullError("iamPolicy", errorMessage);
            }

            // * Validate correct ARN infix based on selected cloud provider
            AWSAccountEntity awsAccount = (AWSAccountEntity)awsConnectorProperties.get("AWS_ACCOUNT");

            if (null != awsAccount) {
                DefaultCloudProvider cloudProvider = DefaultCloudProvider.getByKey(awsAccount.getCloudProviderKey());

                if (null != cloudProvider) {
                    // ARNs are "arn:(partition):..."
                    String expectedARNKey = cloudProvider.getPartitionKey();
                    List<String> mismatches = IAMPolicyValidator.validateCloudProviderArnFormat(iamPolicy, expectedARNKey);

                    if (!mismatches.isEmpty()) {
                        String expectedFormat = "arn:" + expectedARNKey + ":";
                        Set<String> uniqueMismatches = ImmutableSet.copyOf(mismatches);
                        String mismatchListing = StringUtils.join(uniqueMismatches, "\", \"");

                        String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidCloudProviderArn",
                                mismatches.size(), expectedFormat, cloudProvider.getDisplayName(), mismatchListing);
                        validationResult.addFullError("iamPolicy", errorMessage);
                    }
                }
            }
        } else {
            // A policy is required for GetFederationToken unless an empty one is allowed
            if (type.equals(AWSConnectorType.FEDERATION_TOKEN.name()) && !allowEmptyIamPolicy) {
                // Report this on both IAM Policy & Policy ARNs
                String message = i18n.getText("ifaws.configAWSConnectorEdit.validationError.emptyPolicyForFederationToken");
                validationResult.addFullError("iamPolicy", message);
                validationResult.addFullError("policyArns", message);
            }
        }
    }

    private void validateIAMPolicyArns(Map<String,Object> awsConnectorProperties, boolean allowEmptyIamPolicyArns, AWSConnectorValidationResult validationResult, boolean removeNonApplicableEntries) {

        String policyArnsJson = (String)awsConnectorProperties.get("IAM_POLICY_ARNS");
        String type = (String)awsConnectorProperties.get("TYPE");

        if (null == type) {
            type = "";
        }

        // The policy is, as with the external ID, not used if the connector is PROVIDED or SESSION_TOKEN
        boolean isNotApplicable = type.equals(AWSConnectorType.SESSION_TOKEN.name())
                || type.equals(AWSConnectorType.PROVIDED.name());
        if (StringUtils.isNotBlank(policyArnsJson) && isNotApplicable) {
            if (removeNonApplicableEntries) {
                awsConnectorProperties.put("IAM_POLICY_ARNS", "");
            }
            else {
                validationResult.addConsistencyError("policyArns",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyArnsNotApplicableForPrincipalType"));
            }
            return;
        }

        // If there are ARNs specified, and this type of connector can use them, validate them
        if (StringUtils.isNotBlank(policyArnsJson)) {
            if (!IAMPolicyValidator.validatePolicyArnsJsonFormat(policyArnsJson)) {
                validationResult.addFullError("policyArns",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyArnsJSON"));
                return;
            }
            if (!IAMPolicyValidator.validatePolicyArnsJsonNumber(policyArnsJson)) {
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyArnsNumber",
                        10);
                validationResult.addFullError("policyArns", errorMessage);
                return;
            }
            List<String> arnFormatErrors = IAMPolicyValidator.validatePolicyArnsFormat(policyArnsJson);
            if (0 < arnFormatErrors.size()) {
                String errorsCollapsed = StringUtils.join(arnFormatErrors, " | ");
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyArnsFormat",
                        errorsCollapsed);
                validationResult.addFullError("policyArns", errorMessage);
                return;
            }
        } else {
            // ARNs are required for GetFederationToken unless empty ones are allowed
            if (type.equals(AWSConnectorType.FEDERATION_TOKEN.name()) && !allowEmptyIamPolicyArns) {
                // Report this on both IAM Policy & Policy ARNs
                String message = i18n.getText("ifaws.configAWSConnectorEdit.validationError.emptyPolicyForFederationToken");
                validationResult.addFullError("iamPolicy", message);
                validationResult.addFullError("policyArns", message);
            }
        }
    }

    private void validateDurationSecondsMax(Map<String,Object> awsConnectorProperties, AWSConnectorValidationResult validationResult, boolean removeNonApplicableEntries) {

        Object durationSecondsMaxRaw = awsConnectorProperties.get("DURATION_SECONDS_MAX");
        
        // Not present is just always OK.
        if (null == durationSecondsMaxRaw) {
        	return;
        }

        int durationSecondsMax = 0;
        
        if (durationSecondsMaxRaw instanceof String) {
        	String durationSecondsMaxString = (String)durationSecondsMaxRaw;
        	
        	if (durationSecondsMaxString.isEmpty()) {
        		awsConnectorProperties.put("DURATION_SECONDS_MAX", null);
        		return;
        	}
        	
        	try {
        		durationSecondsMax = Integer.parseInt(durationSecondsMaxString);
        		awsConnectorProperties.put("DURATION_SECONDS_MAX", durationSecondsMax);
        	}
        	catch (NumberFormatException nfe) {
        		validationResult.addFullError("durationSecondsMax",
                        i18n.getText("ifaws.configAWSConnectorEdit.validationError.durationSecondsMaxInvalidFormat"));
        		return;
        	}
        }
        else {
        	durationSecondsMax = (Integer)durationSecondsMaxRaw;
        }
        
        String typeName = (String)awsConnectorProperties.get("TYPE");
    	AWSConnectorType type = null;
    	
    	if (null != typeName) {
    		try {
    			type = AWSConnectorType.valueOf(typeName);
    		}
    		catch (IllegalArgumentException iae) {
    			type = null;
    		}
    	}
    	
    	if (null != type) {
    		if (type.equals(AWSConnectorType.PROVIDED)) {
    			// This field doesn't apply to auto-provided connectors. If it's present, complain.
    			if (removeNonApplicableEntries) {
    				awsConnectorProperties.put("DURATION_SECONDS_MAX", null);
    			}
    			else {
    	    		validationResult.addConsistencyError("durationSecondsMax",
    	                    i18n.getText("ifaws.configAWSConnectorEdit.validationError.durationSecondsMaxNotApplicableForPrincipalType"));
    			}

    			return;
    		}
    		
    		// Check the value is within the range allowed for the type
    		if (durationSecondsMax < type.getDurationSecondsMin()) {
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.durationSecondsMaxTooShort",
                    type.getDurationSecondsMin());
                validationResult.addFullError("durationSecondsMax", errorMessage);
        	}
    		else if (durationSecondsMax > type.getDurationSecondsMax()) {
                String errorMessage = i18n.getText("ifaws.configAWSConnectorEdit.validationError.durationSecondsMaxTooLong",
                        type.getDurationSecondsMax());
                validationResult.addFullError("durationSecondsMax", errorMessage);
        	}
    		
    	}
    }

    private boolean isUniqueName(String name, String idParam) {
        AWSConnectorEntity[] matches = awsConnectorPersistenceService.findByExactNameCI(name);
        // If no matches, it's unique name
        if (0 == matches.length) {
            return true;
        }
        // Less obviously, if there are multiple matches to the name, then it's definitely not unique :)
        else if (1 < matches.length) {
            return false;
        }

        // There's 1 existing name in the system; if the new one's ID is the same as that ID, it's the same
        // object being edited, so it can keep its name.
        if (StringUtils.isBlank(idParam)) {
            // Being unable to find the ID is a whole different problem: one we should not fix here by allowing
            // the operation, but rather protect against by causing the caller to fix the problem.
            return false;
        }
        else {
            return (idParam.equals(matches[0].getId()));
        }
    }
}
