/*
 * Runs one AWS Lambda layer operation from a Bamboo task: publish a new layer version from an S3
 * object, delete a version, or add or remove a permission statement on a version. execute builds a
 * LambdaClient from the supplied credentials provider, override configuration and region, then
 * dispatches on the action string to one execute* method that reads its inputs from the task
 * configuration map. Publish and AddPermission hand the AWS response to describe* methods, which
 * write build variables under the "lambda.layer." prefix through the inherited
 * createAndLogVariables and createAndLogSingleVariable helpers. Delete and RemovePermission only
 * log. Any exception thrown along the way is logged and marks the task result as failed.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.AddLayerVersionPermissionRequest;
import software.amazon.awssdk.services.lambda.model.AddLayerVersionPermissionResponse;
import software.amazon.awssdk.services.lambda.model.DeleteLayerVersionRequest;
import software.amazon.awssdk.services.lambda.model.LayerVersionContentInput;
import software.amazon.awssdk.services.lambda.model.PublishLayerVersionRequest;
import software.amazon.awssdk.services.lambda.model.PublishLayerVersionResponse;
import software.amazon.awssdk.services.lambda.model.RemoveLayerVersionPermissionRequest;

/**
 * Task implementation for Lambda layers on top of AWSTask. The base class supplies credentials,
 * client configuration, region and the action string to execute, plus the variable helpers used by
 * the describe* methods.
 */
