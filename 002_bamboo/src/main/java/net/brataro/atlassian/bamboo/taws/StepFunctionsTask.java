/*
 * Runs one AWS Step Functions operation per Bamboo task run and publishes what AWS returns as
 * named variables. The task action string picks the operation. execute builds a fresh SfnClient
 * from the given credentials, client configuration and region, and passes it to one execute*
 * method; try-with-resources closes it when that method returns. Each execute* method reads its
 * settings from the configuration map, puts the mandatory values and only the non-blank optional
 * values into an SDK request builder, sends the request, and calls a matching describeResources*
 * method. That method writes each resource's attributes twice, under a per-ARN prefix and under a
 * fixed "first" prefix. Starting a non-express workflow also waits for the result through
 * StepFunctionsExecutionResultMonitor; exceptions are logged and turned into a failed result
 * rather than propagated.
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

import java.util.LinkedHashMap;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.StepFunctionsExecutionResultMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSStepFunctionsWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sfn.SfnClient;
import software.amazon.awssdk.services.sfn.model.CreateStateMachineRequest;
import software.amazon.awssdk.services.sfn.model.CreateStateMachineResponse;
import software.amazon.awssdk.services.sfn.model.DeleteStateMachineRequest;
import software.amazon.awssdk.services.sfn.model.DescribeExecutionResponse;
import software.amazon.awssdk.services.sfn.model.DescribeStateMachineResponse;
import software.amazon.awssdk.services.sfn.model.LoggingConfiguration;
import software.amazon.awssdk.services.sfn.model.StartExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartExecutionResponse;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionResponse;
import software.amazon.awssdk.services.sfn.model.StateMachineType;
import software.amazon.awssdk.services.sfn.model.StopExecutionRequest;
import software.amazon.awssdk.services.sfn.model.SyncExecutionStatus;
import software.amazon.awssdk.services.sfn.model.UpdateStateMachineRequest;
import software.amazon.awssdk.services.sfn.model.UpdateStateMachineResponse;

/**
 * A Bamboo task for communicating with the AWS StepFunctions service.
 */
public class StepFunctionsTask extends AWSTask {

	// Variable prefixes specific to AWS StepFunctions.
	private static final String VARIABLE_PREFIX_TASK = "stepfunctions.";
	/**
	 * Prefixes are built by concatenation, so "stepfunctions." plus "statemachine." gives
	 * "stepfunctions.statemachine."; every constant below extends this prefix or the execution
	 * prefix on the next line.
	 */
	private static final String VARIABLE_PREFIX_TASK_STATE_MACHINE = VARIABLE_PREFIX_TASK.concat("statemachine.");
	private static final String VARIABLE_PREFIX_TASK_EXECUTION = VARIABLE_PREFIX_TASK.concat("execution.");
	/**
	 * Keys under the "first." prefixes carry no ARN, e.g.
	 * "stepfunctions.statemachine.first.StateMachineArn", so their names are the same on every run
	 * whatever resource was affected.
	 */
	private static final String VARIABLE_FIRST_RESOURCE_STATE_MACHINE = VARIABLE_PREFIX_TASK_STATE_MACHINE.concat("first.");
	private static final String VARIABLE_FIRST_RESOURCE_EXECUTION = VARIABLE_PREFIX_TASK_EXECUTION.concat("first.");
	/**
	 * With no trailing dot, this is the name of the variable that receives the affected ARN
	 * itself. It is "stepfunctions.statemachine.resources" and differs from the prefix constant
	 * two lines down only by that dot.
	 */
	private static final String VARIABLE_RESOURCES_STATE_MACHINE = VARIABLE_PREFIX_TASK_STATE_MACHINE.concat("resources");
	private static final String VARIABLE_RESOURCES_EXECUTION = VARIABLE_PREFIX_TASK_EXECUTION.concat("resources");
	/**
	 * Per-resource keys append the ARN and a dot to this prefix. For ARN A, the state machine ARN
	 * is stored under "stepfunctions.statemachine.resources.A.StateMachineArn".
	 */
	private static final String VARIABLE_PREFIX_RESOURCES_STATE_MACHINE = VARIABLE_PREFIX_TASK_STATE_MACHINE.concat("resources.");
	private static final String VARIABLE_PREFIX_RESOURCES_EXECUTION = VARIABLE_PREFIX_TASK_EXECUTION.concat("resources.");


