/*
 * Checks inline IAM policies and managed policy ARN lists of a connector, and converts the ARN list
 * between its stored JSON form, e.g. [{"arn":"arn:aws:iam::aws:policy/ReadOnlyAccess"}], and STS
 * policy descriptors.
 */
package net.brataro.atlassian.ifaws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.sts.model.PolicyDescriptorType;

public final class IAMPolicyValidator {

    private static final int POLICY_LENGTH_MAX = 2048;

    private static final int POLICY_ARNS_NUMBER_MAX = 10;

    /* characters allowed in an IAM policy: tab, line feed, carriage return and \u0020 to \u00FF */
    private static final Pattern POLICY_INVALID_CHAR_PATTERN = Pattern.compile("[^\\u0009\\u000A\\u000D\\u0020-\\u00FF]");

    private static final Pattern ARN_PARTITION_PATTERN = Pattern.compile("arn:([^:\"\\s]*):");

    private static final Pattern POLICY_ARN_PATTERN = Pattern.compile("arn:[a-z\\-]+:iam::(\\d{12}|aws):policy/[\\w+=,.@/-]+");

    private static final String ARN_KEY = "arn";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private IAMPolicyValidator() {
    }

    public static boolean validateJSON(String policy) {
        try {
            return objectMapper.readTree(policy).isObject();
        } catch (IOException e) {
            return false;
        }
    }

    public static List<String> validatePolicyChars(String policy) {
        List<String> invalidChars = new ArrayList<>();
        Matcher matcher = POLICY_INVALID_CHAR_PATTERN.matcher(policy);
        while (matcher.find()) {
            if (!invalidChars.contains(matcher.group())) {
                invalidChars.add(matcher.group());
            }
        }
        return invalidChars;
    }

    public static boolean validatePolicyLength(String policy) {
        return policy.length() <= POLICY_LENGTH_MAX;
    }

    /**
     * @return the ARN prefixes, e.g. "arn:aws-cn:", naming another partition than the expected one
     */
    public static List<String> validateCloudProviderArnFormat(String policy, String expectedPartitionKey) {
        List<String> mismatches = new ArrayList<>();
        Matcher matcher = ARN_PARTITION_PATTERN.matcher(policy);
        while (matcher.find()) {
            if (!matcher.group(1).equals(expectedPartitionKey)) {
                mismatches.add(matcher.group());
            }
        }
        return mismatches;
    }

    public static boolean validatePolicyArnsJsonFormat(String json) {
        try {
            readPolicyArns(json);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean validatePolicyArnsJsonNumber(String json) {
        return readPolicyArns(json).size() <= POLICY_ARNS_NUMBER_MAX;
    }

    /**
     * @return one error text per ARN that is not the ARN of an IAM policy
     */
    public static List<String> validatePolicyArnsFormat(String json) {
        List<String> errors = new ArrayList<>();
        for (String arn : readPolicyArns(json)) {
            if (!POLICY_ARN_PATTERN.matcher(arn).matches()) {
                errors.add("Invalid policy ARN: " + arn);
            }
        }
        return errors;
    }

    /**
     * @throws RuntimeException if the JSON is not a list of objects with an "arn" text
     */
    public static Collection<PolicyDescriptorType> parsePolicyArns(String json) {
        Collection<PolicyDescriptorType> policyArns = new ArrayList<>();
        for (String arn : readPolicyArns(json)) {
            policyArns.add(PolicyDescriptorType.builder().arn(arn).build());
        }
        return policyArns;
    }

    public static String serializePolicyArns(Collection<PolicyDescriptorType> policyArns) {
        ArrayNode arrayNode = objectMapper.createArrayNode();
        for (PolicyDescriptorType policyArn : policyArns) {
            arrayNode.addObject().put(ARN_KEY, policyArn.arn());
        }
        return arrayNode.toString();
    }

    private static List<String> readPolicyArns(String json) {
        List<String> arns = new ArrayList<>();
        if (StringUtils.isBlank(json)) {
            return arns;
        }
        JsonNode arrayNode;
        try {
            arrayNode = objectMapper.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException("Policy ARNs are not valid JSON: " + e.getMessage(), e);
        }
        if (!arrayNode.isArray()) {
            throw new IllegalArgumentException("Policy ARNs are not a JSON list");
        }
        for (JsonNode entry : arrayNode) {
            if (!entry.path(ARN_KEY).isTextual()) {
                throw new IllegalArgumentException("Policy ARN entry without \"arn\": " + entry);
            }
            arns.add(entry.get(ARN_KEY).asText());
        }
        return arns;
    }
}