public class LambdaLayerTask extends AWSTask {
    // task local variables
    private static final String VARIABLE_PREFIX_TASK = "lambda.layer.";
    /**
     * Prefix for the copy of the published layer's variables that sits at a fixed name, for
     * example "lambda.layer.first.Version", so later tasks can read it without knowing the layer
     * ARN.
     */
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Single variable that holds the published layer ARN.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Prefix for per-resource variables; describeSingleResource appends the layer ARN and a dot,
     * giving names such as "lambda.layer.resources.<layerArn>.LayerVersionArn".
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    /**
     * Passes the variable context and i18n factory straight to AWSTask; this class keeps no
     * instance state of its own.
     */
    public LambdaLayerTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Dispatches one layer action and returns the built result. The client is opened in
     * try-with-resources, so it is closed after the action finishes, whether it succeeds or
     * throws. On success this method does not touch the builder, so the result keeps whatever
     * state the caller gave the builder. On failure, failedWithError is set before the build.
     */
    @Override
    public @NotNull TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap, final BuildLogger buildLogger, final CommonTaskContext taskContext,
                                       final AwsCredentialsProvider credentialsProvider, final ClientOverrideConfiguration clientConfiguration, final Region region, final String resourceAction) throws TaskException, AwsServiceException, SdkException {
        // create the Lambda client
        try (LambdaClient lambda = LambdaClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration)
                    .region(region)
                    .build()) {

            // Action names are matched exactly and case-sensitively with equals on the constant,
            // so a null or differently cased action falls through to the error branch instead of
            // throwing.
            if ("Publish".equals(resourceAction)) {
                this.executePublish(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("Delete".equals(resourceAction)) {
                this.executeDelete(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("AddPermission".equals(resourceAction)) {
                this.executeAddPermission(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("RemovePermission".equals(resourceAction)) {
                this.executeRemovePermission(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else {
                // An unknown action fails the task without calling AWS; the client is still closed
                // by try-with-resources.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("Lambda request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        return taskResultBuilder.build();
    }

    /**
     * Builds a PublishLayerVersionRequest from the configuration map. Layer name and S3 content
     * are always set, while the architectures, runtimes, description and license are added only
     * when their configured value is not blank. A blank field is therefore left out of the
     * request, not sent as an empty value.
     */
    private void executePublish(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, LambdaClient lambda, ConfigurationMap configurationMap) {
        String layerName = configurationMap.get("layerNameOrArn");
        LayerVersionContentInput content = this.extractLayerVersionContentInput(buildLogger, configurationMap);

        PublishLayerVersionRequest.Builder publishLayerVersionRequestBuilder = PublishLayerVersionRequest.builder()
                .layerName(layerName)
                .content(content);

        String compatibleArchitecturesJson = configurationMap.get("compatibleArchitecturesJson");
        if (StringUtils.isNotBlank(compatibleArchitecturesJson)) {
            // The JSON text is turned into a string collection by AWSLambdaWrapper and passed to
            // the SDK's string-based setter as returned.
            Collection<String> compatibleArchitectures = AWSLambdaWrapper.parseCompatibleArchitecturesJson(compatibleArchitecturesJson);
            publishLayerVersionRequestBuilder = publishLayerVersionRequestBuilder.compatibleArchitecturesWithStrings(compatibleArchitectures);
        }

        String compatibleRuntimesJson = configurationMap.get("compatibleRuntimesJson");
        if (StringUtils.isNotBlank(compatibleRuntimesJson)) {
            Collection<String> compatibleRuntimes = AWSLambdaWrapper.parseCompatibleRuntimesJson(compatibleRuntimesJson);
            publishLayerVersionRequestBuilder = publishLayerVersionRequestBuilder.compatibleRuntimesWithStrings(compatibleRuntimes);
        }

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            publishLayerVersionRequestBuilder = publishLayerVersionRequestBuilder.description(description);
        }

        String licenseInfo = configurationMap.get("licenseInfo");
        if (StringUtils.isNotBlank(licenseInfo)) {
            publishLayerVersionRequestBuilder = publishLayerVersionRequestBuilder.licenseInfo(licenseInfo);
        }

        buildLogger.addBuildLogEntry(String.format("Publishing new layer version %s:", layerName));

        // If AWS rejects the request, the exception propagates to execute and no variables are
        // created; on success the response drives variable creation.
        PublishLayerVersionResponse publishLayerVersionResult = lambda.publishLayerVersion(publishLayerVersionRequestBuilder.build());
        describeResourcesPublish(buildLogger, publishLayerVersionResult);
    }

    /**
     * resourceCount is fixed at 1, so the result is: one "lambda.layer.resources" variable holding
     * the layer ARN, one set of per-resource variables keyed by that ARN, and the same six values
     * again under "lambda.layer.first.".
     */
    private void describeResourcesPublish(BuildLogger buildLogger, PublishLayerVersionResponse publishLayerVersionResult) {
        // Archive the output variables
        int resourceCount = 1;
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(resourceCount)));
        this.createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, publishLayerVersionResult.layerArn());
        // The loop index is not used; each pass describes the same response with the ARN-keyed
        // prefix.
        for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) {
            this.describeSingleResource(buildLogger, publishLayerVersionResult, false);
        }
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        this.describeSingleResource(buildLogger, publishLayerVersionResult, true);
    }

    /**
     * Writes six variables (LayerArn, Description, LicenseInfo, Version, LayerVersionArn,
     * CreatedDate) from one publish response. The prefix is chosen by isFirstResource: true gives
     * "lambda.layer.first.Version", false gives "lambda.layer.resources.<layerArn>.Version".
     */
    private void describeSingleResource(BuildLogger buildLogger, PublishLayerVersionResponse publishLayerVersionResult, boolean isFirstResource) {
        // Archive the output variables
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for published layer '%s':", publishLayerVersionResult.layerArn()));

        String variablePrefixParameter = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(publishLayerVersionResult.layerArn()).concat(".");

        // LinkedHashMap keeps insertion order, so the variables are created and logged in the
        // order listed below.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixParameter.concat("LayerArn"), publishLayerVersionResult.layerArn());
        entries.put(variablePrefixParameter.concat("Description"), publishLayerVersionResult.description());
        entries.put(variablePrefixParameter.concat("LicenseInfo"), publishLayerVersionResult.licenseInfo());
        entries.put(variablePrefixParameter.concat("Version"), publishLayerVersionResult.version().toString());
        entries.put(variablePrefixParameter.concat("LayerVersionArn"), publishLayerVersionResult.layerVersionArn());
        entries.put(variablePrefixParameter.concat("CreatedDate"), publishLayerVersionResult.createdDate());
        this.createAndLogVariables(buildLogger, entries);
    }

    /**
     * Deletes the configured version of a layer. The second log entry is reached only when
     * deleteLayerVersion returns without throwing, so it confirms the call completed.
     */
    private void executeDelete(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, LambdaClient lambda, ConfigurationMap configurationMap) {
        String layerName = configurationMap.get("layerNameOrArn");
        long versionNumber = configurationMap.getAsLong("versionNumber");
        DeleteLayerVersionRequest deleteLayerVersionRequest = DeleteLayerVersionRequest.builder()
                .layerName(layerName)
                .versionNumber(versionNumber)
                .build();
        buildLogger.addBuildLogEntry(String.format("Deleting layer '%s' with version '%s'", layerName, versionNumber));
        lambda.deleteLayerVersion(deleteLayerVersionRequest);
        buildLogger.addBuildLogEntry(String.format("Deleted layer '%s' with version '%s'", layerName, versionNumber));
    }

    /**
     * Grants access to one layer version. Action, principal and statementId are always set from
     * the configuration, while revisionId and organizationId are added only when not blank. After
     * the call, the returned statement and revision id are stored as variables.
     */
    private void executeAddPermission(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, LambdaClient lambda, ConfigurationMap configurationMap) {
        String layerName = configurationMap.get("layerNameOrArn");
        long versionNumber = configurationMap.getAsLong("versionNumber");
        String action = configurationMap.get("apiAction");
        String principal = configurationMap.get("principal");
        String statementId = configurationMap.get("statementId");

        AddLayerVersionPermissionRequest.Builder addLayerVersionPermissionRequestBuilder = AddLayerVersionPermissionRequest.builder()
                .layerName(layerName)
                .versionNumber(versionNumber)
                .action(action)
                .principal(principal)
                .statementId(statementId);

        String revisionId = configurationMap.get("revisionId");
        if (StringUtils.isNotBlank(revisionId)) {
            addLayerVersionPermissionRequestBuilder = addLayerVersionPermissionRequestBuilder.revisionId(revisionId);
        }

        String organizationId = configurationMap.get("organizationId");
        if (StringUtils.isNotBlank(organizationId)) {
            addLayerVersionPermissionRequestBuilder = addLayerVersionPermissionRequestBuilder.organizationId(organizationId);
        }

        buildLogger.addBuildLogEntry(String.format("Adding permission %s to layer %s:", statementId, layerName));

        AddLayerVersionPermissionResponse addLayerVersionPermissionResult = lambda.addLayerVersionPermission(addLayerVersionPermissionRequestBuilder.build());
        // layerName is passed along only for the log message; the response itself is all that is
        // stored.
        describeResourcesAddPermission(buildLogger, addLayerVersionPermissionResult, layerName);
    }

    /**
     * Stores the policy statement and its revision id under the fixed names
     * "lambda.layer.policy.Statement" and "lambda.layer.policy.RevisionId". The names do not
     * include the layer or statement id.
     */
    private void describeResourcesAddPermission(BuildLogger buildLogger, AddLayerVersionPermissionResponse addLayerVersionPermissionResult, String layerName) {
        // Archive the output variables
        buildLogger.addBuildLogEntry(String.format("Creating add layer permission result variables for layer '%s':", layerName));

        String variablePrefixLayerResult = VARIABLE_PREFIX_TASK.concat("policy.");

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixLayerResult.concat("Statement"), addLayerVersionPermissionResult.statement());
        entries.put(variablePrefixLayerResult.concat("RevisionId"), addLayerVersionPermissionResult.revisionId());
        this.createAndLogVariables(buildLogger, entries);
    }

    /**
     * Removes a permission statement from a layer version, optionally tied to a revision id.
     * Nothing is stored as a variable; only log entries record the outcome.
     */
    private void executeRemovePermission(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, LambdaClient lambda, ConfigurationMap configurationMap) {
        String layerName = configurationMap.get("layerNameOrArn");
        long versionNumber = configurationMap.getAsLong("versionNumber");
        String statementId = configurationMap.get("statementId");

        RemoveLayerVersionPermissionRequest removeLayerVersionPermissionRequest = RemoveLayerVersionPermissionRequest.builder()
                .layerName(layerName)
                .versionNumber(versionNumber)
                .statementId(statementId)
                .build();

        String revisionId = configurationMap.get("revisionId");
        if (StringUtils.isNotBlank(revisionId)) {
            // SDK request objects are immutable, so adding the optional revision id means copying
            // through toBuilder and building a new request.
            removeLayerVersionPermissionRequest = removeLayerVersionPermissionRequest.toBuilder().revisionId(revisionId).build();
        }

        buildLogger.addBuildLogEntry(String.format("Removing permission %s from layer %s:", statementId, layerName));
        lambda.removeLayerVersionPermission(removeLayerVersionPermissionRequest);
        buildLogger.addBuildLogEntry(String.format("Removed permission %s from function %s.", statementId, layerName));
    }

    /**
     * Chooses how layer content is supplied, based on a source string. Because codeSource is
     * assigned the S3 constant, the S3 object branch is the one taken, and its result becomes the
     * request content in executePublish.
     */
    private LayerVersionContentInput extractLayerVersionContentInput(BuildLogger buildLogger, final ConfigurationMap configurationMap) {
        // only the S3 object content source is currently used
        String codeSource = "contentSourceS3Object";
        if ("contentSourceS3Object".equals(codeSource)) {
            return this.extractLayerVersionContentInputS3Object(buildLogger, configurationMap);
        } else if ("contentSourceZipFile".equals(codeSource)) {
            return this.extractLayerVersionContentInputZipFile(buildLogger, configurationMap);
        }
        buildLogger.addErrorLogEntry("Unknown code source option: " + codeSource);
        return null;
    }

    /**
     * Builds S3-based layer content. Bucket and key are always set from the configuration, and the
     * object version is added only when it is not blank. Omitting it leaves the choice of object
     * version to AWS.
     */
    private LayerVersionContentInput extractLayerVersionContentInputS3Object(BuildLogger buildLogger, final ConfigurationMap configurationMap) {
        String s3Bucket = configurationMap.get("s3Bucket");
        String s3Key = configurationMap.get("s3Key");

        LayerVersionContentInput layerVersionContentInput = LayerVersionContentInput.builder()
                .s3Bucket(s3Bucket)
                .s3Key(s3Key)
                .build();

        String s3ObjectVersion = configurationMap.get("s3ObjectVersion");
        if (StringUtils.isNotBlank(s3ObjectVersion)) {
            // The built content object is immutable, so the version is applied to a copy made
            // through toBuilder.
            layerVersionContentInput = layerVersionContentInput.toBuilder()
                    .s3ObjectVersion(s3ObjectVersion)
                    .build();
        }

        return layerVersionContentInput;
    }

    /**
     * Always throws NotImplementedException; if this path were ever reached from execute, the
     * generic Exception catch would log it and fail the task.
     */
    private LayerVersionContentInput extractLayerVersionContentInputZipFile(BuildLogger buildLogger, final ConfigurationMap configurationMap) {
        throw new NotImplementedException("extractLayerVersionContentInputZipFile() is not yet implemented");
    }
}