	/**
	 * Creates a new Step Functions task.
	 * @param customVariableContext the custom variable context
	 * @param i18nBeanFactory used to translate messages
	 */
	public StepFunctionsTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
		super(customVariableContext, i18nBeanFactory);
	}

	/**
	 * Always returns the builder's result. An unrecognized action or a caught exception marks it
	 * failed here; an action method that returns normally may already have marked it failed
	 * itself.
	 */
	@Override
	@NotNull
	public TaskResult execute(
			final TaskResultBuilder taskResultBuilder,
			ConfigurationMap configurationMap,
			final BuildLogger buildLogger,
			final CommonTaskContext commonTaskContext,
			final AwsCredentialsProvider awsCredentialsProvider,
			final ClientOverrideConfiguration awsClientConfiguration,
			final Region awsRegion,
			String taskAction) throws TaskException, AwsServiceException, SdkException {

		// create a client for this task
		try (SfnClient stepFunctions = SfnClient.builder()
					.credentialsProvider(awsCredentialsProvider)
					.overrideConfiguration(awsClientConfiguration)
					.region(awsRegion)
					.build()) {

			// perform the desired task action
			if("CreateStateMachine".equals(taskAction)) {
				// Each branch compares the exact, case-sensitive action name. The one client is
				// passed down, so all AWS calls of a run share it, and it is closed only after the
				// chosen branch returns.
				executeCreateStateMachine(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else if("UpdateStateMachine".equals(taskAction)) {
				executeUpdateStateMachine(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else if ("DeleteStateMachine".equals(taskAction)) {
				executeDeleteStateMachine(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else if ("StartExecution".equals(taskAction)) {
				executeStartExecution(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else if ("StartSyncExecution".equals(taskAction)) {
				executeStartSyncExecution(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else if ("StopExecution".equals(taskAction)) {
				executeStopExecution(taskResultBuilder, buildLogger, commonTaskContext, stepFunctions, configurationMap);
			} else {
				// An unknown action is logged and fails the task without any request being sent.
				// This includes null, because equals is called on the literal.
				buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", taskAction));
				taskResultBuilder.failedWithError();
			}
		} catch (AwsServiceException ase) {
			// AwsServiceException means AWS answered with an error response. It has to come before
			// SdkException, its superclass, or this clause would be unreachable and the code would
			// not compile.
			buildLogger.addErrorLogEntry("Step function request rejected by AWS!", ase);
			taskResultBuilder.failedWithError();
		} catch (SdkException ace) {
			// Other SDK failures end up here, such as a request that never got a service response.
			buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
			taskResultBuilder.failedWithError();
		} catch (Exception e) {
			// Anything else thrown by the action methods or their helpers is also logged and
			// turned into a failed result, so these cases never escape execute.
			buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
			taskResultBuilder.failedWithError();
		}

		// Reached on every path, including after a caught exception, so Bamboo always gets a built
		// result.
		return taskResultBuilder.build();
	}


	/**
	 * The definition goes through extractConfigSourceContent only when it is non-blank. A blank
	 * value is put into the request unchanged.
	 */
	private void executeCreateStateMachine(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		// prepare request
		String stateMachineName = configurationMap.get("stateMachineName");
		String stateMachineRoleArn = configurationMap.get("stateMachineRoleArn");
		String stateMachineDefinitionJson = configurationMap.get("stateMachineDefinitionJson");
		if(StringUtils.isNotBlank(stateMachineDefinitionJson)) {
			stateMachineDefinitionJson = extractConfigSourceContent(stateMachineDefinitionJson);
		}
		CreateStateMachineRequest.Builder createStateMachineRequestBuilder = CreateStateMachineRequest.builder()
				.name(stateMachineName)
				.roleArn(stateMachineRoleArn)
				.definition(stateMachineDefinitionJson);

		// optional request parameters
		String type = configurationMap.get("stateMachineType");
		// The type string is passed on exactly as configured; when blank it is simply left out of
		// the request.
		if(StringUtils.isNotBlank(type)) {
			createStateMachineRequestBuilder = createStateMachineRequestBuilder.type(type);
		}
		String stateMachineLoggingConfigurationJson = configurationMap.get("stateMachineLoggingConfigurationJson");
		// Logging configuration text is first resolved like the definition, then parsed into an
		// SDK LoggingConfiguration by AWSStepFunctionsWrapper. Anything thrown while parsing
		// reaches execute's catch clauses.
		if(StringUtils.isNotBlank(stateMachineLoggingConfigurationJson)) {
			stateMachineLoggingConfigurationJson = extractConfigSourceContent(stateMachineLoggingConfigurationJson);
			LoggingConfiguration loggingConfiguration = AWSStepFunctionsWrapper.parseLoggingConfigurationJson(stateMachineLoggingConfigurationJson);
			createStateMachineRequestBuilder = createStateMachineRequestBuilder.loggingConfiguration(loggingConfiguration);
		}

		// execute request
		buildLogger.addBuildLogEntry(String.format("Creating state machine %s:", stateMachineName));
		// Only the response's ARN and creation date are used afterwards, by the describe step.
		CreateStateMachineResponse createStateMachineResult = stepFunctions.createStateMachine(createStateMachineRequestBuilder.build());

		// describe affected resources and publish as common-context variables
		describeResourcesCreateStateMachine(buildLogger, createStateMachineResult);
	}


	/**
	 * Sends the ARN plus only those of role, definition and logging configuration that are
	 * non-blank. An empty field is omitted from the request, not sent as an empty value.
	 */
	private void executeUpdateStateMachine(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		// prepare request - only the states machine's arn is mandatory, all other params optional
		String stateMachineArn = configurationMap.get("stateMachineArn");
		UpdateStateMachineRequest.Builder updateStateMachineRequestBuilder = UpdateStateMachineRequest.builder()
				.stateMachineArn(stateMachineArn);

		// optional request parameters
		String stateMachineRoleArn = configurationMap.get("stateMachineRoleArn");
		if(StringUtils.isNotBlank(stateMachineRoleArn)) {
			updateStateMachineRequestBuilder = updateStateMachineRequestBuilder.roleArn(stateMachineRoleArn);
		}
		String stateMachineDefinitionJson = configurationMap.get("stateMachineDefinitionJson");
		if(StringUtils.isNotBlank(stateMachineDefinitionJson)) {
			stateMachineDefinitionJson = extractConfigSourceContent(stateMachineDefinitionJson);
			updateStateMachineRequestBuilder = updateStateMachineRequestBuilder.definition(stateMachineDefinitionJson);
		}
		String stateMachineLoggingConfigurationJson = configurationMap.get("stateMachineLoggingConfigurationJson");
		if(StringUtils.isNotBlank(stateMachineLoggingConfigurationJson)) {
			stateMachineLoggingConfigurationJson = extractConfigSourceContent(stateMachineLoggingConfigurationJson);
			LoggingConfiguration loggingConfiguration = AWSStepFunctionsWrapper.parseLoggingConfigurationJson(stateMachineLoggingConfigurationJson);
			updateStateMachineRequestBuilder = updateStateMachineRequestBuilder.loggingConfiguration(loggingConfiguration);
		}

		// execute request
		buildLogger.addBuildLogEntry(String.format("Updating state machine %s:", stateMachineArn));
		// The update response carries no ARN, so the configured ARN is passed to the describe step
		// alongside it.
		UpdateStateMachineResponse updateStateMachineResult = stepFunctions.updateStateMachine(updateStateMachineRequestBuilder.build());

		// describe affected resources and publish as common-context variables
		describeResourcesUpdateStateMachine(buildLogger, updateStateMachineResult, stateMachineArn);
	}


	/**
	 * Deletes by ARN and publishes no variables. The second log entry is written only if
	 * deleteStateMachine returns without throwing.
	 */
	private void executeDeleteStateMachine(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		// prepare request
		String stateMachineArn = configurationMap.get("stateMachineArn");
		DeleteStateMachineRequest deleteStateMachineRequest = DeleteStateMachineRequest.builder()
				.stateMachineArn(stateMachineArn)
				.build();

		// execute request
		buildLogger.addBuildLogEntry(String.format("Deleting state machine %s:", stateMachineArn));
		stepFunctions.deleteStateMachine(deleteStateMachineRequest);

		buildLogger.addBuildLogEntry(String.format("Deleted state machine %s:", stateMachineArn));
	}


	private void executeStartExecution(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		String stateMachineArn = configurationMap.get("stateMachineArn");
		// The state machine is described before starting because its type decides what happens
		// after the start: express workflows are not awaited, all others are.
		DescribeStateMachineResponse describeStateMachineResult = AWSStepFunctionsWrapper.describeStateMachine(stepFunctions, stateMachineArn);
		StartExecutionRequest.Builder startExecutionRequestBuilder = StartExecutionRequest.builder()
				.stateMachineArn(stateMachineArn);

		String executionName = configurationMap.get("executionName");
		// A blank name is left out of the request.
		if(StringUtils.isNotBlank(executionName)) {
			startExecutionRequestBuilder = startExecutionRequestBuilder.name(executionName);
		}
		String startExecutionInputJson = configurationMap.get("startExecutionInputJson");
		if(StringUtils.isNotBlank(startExecutionInputJson)) {
			// Non-blank input text is resolved through extractConfigSourceContent before being
			// sent; blank input is omitted.
			startExecutionInputJson = extractConfigSourceContent(startExecutionInputJson);
			startExecutionRequestBuilder = startExecutionRequestBuilder.input(startExecutionInputJson);
		}

		buildLogger.addBuildLogEntry(String.format("Starting execution of state machine %s (%s workflow):", stateMachineArn, describeStateMachineResult.type()));
		StartExecutionResponse startExecutionResult = stepFunctions.startExecution(startExecutionRequestBuilder.build());
		String executionArn = startExecutionResult.executionArn();
		buildLogger.addBuildLogEntry(String.format("Started execution %s:", executionArn));
		// For EXPRESS workflows, only the start response's ARN and start date are published, and
		// the task is not failed here. Any other type goes to the wait below.
		if(StateMachineType.EXPRESS.equals(describeStateMachineResult.type())) {
			buildLogger.addBuildLogEntry("... execution result unavailable for express workflows");
			describeResourcesStartExecution(buildLogger, startExecutionResult);
		} else {
			// The timeout text is parsed by
			// AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero. Whatever that yields,
			// including for empty text, goes to the monitor unchanged.
			Integer waitForExecutionResultTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
				configurationMap.get("waitForExecutionResultTimeout"));
			waitForExecutionResult(
				taskResultBuilder, buildLogger, stepFunctions, executionArn, waitForExecutionResultTimeout);
		}
	}


	/**
	 * Builds the monitor with the inherited awaitTransitionInterval and blocks in
	 * awaitExecutionResult. It then publishes the last execution description the monitor recorded.
	 */
	private void waitForExecutionResult(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
			SfnClient stepFunctions, String executionArn, Integer waitForExecutionResultTimeout) {

		StepFunctionsExecutionResultMonitor executionResultMonitor =
			new StepFunctionsExecutionResultMonitor(stepFunctions, executionArn, awaitTransitionInterval);
		boolean success = executionResultMonitor.awaitExecutionResult(waitForExecutionResultTimeout, buildLogger);

		// if the execution didn't succeed, fail the task
		if(!success) {
			// Failure only marks the result and does not return early. The execution variables are
			// therefore still written for an execution the monitor did not report as successful.
			taskResultBuilder.failedWithError();
		}

		// create variables describing the execution using the last available result
		describeResourcesExecution(buildLogger, executionResultMonitor.getLastDescribeExecutionResult());
	}


	/**
	 * startSyncExecution returns once the run has ended, so no monitor is needed. Status, output,
	 * error and cause all come back in the one response.
	 */
	private void executeStartSyncExecution(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		String stateMachineArn = configurationMap.get("stateMachineArn");
		StartSyncExecutionRequest.Builder startSyncExecutionRequestBuilder = StartSyncExecutionRequest.builder()
				.stateMachineArn(stateMachineArn);

		String executionName = configurationMap.get("executionName");
		if(StringUtils.isNotBlank(executionName)) {
			startSyncExecutionRequestBuilder = startSyncExecutionRequestBuilder.name(executionName);
		}
		String startExecutionInputJson = configurationMap.get("startExecutionInputJson");
		if(StringUtils.isNotBlank(startExecutionInputJson)) {
			// Input is handled as in the asynchronous start: resolved when non-blank, omitted
			// otherwise.
			startExecutionInputJson = extractConfigSourceContent(startExecutionInputJson);
			startSyncExecutionRequestBuilder = startSyncExecutionRequestBuilder.input(startExecutionInputJson);
		}

		buildLogger.addBuildLogEntry(String.format("Starting synchronous execution of state machine %s:", stateMachineArn));
		StartSyncExecutionResponse startSyncExecutionResult = stepFunctions.startSyncExecution(startSyncExecutionRequestBuilder.build());
		String executionArn = startSyncExecutionResult.executionArn();
		buildLogger.addBuildLogEntry(String.format("Completed synchronous execution %s:", executionArn));
		// Any status other than SUCCEEDED fails the task, and statusAsString logs the raw status
		// text. The variables are still published afterwards, with Error and Cause among them.
		if(!SyncExecutionStatus.SUCCEEDED.equals(startSyncExecutionResult.status())) {
			buildLogger.addErrorLogEntry(
					String.format("Synchronous execution of state machine %s failed with status '%s'",
					stateMachineArn, startSyncExecutionResult.statusAsString()));
			taskResultBuilder.failedWithError();
		}
		describeResourcesStartSyncExecution(buildLogger, startSyncExecutionResult);
	}


	/**
	 * Stops a running execution by ARN. Error and cause are optional text attached to the stop
	 * request, and blank ones are omitted.
	 */
	private void executeStopExecution(
			TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext commonTaskContext,
			SfnClient stepFunctions, ConfigurationMap configurationMap) {

		String executionArn = configurationMap.get("executionArn");
		StopExecutionRequest.Builder stopExecutionRequestBuilder = StopExecutionRequest.builder()
				.executionArn(executionArn);

		String executionError = configurationMap.get("stopExecutionError");
		if(StringUtils.isNotBlank(executionError)) {
			stopExecutionRequestBuilder = stopExecutionRequestBuilder.error(executionError);
		}
		String executionCause = configurationMap.get("stopExecutionCause");
		if(StringUtils.isNotBlank(executionCause)) {
			stopExecutionRequestBuilder = stopExecutionRequestBuilder.cause(executionCause);
		}

		buildLogger.addBuildLogEntry(String.format("Stopping execution %s:", executionArn));
		stepFunctions.stopExecution(stopExecutionRequestBuilder.build());
		buildLogger.addBuildLogEntry(String.format("Stopped execution %s:", executionArn));

		// The stop response carries no execution details. The execution is therefore described
		// again through AWSStepFunctionsWrapper and published in the same way as an awaited
		// execution.
		describeResourcesStopExecution(buildLogger, stepFunctions, executionArn);
	}


	/**
	 * A create affects one resource, hence the fixed count of 1 in the log text. The ARN variable,
	 * then the per-ARN set, then the "first" set are written in that order, carrying the same
	 * values.
	 */
	private void describeResourcesCreateStateMachine(BuildLogger buildLogger, CreateStateMachineResponse createStateMachineResult) {
		// create resource variables(s) describing the created resource in common context
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
		createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_STATE_MACHINE, createStateMachineResult.stateMachineArn());
		describeSingleResourceCreateStateMachine(buildLogger, createStateMachineResult, /* isFirstResource */ false);

		// create resource variables(s) describing the first resource in common context also
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceCreateStateMachine(buildLogger, createStateMachineResult, /* isFirstResource */ true);
	}


	private void describeSingleResourceCreateStateMachine(
			BuildLogger buildLogger, CreateStateMachineResponse createStateMachineResult,
			boolean isFirstResource) {

		String stateMachineArn = createStateMachineResult.stateMachineArn();
		buildLogger.addBuildLogEntry(String.format("Creating resource variables for state machine '%s':", stateMachineArn));
		// Prefix choice: isFirstResource true gives "stepfunctions.statemachine.first."; false
		// with ARN A gives "stepfunctions.statemachine.resources.A.".
		String variablePrefixStateMachine = isFirstResource
			? VARIABLE_FIRST_RESOURCE_STATE_MACHINE
			: VARIABLE_PREFIX_RESOURCES_STATE_MACHINE.concat(stateMachineArn).concat(".");
		// LinkedHashMap iterates in insertion order, so the variables are handed over and logged
		// in the order they are put.
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put(variablePrefixStateMachine.concat("StateMachineArn"), createStateMachineResult.stateMachineArn());
		// The creation date is formatted by the inherited formatISODateTime before being stored as
		// text.
		entries.put(variablePrefixStateMachine.concat("CreationDate"), formatISODateTime(createStateMachineResult.creationDate()));
		createAndLogVariables(buildLogger, entries);
	}


	/**
	 * Same three steps as for a create, but the ARN comes from configuration because the update
	 * response has none.
	 */
	private void describeResourcesUpdateStateMachine(
			BuildLogger buildLogger, UpdateStateMachineResponse updateStateMachineResult,
			String stateMachineArn) {

		// create resource variables(s) describing the affected resource in common context
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
		createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_STATE_MACHINE, stateMachineArn);
		describeSingleResourceUpdateStateMachine(buildLogger, updateStateMachineResult, stateMachineArn, /* isFirstResource */ false);

		// create resource variables(s) describing the first resource in common context also
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceUpdateStateMachine(buildLogger, updateStateMachineResult, stateMachineArn, /* isFirstResource */ true);
	}


	private void describeSingleResourceUpdateStateMachine(
			BuildLogger buildLogger, UpdateStateMachineResponse updateStateMachineResult,
			String stateMachineArn, boolean isFirstResource) {

		buildLogger.addBuildLogEntry(String.format("Creating resource variables for state machine '%s':", stateMachineArn));
		String variablePrefixStateMachine = isFirstResource
			? VARIABLE_FIRST_RESOURCE_STATE_MACHINE
			: VARIABLE_PREFIX_RESOURCES_STATE_MACHINE.concat(stateMachineArn).concat(".");
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put(variablePrefixStateMachine.concat("StateMachineArn"), stateMachineArn);
		// UpdateDate takes the place of CreationDate; these are the only two keys for an updated
		// machine.
		entries.put(variablePrefixStateMachine.concat("UpdateDate"), formatISODateTime(updateStateMachineResult.updateDate()));
		createAndLogVariables(buildLogger, entries);
	}


	/**
	 * Shared by the awaited-start and stop paths, so both publish the same keys. The ARN-only
	 * variable is "stepfunctions.execution.resources".
	 */
	private void describeResourcesExecution(BuildLogger buildLogger, DescribeExecutionResponse describeExecutionResult) {
		// create resource variables(s) describing the affected resource in common context
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
		createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_EXECUTION, describeExecutionResult.executionArn());
		describeSingleResourceExecution(buildLogger, describeExecutionResult, /* isFirstResource */ false);

		// create resource variables(s) describing the first resource in common context also
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceExecution(buildLogger, describeExecutionResult, /* isFirstResource */ true);
	}


	private void describeSingleResourceExecution(
			BuildLogger buildLogger, DescribeExecutionResponse describeExecutionResult,
			boolean isFirstResource) {

		String executionArn = describeExecutionResult.executionArn();
		buildLogger.addBuildLogEntry(String.format("Creating resource variables for execution '%s':", executionArn));
		// Despite its name, this variable holds an execution prefix:
		// "stepfunctions.execution.first.", or "stepfunctions.execution.resources." plus the
		// execution ARN and a dot.
		String variablePrefixStateMachine = isFirstResource
			? VARIABLE_FIRST_RESOURCE_EXECUTION
			: VARIABLE_PREFIX_RESOURCES_EXECUTION.concat(executionArn).concat(".");
		// Nine keys in fixed order, copied from the given description; the two dates go through
		// formatISODateTime.
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put(variablePrefixStateMachine.concat("ExecutionArn"), describeExecutionResult.executionArn());
		entries.put(variablePrefixStateMachine.concat("Input"), describeExecutionResult.input());
		entries.put(variablePrefixStateMachine.concat("Name"), describeExecutionResult.name());
		entries.put(variablePrefixStateMachine.concat("Output"), describeExecutionResult.output());
		entries.put(variablePrefixStateMachine.concat("StateMachineArn"), describeExecutionResult.stateMachineArn());
		entries.put(variablePrefixStateMachine.concat("Status"), describeExecutionResult.statusAsString());
		entries.put(variablePrefixStateMachine.concat("StartDate"), formatISODateTime(describeExecutionResult.startDate()));
		entries.put(variablePrefixStateMachine.concat("StopDate"), formatISODateTime(describeExecutionResult.stopDate()));
		entries.put(variablePrefixStateMachine.concat("TraceHeader"), describeExecutionResult.traceHeader());
		createAndLogVariables(buildLogger, entries);
	}


	/**
	 * Used only for express workflows, where nothing is awaited. Just the start response's data is
	 * available.
	 */
	private void describeResourcesStartExecution(BuildLogger buildLogger, StartExecutionResponse startExecutionResult) {
		// create resource variables(s) describing the affected resource in common context
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
		createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_EXECUTION, startExecutionResult.executionArn());
		describeSingleResourceStartExecution(buildLogger, startExecutionResult, /* isFirstResource */ false);

		// create resource variables(s) describing the first resource in common context also
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceStartExecution(buildLogger, startExecutionResult, /* isFirstResource */ true);
	}


	private void describeSingleResourceStartExecution(
			BuildLogger buildLogger, StartExecutionResponse startExecutionResult,
			boolean isFirstResource) {

		String executionArn = startExecutionResult.executionArn();
		buildLogger.addBuildLogEntry(String.format("Creating resource variables for execution '%s':", executionArn));
		String variablePrefixStateMachine = isFirstResource
			? VARIABLE_FIRST_RESOURCE_EXECUTION
			: VARIABLE_PREFIX_RESOURCES_EXECUTION.concat(executionArn).concat(".");
		Map<String, String> entries = new LinkedHashMap<>();
		// Only ARN and StartDate exist in a start response, so express executions get two keys
		// against nine for awaited ones.
		entries.put(variablePrefixStateMachine.concat("ExecutionArn"), startExecutionResult.executionArn());
		entries.put(variablePrefixStateMachine.concat("StartDate"), formatISODateTime(startExecutionResult.startDate()));
		createAndLogVariables(buildLogger, entries);
	}


	/**
	 * Same three-step pattern, fed by the synchronous response instead of a separate describe
	 * call.
	 */
	private void describeResourcesStartSyncExecution(BuildLogger buildLogger, StartSyncExecutionResponse startSyncExecutionResult) {
		// create resource variables(s) describing the affected resource in common context
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
		createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_EXECUTION, startSyncExecutionResult.executionArn());
		describeSingleResourceStartSyncExecution(buildLogger, startSyncExecutionResult, /* isFirstResource */ false);

		// create resource variables(s) describing the first resource in common context also
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceStartSyncExecution(buildLogger, startSyncExecutionResult, /* isFirstResource */ true);
	}


	private void describeSingleResourceStartSyncExecution(
			BuildLogger buildLogger, StartSyncExecutionResponse startSyncExecutionResult,
			boolean isFirstResource) {

		String executionArn = startSyncExecutionResult.executionArn();
		buildLogger.addBuildLogEntry(String.format("Creating resource variables for synchronous execution '%s':", executionArn));
		String variablePrefixStateMachine = isFirstResource
			? VARIABLE_FIRST_RESOURCE_EXECUTION
			: VARIABLE_PREFIX_RESOURCES_EXECUTION.concat(executionArn).concat(".");
		// Eleven keys: the awaited set plus Error and Cause, which the synchronous response
		// reports directly. They are written whether the run succeeded or not.
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put(variablePrefixStateMachine.concat("ExecutionArn"), startSyncExecutionResult.executionArn());
		entries.put(variablePrefixStateMachine.concat("Input"), startSyncExecutionResult.input());
		entries.put(variablePrefixStateMachine.concat("Name"), startSyncExecutionResult.name());
		entries.put(variablePrefixStateMachine.concat("Output"), startSyncExecutionResult.output());
		entries.put(variablePrefixStateMachine.concat("StateMachineArn"), startSyncExecutionResult.stateMachineArn());
		entries.put(variablePrefixStateMachine.concat("Status"), startSyncExecutionResult.statusAsString());
		entries.put(variablePrefixStateMachine.concat("StartDate"), formatISODateTime(startSyncExecutionResult.startDate()));
		entries.put(variablePrefixStateMachine.concat("StopDate"), formatISODateTime(startSyncExecutionResult.stopDate()));
		entries.put(variablePrefixStateMachine.concat("Error"), startSyncExecutionResult.error());
		entries.put(variablePrefixStateMachine.concat("Cause"), startSyncExecutionResult.cause());
		entries.put(variablePrefixStateMachine.concat("TraceHeader"), startSyncExecutionResult.traceHeader());
		createAndLogVariables(buildLogger, entries);
	}


	/**
	 * Needs the client because, unlike the other describe methods, it fetches the execution from
	 * AWS itself before publishing.
	 */
	private void describeResourcesStopExecution(
			BuildLogger buildLogger, SfnClient stepFunctions, String executionArn) {

		DescribeExecutionResponse describeExecutionResult = AWSStepFunctionsWrapper.describeExecution(stepFunctions, executionArn);
		describeResourcesExecution(buildLogger, describeExecutionResult);
	}
}
