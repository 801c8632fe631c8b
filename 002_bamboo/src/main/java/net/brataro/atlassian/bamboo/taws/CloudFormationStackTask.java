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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.CloudFormation;
import net.brataro.atlassian.bamboo.taws.aws.CloudFormationChangeSetStatusMonitor;
import net.brataro.atlassian.bamboo.taws.dry.UrlOrBodySelectionWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudformation.CloudFormationClient;
import software.amazon.awssdk.services.cloudformation.model.Change;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetStatus;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetType;
import software.amazon.awssdk.services.cloudformation.model.CreateChangeSetRequest;
import software.amazon.awssdk.services.cloudformation.model.CreateChangeSetResponse;
import software.amazon.awssdk.services.cloudformation.model.CreateStackRequest;
import software.amazon.awssdk.services.cloudformation.model.DeleteChangeSetRequest;
import software.amazon.awssdk.services.cloudformation.model.DeleteStackRequest;
import software.amazon.awssdk.services.cloudformation.model.DescribeChangeSetResponse;
import software.amazon.awssdk.services.cloudformation.model.DescribeStacksRequest;
import software.amazon.awssdk.services.cloudformation.model.ExecuteChangeSetRequest;
import software.amazon.awssdk.services.cloudformation.model.ListStackResourcesRequest;
import software.amazon.awssdk.services.cloudformation.model.Output;
import software.amazon.awssdk.services.cloudformation.model.Parameter;
import software.amazon.awssdk.services.cloudformation.model.Stack;
import software.amazon.awssdk.services.cloudformation.model.StackResourceSummary;
import software.amazon.awssdk.services.cloudformation.model.StackStatus;
import software.amazon.awssdk.services.cloudformation.model.Tag;
import software.amazon.awssdk.services.cloudformation.model.TemplateParameter;
import software.amazon.awssdk.services.cloudformation.model.UpdateStackRequest;
import software.amazon.awssdk.services.cloudformation.model.ValidateTemplateRequest;
import software.amazon.awssdk.services.cloudformation.model.ValidateTemplateResponse;

/**
 * Bamboo task to create, update and delete AWS CloudFormation stacks and change sets.
 */
public class CloudFormationStackTask extends AWSTask {
    private static final String VARIABLE_PREFIX_TASK_STACK = "cloudformation.stack.";
    private static final String VARIABLE_FIRST_RESOURCE_STACK = VARIABLE_PREFIX_TASK_STACK + "first.";
    private static final String VARIABLE_RESOURCES_STACK = VARIABLE_PREFIX_TASK_STACK + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES_STACK = VARIABLE_RESOURCES_STACK + ".";
    private static final String VARIABLE_PREFIX_TASK_CHANGE_SET = "cloudformation.changeset.";
    private static final String VARIABLE_FIRST_RESOURCE_CHANGE_SET = VARIABLE_PREFIX_TASK_CHANGE_SET + "first.";
    private static final String VARIABLE_RESOURCES_CHANGE_SET = VARIABLE_PREFIX_TASK_CHANGE_SET + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES_CHANGE_SET = VARIABLE_RESOURCES_CHANGE_SET + ".";

    private static final String NO_OP_UPDATE_MESSAGE_PREFIX = "No updates are to be performed";

