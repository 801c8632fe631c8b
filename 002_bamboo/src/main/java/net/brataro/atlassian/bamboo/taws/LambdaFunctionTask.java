/*
 * Runs one AWS Lambda operation per task execution, chosen by an action string, and turns the
 * task's configuration map into the matching Lambda API request. execute builds a LambdaClient
 * from the given credentials, override configuration and region, hands it to one execute* handler,
 * and closes it afterwards. Every handler reads its inputs from the same ConfigurationMap, and a
 * handler that detects a problem marks it by calling failedWithError on the shared
 * TaskResultBuilder. Create, UpdateCode and UpdateConfiguration wait for the function to settle
 * before exporting its settings as build variables. Invoke, Publish, AddPermission, CreateAlias
 * and UpdateAlias export what the response returned. Exceptions from any handler are caught once
 * in execute, logged, and turned into a failed result.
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

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.LambdaFunctionLastUpdateStatusMonitor;
import net.brataro.atlassian.bamboo.taws.aws.LambdaFunctionStateMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.LambdaClientBuilder;
import software.amazon.awssdk.services.lambda.model.AddPermissionRequest;
import software.amazon.awssdk.services.lambda.model.AddPermissionResponse;
import software.amazon.awssdk.services.lambda.model.AliasConfiguration;
import software.amazon.awssdk.services.lambda.model.AliasRoutingConfiguration;
import software.amazon.awssdk.services.lambda.model.CreateAliasRequest;
import software.amazon.awssdk.services.lambda.model.CreateAliasResponse;
import software.amazon.awssdk.services.lambda.model.CreateFunctionRequest;
import software.amazon.awssdk.services.lambda.model.CreateFunctionResponse;
import software.amazon.awssdk.services.lambda.model.DeadLetterConfig;
import software.amazon.awssdk.services.lambda.model.DeleteAliasRequest;
import software.amazon.awssdk.services.lambda.model.DeleteFunctionConcurrencyRequest;
import software.amazon.awssdk.services.lambda.model.DeleteFunctionRequest;
import software.amazon.awssdk.services.lambda.model.Environment;
import software.amazon.awssdk.services.lambda.model.FunctionCode;
import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;
import software.amazon.awssdk.services.lambda.model.GetFunctionConfigurationResponse;
import software.amazon.awssdk.services.lambda.model.GetFunctionRequest;
import software.amazon.awssdk.services.lambda.model.ImageConfig;
import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;
import software.amazon.awssdk.services.lambda.model.LastUpdateStatus;
import software.amazon.awssdk.services.lambda.model.PackageType;
import software.amazon.awssdk.services.lambda.model.PublishVersionRequest;
import software.amazon.awssdk.services.lambda.model.PublishVersionResponse;
import software.amazon.awssdk.services.lambda.model.PutFunctionConcurrencyRequest;
import software.amazon.awssdk.services.lambda.model.PutFunctionConcurrencyResponse;
import software.amazon.awssdk.services.lambda.model.RemovePermissionRequest;
import software.amazon.awssdk.services.lambda.model.ResourceNotFoundException;
import software.amazon.awssdk.services.lambda.model.State;
import software.amazon.awssdk.services.lambda.model.TagResourceRequest;
import software.amazon.awssdk.services.lambda.model.TracingConfig;
import software.amazon.awssdk.services.lambda.model.UntagResourceRequest;
import software.amazon.awssdk.services.lambda.model.UpdateAliasRequest;
import software.amazon.awssdk.services.lambda.model.UpdateAliasResponse;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionCodeRequest;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionCodeResponse;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionConfigurationRequest;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionConfigurationResponse;
import software.amazon.awssdk.services.lambda.model.VpcConfig;

public class LambdaFunctionTask extends AWSTask {

    /**
     * Root of every build variable this class exports. The policy and invocation-result variables
     * hang directly off it, for example lambda.function.policy.Statement and
     * lambda.function.result.Payload.
     */
    private static final String VARIABLE_PREFIX_TASK = "lambda.function.";
    /**
     * Prefix for the copy of the first affected resource. A later task can read
     * lambda.function.first.FunctionArn without knowing the ARN in advance.
     */
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Name of the variable that holds all affected resource ARNs joined with semicolons. For a
     * single function it is just that ARN.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Prefix for per-resource variables. The resource ARN and a dot are appended to it, giving
     * names such as lambda.function.resources.<arn>.Handler.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES + ".";

    /**
     * Passes the Bamboo variable context and i18n factory straight to the base class. This class
     * adds only static constants, no instance state of its own.
     */
    public LambdaFunctionTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Builds a fresh client for each run, then dispatches on resourceAction by exact,
     * case-sensitive string match. An unknown or null action logs an error and marks the result
     * failed. Handlers that detect a problem call failedWithError themselves and then return
     * normally. Whatever they set on the builder is what build() returns at the end, so a handler
     * can mark the task failed and still let execution reach the return.
     */
    @NotNull
	@Override
    public TaskResult execute(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap,
                              BuildLogger buildLogger, CommonTaskContext taskContext,
                              AwsCredentialsProvider credentialsProvider, ClientOverrideConfiguration clientConfiguration,
                              Region region, String resourceAction)
            throws TaskException, software.amazon.awssdk.awscore.exception.AwsServiceException, software.amazon.awssdk.core.exception.SdkException {
        // Declared outside the try so the finally block can reach it. It stays null if building
        // the client throws, which is why the close is guarded.
        LambdaClient lambda = null;
        try {
            LambdaClientBuilder clientBuilder = LambdaClient.builder();
            LambdaClientBuilder lambdaBuilder = clientBuilder
                    .credentialsProvider(credentialsProvider);
            lambdaBuilder = lambdaBuilder.overrideConfiguration(clientConfiguration);
            lambdaBuilder = lambdaBuilder.region(region);
            lambda = lambdaBuilder.build();
            // Each action name must equal the option value the task stores. A misspelled name
            // compiles fine and simply falls through to the unrecognized-action branch at run
            // time.
            if ("Create".equals(resourceAction)) {
                executeCreate(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("AddPermission".equals(resourceAction)) {
                executeAddPermission(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("RemovePermission".equals(resourceAction)) {
                executeRemovePermission(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("Invoke".equals(resourceAction)) {
                executeInvoke(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("UpdateCode".equals(resourceAction)) {
                executeUpdateCode(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("UpdateConfiguration".equals(resourceAction)) {
                executeUpdateConfiguration(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("Delete".equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("Publish".equals(resourceAction)) {
                executePublish(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("CreateAlias".equals(resourceAction)) {
                executeCreateAlias(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("UpdateAlias".equals(resourceAction)) {
                executeUpdateAlias(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("DeleteAlias".equals(resourceAction)) {
                executeDeleteAlias(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("TagResource".equals(resourceAction)) {
                executeTagResource(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("UntagResource".equals(resourceAction)) {
                executeUntagResource(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("PutFunctionConcurrency".equals(resourceAction)) {
                executePutFunctionConcurrency(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else if ("DeleteFunctionConcurrency".equals(resourceAction)) {
                executeDeleteFunctionConcurrency(taskResultBuilder, buildLogger, taskContext, lambda, configurationMap);
            } else {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s",
                        resourceAction));
                taskResultBuilder.failedWithError();
            }
        }
        catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("Lambda request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        finally {
            // Closing releases the client's resources. It runs after success and after each of the
            // catch branches above.
            if (lambda != null) {
                lambda.close();
            }
        }

        // build() reflects the last state set on the builder. If no handler called
        // failedWithError, the outcome is whatever the builder already held when it was passed in.
        return taskResultBuilder.build();
    }

    /**
     * Assembles a CreateFunction request from its core inputs (name, code location, role and
     * package type) plus a long list of optional settings. Each optional setting is added only
     * when its configuration value is non-blank. The method then creates the function, waits until
     * it reports the ACTIVE state, and exports its configuration. Code location and package type
     * are both derived from the same codeSource setting, so an S3 object pairs with ZIP and an
     * image URI with IMAGE.
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        // Resolved before anything else. For an unknown codeSource value, extractFunctionCode logs
        // the error and returns null, so the method stops here and getPackageType is never
        // reached.
        FunctionCode functionCode = extractFunctionCode(buildLogger, configurationMap);
        if (null == functionCode) {
            taskResultBuilder.failedWithError();
            return;
        }

        String role = configurationMap.get("role");

        PackageType packageType = getPackageType(buildLogger, configurationMap);
        if (null == packageType) {
            taskResultBuilder.failedWithError();
            return;
        }
        // Name and role are passed as read, even when missing from the map. The service, not this
        // code, rejects a request that lacks them.
        CreateFunctionRequest.Builder createFunctionRequestBuilder = CreateFunctionRequest.builder()
                .functionName(functionName)
                .code(functionCode)
                .role(role)
                .packageType(packageType);

        // Runtime and memory size come from configurator helpers rather than direct map keys, so
        // the key used for each is decided there. A blank result leaves the field unset in the
        // request.
        String runtime = LambdaFunctionTaskConfigurator.extractRuntimeFromConfigurationMapCreate(configurationMap);
        if (StringUtils.isNotBlank(runtime)) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.runtime(runtime);
        }

        String handler = configurationMap.get("handler");
        if (StringUtils.isNotBlank(handler)) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.handler(handler);
        }

        // Memory is given in megabytes, so "512" becomes 512. Integer.parseInt throws
        // NumberFormatException on anything that is not a plain decimal integer, such as "512MB".
        // execute catches it and fails the task before any AWS call is made.
        String memorySizeString = LambdaFunctionTaskConfigurator.extractMemorySizeForCreateFromConfigurationMap(configurationMap);
        if (StringUtils.isNotBlank(memorySizeString)) {
            Integer memorySize = Integer.parseInt(memorySizeString);
            createFunctionRequestBuilder = createFunctionRequestBuilder.memorySize(memorySize);
        }

        // Lambda reads the timeout in seconds, so "30" sets a 30-second limit. The same parse rule
        // as for memory size applies.
        String timeoutString = configurationMap.get("timeout");
        if (StringUtils.isNotBlank(timeoutString)) {
            Integer timeout = Integer.parseInt(timeoutString);
            createFunctionRequestBuilder = createFunctionRequestBuilder.timeout(timeout);
        }

        // The configuration holds a single architecture, so it is wrapped in a one-element list:
        // "arm64" becomes ["arm64"].
        String architecture = configurationMap.get("architectures");
        if (StringUtils.isNotBlank(architecture)) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.architecturesWithStrings(Arrays.asList(new String[]{architecture}));
        }

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.description(description);
        }

        // Every JSON-valued setting follows the same two steps. The stored value is first passed
        // through extractConfigSourceContent, and its result is then parsed by an AWSLambdaWrapper
        // helper into the SDK model object. A blank value skips both steps and leaves the setting
        // out of the request.
        String environmentJson = configurationMap.get("environmentJson");
        if (StringUtils.isNotBlank(environmentJson)) {
            environmentJson = extractConfigSourceContent(environmentJson);
            Environment environment = AWSLambdaWrapper.parseEnvironmentJson(environmentJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.environment(environment);
        }

        String kmsKeyArn = configurationMap.get("kmsKeyArn");
        if (StringUtils.isNotBlank(kmsKeyArn)) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.kmsKeyArn(kmsKeyArn);
        }

        String vpcConfigJson = configurationMap.get("vpcConfigJson");
        if (StringUtils.isNotBlank(vpcConfigJson)) {
            vpcConfigJson = extractConfigSourceContent(vpcConfigJson);
            VpcConfig vpcConfig = AWSLambdaWrapper.parseVpcConfigJson(vpcConfigJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.vpcConfig(vpcConfig);
        }

        String deadLetterConfigJson = configurationMap.get("deadLetterConfigJson");
        if (StringUtils.isNotBlank(deadLetterConfigJson)) {
            deadLetterConfigJson = extractConfigSourceContent(deadLetterConfigJson);
            DeadLetterConfig deadLetterConfig = AWSLambdaWrapper.parseDeadLetterConfigJson(deadLetterConfigJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.deadLetterConfig(deadLetterConfig);
        }

        // publish is only set when true. When false the field is left out, so the create call
        // publishes no numbered version and only $LATEST exists afterwards.
        boolean publish = configurationMap.getAsBoolean("publish");
        if (publish) {
            createFunctionRequestBuilder = createFunctionRequestBuilder.publish(publish);
        }

        String tagsJson = configurationMap.get("tagsJson");
        if (StringUtils.isNotBlank(tagsJson)) {
            tagsJson = extractConfigSourceContent(tagsJson);
            Map<String, String> tags = AWSLambdaWrapper.parseTagsJson(tagsJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.tags(tags);
        }

        // Layers are passed as the list of strings parsed from JSON; the order of that list is
        // kept in the request.
        String layersJson = configurationMap.get("layersJson");
        if (StringUtils.isNotBlank(layersJson)) {
            layersJson = extractConfigSourceContent(layersJson);
            List<String> layers = AWSLambdaWrapper.parseLayersJson(layersJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.layers(layers);
        }

        String tracingConfigJson = configurationMap.get("tracingConfigJson");
        if (StringUtils.isNotBlank(tracingConfigJson)) {
            tracingConfigJson = extractConfigSourceContent(tracingConfigJson);
            TracingConfig tracingConfig = AWSLambdaWrapper.parseTracingConfigJson(tracingConfigJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.tracingConfig(tracingConfig);
        }

        String imageConfigJson = configurationMap.get("imageConfigJson");
        if (StringUtils.isNotBlank(imageConfigJson)) {
            imageConfigJson = extractConfigSourceContent(imageConfigJson);
            ImageConfig imageConfig = AWSLambdaWrapper.parseImageConfigJson(imageConfigJson);
            createFunctionRequestBuilder = createFunctionRequestBuilder.imageConfig(imageConfig);
        }

        buildLogger.addBuildLogEntry(String.format("Creating function %s:", functionName));
        // The response carries the new function's ARN and version. These, rather than the
        // configured name, identify what the wait below watches.
        CreateFunctionResponse createFunctionResult = lambda.createFunction(createFunctionRequestBuilder.build());

        // The wait's result feeds the exported variables even when the target state was not
        // reached. A failed wait therefore still leaves the last observed configuration in the
        // build variables.
        GetFunctionConfigurationResponse getFunctionConfigurationResult = waitForTransitionCompletionCreate(
                taskResultBuilder, buildLogger, lambda, createFunctionResult.functionArn(), createFunctionResult.version());

        describeResourcesAfterWait(buildLogger, getFunctionConfigurationResult);
    }

    /**
     * Asks a LambdaFunctionStateMonitor, built with the inherited awaitTransitionInterval, to
     * await State.ACTIVE. Not reaching that state marks the task failed but throws nothing. The
     * method still returns the monitor's last GetFunctionConfiguration result so the caller can
     * export it. In practice the functionName parameter receives an ARN and qualifier receives a
     * version taken from the create response.
     */
    private GetFunctionConfigurationResponse waitForTransitionCompletionCreate(TaskResultBuilder taskResultBuilder,
                                                                               BuildLogger buildLogger,
                                                                               LambdaClient lambda,
                                                                               String functionName,
                                                                               String qualifier) {

        LambdaFunctionStateMonitor lambdaFunctionStateMonitor = new LambdaFunctionStateMonitor(
                lambda, functionName, qualifier, awaitTransitionInterval);

        State targetState = State.ACTIVE;
        boolean reachedTargetState = lambdaFunctionStateMonitor.awaitTargetState(targetState, buildLogger);

        if (!reachedTargetState) {
            taskResultBuilder.failedWithError();
        }

        return lambdaFunctionStateMonitor.getLastGetFunctionConfigurationResult();
    }

    /**
     * Copies the fields of a GetFunctionConfiguration response into a FunctionConfiguration,
     * because the shared export path accepts only that type. It then exports the copy as a
     * one-entry map keyed by ARN. Only copied fields can appear in the variables, and every field
     * that describeSingleResourceByFunctionConfiguration reads is among them.
     */
    private void describeResourcesAfterWait(BuildLogger buildLogger,
                                            GetFunctionConfigurationResponse getFunctionConfigurationResult) {

        FunctionConfiguration functionConfiguration = FunctionConfiguration.builder()
                .codeSha256(getFunctionConfigurationResult.codeSha256())
                .codeSize(getFunctionConfigurationResult.codeSize())
                .deadLetterConfig(getFunctionConfigurationResult.deadLetterConfig())
                .description(getFunctionConfigurationResult.description())
                .environment(getFunctionConfigurationResult.environment())
                .functionArn(getFunctionConfigurationResult.functionArn())
                .functionName(getFunctionConfigurationResult.functionName())
                .handler(getFunctionConfigurationResult.handler())
                .kmsKeyArn(getFunctionConfigurationResult.kmsKeyArn())
                .lastModified(getFunctionConfigurationResult.lastModified())
                .memorySize(getFunctionConfigurationResult.memorySize())
                .role(getFunctionConfigurationResult.role())
                .runtime(getFunctionConfigurationResult.runtime())
                .timeout(getFunctionConfigurationResult.timeout())
                .version(getFunctionConfigurationResult.version())
                .vpcConfig(getFunctionConfigurationResult.vpcConfig())
                .state(getFunctionConfigurationResult.state())
                .stateReason(getFunctionConfigurationResult.stateReason())
                .stateReasonCode(getFunctionConfigurationResult.stateReasonCode())
                .lastUpdateStatus(getFunctionConfigurationResult.lastUpdateStatus())
                .lastUpdateStatusReason(getFunctionConfigurationResult.lastUpdateStatusReason())
                .lastUpdateStatusReasonCode(getFunctionConfigurationResult.lastUpdateStatusReasonCode())
                .build();
        Map<String,FunctionConfiguration> functions = createFunctionConfigurationMap(functionConfiguration);

        describeResourcesByFunctionConfiguration(buildLogger, functions);
    }

    /**
     * Maps codeSource to a Lambda package type. Blank (the default), S3 object and zip file give
     * ZIP, and image URI gives IMAGE. Any other value logs an error and returns null. The branches
     * must stay aligned with extractFunctionCode, which switches on the same values, so a new code
     * source has to be added to both.
     */
    private PackageType getPackageType(BuildLogger buildLogger, ConfigurationMap configurationMap) {
        String codeSource = configurationMap.get("codeSource");
        if (StringUtils.isBlank(codeSource)) {
            return PackageType.ZIP;
        } else if ("codeSourceS3Object".equals(codeSource)) {
            return PackageType.ZIP;
        } else if ("codeSourceZipFile".equals(codeSource)) {
            return PackageType.ZIP;
        } else if ("codeSourceImageUri".equals(codeSource)) {
            return PackageType.IMAGE;
        } else {
            buildLogger.addErrorLogEntry("Unknown code source option: " + codeSource);
            return null;
        }
    }

    /**
     * Chooses how to build the FunctionCode from codeSource, reading a blank value as the S3
     * object option. Both create and update-code use it. An unknown value is logged and yields
     * null, which both callers turn into a failed result.
     */
    private FunctionCode extractFunctionCode(BuildLogger buildLogger, ConfigurationMap configurationMap) {
        String codeSource = configurationMap.get("codeSource");
        if (StringUtils.isBlank(codeSource)) {
            return extractFunctionCodeS3Object(buildLogger, configurationMap);
        } else if ("codeSourceS3Object".equals(codeSource)) {
            return extractFunctionCodeS3Object(buildLogger, configurationMap);
        } else if ("codeSourceImageUri".equals(codeSource)) {
            return extractFunctionCodeImageUri(buildLogger, configurationMap);
        } else if ("codeSourceZipFile".equals(codeSource)) {
            return extractFunctionCodeZipFile(buildLogger, configurationMap);
        } else {
            buildLogger.addErrorLogEntry("Unknown code source option: " + codeSource);
            return null;
        }
    }

    /**
     * Bucket and key are set unconditionally and may be null. Only the object version is optional;
     * it is added when non-blank, which pins one specific upload stored under the same key.
     */
    private FunctionCode extractFunctionCodeS3Object(BuildLogger buildLogger, ConfigurationMap configurationMap) {
        String s3Bucket = configurationMap.get("s3Bucket");
        String s3Key = configurationMap.get("s3Key");

    	FunctionCode.Builder functionCodeBuilder = FunctionCode.builder()
                .s3Bucket(s3Bucket)
                .s3Key(s3Key);

    	String s3ObjectVersion = configurationMap.get("s3ObjectVersion");
    	if (StringUtils.isNotBlank(s3ObjectVersion)) {
    		functionCodeBuilder = functionCodeBuilder.s3ObjectVersion(s3ObjectVersion);
    	}
    	
        return functionCodeBuilder.build();
    }

    /**
     * Only the image URI is set here. The matching IMAGE package type is supplied separately by
     * getPackageType.
     */
    private FunctionCode extractFunctionCodeImageUri(BuildLogger buildLogger, ConfigurationMap configurationMap) {
        String imageUri = configurationMap.get("imageUri");

        FunctionCode functionCode = FunctionCode.builder()
                .imageUri(imageUri)
                .build();
        return functionCode;
    }

    private FunctionCode extractFunctionCodeZipFile(BuildLogger buildLogger, ConfigurationMap configurationMap) {
        // TODO Function implementation
        throw new NotImplementedException("extractFunctionCodeZipFile() is not yet implemented");
    }

    /**
     * Adds a resource policy statement under statementId that lets a principal perform the
     * configured action on the function. Action, principal and statement ID are passed as
     * configured. Source account, source ARN and qualifier are added only when non-blank, and a
     * qualifier scopes the permission to that version or alias.
     */
    private void executeAddPermission(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                      CommonTaskContext taskContext, LambdaClient lambda,
                                      ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        String action = configurationMap.get("lambdaAction");
        String principal = configurationMap.get("principal");
        String statementId = configurationMap.get("statementId");

        AddPermissionRequest.Builder addPermissionRequestBuilder = AddPermissionRequest.builder()
                .functionName(functionName)
                .action(action)
                .principal(principal)
                .statementId(statementId);

        String sourceAccount = configurationMap.get("sourceAccount");
        if (StringUtils.isNotBlank(sourceAccount)) {
            addPermissionRequestBuilder = addPermissionRequestBuilder.sourceAccount(sourceAccount);
        }

        String sourceArn = configurationMap.get("sourceArn");
        if (StringUtils.isNotBlank(sourceArn)) {
            addPermissionRequestBuilder = addPermissionRequestBuilder.sourceArn(sourceArn);
        }

        String qualifier = configurationMap.get("qualifier");
        if (StringUtils.isNotBlank(qualifier)) {
            addPermissionRequestBuilder = addPermissionRequestBuilder.qualifier(qualifier);
        }

        // Used only for the log line. "my-fn" with qualifier "prod" is shown as my-fn:prod; with
        // no qualifier it is shown as plain my-fn.
        String qualifiedName = createQualifiedFunctionName(functionName, qualifier);
        buildLogger.addBuildLogEntry(String.format("Adding permission %s to function %s:", statementId, qualifiedName));
        AddPermissionResponse addPermissionResult = lambda.addPermission(addPermissionRequestBuilder.build());

        describeResourcesAddPermission(buildLogger, addPermissionResult, qualifiedName);
    }

    /**
     * Exports the statement text returned by AddPermission as lambda.function.policy.Statement.
     * The name is fixed rather than built from a per-resource prefix, so a second AddPermission in
     * the same plan targets the same variable name.
     */
    private void describeResourcesAddPermission(BuildLogger buildLogger,
                                                AddPermissionResponse addPermissionResult,
                                                String functionName) {
        buildLogger.addBuildLogEntry(String.format("Creating add permission result variables for function '%s':", functionName));

        String variablePrefixFunctionResult = VARIABLE_PREFIX_TASK.concat("policy.");
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixFunctionResult.concat("Statement"), addPermissionResult.statement());
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Removes the policy statement named by statementId, optionally from a specific version or
     * alias. The response is not used. Reaching the final log line means the call returned
     * normally, because any service error is thrown on to execute before it.
     */
    private void executeRemovePermission(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                         CommonTaskContext taskContext, LambdaClient lambda,
                                         ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        String statementId = configurationMap.get("statementId");

        RemovePermissionRequest.Builder removePermissionRequestBuilder = RemovePermissionRequest.builder()
                .functionName(functionName)
                .statementId(statementId);

        String qualifier = configurationMap.get("qualifier");
        if (StringUtils.isNotBlank(qualifier)) {
            removePermissionRequestBuilder = removePermissionRequestBuilder.qualifier(qualifier);
        }

        String qualifiedName = createQualifiedFunctionName(functionName, qualifier);
        buildLogger.addBuildLogEntry(String.format("Removing permission %s from function %s:",
                statementId, qualifiedName));
        lambda.removePermission(removePermissionRequestBuilder.build());

        buildLogger.addBuildLogEntry(String.format("Removed permission %s from function %s.", statementId, qualifiedName));
    }

    /**
     * Invokes the function with an optional payload, client context, invocation type, log type and
     * qualifier. The task outcome is then decided from the function error reported in the
     * response. An unhandled function error always fails the task; a handled one fails it unless
     * ignoreHandledErrors is set. The response is exported as variables in every case, including
     * after a failure, so later steps can still read the payload.
     */
    private void executeInvoke(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        InvokeRequest.Builder invokeRequestBuilder = InvokeRequest.builder()
                .functionName(functionName);

        String payload = configurationMap.get("payload");
        if (StringUtils.isNotBlank(payload)) {
            payload = extractConfigSourceContent(payload);
            // The payload text is sent as its UTF-8 bytes.
            invokeRequestBuilder = invokeRequestBuilder.payload(SdkBytes.fromUtf8String(payload));
        }

        String clientContext = configurationMap.get("clientContext");
        if (StringUtils.isNotBlank(clientContext)) {
            clientContext = extractConfigSourceContent(clientContext);
            // Lambda expects the client context base64-encoded, so the text is encoded before it
            // goes into the request.
            invokeRequestBuilder = invokeRequestBuilder.clientContext(AWSLambdaWrapper.base64Encode(clientContext));
        }

        String invocationType = configurationMap.get("invocationType");
        if (StringUtils.isNotBlank(invocationType)) {
            invokeRequestBuilder = invokeRequestBuilder.invocationType(invocationType);
            // The log type is read only when the invocation type string equals the wire value of
            // InvocationType.REQUEST_RESPONSE. An Event or DryRun invocation ignores any
            // configured log type. With no invocation type configured, the log type is also
            // skipped, even though the service then defaults to a synchronous call.
            if (InvocationType.REQUEST_RESPONSE.toString().equals(invocationType)) {
                String logType = configurationMap.get("logType");
                if (StringUtils.isNotBlank(logType)) {
                    invokeRequestBuilder = invokeRequestBuilder.logType(logType);
                }
            }
        }

        String qualifier = configurationMap.get("qualifier");
        if (StringUtils.isNotBlank(qualifier)) {
            invokeRequestBuilder = invokeRequestBuilder.qualifier(qualifier);
        }

        String qualifiedName = createQualifiedFunctionName(functionName, qualifier);
        buildLogger.addBuildLogEntry(String.format("Invoking function %s:", qualifiedName));

        InvokeResponse invokeResult = lambda.invoke(invokeRequestBuilder.build());
        boolean ignoreHandledErrors = configurationMap.getAsBoolean("ignoreHandledErrors");

        // The payload is decoded before the error checks, because on a function error it carries
        // the error description that the log lines show.
        String potentialErrorMessage = AWSLambdaWrapper.convertResponseByteBufferToString(invokeResult.payload().asByteBuffer());
        // Unhandled is checked first and takes precedence: such a failure fails the task whatever
        // ignoreHandledErrors says.
        if (hasUnhandledError(invokeResult)) {
            buildLogger.addErrorLogEntry("... function failed with unhandled error: " + potentialErrorMessage);
            taskResultBuilder.failedWithError();
        } else if (hasHandledError(invokeResult)) {
            if (ignoreHandledErrors) {
                buildLogger.addBuildLogEntry("... function failed with handled error: " + potentialErrorMessage);
                buildLogger.addBuildLogEntry("... ignoring handled error as requested by task configuration.");
            } else {
                buildLogger.addErrorLogEntry("... function failed with handled error: " + potentialErrorMessage);
                taskResultBuilder.failedWithError();
            }
        }

        describeResourcesInvoke(buildLogger, invokeResult, qualifiedName);
    }

    /**
     * functionError is null when the function completed without error, so the null check must come
     * first. The comparison is case-sensitive.
     */
    private boolean hasUnhandledError(InvokeResponse invokeResult) {
        String functionError = invokeResult.functionError();
        return ((null != functionError) && functionError.equals("Unhandled"));
    }

    /**
     * Counterpart of hasUnhandledError for the value "Handled". Both return false for a successful
     * invocation.
     */
    private boolean hasHandledError(InvokeResponse invokeResult) {
        String functionError = invokeResult.functionError();
        return ((null != functionError) && functionError.equals("Handled"));
    }

    /**
     * Exports four variables under lambda.function.result.: the function error, the decoded log
     * result, the payload as text, and the status code. The service returns a log result only when
     * the Tail log type was requested. statusCode goes through String.valueOf, so a missing code
     * becomes the text null.
     */
    private void describeResourcesInvoke(BuildLogger buildLogger,
                                         InvokeResponse invokeResult,
                                         String functionName) {
        buildLogger.addBuildLogEntry(String.format("Creating invocation result variables for function '%s':", functionName));

        String variablePrefixFunctionResult = VARIABLE_PREFIX_TASK.concat("result.");
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixFunctionResult.concat("FunctionError"), invokeResult.functionError());
        entries.put(variablePrefixFunctionResult.concat("LogResult"),
                AWSLambdaWrapper.base64Decode(invokeResult.logResult()));
        entries.put(variablePrefixFunctionResult.concat("Payload"),
                AWSLambdaWrapper.convertResponseByteBufferToString(invokeResult.payload().asByteBuffer()));
        entries.put(variablePrefixFunctionResult.concat("StatusCode"), String.valueOf(invokeResult.statusCode()));
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Replaces the code of an existing function using the same code-source settings as create,
     * optionally changing the architecture and publishing a version. It then waits for the update
     * to finish and exports the resulting configuration. Unlike create, it waits on
     * LastUpdateStatus rather than State, because an existing function remains Active while an
     * update is in progress.
     */
    private void executeUpdateCode(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                   CommonTaskContext taskContext, LambdaClient lambda,
                                   ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        UpdateFunctionCodeRequest.Builder updateFunctionCodeRequestBuilder = UpdateFunctionCodeRequest.builder()
                .functionName(functionName);

        FunctionCode functionCode = extractFunctionCode(buildLogger, configurationMap);
        if (null == functionCode) {
            taskResultBuilder.failedWithError();
            return;
        }

        // UpdateFunctionCode takes the code location as separate fields rather than a
        // FunctionCode, so the built object is unpacked here. The checks run zip, then image, then
        // S3, and only the first kind present is copied. S3 is the fallback: bucket and key are
        // set even when null, and the object version only when present.
        if (null != functionCode.zipFile()) {
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.zipFile(functionCode.zipFile());
        } else if (null != functionCode.imageUri()) {
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.imageUri(functionCode.imageUri());
        } else {
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.s3Bucket(functionCode.s3Bucket());
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.s3Key(functionCode.s3Key());
            if (null != functionCode.s3ObjectVersion()) {
                updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.s3ObjectVersion(functionCode.s3ObjectVersion());
            }
        }

        String architecture = configurationMap.get("architectures");
        if (StringUtils.isNotBlank(architecture)) {
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.architecturesWithStrings(Arrays.asList(new String[]{architecture}));
        }

        boolean publish = configurationMap.getAsBoolean("publish");
        if (publish) {
            updateFunctionCodeRequestBuilder = updateFunctionCodeRequestBuilder.publish(publish);
        }

        buildLogger.addBuildLogEntry(String.format("Updating code of function %s:", functionName));
        UpdateFunctionCodeResponse updateFunctionCodeResult = lambda.updateFunctionCode(updateFunctionCodeRequestBuilder.build());

        // The ARN and version come from the update response, so the wait tracks the same version
        // the update wrote.
        GetFunctionConfigurationResponse getFunctionConfigurationResult = waitForTransitionCompletionUpdate(
                taskResultBuilder, buildLogger, lambda, updateFunctionCodeResult.functionArn(), updateFunctionCodeResult.version());

        describeResourcesAfterWait(buildLogger, getFunctionConfigurationResult);
    }

    /**
     * Works like the create wait, but uses LambdaFunctionLastUpdateStatusMonitor with
     * LastUpdateStatus.SUCCESSFUL as the goal. Not reaching it marks the task failed, yet the
     * monitor's last configuration is still returned for export. Code updates and configuration
     * updates both use it.
     */
    private GetFunctionConfigurationResponse waitForTransitionCompletionUpdate(TaskResultBuilder taskResultBuilder,
                                                                               BuildLogger buildLogger,
                                                                               LambdaClient lambda,
                                                                               String functionName,
                                                                               String qualifier) {

        LambdaFunctionLastUpdateStatusMonitor lambdaFunctionLastUpdateStatusMonitor = new LambdaFunctionLastUpdateStatusMonitor(
                lambda, functionName, qualifier, awaitTransitionInterval);

        LastUpdateStatus targetStatus = LastUpdateStatus.SUCCESSFUL;
        boolean reachedTargetState = lambdaFunctionLastUpdateStatusMonitor.awaitTargetLastUpdateStatus(targetStatus, buildLogger);

        if (!reachedTargetState) {
            taskResultBuilder.failedWithError();
        }

        return lambdaFunctionLastUpdateStatusMonitor.getLastGetFunctionConfigurationResult();
    }

    /**
     * Sends only the settings that have a non-blank value. UpdateFunctionConfiguration leaves
     * omitted settings unchanged, so an empty field keeps the current value; a blank field can
     * keep a setting but cannot clear it. The method then waits for LastUpdateStatus SUCCESSFUL
     * and exports the configuration.
     */
    private void executeUpdateConfiguration(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                            CommonTaskContext taskContext, LambdaClient lambda,
                                            ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        UpdateFunctionConfigurationRequest.Builder updateFunctionConfigurationRequestBuilder = UpdateFunctionConfigurationRequest.builder()
                .functionName(functionName);

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.description(description);
        }

        String runtime = LambdaFunctionTaskConfigurator.extractRuntimeFromConfigurationMapUpdateConfiguration(configurationMap);
        // For configurations whose stored version is below 10, any runtime found is discarded. The
        // request then leaves the function's runtime as it is.
        if (AWSTaskConfigurator.configVersionIsPriorTo(configurationMap, 10)) {
            runtime = null;
        }
        if (StringUtils.isNotBlank(runtime)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.runtime(runtime);
        }

        String role = configurationMap.get("role");
        if (StringUtils.isNotBlank(role)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.role(role);
        }

        // Whether handlerUpdateConfiguration is present decides which key is read, not its value.
        // If that key exists but is blank, the handler stays unset and the handler key is not
        // consulted.
        String handler = null;
        if (configurationMap.containsKey("handlerUpdateConfiguration")) {
            handler = configurationMap.get("handlerUpdateConfiguration");
        } else {
            handler = configurationMap.get("handler");
        }
        if (StringUtils.isNotBlank(handler)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.handler(handler);
        }

        String memorySize = LambdaFunctionTaskConfigurator.extractMemorySizeForUpdateFromConfigurationMap(configurationMap);
        if (StringUtils.isNotBlank(memorySize)) {
            // A non-numeric value throws NumberFormatException here, before the update is sent.
            // execute catches it and fails the task.
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.memorySize(Integer.parseInt(memorySize));
        }

        String timeout = configurationMap.get("timeout");
        if (StringUtils.isNotBlank(timeout)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.timeout(Integer.parseInt(timeout));
        }

        String environmentJson = configurationMap.get("environmentJson");
        if (StringUtils.isNotBlank(environmentJson)) {
            environmentJson = extractConfigSourceContent(environmentJson);
            Environment environment = AWSLambdaWrapper.parseEnvironmentJson(environmentJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.environment(environment);
        }

        String kmsKeyArn = configurationMap.get("kmsKeyArn");
        if (StringUtils.isNotBlank(kmsKeyArn)) {
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.kmsKeyArn(kmsKeyArn);
        }

        String vpcConfigJson = configurationMap.get("vpcConfigJson");
        if (StringUtils.isNotBlank(vpcConfigJson)) {
            vpcConfigJson = extractConfigSourceContent(vpcConfigJson);
            VpcConfig vpcConfig = AWSLambdaWrapper.parseVpcConfigJson(vpcConfigJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.vpcConfig(vpcConfig);
        }

        String deadLetterConfigJson = configurationMap.get("deadLetterConfigJson");
        if (StringUtils.isNotBlank(deadLetterConfigJson)) {
            deadLetterConfigJson = extractConfigSourceContent(deadLetterConfigJson);
            DeadLetterConfig deadLetterConfig = AWSLambdaWrapper.parseDeadLetterConfigJson(deadLetterConfigJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.deadLetterConfig(deadLetterConfig);
        }

        String layersJson = configurationMap.get("layersJson");
        if (StringUtils.isNotBlank(layersJson)) {
            layersJson = extractConfigSourceContent(layersJson);
            List<String> layers = AWSLambdaWrapper.parseLayersJson(layersJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.layers(layers);
        }

        String tracingConfigJson = configurationMap.get("tracingConfigJson");
        if (StringUtils.isNotBlank(tracingConfigJson)) {
            tracingConfigJson = extractConfigSourceContent(tracingConfigJson);
            TracingConfig tracingConfig = AWSLambdaWrapper.parseTracingConfigJson(tracingConfigJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.tracingConfig(tracingConfig);
        }

        // Image configuration for this action is read from its own key, separate from the
        // imageConfigJson key used on create, so the two actions can hold different values.
        String imageConfigJson = configurationMap.get("imageConfigJsonUpdateConfiguration");
        if (StringUtils.isNotBlank(imageConfigJson)) {
            imageConfigJson = extractConfigSourceContent(imageConfigJson);
            ImageConfig imageConfig = AWSLambdaWrapper.parseImageConfigJson(imageConfigJson);
            updateFunctionConfigurationRequestBuilder = updateFunctionConfigurationRequestBuilder.imageConfig(imageConfig);
        }

        buildLogger.addBuildLogEntry(String.format("Updating configuration of function %s:", functionName));
        UpdateFunctionConfigurationResponse updateFunctionConfigurationResult = lambda.updateFunctionConfiguration(
                updateFunctionConfigurationRequestBuilder.build());

        GetFunctionConfigurationResponse getFunctionConfigurationResult = waitForTransitionCompletionUpdate(
                taskResultBuilder, buildLogger, lambda, updateFunctionConfigurationResult.functionArn(),
                updateFunctionConfigurationResult.version());

        describeResourcesAfterWait(buildLogger, getFunctionConfigurationResult);
    }

    /**
     * Deletes the whole function, or only one version when a qualifier is given. With
     * doNotFailIfNotExists set, a GetFunction lookup runs first, and a missing function is logged
     * and skipped. That lookup uses the unqualified name. A missing version of an existing
     * function therefore still reaches the delete call, and its not-found error fails the task.
     */
    private void executeDelete(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        boolean doNotFailIfNotExists = configurationMap.getAsBoolean("doNotFailIfNotExists");
        // The short-circuit keeps the extra lookup off the default path: without the flag, no
        // GetFunction call is made.
        if (doNotFailIfNotExists && !functionExists(lambda, functionName)) {
            buildLogger.addBuildLogEntry(String.format("Function '%s' does not exist, skipping delete to prevent task failure.",
                    functionName));
        } else {
            DeleteFunctionRequest.Builder deleteFunctionRequestBuilder = DeleteFunctionRequest.builder()
                    .functionName(functionName);

            String qualifier = configurationMap.get("qualifier");
            if (StringUtils.isNotBlank(qualifier)) {
                deleteFunctionRequestBuilder = deleteFunctionRequestBuilder.qualifier(qualifier);
            }

            String qualifiedName = createQualifiedFunctionName(functionName, qualifier);
            buildLogger.addBuildLogEntry(String.format("Deleting function/version %s:", qualifiedName));
            lambda.deleteFunction(deleteFunctionRequestBuilder.build());

            buildLogger.addBuildLogEntry(String.format("Deleted function/version %s", qualifiedName));
        }
    }

    /**
     * Joins name and qualifier with a colon, the form Lambda accepts as a qualified name.
     * ("my-fn", "7") gives my-fn:7; a blank or null qualifier returns the name unchanged. Callers
     * use the result only in log text, while requests pass the qualifier as a separate field.
     */
    private String createQualifiedFunctionName(String functionName, String qualifier) {
        String qualifiedName = functionName;
        if (StringUtils.isNotBlank(qualifier)) {
            qualifiedName = functionName.concat(":").concat(qualifier);
        }
        return qualifiedName;
    }

    /**
     * Publishes the current code and configuration as a new numbered version, with an optional
     * description and code hash. When codeSha256 is given, the service refuses to publish if the
     * current code does not match it. The response is exported directly, with no wait.
     */
    private void executePublish(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                                LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        PublishVersionRequest.Builder publishVersionRequestBuilder = PublishVersionRequest.builder()
                .functionName(functionName);

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            publishVersionRequestBuilder = publishVersionRequestBuilder.description(description);
        }

        String codeSha256 = configurationMap.get("codeSha256");
        if (StringUtils.isNotBlank(codeSha256)) {
            publishVersionRequestBuilder = publishVersionRequestBuilder.codeSha256(codeSha256);
        }

        buildLogger.addBuildLogEntry(String.format("Publishing new version of function %s:", functionName));
        PublishVersionResponse publishVersionResult = lambda.publishVersion(publishVersionRequestBuilder.build());

        describeResourcesPublish(buildLogger, publishVersionResult);
    }

    /**
     * Copies the publish response into a FunctionConfiguration for the shared export path. The
     * exported variables then carry the new version's ARN and version number.
     */
    private void describeResourcesPublish(BuildLogger buildLogger, PublishVersionResponse publishVersionResult) {

        FunctionConfiguration functionConfiguration = FunctionConfiguration.builder()
                .codeSha256(publishVersionResult.codeSha256())
                .codeSize(publishVersionResult.codeSize())
                .description(publishVersionResult.description())
                .functionArn(publishVersionResult.functionArn())
                .functionName(publishVersionResult.functionName())
                .handler(publishVersionResult.handler())
                .lastModified(publishVersionResult.lastModified())
                .memorySize(publishVersionResult.memorySize())
                .role(publishVersionResult.role())
                .runtime(publishVersionResult.runtime())
                .timeout(publishVersionResult.timeout())
                .version(publishVersionResult.version())
                .vpcConfig(publishVersionResult.vpcConfig())
                .state(publishVersionResult.state())
                .stateReason(publishVersionResult.stateReason())
                .stateReasonCode(publishVersionResult.stateReasonCode())
                .lastUpdateStatus(publishVersionResult.lastUpdateStatus())
                .lastUpdateStatusReason(publishVersionResult.lastUpdateStatusReason())
                .lastUpdateStatusReasonCode(publishVersionResult.lastUpdateStatusReasonCode())
                .build();
        Map<String,FunctionConfiguration> functions = createFunctionConfigurationMap(functionConfiguration);

        describeResourcesByFunctionConfiguration(buildLogger, functions);
    }

    /**
     * Creates an alias that points at a given version, with an optional description and a weighted
     * routing configuration parsed from JSON. It then exports the alias fields. The log shows the
     * target as name:version.
     */
    private void executeCreateAlias(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                    CommonTaskContext taskContext,
                                    LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        String functionVersion = configurationMap.get("functionVersion");

        String aliasName = configurationMap.get("aliasName");

        CreateAliasRequest.Builder createAliasRequestBuilder = CreateAliasRequest.builder()
                .functionName(functionName)
                .functionVersion(functionVersion)
                .name(aliasName);

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            createAliasRequestBuilder = createAliasRequestBuilder.description(description);
        }

        String routingConfigJson = configurationMap.get("routingConfigJson");
        if (StringUtils.isNotBlank(routingConfigJson)) {
            routingConfigJson = extractConfigSourceContent(routingConfigJson);
            AliasRoutingConfiguration aliasRoutingConfiguration = AWSLambdaWrapper.parseRoutingConfigJson(routingConfigJson);
            createAliasRequestBuilder = createAliasRequestBuilder.routingConfig(aliasRoutingConfiguration);
        }

        String qualifiedFunctionName = createQualifiedFunctionName(functionName, functionVersion);
        buildLogger.addBuildLogEntry(String.format("Creating alias %s for function %s:",
                aliasName, qualifiedFunctionName));
        CreateAliasResponse createAliasResult = lambda.createAlias(createAliasRequestBuilder.build());

        describeResourcesCreateAlias(buildLogger, createAliasResult);
    }

    /**
     * Copies ARN, description, version and name from the response into an AliasConfiguration for
     * the shared alias export path. Routing configuration is not copied, so it is not exported.
     */
    private void describeResourcesCreateAlias(BuildLogger buildLogger, CreateAliasResponse createAliasResult) {
        AliasConfiguration aliasConfiguration = AliasConfiguration.builder()
                .aliasArn(createAliasResult.aliasArn())
                .description(createAliasResult.description())
                .functionVersion(createAliasResult.functionVersion())
                .name(createAliasResult.name())
                .build();
        Map<String,AliasConfiguration> aliases = createAliasConfigurationMap(aliasConfiguration);

        describeResourcesByAliasConfiguration(buildLogger, aliases);
    }

    /**
     * Changes an alias. Function name and alias name are always sent; version, description and
     * routing are sent only when non-blank. A blank version keeps the alias on its current
     * version, and the log then shows the plain function name.
     */
    private void executeUpdateAlias(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                    CommonTaskContext taskContext,
                                    LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        String aliasName = configurationMap.get("aliasName");

        UpdateAliasRequest.Builder updateAliasRequestBuilder = UpdateAliasRequest.builder()
                .functionName(functionName)
                .name(aliasName);

        String functionVersion = configurationMap.get("functionVersion");
        if (StringUtils.isNotBlank(functionVersion)) {
            updateAliasRequestBuilder = updateAliasRequestBuilder.functionVersion(functionVersion);
        }

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            updateAliasRequestBuilder = updateAliasRequestBuilder.description(description);
        }

        String routingConfigJson = configurationMap.get("routingConfigJson");
        if (StringUtils.isNotBlank(routingConfigJson)) {
            routingConfigJson = extractConfigSourceContent(routingConfigJson);
            AliasRoutingConfiguration aliasRoutingConfiguration = AWSLambdaWrapper.parseRoutingConfigJson(routingConfigJson);
            updateAliasRequestBuilder = updateAliasRequestBuilder.routingConfig(aliasRoutingConfiguration);
        }

        String qualifiedFunctionName = createQualifiedFunctionName(functionName, functionVersion);
        buildLogger.addBuildLogEntry(String.format("Updating alias %s for function %s:",
                aliasName, qualifiedFunctionName));
        UpdateAliasResponse updateAliasResult = lambda.updateAlias(updateAliasRequestBuilder.build());

        describeResourcesUpdateAlias(buildLogger, updateAliasResult);
    }

    /**
     * Performs the same four-field copy as describeResourcesCreateAlias, using the update
     * response.
     */
    private void describeResourcesUpdateAlias(BuildLogger buildLogger, UpdateAliasResponse updateAliasResult) {
        AliasConfiguration aliasConfiguration = AliasConfiguration.builder()
                .aliasArn(updateAliasResult.aliasArn())
                .description(updateAliasResult.description())
                .functionVersion(updateAliasResult.functionVersion())
                .name(updateAliasResult.name())
                .build();
        Map<String,AliasConfiguration> aliases = createAliasConfigurationMap(aliasConfiguration);

        describeResourcesByAliasConfiguration(buildLogger, aliases);
    }

    /**
     * Deletes an alias by function name and alias name. The response carries nothing to export, so
     * only the two log lines mark progress. The second line is reached only if the call did not
     * throw.
     */
    private void executeDeleteAlias(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                    CommonTaskContext taskContext,
                                    LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        String aliasName = configurationMap.get("aliasName");

        DeleteAliasRequest deleteAliasRequest = DeleteAliasRequest.builder()
                .functionName(functionName)
                .name(aliasName)
                .build();

        buildLogger.addBuildLogEntry(String.format("Deleting alias %s for function %s:",
                aliasName, functionName));
        lambda.deleteAlias(deleteAliasRequest);

        buildLogger.addBuildLogEntry(String.format("Deleted alias %s for function %s.", aliasName, functionName));
    }

    /**
     * Adds tags to a function identified by its ARN, which the tagging API takes in place of a
     * plain function name. The tags setting is parsed without a blank check, so this action relies
     * on the setting being filled in. The counts in the log lines are the number of parsed
     * entries.
     */
    private void executeTagResource(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                    CommonTaskContext taskContext,
                                    LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionArn = configurationMap.get("functionArn");

        String tagsJson = configurationMap.get("tagsJson");
        tagsJson = extractConfigSourceContent(tagsJson);
        Map<String, String> tags = AWSLambdaWrapper.parseTagsJson(tagsJson);

        TagResourceRequest tagResourceRequest = TagResourceRequest.builder()
                .resource(functionArn)
                .tags(tags)
                .build();

        buildLogger.addBuildLogEntry(String.format("Creating %s tags on function %s:", tags.size(), functionArn));
        lambda.tagResource(tagResourceRequest);

        buildLogger.addBuildLogEntry(String.format("Created %s tags on function %s.", tags.size(), functionArn));
    }

    /**
     * Removes tags by key from the function ARN, using keys parsed from the configured list. The
     * counts in the log lines are the number of keys requested, which is not necessarily the
     * number of tags that existed.
     */
    private void executeUntagResource(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                      CommonTaskContext taskContext,
                                      LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionArn = configurationMap.get("functionArn");

        String tagKeysJson = configurationMap.get("tagKeysJson");
        tagKeysJson = extractConfigSourceContent(tagKeysJson);
        List<String> tagKeys = AWSLambdaWrapper.parseTagKeysJson(tagKeysJson);

        UntagResourceRequest untagResourceRequest = UntagResourceRequest.builder()
                .resource(functionArn)
                .tagKeys(tagKeys)
                .build();

        buildLogger.addBuildLogEntry(String.format("Removing %s tags from function %s:", tagKeys.size(), functionArn));
        lambda.untagResource(untagResourceRequest);

        buildLogger.addBuildLogEntry(String.format("Removed %s tags from function %s:", tagKeys.size(), functionArn));
    }

    /**
     * Reserves a number of concurrent executions for the function. The value is parsed by a
     * configurator helper and placed in the request as returned. The closing log line reports the
     * value echoed back in the response, not the requested one.
     */
    private void executePutFunctionConcurrency(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                               CommonTaskContext taskContext,
                                               LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");
        Integer reservedConcurrentExecutions = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
                configurationMap.get("reservedConcurrentExecutions"));

        PutFunctionConcurrencyRequest putFunctionConcurrencyRequest = PutFunctionConcurrencyRequest.builder()
                .functionName(functionName)
                .reservedConcurrentExecutions(reservedConcurrentExecutions)
                .build();

        buildLogger.addBuildLogEntry(String.format("Setting concurrent execution limit of function %s to %s:",
                functionName, reservedConcurrentExecutions));
        PutFunctionConcurrencyResponse putFunctionConcurrencyResult = lambda.putFunctionConcurrency(putFunctionConcurrencyRequest);

        buildLogger.addBuildLogEntry(String.format("Set concurrent execution limit of function %s to %s.",
                functionName, putFunctionConcurrencyResult.reservedConcurrentExecutions()));
    }

    /**
     * Removes any reserved concurrency, so the function draws on the account's unreserved pool
     * again. Nothing in the response is used.
     */
    private void executeDeleteFunctionConcurrency(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                                  CommonTaskContext taskContext,
                                                  LambdaClient lambda, ConfigurationMap configurationMap) {

        String functionName = configurationMap.get("functionName");

        DeleteFunctionConcurrencyRequest deleteFunctionConcurrencyRequest = DeleteFunctionConcurrencyRequest.builder()
                .functionName(functionName)
                .build();

        buildLogger.addBuildLogEntry(String.format("Removing concurrent execution limit of function %s:", functionName));
        lambda.deleteFunctionConcurrency(deleteFunctionConcurrencyRequest);

        buildLogger.addBuildLogEntry(String.format("Removed concurrent execution limit of function %s.", functionName));
    }

    /**
     * Wraps a single alias in a LinkedHashMap keyed by its ARN, the shape the export method takes.
     * Insertion order makes the first entry well defined.
     */
    private Map<String,AliasConfiguration> createAliasConfigurationMap(AliasConfiguration aliasConfiguration) {
        Map<String,AliasConfiguration> aliases = new LinkedHashMap<>();
        aliases.put(aliasConfiguration.aliasArn(), aliasConfiguration);
        return aliases;
    }

    /**
     * Exports three layers of variables. lambda.function.resources holds all keys joined by
     * semicolons; each alias gets a set under lambda.function.resources.<arn>.; and the first
     * entry is written again under lambda.function.first.. With one alias A, resources is A, and
     * both A's own set and the first set are written. An empty map writes resources as an empty
     * string and skips the first set.
     */
    private void describeResourcesByAliasConfiguration(BuildLogger buildLogger, Map<String,AliasConfiguration> aliases) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
                String.valueOf(aliases.size())));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(aliases.keySet(), ";"));

        for (AliasConfiguration aliasConfiguration : aliases.values()) {
            describeSingleResourceByAliasConfiguration(buildLogger, aliasConfiguration, false);
        }

        if (!aliases.isEmpty()) {
            // The first entry is exported a second time under the fixed first. prefix, so later
            // steps can read it without knowing its ARN.
            Map.Entry<String,AliasConfiguration> firstEntry = aliases.entrySet().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResourceByAliasConfiguration(buildLogger, firstEntry.getValue(), true);
        }
    }

    /**
     * Builds each variable name from the chosen prefix plus a field name, for example
     * lambda.function.first.Name or lambda.function.resources.<arn>.Name. A LinkedHashMap keeps
     * the variables logged in a fixed order. Description may be null when the alias has none.
     */
    private void describeSingleResourceByAliasConfiguration(BuildLogger buildLogger, AliasConfiguration aliasConfiguration,
                                                            boolean isFirstResource) {
        String aliasArn = aliasConfiguration.aliasArn();
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for alias '%s':", aliasArn));

        String variablePrefixFunction = isFirstResource ? VARIABLE_FIRST_RESOURCE :
                VARIABLE_PREFIX_RESOURCES.concat(aliasArn).concat(".");

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixFunction.concat("AliasArn"), aliasConfiguration.aliasArn());
        entries.put(variablePrefixFunction.concat("Description"), aliasConfiguration.description());
        entries.put(variablePrefixFunction.concat("FunctionVersion"), aliasConfiguration.functionVersion());
        entries.put(variablePrefixFunction.concat("Name"), aliasConfiguration.name());
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Probes with GetFunction and treats only ResourceNotFoundException as absence. Any other
     * failure, such as missing permissions or a network error, propagates to execute and fails the
     * task rather than being read as not existing.
     */
    private boolean functionExists(LambdaClient lambda, String functionName) {
        GetFunctionRequest getFunctionRequest = GetFunctionRequest.builder()
                .functionName(functionName)
                .build();

        try {
            lambda.getFunction(getFunctionRequest);
            return true;
        }
        catch (ResourceNotFoundException e) {
            return false;
        }
    }

    /**
     * Function counterpart of the alias export: it writes the semicolon-joined ARN list, each
     * function under its ARN, and the first one again under the first. prefix. Every caller here
     * passes a one-entry map, so resources holds a single ARN with no separator.
     */
    private void describeResourcesByFunctionConfiguration(BuildLogger buildLogger, Map<String,FunctionConfiguration> functions) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
                String.valueOf(functions.size())));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(functions.keySet(), ";"));

        for (FunctionConfiguration functionConfiguration : functions.values()) {
            describeSingleResourceByFunctionConfiguration(buildLogger, functionConfiguration, false);
        }

        if (!functions.isEmpty()) {
            Map.Entry<String,FunctionConfiguration> firstEntry = functions.entrySet().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResourceByFunctionConfiguration(buildLogger, firstEntry.getValue(), true);
        }
    }

    /**
     * Exports one function's settings under the given prefix in a fixed order. Numeric fields and
     * codeSha256 go through String.valueOf, so an absent value becomes the text null, while string
     * fields such as Description or KMSKeyArn are passed on as null. The enum-backed fields use
     * the AsString accessors, which keep raw service values the SDK enum does not list instead of
     * mapping them to an unknown constant.
     */
    private void describeSingleResourceByFunctionConfiguration(BuildLogger buildLogger,
                                                                FunctionConfiguration functionConfiguration,
                                                                boolean isFirstResource) {
        String functionArn = functionConfiguration.functionArn();
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for function '%s':", functionArn));

        // isFirstResource selects the fixed first. prefix. Otherwise the ARN itself becomes part
        // of the name, so a name such as lambda.function.resources.<arn>.Version contains the
        // ARN's colons.
        String variablePrefixFunction = isFirstResource ? VARIABLE_FIRST_RESOURCE :
                VARIABLE_PREFIX_RESOURCES.concat(functionArn).concat(".");

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixFunction.concat("FunctionArn"), functionConfiguration.functionArn());
        entries.put(variablePrefixFunction.concat("FunctionName"), functionConfiguration.functionName());
        entries.put(variablePrefixFunction.concat("Description"), functionConfiguration.description());
        entries.put(variablePrefixFunction.concat("Runtime"), functionConfiguration.runtimeAsString());
        entries.put(variablePrefixFunction.concat("Handler"), functionConfiguration.handler());
        entries.put(variablePrefixFunction.concat("Role"), functionConfiguration.role());
        entries.put(variablePrefixFunction.concat("MemorySize"), String.valueOf(functionConfiguration.memorySize()));
        entries.put(variablePrefixFunction.concat("Timeout"), String.valueOf(functionConfiguration.timeout()));
        entries.put(variablePrefixFunction.concat("CodeSize"), String.valueOf(functionConfiguration.codeSize()));
        entries.put(variablePrefixFunction.concat("LastModified"), functionConfiguration.lastModified());
        entries.put(variablePrefixFunction.concat("CodeSha256"), String.valueOf(functionConfiguration.codeSha256()));
        entries.put(variablePrefixFunction.concat("Version"), functionConfiguration.version());
        entries.put(variablePrefixFunction.concat("KMSKeyArn"), functionConfiguration.kmsKeyArn());
        // VpcId is written only when the function has a VPC configuration. For other functions
        // that variable is absent rather than null.
        if (null != functionConfiguration.vpcConfig()) {
            entries.put(variablePrefixFunction.concat("VpcId"), functionConfiguration.vpcConfig().vpcId());
        }
        entries.put(variablePrefixFunction.concat("State"), functionConfiguration.stateAsString());
        entries.put(variablePrefixFunction.concat("StateReason"), functionConfiguration.stateReason());
        entries.put(variablePrefixFunction.concat("StateReasonCode"), functionConfiguration.stateReasonCodeAsString());
        entries.put(variablePrefixFunction.concat("LastUpdateStatus"), functionConfiguration.lastUpdateStatusAsString());
        entries.put(variablePrefixFunction.concat("LastUpdateStatusReason"), functionConfiguration.lastUpdateStatusReason());
        entries.put(variablePrefixFunction.concat("LastUpdateStatusReasonCode"),
                functionConfiguration.lastUpdateStatusReasonCodeAsString());
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Returns a one-entry LinkedHashMap keyed by function ARN, as the export method expects. The
     * key becomes part of the per-resource variable names and the joined resources list.
     */
    private Map<String,FunctionConfiguration> createFunctionConfigurationMap(FunctionConfiguration functionConfiguration) {
        Map<String,FunctionConfiguration> functions = new LinkedHashMap<>();
        functions.put(functionConfiguration.functionArn(), functionConfiguration);
        return functions;
    }
}
