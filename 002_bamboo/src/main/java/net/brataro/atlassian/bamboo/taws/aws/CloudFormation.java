/*
 * Validates, parses and formats user-entered CloudFormation inputs, and reads change set state
 * through the AWS SDK v2 client. Template parameters come in as Name=Value;... text or as a JSON
 * array of objects. Both paths produce SDK Parameter lists, which createFormattedParametersJson
 * serializes back to pretty JSON, so CSV input can be converted to the JSON form. The isValid*
 * methods run the same parsers and turn their exceptions into ValidationResultWrapper failures.
 * getSingleChangeSetDescription and isNoopChangeSet support change set monitoring, and the
 * option-map methods build ordered value-to-label maps; all members are static and share no
 * mutable state.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.cloudformation.CloudFormationClient;
import software.amazon.awssdk.services.cloudformation.model.Capability;
import software.amazon.awssdk.services.cloudformation.model.Change;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetStatus;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetType;
import software.amazon.awssdk.services.cloudformation.model.DescribeChangeSetRequest;
import software.amazon.awssdk.services.cloudformation.model.DescribeChangeSetResponse;
import software.amazon.awssdk.services.cloudformation.model.Parameter;
import software.amazon.awssdk.services.cloudformation.model.Tag;

/**
 * Static utility functions for AWS Cloudformation API calls.
 */
public final class CloudFormation {
    /**
     * Upper bound on distinct SNS notification ARNs accepted by isValidNotificationArnJson; six
     * distinct ARNs fail validation, while repeated ARNs count once because they are parsed into a
     * Set.
     */
    private static final int MAX_NOTIFICATION_ARNS = 5;

    // The name must be from three to 127 characters and can contain uppercase and lowercase alphanumeric characters and hyphens.
    // The name must start with an alphabetical character.
    private static final String CHANGE_SET_NAME_PATTERN = "[a-zA-Z][-a-zA-Z0-9]{2,127}";
    /**
     * Whole-string match of 'arn:' followed only by letters, digits, hyphens, colons and slashes;
     * a change set name cannot contain a colon, so it never matches this pattern.
     */
    private static final String CHANGE_SET_ARN_PATTERN = "arn:[-a-zA-Z0-9:/]*";
    // matches regex: ".{1,1024}"
    private static final String CHANGE_SET_DESCRIPTION_PATTERN = ".{1,1024}";

    /**
     * Change set ARN character rules plus the IAM name characters +=,.@_, applied by isValidRoleArn.
     */
    private static final String ROLE_ARN_PATTERN = "arn:[-a-zA-Z0-9:/+=,.@_]*";
    /**
     * Matches 'arn:', an optional partition that begins with 'aws' (e.g. 'aws' or 'aws-us-gov'),
     * then ':sns:' and any remainder; an ARN of another service such as ':sqs:' does not match.
     */
    private static final String SNS_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:sns:.*";
    /**
     * Pseudo change set type the SDK enum does not know; isValidChangeSetType accepts it
     * explicitly and getChangeSetTypeOptionMap lists it first.
     */
    public static final String CHANGE_SET_TYPE_CREATE_OR_UPDATE_VALUE = "CREATE_OR_UPDATE";
    private static final String CHANGE_SET_TYPE_CREATE_OR_UPDATE_LABEL = "Create / Update (runtime decision)";
    private static final String NO_OP_STATUS_REASON_PREFIX_1 = "The submitted information didn't contain changes";
    private static final String NO_OP_STATUS_REASON_PREFIX_2 = "No updates are to be performed";
    /**
     * Status reason openings that isNoopChangeSet treats as a FAILED change set that merely had
     * nothing to change; they are matched as case-insensitive prefixes.
     */
    private static final List<String> NO_OP_STATUS_REASON_PREFIXES = List.of(NO_OP_STATUS_REASON_PREFIX_1, NO_OP_STATUS_REASON_PREFIX_2);