    public CloudFormationStackTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final CommonTaskContext taskContext, final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration, final Region region, final String resourceAction)
            throws TaskException, AwsServiceException, SdkException {
        try (CloudFormationClient cloudFormation = CloudFormationClient.builder().credentialsProvider(credentialsProvider)
                .overrideConfiguration(clientConfiguration).region(region).build()) {

            if (CloudFormationStackTaskConfigurator.CREATE_ACTION.equals(resourceAction)) {
                String stackName = configurationMap.get("stackName");
                if (configurationMap.getAsBoolean("updateIfExists") && null != findStack(cloudFormation, stackName)) {
                    buildLogger.addBuildLogEntry(String.format("Stack '%s' already exists, updating instead ...", stackName));
                    executeUpdateStack(taskResultBuilder, configurationMap, buildLogger, cloudFormation, stackName,
                            configurationMap.getAsBoolean("ignoreNoOpUpdateExceptionCreate"));
                } else {
                    executeCreateStack(taskResultBuilder, configurationMap, buildLogger, cloudFormation, stackName);
                }
            } else if (CloudFormationStackTaskConfigurator.UPDATE_ACTION.equals(resourceAction)) {
                String stackNameOrId = configurationMap.get("stackNameOrId");
                if (configurationMap.getAsBoolean("createIfNotExists") && null == findStack(cloudFormation, stackNameOrId)) {
                    buildLogger.addBuildLogEntry(String.format("Stack '%s' does not exist, creating instead ...", stackNameOrId));
                    executeCreateStack(taskResultBuilder, configurationMap, buildLogger, cloudFormation, stackNameOrId);
                } else {
                    executeUpdateStack(taskResultBuilder, configurationMap, buildLogger, cloudFormation, stackNameOrId,
                            configurationMap.getAsBoolean("ignoreNoOpUpdateExceptionUpdate"));
                }
            } else if (CloudFormationStackTaskConfigurator.DELETE_ACTION.equals(resourceAction)) {
                String stackNameOrId = configurationMap.get("stackNameOrId");
                if (configurationMap.getAsBoolean("doNotFailIfNotExists") && null == findStack(cloudFormation, stackNameOrId)) {
                    buildLogger.addBuildLogEntry(String.format("Stack '%s' does not exist, skipping delete to prevent task failure.", stackNameOrId));
                } else {
                    executeDeleteStack(taskResultBuilder, buildLogger, cloudFormation, stackNameOrId);
                }
            } else if (CloudFormationStackTaskConfigurator.VALIDATE_ACTION.equals(resourceAction)) {
                executeValidateTemplate(configurationMap, buildLogger, cloudFormation);
            } else if (CloudFormationStackTaskConfigurator.CREATE_CHANGE_SET_ACTION.equals(resourceAction)) {
                executeCreateChangeSet(taskResultBuilder, configurationMap, buildLogger, cloudFormation);
            } else if (CloudFormationStackTaskConfigurator.EXECUTE_CHANGE_SET_ACTION.equals(resourceAction)) {
                executeExecuteChangeSet(taskResultBuilder, configurationMap, buildLogger, cloudFormation);
            } else if (CloudFormationStackTaskConfigurator.DELETE_CHANGE_SET_ACTION.equals(resourceAction)) {
                String changeSetNameOrArn = configurationMap.get("changeSetNameOrArn");
                buildLogger.addBuildLogEntry(String.format("Deleting change set '%s':", changeSetNameOrArn));
                cloudFormation.deleteChangeSet(DeleteChangeSetRequest.builder().changeSetName(changeSetNameOrArn)
                        .stackName(StringUtils.trimToNull(configurationMap.get("stackNameOrIdWithChangeSetName"))).build());
                buildLogger.addBuildLogEntry(String.format("... deleted change set '%s'.", changeSetNameOrArn));
            } else {
                buildLogger.addErrorLogEntry(String.format(UNRECOGNIZED_TASK_ACTION_MESSAGE, resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("CloudFormation request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        return taskResultBuilder.build();
    }

    private void executeCreateStack(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger,
            CloudFormationClient cloudFormation, String stackName) throws InterruptedException {
        UrlOrBodySelectionWrapper template = createTemplateSelection(configurationMap);
        UrlOrBodySelectionWrapper stackPolicy = new UrlOrBodySelectionWrapper(configurationMap.get("stackPolicySource"),
                configurationMap.get("stackPolicyURL"), configurationMap.get("stackPolicyBody"));

        CreateStackRequest createStackRequest = CreateStackRequest.builder()
                .stackName(stackName)
                .templateURL(getSelectedUrl(template))
                .templateBody(getSelectedBody(template))
                .parameters(parseParameters(configurationMap))
                .capabilitiesWithStrings(parseCapabilities(configurationMap))
                .notificationARNs(parseNotificationArns(configurationMap))
                .tags(parseTags(configurationMap))
                .stackPolicyURL(getSelectedUrl(stackPolicy))
                .stackPolicyBody(getSelectedBody(stackPolicy))
                .roleARN(StringUtils.trimToNull(configurationMap.get("roleArn")))
                .timeoutInMinutes(AWSTaskConfigurator.tryParsePositiveInteger(configurationMap.get("creationTimeout")))
                .onFailure(StringUtils.trimToNull(configurationMap.get("onFailureOption")))
                .build();

        buildLogger.addBuildLogEntry(String.format("Creating stack '%s':", stackName));
        String stackId = cloudFormation.createStack(createStackRequest).stackId();

        Stack stack = waitForTransitionCompletion(cloudFormation, stackId, buildLogger);
        determineTaskResult(taskResultBuilder, buildLogger, cloudFormation, stack, StackStatus.CREATE_COMPLETE);
    }

    private void executeUpdateStack(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger,
            CloudFormationClient cloudFormation, String stackNameOrId, boolean ignoreNoOpUpdate) throws InterruptedException {
        UrlOrBodySelectionWrapper template = createTemplateSelection(configurationMap);
        UrlOrBodySelectionWrapper stackPolicy = new UrlOrBodySelectionWrapper(configurationMap.get("stackPolicySource"),
                configurationMap.get("stackPolicyURL"), configurationMap.get("stackPolicyBody"));
        UrlOrBodySelectionWrapper stackPolicyDuringUpdate = new UrlOrBodySelectionWrapper(configurationMap.get("stackPolicyDuringUpdateSource"),
                configurationMap.get("stackPolicyDuringUpdateURL"), configurationMap.get("stackPolicyDuringUpdateBody"));

        UpdateStackRequest updateStackRequest = UpdateStackRequest.builder()
                .stackName(stackNameOrId)
                .templateURL(getSelectedUrl(template))
                .templateBody(getSelectedBody(template))
                .usePreviousTemplate(template.useExisting() ? Boolean.TRUE : null)
                .parameters(parseParameters(configurationMap))
                .capabilitiesWithStrings(parseCapabilities(configurationMap))
                .notificationARNs(parseNotificationArns(configurationMap))
                .tags(parseTags(configurationMap))
                .stackPolicyURL(getSelectedUrl(stackPolicy))
                .stackPolicyBody(getSelectedBody(stackPolicy))
                .stackPolicyDuringUpdateURL(getSelectedUrl(stackPolicyDuringUpdate))
                .stackPolicyDuringUpdateBody(getSelectedBody(stackPolicyDuringUpdate))
                .roleARN(StringUtils.trimToNull(configurationMap.get("roleArn")))
                .build();

        buildLogger.addBuildLogEntry(String.format("Updating stack '%s':", stackNameOrId));
        String stackId;
        try {
            stackId = cloudFormation.updateStack(updateStackRequest).stackId();
        } catch (AwsServiceException ase) {
            if (!ignoreNoOpUpdate || null == ase.awsErrorDetails()
                    || !StringUtils.startsWith(ase.awsErrorDetails().errorMessage(), NO_OP_UPDATE_MESSAGE_PREFIX)) {
                throw ase;
            }
            buildLogger.addBuildLogEntry(String.format("... ignoring '%s' for stack '%s' ...", ase.awsErrorDetails().errorMessage(), stackNameOrId));
            describeResources(buildLogger, cloudFormation, describeStack(cloudFormation, stackNameOrId));
            return;
        }

        Stack stack = waitForTransitionCompletion(cloudFormation, stackId, buildLogger);
        determineTaskResult(taskResultBuilder, buildLogger, cloudFormation, stack, StackStatus.UPDATE_COMPLETE);
    }

    private void executeDeleteStack(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CloudFormationClient cloudFormation,
            String stackNameOrId) throws InterruptedException {
        /* a deleted stack can be described by its id only */
        String stackId = describeStack(cloudFormation, stackNameOrId).stackId();

        buildLogger.addBuildLogEntry(String.format("Deleting stack '%s':", stackNameOrId));
        cloudFormation.deleteStack(DeleteStackRequest.builder().stackName(stackId).build());

        Stack stack = waitForTransitionCompletion(cloudFormation, stackId, buildLogger);
        determineTaskResult(taskResultBuilder, buildLogger, cloudFormation, stack, StackStatus.DELETE_COMPLETE);
    }

    private void executeValidateTemplate(ConfigurationMap configurationMap, BuildLogger buildLogger, CloudFormationClient cloudFormation) {
        UrlOrBodySelectionWrapper template = createTemplateSelection(configurationMap);

        buildLogger.addBuildLogEntry("Validating template:");
        ValidateTemplateResponse validateTemplateResult = cloudFormation.validateTemplate(ValidateTemplateRequest.builder()
                .templateURL(getSelectedUrl(template))
                .templateBody(getSelectedBody(template))
                .build());

        buildLogger.addBuildLogEntry(String.format("... template is valid (description: %s)", validateTemplateResult.description()));
        for (TemplateParameter parameter : validateTemplateResult.parameters()) {
            buildLogger.addBuildLogEntry(String.format("... parameter '%s' (default: %s)", parameter.parameterKey(), parameter.defaultValue()));
        }
        if (validateTemplateResult.hasCapabilities()) {
            buildLogger.addBuildLogEntry(String.format("... requires capabilities %s: %s", validateTemplateResult.capabilitiesAsStrings(),
                    validateTemplateResult.capabilitiesReason()));
        }
    }

    private void executeCreateChangeSet(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger,
            CloudFormationClient cloudFormation) {
        String changeSetName = configurationMap.get("changeSetName");
        String stackNameOrId = configurationMap.get("stackNameOrId");
        String changeSetType = StringUtils.defaultIfBlank(configurationMap.get("changeSetType"),
                CloudFormationStackTaskConfigurator.CHANGE_SET_TYPE_OPTION_LEGACY_DEFAULT);
        if (CloudFormation.CHANGE_SET_TYPE_CREATE_OR_UPDATE_VALUE.equals(changeSetType)) {
            Stack stack = findStack(cloudFormation, stackNameOrId);
            boolean isNewStack = null == stack || StackStatus.REVIEW_IN_PROGRESS.equals(stack.stackStatus());
            changeSetType = (isNewStack ? ChangeSetType.CREATE : ChangeSetType.UPDATE).toString();
        }
        UrlOrBodySelectionWrapper template = createTemplateSelection(configurationMap);

        CreateChangeSetRequest createChangeSetRequest = CreateChangeSetRequest.builder()
                .changeSetName(changeSetName)
                .description(StringUtils.trimToNull(configurationMap.get("changeSetDescription")))
                .changeSetType(changeSetType)
                .stackName(stackNameOrId)
                .templateURL(getSelectedUrl(template))
                .templateBody(getSelectedBody(template))
                .usePreviousTemplate(template.useExisting() ? Boolean.TRUE : null)
                .parameters(parseParameters(configurationMap))
                .capabilitiesWithStrings(parseCapabilities(configurationMap))
                .notificationARNs(parseNotificationArns(configurationMap))
                .tags(parseTags(configurationMap))
                .roleARN(StringUtils.trimToNull(configurationMap.get("roleArn")))
                .build();

        buildLogger.addBuildLogEntry(String.format("Creating change set '%s' of type '%s' for stack '%s':", changeSetName, changeSetType, stackNameOrId));
        CreateChangeSetResponse createChangeSetResult = cloudFormation.createChangeSet(createChangeSetRequest);

        CloudFormationChangeSetStatusMonitor changeSetStatusMonitor = new CloudFormationChangeSetStatusMonitor(cloudFormation,
                createChangeSetResult.id(), awaitTransitionInterval, configurationMap.getAsBoolean("ignoreNoopCreateChangeSetFailure"));
        if (!changeSetStatusMonitor.awaitTargetStatus(ChangeSetStatus.CREATE_COMPLETE.toString(), buildLogger)) {
            if (changeSetStatusMonitor.wasNoOpChangeSet()) {
                buildLogger.addBuildLogEntry(String.format("... change set '%s' contains no changes, succeeding anyway", changeSetName));
            } else {
                taskResultBuilder.failed();
            }
        }

        DescribeChangeSetResponse changeSet = CloudFormation.getSingleChangeSetDescription(cloudFormation, createChangeSetResult.id(), null, false);
        for (Change change : changeSet.changes()) {
            buildLogger.addBuildLogEntry(String.format("... change: %s '%s' (%s), replacement: %s", change.resourceChange().actionAsString(),
                    change.resourceChange().logicalResourceId(), change.resourceChange().resourceType(),
                    change.resourceChange().replacementAsString()));
        }
        describeChangeSetResources(buildLogger, changeSet);
    }

    private void executeExecuteChangeSet(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger,
            CloudFormationClient cloudFormation) throws InterruptedException {
        DescribeChangeSetResponse changeSet = CloudFormation.getSingleChangeSetDescription(cloudFormation,
                configurationMap.get("changeSetNameOrArn"), configurationMap.get("stackNameOrIdWithChangeSetName"), true);

        buildLogger.addBuildLogEntry(String.format("Executing change set '%s' of stack '%s':", changeSet.changeSetName(), changeSet.stackName()));
        cloudFormation.executeChangeSet(ExecuteChangeSetRequest.builder().changeSetName(changeSet.changeSetId()).build());

        Stack stack = waitForTransitionCompletion(cloudFormation, changeSet.stackId(), buildLogger);
        determineTaskResult(taskResultBuilder, buildLogger, cloudFormation, stack,
                StackStatus.CREATE_COMPLETE, StackStatus.UPDATE_COMPLETE, StackStatus.IMPORT_COMPLETE);
    }

    private Stack describeStack(CloudFormationClient cloudFormation, String stackNameOrId) {
        return cloudFormation.describeStacks(DescribeStacksRequest.builder().stackName(stackNameOrId).build()).stacks().get(0);
    }

    /**
     * @return the stack, or {@code null} if it does not exist (any more)
     */
    private Stack findStack(CloudFormationClient cloudFormation, String stackNameOrId) {
        try {
            Stack stack = describeStack(cloudFormation, stackNameOrId);
            return StackStatus.DELETE_COMPLETE.equals(stack.stackStatus()) ? null : stack;
        } catch (AwsServiceException ase) {
            if (null != ase.awsErrorDetails() && StringUtils.contains(ase.awsErrorDetails().errorMessage(), "does not exist")) {
                return null;
            }
            throw ase;
        }
    }

    /**
     * Polls the stack until its status is no longer an *_IN_PROGRESS status.
     */
    private Stack waitForTransitionCompletion(CloudFormationClient cloudFormation, String stackId, BuildLogger buildLogger)
            throws InterruptedException {
        Stack stack = describeStack(cloudFormation, stackId);
        while (stack.stackStatusAsString().endsWith("_IN_PROGRESS")) {
            buildLogger.addBuildLogEntry(String.format("... stack '%s' still transitioning (%s) ...", stack.stackName(), stack.stackStatusAsString()));
            Thread.sleep(awaitTransitionInterval);
            stack = describeStack(cloudFormation, stackId);
        }
        buildLogger.addBuildLogEntry(String.format("... stack '%s' transitioned (%s).", stack.stackName(), stack.stackStatusAsString()));
        return stack;
    }

    private void determineTaskResult(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CloudFormationClient cloudFormation,
            Stack stack, StackStatus... successStatuses) {
        describeResources(buildLogger, cloudFormation, stack);

        if (!Arrays.asList(successStatuses).contains(stack.stackStatus())) {
            buildLogger.addErrorLogEntry(String.format("Stack '%s' ended in status '%s': %s", stack.stackName(), stack.stackStatusAsString(),
                    stack.stackStatusReason()));
            taskResultBuilder.failed();
        }
    }

    private UrlOrBodySelectionWrapper createTemplateSelection(ConfigurationMap configurationMap) {
        return new UrlOrBodySelectionWrapper(configurationMap.get("templateSource"), configurationMap.get("templateURL"),
                configurationMap.get("templateBody"));
    }

    private String getSelectedUrl(UrlOrBodySelectionWrapper selection) {
        return selection.hasSelectedUrl() ? selection.getUrl() : null;
    }

    private String getSelectedBody(UrlOrBodySelectionWrapper selection) {
        return selection.hasSelectedBody() ? extractConfigSourceContent(selection.getBody()) : null;
    }

    /**
     * Null (rather than empty) collections leave the request field unset, so an update keeps its current values.
     */
    private List<Parameter> parseParameters(ConfigurationMap configurationMap) {
        String parametersJson = configurationMap.get("templateParametersJson");
        String parametersCsv = configurationMap.get("templateParameters");
        List<Parameter> parameters = List.of();
        if (StringUtils.isNotBlank(parametersJson)) {
            parameters = CloudFormation.parseParametersJson(extractConfigSourceContent(parametersJson));
        } else if (StringUtils.isNotBlank(parametersCsv)) {
            parameters = CloudFormation.parseParametersCsv(parametersCsv);
        }
        return parameters.isEmpty() ? null : parameters;
    }

    private List<String> parseCapabilities(ConfigurationMap configurationMap) {
        String[] capabilities = CloudFormation.parseCapabilitiesJson(configurationMap.get("capabilities"));
        return 0 == capabilities.length ? null : Arrays.asList(capabilities);
    }

    private Collection<String> parseNotificationArns(ConfigurationMap configurationMap) {
        String snsTopic = configurationMap.get("snsTopic");
        if (StringUtils.isBlank(snsTopic)) {
            return null;
        }
        if (CloudFormation.isSingleSnsArn(snsTopic)) {
            return List.of(snsTopic);
        }
        return CloudFormation.parseNotificationArnJson(extractConfigSourceContent(snsTopic));
    }

    private List<Tag> parseTags(ConfigurationMap configurationMap) {
        String stackTags = configurationMap.get("stackTags");
        if (StringUtils.isBlank(stackTags)) {
            return null;
        }
        return CloudFormation.parseCloudFormationTagsJson(extractConfigSourceContent(stackTags));
    }

    private void describeResources(BuildLogger buildLogger, CloudFormationClient cloudFormation, Stack stack) {
        Map<String, String> stackResources = new LinkedHashMap<>();
        if (!StackStatus.DELETE_COMPLETE.equals(stack.stackStatus())) {
            ListStackResourcesRequest listStackResourcesRequest = ListStackResourcesRequest.builder().stackName(stack.stackId()).build();
            for (StackResourceSummary stackResource : cloudFormation.listStackResourcesPaginator(listStackResourcesRequest).stackResourceSummaries()) {
                stackResources.put(stackResource.logicalResourceId(), stackResource.physicalResourceId());
            }
        }

        buildLogger.addBuildLogEntry(String.format(ALL_RESOURCES_VARIABLE_CREATION_LOG_MESSAGE, "1"));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_STACK, stack.stackName());
        describeSingleResource(buildLogger, stack, stackResources, VARIABLE_PREFIX_RESOURCES_STACK.concat(stack.stackName()).concat("."));

        buildLogger.addBuildLogEntry(FIRST_RESOURCE_VARIABLE_CREATION_LOG_MESSAGE);
        describeSingleResource(buildLogger, stack, stackResources, VARIABLE_FIRST_RESOURCE_STACK);
    }

    private void describeSingleResource(BuildLogger buildLogger, Stack stack, Map<String, String> stackResources, String variablePrefixStack) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for stack '%s':", stack.stackName()));

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixStack.concat("CreationTime"), formatISODateTime(stack.creationTime()));
        entries.put(variablePrefixStack.concat("Description"), stack.description());
        entries.put(variablePrefixStack.concat("LastUpdatedTime"), formatISODateTime(stack.lastUpdatedTime()));
        entries.put(variablePrefixStack.concat("StackId"), stack.stackId());
        entries.put(variablePrefixStack.concat("StackName"), stack.stackName());
        entries.put(variablePrefixStack.concat("StackStatus"), stack.stackStatusAsString());
        entries.put(variablePrefixStack.concat("StackStatusReason"), stack.stackStatusReason());

        Map<String, String> outputs = new LinkedHashMap<>();
        for (Output output : stack.outputs()) {
            outputs.put(output.outputKey(), output.outputValue());
        }
        addKeyValueVariables(entries, variablePrefixStack.concat("outputs"), outputs);
        addKeyValueVariables(entries, variablePrefixStack.concat("resources"), stackResources);

        createAndLogVariables(buildLogger, entries);
    }

    private void describeChangeSetResources(BuildLogger buildLogger, DescribeChangeSetResponse changeSet) {
        buildLogger.addBuildLogEntry(String.format(ALL_RESOURCES_VARIABLE_CREATION_LOG_MESSAGE, "1"));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_CHANGE_SET, changeSet.changeSetName());
        describeSingleChangeSet(buildLogger, changeSet, VARIABLE_PREFIX_RESOURCES_CHANGE_SET.concat(changeSet.changeSetName()).concat("."));

        buildLogger.addBuildLogEntry(FIRST_RESOURCE_VARIABLE_CREATION_LOG_MESSAGE);
        describeSingleChangeSet(buildLogger, changeSet, VARIABLE_FIRST_RESOURCE_CHANGE_SET);
    }

    private void describeSingleChangeSet(BuildLogger buildLogger, DescribeChangeSetResponse changeSet, String variablePrefixChangeSet) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for change set '%s':", changeSet.changeSetName()));

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixChangeSet.concat("ChangeSetId"), changeSet.changeSetId());
        entries.put(variablePrefixChangeSet.concat("ChangeSetName"), changeSet.changeSetName());
        entries.put(variablePrefixChangeSet.concat("CreationTime"), formatISODateTime(changeSet.creationTime()));
        entries.put(variablePrefixChangeSet.concat("Description"), changeSet.description());
        entries.put(variablePrefixChangeSet.concat("ExecutionStatus"), changeSet.executionStatusAsString());
        entries.put(variablePrefixChangeSet.concat("StackId"), changeSet.stackId());
        entries.put(variablePrefixChangeSet.concat("StackName"), changeSet.stackName());
        entries.put(variablePrefixChangeSet.concat("Status"), changeSet.statusAsString());
        entries.put(variablePrefixChangeSet.concat("StatusReason"), changeSet.statusReason());

        createAndLogVariables(buildLogger, entries);
    }
}
