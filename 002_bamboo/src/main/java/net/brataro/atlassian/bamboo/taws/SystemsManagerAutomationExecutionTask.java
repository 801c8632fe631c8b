/*
 * Runs one AWS Systems Manager Automation action as a build task: starting an execution, stopping
 * one, or sending it a signal, as chosen by the action name. The base task supplies the
 * credentials, client settings, region and action, and execute builds one SsmClient, hands it to
 * the matching private method and closes it afterwards. Start and stop then poll the execution
 * through AutomationExecutionStatusMonitor and read it once more to publish its fields as build
 * variables. Failures, whether from a rejected action, a missing target status or a thrown
 * exception, end up as a failed result on the shared TaskResultBuilder rather than as an
 * exception.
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
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AutomationExecutionStatusMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.SystemsManagerWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.AutomationExecution;
import software.amazon.awssdk.services.ssm.model.SendAutomationSignalRequest;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionRequest;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionResponse;
import software.amazon.awssdk.services.ssm.model.StopAutomationExecutionRequest;
import software.amazon.awssdk.services.ssm.model.Target;
import software.amazon.awssdk.services.ssm.model.TargetLocation;

/**
 * Bamboo task that maps its configuration onto Systems Manager Automation requests; its variable
 * names are built from the prefix constants below.
 */
public class SystemsManagerAutomationExecutionTask extends AWSTask {
    private static final String VARIABLE_PREFIX_TASK = "systemsmanager.";
    /**
     * Prefix constants chain together: this one is "systemsmanager.automationexecution.", and the
     * three below extend it.
     */
    private static final String VARIABLE_PREFIX_TASK_PARAMETER = VARIABLE_PREFIX_TASK + "automationexecution.";

    /**
     * Variables for the first (and here only) execution are named
     * "systemsmanager.automationexecution.first.<Field>".
     */
    private static final String VARIABLE_FIRST_RESOURCE_PARAMETER = VARIABLE_PREFIX_TASK_PARAMETER + "first.";
    /**
     * Holds the execution id itself; with a trailing dot it also starts the per-execution names,
     * e.g. id "abc" gives "systemsmanager.automationexecution.resources.abc.DocumentName".
     */
    private static final String VARIABLE_RESOURCES_PARAMETER = VARIABLE_PREFIX_TASK_PARAMETER + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES_PARAMETER = VARIABLE_RESOURCES_PARAMETER + ".";

    /**
     * Both collaborators are handed unchanged to the base task.
     */
    public SystemsManagerAutomationExecutionTask(final CustomVariableContext customVariableContext,
                                                 final I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Creates the client, dispatches on resourceAction, and turns every exception into a failed
     * result, so the caller always receives a built TaskResult.
     */
    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder,
                              final ConfigurationMap configurationMap,
                              final BuildLogger buildLogger,
                              final CommonTaskContext taskContext,
                              final AwsCredentialsProvider credentialsProvider,
                              final ClientOverrideConfiguration clientConfiguration,
                              final Region region,
                              final String resourceAction) throws TaskException, AwsServiceException, SdkException {
        // Declared outside the try so the finally block can close it, and left null so a failure
        // inside the builder skips close().
        SsmClient awsSimpleSystemsManagement = null;
        // Create SSM client and invoke requested action
        try {
            awsSimpleSystemsManagement = SsmClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration)
                    .region(region)
                    .build();

            // Invoke requested Systems Manager action
            if ("StartAutomationExecution".equals(resourceAction)) {
                executeStartAutomationExecution(taskResultBuilder, buildLogger, taskContext, awsSimpleSystemsManagement,
                        configurationMap);
            } else if ("StopAutomationExecution".equals(resourceAction)) {
                executeStopAutomationExecution(taskResultBuilder, buildLogger, taskContext, awsSimpleSystemsManagement,
                        configurationMap);
            } else if ("SendAutomationSignal".equals(resourceAction)) {
                executeSendAutomationSignal(taskResultBuilder, buildLogger, taskContext, awsSimpleSystemsManagement,
                        configurationMap);
            } else {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s",
                        resourceAction));
                // An unknown action marks the task failed without contacting AWS beyond building
                // the client.
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("Systems manager request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        } finally {
            // Closing in finally releases the client's resources on every path, including the
            // error branches.
            if (awsSimpleSystemsManagement != null) {
                awsSimpleSystemsManagement.close();
            }
        }