    /**
     * Util function to parse string in the format Name1=Value1;Name2=Value2;...
     *
     * @param parametersCsv
     * @return A list of CloudFormation template parameters, if any
     */
    public static List<Parameter> parseParametersCsv(String parametersCsv) {
        // Null or empty input skips the loop and returns this empty list.
        List<Parameter> result = new Vector<>();
        if (StringUtils.isNotEmpty(parametersCsv)) {
            // String.split drops trailing empty strings, so a trailing ';' adds no entry; an empty
            // middle entry such as in 'A=1;;B=2' has no '=' and token[1] throws
            // ArrayIndexOutOfBoundsException, which isValidParametersCsv reports.
            String[] templateParameters = parametersCsv.split(";");
            for (String templateParameter : templateParameters) {
                // The limit of 2 splits on the first '=' only, so values may contain '='; e.g.
                // 'A=1; B=x=y' yields key 'A' with '1' and key 'B' with 'x=y', both trimmed.
                String[] token = templateParameter.split("=", 2);
                Parameter parameter = Parameter.builder().parameterKey(token[0].trim()).parameterValue(token[1].trim()).build();
                result.add(parameter);
            }
        }

        return result;
    }

    /**
     * Validate if string is a correct string of Cloudformation Parameter with the format of Name1=Value1;Name2=Value2;...
     *
     * @param parametersCsv parameters in the format Name1=Value1;Name2=Value2;...
     * @return A success wrapper result if the input parses fine, otherwise a failure with an appropriate message.
     */
    public static ValidationResultWrapper isValidParametersCsv(String parametersCsv) {
        List<Parameter> parsedJson = new Vector<>();
        try {
            // Any exception from parsing, such as the index error for an entry without '=',
            // becomes a failure message naming the exception class followed by its message.
            parsedJson = CloudFormation.parseParametersCsv(parametersCsv);
        } catch (Exception e) {
            String message = "Parsing error - ";
            message = message.concat(e.getClass().getSimpleName());
            message = message.concat(": ");
            message = message.concat(e.getMessage());
            return new ValidationResultWrapper(false).withMessage(message);
        }
        // Null or empty input parses to an empty list and is rejected here, so at least one
        // parameter is required.
        if (parsedJson.isEmpty()) {
            return new ValidationResultWrapper(false).withMessage("CSV string parses to empty list");
        }

        return new ValidationResultWrapper(true);
    }

    /**
     * Parses the parameters string in CSV format and then converts it to properly formatted JSON.
     *
     * @param parametersCsv
     * @return a string with properly formatted JSON
     */
    public static String convertParametersCsvToJson(String parametersCsv) {
        // E.g. 'A=1' becomes a one-element JSON array holding the key 'A' and value '1'.
        List<Parameter> parameters = CloudFormation.parseParametersCsv(parametersCsv);
        return CloudFormation.createFormattedParametersJson(parameters);
    }

    /**
     * Marshals properly formatted JSON for parameters list.
     *
     * @param parameters
     * @return a string with properly formatted JSON
     */
    public static String createFormattedParametersJson(List<Parameter> parameters) {
        // UPPER_CAMEL_CASE capitalizes the first letter of each serialized field name,
        // disableHtmlEscaping keeps characters such as '<' or '=' literal instead of unicode
        // escapes, and pretty printing indents the array over several lines.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
        return gson.toJson(parameters);
    }

    /**
     * Parses the parameters JSON and then marshals properly formatted JSON for parameters list.
     *
     * @param parametersString JSON containing parameters
     * @return a string with properly formatted JSON
     */
    public static String createFormattedParametersJson(String parametersString) {
        // Normalizes user JSON into the same layout the CSV conversion produces; invalid input
        // throws from the parser rather than returning a failure.
        List<Parameter> parameters = CloudFormation.parseParametersJson(parametersString);
        return CloudFormation.createFormattedParametersJson(parameters);
    }

    /**
     * Parse the JSON containing template parameter name/value pairs.
     * Throws exception on trailing commas in the input array.
     *
     * @param parametersJson Parameters in JSON format
     * @return a list of template parameters
     */
    public static List<Parameter> parseParametersJson(String parametersJson) {
        return parseParametersJson(parametersJson, false);
    }

