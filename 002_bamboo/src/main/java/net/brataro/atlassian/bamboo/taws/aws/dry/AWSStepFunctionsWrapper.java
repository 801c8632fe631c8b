package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.stepfunctions.LoggingConfigurationTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sfn.SfnClient;
import software.amazon.awssdk.services.sfn.model.DescribeExecutionRequest;
import software.amazon.awssdk.services.sfn.model.DescribeExecutionResponse;
import software.amazon.awssdk.services.sfn.model.DescribeStateMachineRequest;
import software.amazon.awssdk.services.sfn.model.DescribeStateMachineResponse;
import software.amazon.awssdk.services.sfn.model.LoggingConfiguration;
import software.amazon.awssdk.services.sfn.model.StateMachineType;

public class AWSStepFunctionsWrapper extends AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AWSStepFunctionsWrapper.class);

    public static final String STATE_MACHINE_NAME_PATTERN = "[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}";

    private static final String STATE_MACHINE_ROLE_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:iam::\\d{12}:role/?[a-zA-Z_0-9+=,.@\\-_/]+";

    private static final String STATE_MACHINE_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:states:[a-z]{2}(-gov)?-[a-z]+-\\d{1}:\\d{12}:stateMachine:[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}";

    private static final String EXECUTION_NAME_PATTERN = "[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}";

    private static final String EXECUTION_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:states:[a-z]{2}(-gov)?-[a-z]+-\\d{1}:\\d{12}:(execution|express):[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}:[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}";

    private static final String STOP_EXECUTION_CAUSE_PATTERN = "(?s).{0,32768}";

    private static final String STOP_EXECUTION_ERROR_PATTERN = "(?s).{0,256}";

    public AWSStepFunctionsWrapper(AWSCredentialsProvider awsCredentialsProvider, String regionName) {
        super(awsCredentialsProvider, regionName);
    }

    public AWSStepFunctionsWrapper(AWSCredentialsProvider awsCredentialsProvider, Region region) {
        super(awsCredentialsProvider, region);
    }


    /**
     * @return The AWS service abbreviation to be used/expected in url classifiers.
     */
    public static String getServiceAbbreviation() {
        return "states";
    }

    /**
     * Checks whether the state machine name is valid.
     * A valid state machine name follows the constraints as described in the STATE_MACHINE_NAME_PATTERN constant.
     *
     * @param stateMachineName The state machine name to be checked.
     * @return {@code true} if the state machine name is valid, otherwise {@code false}.
     * @see #STATE_MACHINE_NAME_PATTERN
     */
    public static boolean isValidStateMachineName(String stateMachineName) {
        if (null == stateMachineName) {
            return false;
        }
        String nameWithoutControlCharacters = stateMachineName.replaceAll("[\\u0000-\\u001F]", "");
        nameWithoutControlCharacters = nameWithoutControlCharacters.replaceAll("[\\u007F-\\u009F]", "");
        boolean containsNoControlCharacters = StringUtils.equals(stateMachineName, nameWithoutControlCharacters);
        return containsNoControlCharacters && stateMachineName.matches(STATE_MACHINE_NAME_PATTERN);
    }

    /**
     * Checks whether the provided ARN represent a valid IAM role ARN or not.
     *
     * @param stateMachineRoleArn The IAM role ARN to be checked.
     * @return {@code true} if the role ARN is valid, otherwise {@code false}.
     * @see #STATE_MACHINE_ROLE_ARN_PATTERN
     */
    public static boolean isValidStateMachineRoleArn(String stateMachineRoleArn) {
        return (null != stateMachineRoleArn && stateMachineRoleArn.matches(STATE_MACHINE_ROLE_ARN_PATTERN));
    }

    /**
     * Checks whether the provided ARN represent a valid state machine ARN or not.
     *
     * @param stateMachineArn The state machine ARN to be checked.
     * @return {@code true} if the ARN is valid, otherwise {@code false}.
     * @see #STATE_MACHINE_ARN_PATTERN
     */
    public static boolean isValidStateMachineArn(String stateMachineArn) {
        return (null != stateMachineArn
                && stateMachineArn.matches(STATE_MACHINE_ARN_PATTERN));
    }

    /**
     * Checks whether the state machine JSON file content can be parsed as valid JSON or not.
     *
     * @param stateMachineDefinitionJson The content of the state machine definition JSON file.
     * @return A ValidationResultWrapper that is marked as successful if the JSON
     * is valid, otherwise it contains the appropriate error message.
     */
    public static ValidationResultWrapper isValidStateMachineDefinitionJson(String stateMachineDefinitionJson) {
        try {
            parseGenericJson(stateMachineDefinitionJson);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    /**
     * Parses the provided logging configuration JSON and returns a new LoggingConfiguration instance that contains
     * the determined parameters.
     *
     * @param loggingConfigurationJson The logging configuration JSON to be parsed.
     * @return The new logging configuration instance (or {@code null} if no logging configuration has been provided).
     */
    public static LoggingConfiguration parseLoggingConfigurationJson(String loggingConfigurationJson) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(LoggingConfiguration.class, new LoggingConfigurationTypeAdapter());
        Gson gson = gsonBuilder.create();
        LoggingConfiguration parsedSource = gson.fromJson(loggingConfigurationJson, LoggingConfiguration.class);
        return parsedSource;
    }

    /**
     * Checks whether the state machine logging configuration JSON is valid and can be parsed or not.
     *
     * @param stateMachineLoggingConfigurationJson The JSON encoded state machine logging configuration.
     * @return A ValidationResultWrapper that is marked as successful if the JSON
     * is valid, otherwise it contains the appropriate error message.
     */
    public static ValidationResultWrapper isValidStateMachineLoggingConfigurationJson(String stateMachineLoggingConfigurationJson) {
        try {
            parseLoggingConfigurationJson(stateMachineLoggingConfigurationJson);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    /**
     * Checks whether the provided state machine type is valid or not.
     *
     * @param type The state machine type to be checked.
     * @return {@code true} if type represents a valid state machine type, otherwise {@code false}.
     */
    public static boolean isValidStateMachineType(String type) {
        try {
            return null != StateMachineType.fromValue(type) && StateMachineType.UNKNOWN_TO_SDK_VERSION != StateMachineType.fromValue(type);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests whether the provided execution name matches the expected pattern or not.
     * This method does not check whether an execution with the provided execution name exists.
     *
     * @param executionName The name of the execution to be checked.
     * @return {@code true} if the name matches the expected pattern, otherwise {@code false}.
     */
    public static boolean isValidExecutionName(String executionName) {
        return (null != executionName && executionName.matches(EXECUTION_NAME_PATTERN));
    }

    /**
     * Checks whether the provided start execution JSON input is valid or not.
     *
     * @param startExecutionInputJson The JSON encoded input that will be passed to the state machine execution.
     * @return A ValidationResultWrapper that is marked as successful if the JSON
     * is valid, otherwise it contains the appropriate error message.
     */
    public static ValidationResultWrapper isValidStartExecutionInputJson(String startExecutionInputJson) {
        try {
            parseGenericJson(startExecutionInputJson);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    /**
     * Tests whether the provided ARN is a valid state machine execution ARN or not.
     * This method does not check whether an execution with this ARN exists.
     *
     * @param executionArn The ARN of the execution to be checked.
     * @return {@code true} if the execution ARN is a valid ARN, otherwise {@code false}.
     * @see #EXECUTION_ARN_PATTERN
     */
    public static boolean isValidExecutionArn(String executionArn) {
        return (null != executionArn
                && executionArn.matches(EXECUTION_ARN_PATTERN));
    }

    /**
     * Tests whether the provided stop execution cause is a valid execution cause or not.
     *
     * @param stopExecutionCause The provided cause.
     * @return {@code true} if the cause parameter represents a valid execution cause, otherwise {@code false}.
     * @see #STOP_EXECUTION_CAUSE_PATTERN
     */
    public static boolean isValidStopExecutionCause(String stopExecutionCause) {
        return (null != stopExecutionCause && stopExecutionCause.matches(STOP_EXECUTION_CAUSE_PATTERN));
    }

    /**
     * Tests whether the provided stop execution error is a valid execution error or not.
     *
     * @param stopExecutionError The provided error.
     * @return {@code true} if the error parameter represents a valid execution error, otherwise {@code false}.
     * @see #STOP_EXECUTION_ERROR_PATTERN
     */
    public static boolean isValidStopExecutionError(String stopExecutionError) {
        return (null != stopExecutionError && stopExecutionError.matches(STOP_EXECUTION_ERROR_PATTERN));
    }

    /**
     * Uses the AWS API to determine the details of the execution associated with the provided executionArn.
     *
     * @param stepFunctions The step functions client instance to be used.
     * @param executionArn  The ARN of the execution.
     * @return The DescribeExecutionResult.
     */
    public static DescribeExecutionResponse describeExecution(SfnClient stepFunctions, String executionArn) {
        DescribeExecutionRequest describeExecutionRequest = DescribeExecutionRequest.builder().executionArn(executionArn).build();
        DescribeExecutionResponse describeExecutionResult = stepFunctions.describeExecution(describeExecutionRequest);
        return describeExecutionResult;
    }

    /**
     * Uses the AWS API to determine the details of the state machine associated with the provided stateMachineArn.
     *
     * @param stepFunctions   The step functions client instance to be used.
     * @param stateMachineArn The ARN of the state machine.
     * @return The DescribeStateMachineResult.
     */
    public static DescribeStateMachineResponse describeStateMachine(SfnClient stepFunctions, String stateMachineArn) {
        DescribeStateMachineRequest describeStateMachineRequest = DescribeStateMachineRequest.builder().stateMachineArn(stateMachineArn).build();
        DescribeStateMachineResponse describeStateMachineResult = stepFunctions.describeStateMachine(describeStateMachineRequest);
        return describeStateMachineResult;
    }

    /**
     * Creates a map where the keys are the state machine type names and the values their string representations.
     *
     * @return The created map containing the state machine type options.
     */
    public static Map<String, String> createStateMachineTypeOptionsMap() {
        return new ImmutableMap.Builder<String, String>()
                .put(StateMachineType.STANDARD.name(), StateMachineType.STANDARD.toString())
                .put(StateMachineType.EXPRESS.name(), StateMachineType.EXPRESS.toString())
                .build();
    }
}