        // On the success path the action methods only ever add failures, so an untouched builder
        // yields its default result.
        return taskResultBuilder.build();
    }

    /**
     * Builds a StartAutomationExecutionRequest from the configuration, starts it, waits for the
     * configured status and fails the task if that status is not reached.
     */
    private void executeStartAutomationExecution(final TaskResultBuilder taskResultBuilder,
                                                 final BuildLogger buildLogger,
                                                 final CommonTaskContext taskContext,
                                                 final SsmClient simpleSystemsManagement,
                                                 final ConfigurationMap configurationMap) {
        // The document name is set unconditionally; every other field is added only when its
        // configured value is not blank, so empty form fields leave the request field unset.
        final String documentName = configurationMap.get("documentName");
        buildLogger.addBuildLogEntry(String.format("Starting automation execution %s:", documentName));
        StartAutomationExecutionRequest.Builder startAutomationExecutionRequestBuilder = StartAutomationExecutionRequest.builder()
                .documentName(documentName);
        String documentVersion = configurationMap.get("documentVersion");
        if (StringUtils.isNotBlank(documentVersion)) {
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.documentVersion(documentVersion);
        }
        String maxConcurrency = configurationMap.get("maxConcurrency");
        if (StringUtils.isNotBlank(maxConcurrency)) {
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.maxConcurrency(maxConcurrency);
        }
        String maxErrors = configurationMap.get("maxErrors");
        if (StringUtils.isNotBlank(maxErrors)) {
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.maxErrors(maxErrors);
        }
        String mode = configurationMap.get("automationExecutionMode");
        if (StringUtils.isNotBlank(mode)) {
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.mode(mode);
        }
        // Each JSON field first goes through extractConfigSourceContent, so the stored value may
        // name a source of the JSON instead of being the JSON itself; only then is it parsed by
        // SystemsManagerWrapper.
        String parametersJson = configurationMap.get("parametersJson");
        if (StringUtils.isNotBlank(parametersJson)) {
            parametersJson = extractConfigSourceContent(parametersJson);
            Map<String, List<String>> parameters = SystemsManagerWrapper.parseParametersJson(parametersJson);
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.parameters(parameters);
        }
        // Target locations, target maps and targets are parsed and set independently; any
        // combination of them may end up in the request.
        String targetLocationsJson = configurationMap.get("targetLocationsJson");
        if (StringUtils.isNotBlank(targetLocationsJson)) {
            targetLocationsJson = extractConfigSourceContent(targetLocationsJson);
            Collection<TargetLocation> targetLocations = SystemsManagerWrapper.parseTargetLocationsJson(targetLocationsJson);
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.targetLocations(targetLocations);
        }
        String targetMapsJson = configurationMap.get("targetMapsJson");
        if (StringUtils.isNotBlank(targetMapsJson)) {
            targetMapsJson = extractConfigSourceContent(targetMapsJson);
            Collection<Map<String, List<String>>> targetMaps = SystemsManagerWrapper.parseTargetMapsJson(targetMapsJson);
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.targetMaps(targetMaps);
        }
        String targetsJson = configurationMap.get("targetsJson");
        if (StringUtils.isNotBlank(targetsJson)) {
            targetsJson = extractConfigSourceContent(targetsJson);
            Collection<Target> targets = SystemsManagerWrapper.parseTargetsJson(targetsJson);
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.targets(targets);
        }
        String targetParameterName = configurationMap.get("targetParameterName");
        if (StringUtils.isNotBlank(targetParameterName)) {
            startAutomationExecutionRequestBuilder = startAutomationExecutionRequestBuilder.targetParameterName(targetParameterName);
        }

        // The returned response is used only for its execution id, which identifies the execution
        // for the wait and for the variables.
        final StartAutomationExecutionResponse startAutomationExecutionResult =
                simpleSystemsManagement.startAutomationExecution(startAutomationExecutionRequestBuilder.build());

        // Wait maximum duration for transition completion, if configured
        final int waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
                configurationMap.get("waitForTargetStatusTimeout"));
        // Passed to the monitor, which decides whether a waiting execution counts as having
        // reached the target status.
        final boolean treatWaitingAsSuccess = configurationMap.getAsBoolean("treatWaitingAsSuccess");
        final boolean success = waitForTransitionCompletionStartExecution(buildLogger, simpleSystemsManagement,
                startAutomationExecutionResult.automationExecutionId(), waitForTargetStatusTimeout,
                treatWaitingAsSuccess);
        // Only the negative outcome is recorded; a successful wait leaves the result builder as it
        // was.
        if (!success) {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Polls the started execution through the monitor, then publishes its variables; the poll
     * result is returned only after the variables are written, so they exist even when the wait
     * failed.
     */
    private boolean waitForTransitionCompletionStartExecution(final BuildLogger buildLogger,
                                                              final SsmClient simpleSystemsManagement,
                                                              final String automationExecutionId,
                                                              final int waitForTargetStatusTimeout,
                                                              final boolean treatWaitingAsSuccess) {
        // awaitTransitionInterval is not declared in this class and comes from the inherited task
        // state; it sets the monitor's polling interval.
        AutomationExecutionStatusMonitor statusMonitor = new AutomationExecutionStatusMonitor(simpleSystemsManagement,
                automationExecutionId, awaitTransitionInterval);
        final boolean reachedTargetStatus = statusMonitor.awaitSuccessStatus(buildLogger, waitForTargetStatusTimeout,
                treatWaitingAsSuccess);

        // Reads the execution again after waiting, so the variables reflect the status the monitor
        // last observed rather than the state at start time.
        describeResources(buildLogger, simpleSystemsManagement, automationExecutionId);

        return reachedTargetStatus;
    }

    /**
     * Counterpart of the start wait that waits for the stopped status instead of success; it
     * likewise publishes variables before returning the poll result.
     */
    private boolean waitForTransitionCompletionStopExecution(final BuildLogger buildLogger,
                                                             final SsmClient simpleSystemsManagement,
                                                             final String automationExecutionId,
                                                             final int waitForTargetStatusTimeout) {
        AutomationExecutionStatusMonitor statusMonitor = new AutomationExecutionStatusMonitor(simpleSystemsManagement,
                automationExecutionId, awaitTransitionInterval);
        final boolean reachedTargetStatus = statusMonitor.awaitStoppedStatus(buildLogger, waitForTargetStatusTimeout);

        describeResources(buildLogger, simpleSystemsManagement, automationExecutionId);

        return reachedTargetStatus;
    }

    /**
     * Sends a stop request for the configured execution id, optionally with a stop type, then
     * waits for the stopped status when a timeout is configured.
     */
    private void executeStopAutomationExecution(final TaskResultBuilder taskResultBuilder,
                                                final BuildLogger buildLogger,
                                                final CommonTaskContext taskContext,
                                                final SsmClient simpleSystemsManagement,
                                                final ConfigurationMap configurationMap) {
        // The id is read as configured; any fault in it surfaces as an AWS exception caught in
        // execute.
        final String automationExecutionId = configurationMap.get("automationExecutionId");
        StopAutomationExecutionRequest.Builder stopAutomationExecutionRequestBuilder = StopAutomationExecutionRequest.builder()
                .automationExecutionId(automationExecutionId);
        final String stopType = configurationMap.get("stopType");
        if (StringUtils.isNotBlank(stopType)) {
            // Without a stop type the request leaves the field unset and the service chooses its
            // default.
            stopAutomationExecutionRequestBuilder = stopAutomationExecutionRequestBuilder.type(stopType);
        }
        buildLogger.addBuildLogEntry(String.format("Stopping automation execution %s:", automationExecutionId));
        simpleSystemsManagement.stopAutomationExecution(stopAutomationExecutionRequestBuilder.build());
        // This entry is logged when the call returns, before the wait confirms that the execution
        // has actually reached the stopped status.
        buildLogger.addBuildLogEntry(String.format("Stopped automation execution %s:", automationExecutionId));

        // Wait maximum duration for transition completion, if configured
        final Integer waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
                configurationMap.get("waitForTargetStatusTimeout"));
        // A null timeout is passed on as 0, so the monitor receives a plain number in every case.
        final boolean success = waitForTransitionCompletionStopExecution(buildLogger, simpleSystemsManagement,
                automationExecutionId, null == waitForTargetStatusTimeout ? 0 : waitForTargetStatusTimeout);
        if (!success) {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Sends a signal of the configured type, with an optional payload, to an existing execution;
     * unlike start and stop it neither waits nor publishes variables.
     */
    private void executeSendAutomationSignal(final TaskResultBuilder taskResultBuilder,
                                             final BuildLogger buildLogger,
                                             final CommonTaskContext taskContext,
                                             final SsmClient simpleSystemsManagement,
                                             final ConfigurationMap configurationMap) {
        final String automationExecutionId = configurationMap.get("automationExecutionId");
        final String signalType = configurationMap.get("signalType");
        SendAutomationSignalRequest.Builder sendAutomationSignalRequestBuilder = SendAutomationSignalRequest.builder()
                .automationExecutionId(automationExecutionId)
                .signalType(signalType);
        // The payload follows the same extract-then-parse path as the start request's JSON fields
        // and is attached only when configured.
        String payloadJson = configurationMap.get("signalPayloadJson");
        if (StringUtils.isNotBlank(payloadJson)) {
            payloadJson = extractConfigSourceContent(payloadJson);
            Map<String, List<String>> payload = SystemsManagerWrapper.parseSignalPayloadJson(payloadJson);
            sendAutomationSignalRequestBuilder = sendAutomationSignalRequestBuilder.payload(payload);
        }
        buildLogger.addBuildLogEntry(String.format("Sending automation signal %s to %s:", signalType, automationExecutionId));
        // Success is judged only by the call returning; a service rejection becomes an exception
        // that execute turns into a failed result.
        simpleSystemsManagement.sendAutomationSignal(sendAutomationSignalRequestBuilder.build());
        buildLogger.addBuildLogEntry(String.format("Sent automation signal %s to %s:", signalType, automationExecutionId));
    }

    /**
     * Publishes build variables for a single execution: its id under the resources name, then its
     * fields twice, under the per-id prefix and under the first prefix.
     */
    private void describeResources(final BuildLogger buildLogger,
                                   final SsmClient awsSimpleSystemsManagement,
                                   final String automationExecutionId) {
        // Add runtime variables for involved resources
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
                String.valueOf(1)));
        // Fetches a fresh snapshot through SystemsManagerWrapper, so the values reflect the
        // execution's state at this moment.
        AutomationExecution automationExecution = SystemsManagerWrapper.getAutomationExecution(awsSimpleSystemsManagement,
                automationExecutionId);
        // Records the id of the one execution this task affected, so later steps can build the
        // per-id variable names from it.
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_PARAMETER,
                automationExecution.automationExecutionId());
        // The same snapshot is written twice with different prefixes, so the first and per-id
        // variables always agree.
        describeSingleResource(buildLogger, automationExecution, false);
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResource(buildLogger, automationExecution, true);
    }

    /**
     * Copies the execution's fields into name/value pairs under the chosen prefix and hands them
     * to createAndLogVariables.
     */
    private void describeSingleResource(final BuildLogger buildLogger,
                                        final AutomationExecution automationExecution,
                                        boolean isFirstResource) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for automation execution '%s':",
                automationExecution.automationExecutionId()));

        // For id "abc" the prefix is "systemsmanager.automationexecution.resources.abc." when not
        // first, and "systemsmanager.automationexecution.first." when first.
        String variablePrefixParameter = isFirstResource
                ? VARIABLE_FIRST_RESOURCE_PARAMETER
                : VARIABLE_PREFIX_RESOURCES_PARAMETER.
                concat(automationExecution.automationExecutionId()).
                concat(".");

        // LinkedHashMap keeps insertion order, so the variables are created and logged in the
        // order listed below.
        Map<String, String> entries = new LinkedHashMap<>();

        entries.put(variablePrefixParameter.concat("AutomationExecutionId"), automationExecution.automationExecutionId());
        // Enum-valued fields use the AsString accessors, which keep the raw service value even
        // when the SDK does not recognise it.
        entries.put(variablePrefixParameter.concat("AutomationExecutionStatus"), automationExecution.automationExecutionStatusAsString());
        entries.put(variablePrefixParameter.concat("CurrentAction"), automationExecution.currentAction());
        entries.put(variablePrefixParameter.concat("CurrentStepName"), automationExecution.currentStepName());
        entries.put(variablePrefixParameter.concat("DocumentName"), automationExecution.documentName());
        entries.put(variablePrefixParameter.concat("DocumentVersion"), automationExecution.documentVersion());
        entries.put(variablePrefixParameter.concat("ExecutedBy"), automationExecution.executedBy());
        entries.put(variablePrefixParameter.concat("FailureMessage"), automationExecution.failureMessage());
        entries.put(variablePrefixParameter.concat("MaxConcurrency"), automationExecution.maxConcurrency());
        entries.put(variablePrefixParameter.concat("MaxErrors"), automationExecution.maxErrors());
        entries.put(variablePrefixParameter.concat("Mode"), automationExecution.modeAsString());
        entries.put(variablePrefixParameter.concat("ParentAutomationExecutionId"), automationExecution.parentAutomationExecutionId());
        entries.put(variablePrefixParameter.concat("Target"), automationExecution.target());
        entries.put(variablePrefixParameter.concat("TargetParameterName"), automationExecution.targetParameterName());

        // Timestamps are turned into text by formatISODateTime, which runs even if the execution
        // has not ended yet.
        entries.put(variablePrefixParameter.concat("ExecutionEndTime"), formatISODateTime(automationExecution.executionEndTime()));
        entries.put(variablePrefixParameter.concat("ExecutionStartTime"), formatISODateTime(automationExecution.executionStartTime()));

        // All entries are handed over together, so the prefix chosen above applies to every
        // variable in this call.
        createAndLogVariables(buildLogger, entries);
    }
}