    /**
     * Parse the JSON containing template parameter name/value pairs.
     *
     * @param parametersJson Parameters in JSON format
     * @param ignoreTrailingCommas true to ignore trailing commas in the array; false otherwise
     * @return a list of template parameters
     */
    public static List<Parameter> parseParametersJson(String parametersJson, boolean ignoreTrailingCommas) {
        // Each array element becomes a String-to-String map; Gson reads JSON booleans and numbers
        // into string values, so usePreviousValue can be true or "true".
        List<Map<String, String>> parsedJson = parseJsonToListOfStringStringMaps(parametersJson);
        if (ignoreTrailingCommas) {
            // Null entries, which Gson produces for a trailing comma, are removed only in this
            // mode; otherwise the loop below rejects them.
            parsedJson = parsedJson.stream().filter(s -> null != s).collect(Collectors.toList());
        }
        List<Parameter> parsedParameters = new ArrayList<>();

        for (Map<String, String> stringMap : parsedJson) {
            if (null == stringMap) {
                throw new JsonParseException("Encountered null entry in parsed parameter list, usually caused by a trailing comma in the JSON array.");
            }
            // A null result means the map had the wrong size or an unknown key; the exception
            // carries the whole map to show the offending entry.
            Parameter parameter = tryCreateParameterFromStringMap(stringMap);
            if (null == parameter) {
                throw new JsonParseException("Could not convert parsed stringMap to Parameter: " + stringMap.toString());
            }
            parsedParameters.add(parameter);
        }
        return parsedParameters;
    }

    /**
     * Returns null instead of throwing so the caller can report the whole map. Accepts two or
     * three entries whose keys are, ignoring case, parameterKey, parameterValue or
     * usePreviousValue; e.g. {ParameterKey: A, UsePreviousValue: true} is accepted, while a
     * one-entry map or one with an extra key like Description yields null.
     */
    private static Parameter tryCreateParameterFromStringMap(Map<String, String> stringMap) {
        // only two or three known keys are accepted per parameter entry
        if (2 != stringMap.size() && 3 != stringMap.size()) {
            return null;
        }
        // Each recognized key is added through a builder copy of the Parameter built so far; map
        // keys are unique, so none overwrites another except keys differing only in case.
        Parameter parameter = Parameter.builder().build();
        for (String key : stringMap.keySet()) {
            // Case-insensitive matching also accepts the capitalized field names that
            // createFormattedParametersJson writes, so formatted output parses back.
            if (key.toLowerCase().equalsIgnoreCase("parameterKey")) {
                parameter = parameter.toBuilder().parameterKey(stringMap.get(key)).build();
            } else if (key.toLowerCase().equalsIgnoreCase("parameterValue")) {
                parameter = parameter.toBuilder().parameterValue(stringMap.get(key)).build();
            } else if (key.toLowerCase().equalsIgnoreCase("usePreviousValue")) {
                // Boolean.parseBoolean gives true only for 'true' in any case; anything else,
                // including null, gives false.
                parameter = parameter.toBuilder().usePreviousValue(Boolean.parseBoolean(stringMap.get(key))).build();
            } else {
                return null;
            }
        }
        return parameter;
    }

    /**
     * Validates the JSON containing template parameter name/value pairs.
     *
     * @param parametersJson Parameters in JSON format
     * @return a success wrapper result if the input parses fine, otherwise a failure with an appropriate message.
     */
    public static ValidationResultWrapper isValidParametersJson(String parametersJson) {
        // JsonSyntaxException extends JsonParseException, so it is caught first to get the
        // syntax-specific message; the second catch takes the null-entry and bad-map errors.
        // Trailing commas are not ignored here.
        try {
            parseParametersJson(parametersJson);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    /**
     * Parse a JSON array into a list of (String,String) maps representing its elements.
     * <p>
     * Typically, the JSON array contains a list of objects (JSON maps), and those are
     * parsed into (String,String) maps.
     * </p>
     *
     * @param json JSON to parse as a list of string-string maps
     * @return list of string-string maps
     * @throws JsonSyntaxException
     */
    private static List<Map<String, String>> parseJsonToListOfStringStringMaps(String json) throws JsonSyntaxException {
        // The anonymous TypeToken subclass keeps the generic type List<Map<String,String>> at run
        // time so Gson builds string maps; text that is not an array of such objects throws
        // JsonSyntaxException.
        List<Map<String, String>> parsedJson = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());
        return parsedJson;
    }

    /**
     * A generic tag class used for AWS resources needs to be converted into the
     * AWS Cloudformation specific tag class.
     * @param resourceTag a generic tag for AWS
     * @return the AWS CloudFormation tag
     */
    private static Tag convertToCloudFormationTag(ResourceTag resourceTag) {
        // Copies key and value from the generic tag into a new SDK Tag.
        Tag tag = Tag.builder().build();
        tag = tag.toBuilder().key(resourceTag.getKey()).build();
        tag = tag.toBuilder().value(resourceTag.getValue()).build();
        return tag;
    }

    /**
     * Converts a list of generic resource tags into a list of CloudFormation specific tags.
     * @param resourceTags a list of generic tags
     * @return a list of CloudFormation-specific tags
     */
    private static List<Tag> convertToCloudFormationTags(List<ResourceTag> resourceTags) {
        // Presized to the input; the output maps the input one-to-one in the same order.
        List<Tag> tags = new ArrayList<>(resourceTags.size());
        for (ResourceTag resourceTag : resourceTags) {
            tags.add(convertToCloudFormationTag(resourceTag));
        }
        return tags;
    }

    /**
     * Parse a JSON-formatted list of Tag entries to pass to the CloudFormation API.
     * @param json JSON representation of generic "resource tags", in the format we'd
     *             expect them as from users
     * @return CloudFormation list of Tag objects typical of AWS resources
     */
    public static List<Tag> parseCloudFormationTagsJson(String json) {
        // Parsing and its exceptions are left to ResourceTag.parseTagsJson; this method only maps
        // the result to SDK tags.
        List<ResourceTag> resourceTags = ResourceTag.parseTagsJson(json);
        List<Tag> tags = convertToCloudFormationTags(resourceTags);
        return tags;
    }

    /**
     * Validate the JSON representing an array of SNS notification ARNs to receive
     * notifications during stack update/create.
     *
     * @param notificationArnJson the data to receive SNS notifications during update
     * @return a success wrapper result if the input parses fine, otherwise a failure with an appropriate message.
     */
    public static ValidationResultWrapper isValidNotificationArnJson(String notificationArnJson) {
        // The count limit is checked before any entry, so an over-long list reports the count;
        // entries are then checked in Set iteration order and the first one lacking the 'arn:'
        // prefix is reported.
        try {
            Set<String> parsedJson = parseNotificationArnJson(notificationArnJson);
            if(MAX_NOTIFICATION_ARNS < parsedJson.size()) {
                return new ValidationResultWrapper(false).withMessage("More ARNs than allowed maximum of " + MAX_NOTIFICATION_ARNS);
            }
            for (String notificationArn : parsedJson) {
                if (!isValidNotificationArn(notificationArn)) {
                    String message = String.format("JSON array entry %s does not appear to be a valid ARN.", notificationArn);
                    return new ValidationResultWrapper(false).withMessage(message);
                }
            }
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    /**
     * SNS notification ARNs are represented in the UI as JSON array of strings.
     *
     * @param notificationArnJson as input by user in UI
     * @return a set of strings (hopefully ARNs)
     * @throws JsonSyntaxException we're pretty sure this is thrown if not an array
     */
    public static Set<String> parseNotificationArnJson(String notificationArnJson) throws JsonSyntaxException {
        // Parsing into a Set drops duplicate ARNs; a value that is not an array of strings throws
        // JsonSyntaxException.
        Set<String> parsedJson = new Gson().fromJson(notificationArnJson, new TypeToken<Set<String>>() {
        }.getType());
        return parsedJson;
    }

    /**
     * Perform a basic surface check to see whether notification ARN string looks like an ARN.
     *
     * @param notificationArn string constructed by user
     * @return true if looks like it is an ARN; false otherwise
     */
    public static boolean isValidNotificationArn(String notificationArn) {
        // Only a prefix check; the whole-string SNS pattern is applied separately by
        // isSingleSnsArn.
        return notificationArn.startsWith("arn:");
    }

    /**
     * Parse the input JSON reflecting an array of capabilities input by the user in the UI.
     *
     * @param capabilitiesJson capabilities JSON, looks like ["CAPABILITY_NAMED_IAM", "CAPABILITY_IAM"]
     * @return a list of capabilities
     */
    public static String[] parseCapabilitiesJson(String capabilitiesJson) throws JsonSyntaxException {
        // Blank input means no capabilities and yields an empty array without parsing.
        if (StringUtils.isBlank(capabilitiesJson)) {
            return new String[0];
        }
        String[] parsedJson = new Gson().fromJson(capabilitiesJson, String[].class);
        // Gson returns null for the JSON literal null; this turns that into a JsonParseException
        // so callers get either an array or an exception.
        if (null == parsedJson) {
            String errorMessage = String.format("Unexpected NULL result when parsing capabilities JSON '%s'", capabilitiesJson);
            throw new JsonParseException(errorMessage);
        }
        return parsedJson;
    }

    /**
     * Create JSON representation of existing array of capabilities settings.
     *
     * @param capabilities array of capabilities
     * @return a JSON string in the format of a JSON array
     */
    public static String createCapabilitiesJson(String[] capabilities) {
        // Inverse of parseCapabilitiesJson; e.g. an array holding CAPABILITY_IAM becomes the
        // compact JSON ["CAPABILITY_IAM"].
        return new Gson().toJson(capabilities);
    }

    /**
     * Return an array of the values of all IAM-related capabilities.
     * @return an array of values
     */
    public static String[] getIamCapabilites() {
        // Enum toString yields the API value strings, the same form parseCapabilitiesJson returns,
        // so callers can compare them directly.
        String[] iamCapabilities = new String[] {Capability.CAPABILITY_IAM.toString(), Capability.CAPABILITY_NAMED_IAM.toString()};
        return iamCapabilities;
    }

    /**
     * Check whether the provided string looks like a valid change set name, i.e. matches the pattern
     * required by AWS.
     * @param changeSetName string to check, most likely user-set name of change set
     * @return true if it looks like a valid change set name; false otherwise
     */
    public static boolean isValidChangeSetName(String changeSetName) {
        // The whole string must match: a letter followed by 2 to 127 letters, digits or hyphens;
        // e.g. 'my-set' passes, while '1set', 'ab' and 'my_set' fail.
        return null != changeSetName && changeSetName.matches(CHANGE_SET_NAME_PATTERN);
    }

    public static boolean isValidChangeSetNameOrArn(String changeSetNameOrArn) {
        // Either form passes: a name like 'deploy-1' through the name pattern, a string starting
        // 'arn:' through the ARN pattern.
        return isValidChangeSetName(changeSetNameOrArn) || isValidChangeSetArn(changeSetNameOrArn);
    }

    public static boolean isValidChangeSetArn(String changeSetNameArn) {
        return null != changeSetNameArn && changeSetNameArn.matches(CHANGE_SET_ARN_PATTERN);
    }

    public static boolean isValidChangeSetDescription(String changeSetDescription) {
        // The '.' in the pattern does not match line terminators, so a description containing a
        // line break fails, as does an empty one.
        return null != changeSetDescription && changeSetDescription.matches(CHANGE_SET_DESCRIPTION_PATTERN);
    }

    public static boolean isValidRoleArn(String roleArn) {
        // Whole-string match of the role ARN character rules; null fails.
        return null != roleArn && roleArn.matches(ROLE_ARN_PATTERN);
    }

    /**
     * A generic interface to acquire the description of a change set.
     *
     * @param amazonCloudFormation
     * @param changeSetIdOrName
     * @param stackName
     * @param ignorePagedChanges if true ignore paged changes
     * @return the final response with changes from all pages included, unless paged changes are ignored
     */
    public static DescribeChangeSetResponse getSingleChangeSetDescription(
            CloudFormationClient amazonCloudFormation,
            String changeSetIdOrName,
            String stackName,
            boolean ignorePagedChanges)
    {
        // The stack name is added only when not blank; the status monitor passes null and relies
        // on the change set id alone.
        DescribeChangeSetRequest describeChangeSetRequest = DescribeChangeSetRequest.builder().changeSetName(changeSetIdOrName).build();
        if (StringUtils.isNotBlank(stackName)) {
            describeChangeSetRequest = describeChangeSetRequest.toBuilder().stackName(stackName).build();
        }

        DescribeChangeSetResponse describeChangeSetResult = amazonCloudFormation.describeChangeSet(describeChangeSetRequest);
        // copy, since the SDK returns an unmodifiable list
        List<Change> accumulatedChanges = new ArrayList<>(describeChangeSetResult.changes());
        // Follows nextToken page by page, each request reusing the original name and stack; with
        // ignorePagedChanges set only the first page's changes are kept.
        while (!ignorePagedChanges && null != describeChangeSetResult.nextToken()) {
            describeChangeSetRequest = describeChangeSetRequest.toBuilder().nextToken(describeChangeSetResult.nextToken()).build();
            describeChangeSetResult = amazonCloudFormation.describeChangeSet(describeChangeSetRequest);
            accumulatedChanges.addAll(describeChangeSetResult.changes());
        }
        // Rebuilds the last response with all accumulated changes, so status and other fields come
        // from the last page fetched while the change list covers every page.
        describeChangeSetResult = describeChangeSetResult.toBuilder().changes(accumulatedChanges).build();
        return describeChangeSetResult;
    }

    /**
     * Validate the given String against the set of legal values the AWS API can use.
     * @param changeSetTypeString value from UI (or anywhere else)
     * @return true if a known change set type or CREATE_OR_UPDATE; false if not (including null)
     */
    public static boolean isValidChangeSetType(String changeSetTypeString) {
        // Checked first because the SDK enum cannot resolve this pseudo value.
        if (CHANGE_SET_TYPE_CREATE_OR_UPDATE_VALUE.equals(changeSetTypeString)) {
            return true;
        }
        try {
            // fromValue maps unrecognized strings to UNKNOWN_TO_SDK_VERSION, which is rejected;
            // matching is case-sensitive, so 'UPDATE' passes and 'update' fails. Any exception
            // also ends in false.
            ChangeSetType changeSetType = ChangeSetType.fromValue(changeSetTypeString);
            return !changeSetType.equals(ChangeSetType.UNKNOWN_TO_SDK_VERSION);
        } catch (Exception e) {
            // e.g. null input, for which no change set type is resolved
        }
        return false;
    }

    /**
     * Check the whether the status and status reason indicate a no-op
     * for the change set.
     * @param describeChangeSetResult
     * @return true if it reflects a no-op change set; false otherwise
     */
    public static boolean isNoopChangeSet(DescribeChangeSetResponse describeChangeSetResult) {
        boolean isNoopChangeSet = false;
        // Only a FAILED change set can be a no-op; any other status, or a null response, returns
        // false.
        if (null != describeChangeSetResult && ChangeSetStatus.FAILED.equals(describeChangeSetResult.status())) {
            String statusReason = describeChangeSetResult.statusReason();
            for (String prefix : NO_OP_STATUS_REASON_PREFIXES) {
                // startsWithIgnoreCase is null-safe, so a missing status reason counts as a real
                // failure.
                if (StringUtils.startsWithIgnoreCase(statusReason, prefix)) {
                    isNoopChangeSet = true;
                    break;
                }
            }
        }
        return isNoopChangeSet;
    }

    /**
     * Generate an ordered LinkedHashMap containing approved (and some informal)
     * values for the change set type
     * @return a map of values to labels for UI options
     */
    public static Map<String, String> getChangeSetTypeOptionMap() {
        // LinkedHashMap keeps insertion order, so the runtime-decision option is always first.
        Map<String, String> optionMap = new LinkedHashMap<>();
        optionMap.put(CHANGE_SET_TYPE_CREATE_OR_UPDATE_VALUE, CHANGE_SET_TYPE_CREATE_OR_UPDATE_LABEL);
        for(ChangeSetType changeSetType: ChangeSetType.knownValues()) {
            String name = changeSetType.toString();
            // The label is the value lower-cased with its first letter capitalized, e.g. 'CREATE'
            // becomes 'Create'; underscores stay.
            optionMap.put(name, StringUtils.capitalize(StringUtils.lowerCase(name)));
        }
        return optionMap;
    }

    /**
     * Generate an ordered LinkedHashMap with options for all known capabilities
     * @return an ordered map of capability values to labels
     */
    public static Map<String, String> createCapabilitiesOptionsMap() {
        Map<String, String> optionMap = new LinkedHashMap<>();

        for(Capability capability: Capability.knownValues()) {
            // Value and label are the same raw capability name.
            optionMap.put(capability.toString(), capability.toString());
        }

        return optionMap;
    }

    /**
     * Checks that the whole string looks like a single-valued SNS topic ARN
     * @param candidate
     * @return true if appears to be a single SNS topic ARN
     */
    public static boolean isSingleSnsArn(String candidate) {
        // Whole-string SNS pattern, stricter than the prefix check in isValidNotificationArn; null
        // fails.
        return null != candidate && candidate.matches(SNS_ARN_PATTERN);
    }
}
