/*
 * Runs one App Runner service action, either start deployment, pause or resume, chosen by the
 * resourceAction string, then waits for the resulting operation and publishes its details as build
 * variables. execute builds a client from the supplied credentials, override configuration and
 * region, and routes to one of three parallel methods that send the request and pass the returned
 * operation id to a shared wait step. The wait step uses a status monitor, or the service's most
 * recent operation when AWS returned no operation id, and the final operation summary becomes
 * variables under the "apprunner.service." prefix. Errors are logged and mark the task failed
 * instead of being thrown.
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

import net.brataro.atlassian.bamboo.taws.aws.AppRunnerServiceOperationStatusMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.AppRunnerWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.apprunner.AppRunnerClient;
import software.amazon.awssdk.services.apprunner.model.OperationSummary;
import software.amazon.awssdk.services.apprunner.model.PauseServiceRequest;
import software.amazon.awssdk.services.apprunner.model.PauseServiceResponse;
import software.amazon.awssdk.services.apprunner.model.ResumeServiceRequest;
import software.amazon.awssdk.services.apprunner.model.ResumeServiceResponse;
import software.amazon.awssdk.services.apprunner.model.StartDeploymentRequest;
import software.amazon.awssdk.services.apprunner.model.StartDeploymentResponse;

public class AppRunnerServiceTask extends AWSTask {

	/**
	 * Variable layout: "resources" holds the operation id, each operation gets "resources.<id>."
	 * entries, and the same values are repeated under "first.". For operation id "op1" that yields
	 * apprunner.service.resources.op1.Status and apprunner.service.first.Status.
	 */
	private static final String VARIABLE_PREFIX_TASK = "apprunner.service.";
	private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
	private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
	private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";
	
	public AppRunnerServiceTask(final CustomVariableContext customVariableContext, final I18nBeanFactory i18nBeanFactory) {
		super(customVariableContext, i18nBeanFactory);
	}

	@NotNull
	@Override
	public TaskResult execute(TaskResultBuilder taskResultBuilder,
			ConfigurationMap configurationMap, BuildLogger buildLogger,
			CommonTaskContext taskContext,
			AwsCredentialsProvider credentialsProvider,
			ClientOverrideConfiguration clientConfiguration, Region region,
			String resourceAction) throws TaskException, AwsServiceException,
			SdkException {
		
        // The region is rebuilt from its id; one client serves the request and all status
        // polling for this run.
        try (AppRunnerClient appRunner = AppRunnerClient.builder()
	                .credentialsProvider(credentialsProvider).overrideConfiguration(clientConfiguration)
	                .region(Region.of(region.id())).build()) {
	        
	        // Action names must match exactly and case-sensitively; an unrecognized action logs an
	        // error and fails the task without sending any request.
	        if ("StartDeployment".equals(resourceAction)) {
				executeStartDeployment(taskResultBuilder, buildLogger, taskContext, appRunner, configurationMap);
	        } else if ("PauseService".equals(resourceAction)) {
				executePauseService(taskResultBuilder, buildLogger, taskContext, appRunner, configurationMap);
	        } else if ("ResumeService".equals(resourceAction)) {
				executeResumeService(taskResultBuilder, buildLogger, taskContext, appRunner, configurationMap);
	        } else {
	        	buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
	        	taskResultBuilder.failedWithError();
	        }
        } catch (AwsServiceException ase) {
            // AwsServiceException extends SdkException, so it must be caught first to keep service
            // rejections apart from communication failures; the final clause catches everything
            // else, such as runtime errors from the wait or variable steps.
            buildLogger.addErrorLogEntry("App runner request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        // Reached on every path; earlier failedWithError calls decide the outcome, and a
        // successful wait leaves the builder as it was.
        return taskResultBuilder.build();
	}

	/**
	 * Sends StartDeployment for the configured ARN and only marks failure when the operation does
	 * not reach its target status in time; the returned operation id is what gets monitored.
	 */
	private void executeStartDeployment(TaskResultBuilder taskResultBuilder,
			BuildLogger buildLogger, CommonTaskContext taskContext,
			AppRunnerClient appRunner, ConfigurationMap configurationMap) {
    	String serviceArn = configurationMap.get("serviceArn");
    	StartDeploymentRequest startDeploymentRequest = StartDeploymentRequest.builder().serviceArn(serviceArn).build();
		buildLogger.addBuildLogEntry(String.format("Starting deployment of App Runner service %s:", serviceArn));

		StartDeploymentResponse startDeploymentResult = appRunner.startDeployment(startDeploymentRequest);

		// The configured timeout text is parsed with zero permitted; how zero and other values are
		// treated is left to the status monitor.
		int waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
				configurationMap.get("waitForTargetStatusTimeout"));

		boolean success = waitForTransitionCompletionOfOperation(buildLogger, appRunner,
				serviceArn, startDeploymentResult.operationId(), waitForTargetStatusTimeout);
		if (!success) {
			taskResultBuilder.failedWithError();
		}
	}

	/**
	 * Same sequence as the deployment action, with a pause request; the response's operation id
	 * drives the wait.
	 */
	private void executePauseService(TaskResultBuilder taskResultBuilder,
			BuildLogger buildLogger, CommonTaskContext taskContext,
			AppRunnerClient appRunner, ConfigurationMap configurationMap) {
    	String serviceArn = configurationMap.get("serviceArn");
    	PauseServiceRequest pauseServiceRequest = PauseServiceRequest.builder().serviceArn(serviceArn).build();
		buildLogger.addBuildLogEntry(String.format("Pausing App Runner service %s:", serviceArn));

		PauseServiceResponse pauseServiceResult = appRunner.pauseService(pauseServiceRequest);
		
		int waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
				configurationMap.get("waitForTargetStatusTimeout"));

		boolean success = waitForTransitionCompletionOfOperation(buildLogger, appRunner,
				serviceArn, pauseServiceResult.operationId(), waitForTargetStatusTimeout);
		if (!success) {
			taskResultBuilder.failedWithError();
		}
	}

	/**
	 * Same sequence again with a resume request.
	 */
	private void executeResumeService(TaskResultBuilder taskResultBuilder,
			BuildLogger buildLogger, CommonTaskContext taskContext,
			AppRunnerClient appRunner, ConfigurationMap configurationMap) {
    	String serviceArn = configurationMap.get("serviceArn");
    	ResumeServiceRequest resumeServiceRequest = ResumeServiceRequest.builder().serviceArn(serviceArn).build();
		buildLogger.addBuildLogEntry(String.format("Resuming App Runner service %s:", serviceArn));

		ResumeServiceResponse resumeServiceResult = appRunner.resumeService(resumeServiceRequest);
		
		int waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
				configurationMap.get("waitForTargetStatusTimeout"));

		boolean success = waitForTransitionCompletionOfOperation(buildLogger, appRunner,
				serviceArn, resumeServiceResult.operationId(), waitForTargetStatusTimeout);
		if (!success) {
			taskResultBuilder.failedWithError();
		}
	}
	
    /**
     * Returns whether the operation reached success. A blank operation id counts as success at
     * once and reports the service's most recent operation instead; otherwise the monitor polls
     * every awaitTransitionInterval until success or the timeout, and its last summary is kept
     * even on failure, so the variables show the final observed state.
     */
    private boolean waitForTransitionCompletionOfOperation(BuildLogger buildLogger, AppRunnerClient appRunner,
			String serviceArn, String operationId, int waitForTargetStatusTimeout) {
    	OperationSummary lastOperationSumary = null;
		boolean reachedTargetStatus = false;
		
		if (StringUtils.isBlank(operationId)) { // No operation was started, so fall back to the most recent one
			reachedTargetStatus = true;
			lastOperationSumary = AppRunnerWrapper.getOperationSummaryMostRecent(appRunner, serviceArn);
			buildLogger.addBuildLogEntry(String.format("... AWS response indicates operation would be a no-op, using last operation results."));
		} else {
			AppRunnerServiceOperationStatusMonitor statusMonitor = new AppRunnerServiceOperationStatusMonitor(appRunner,
					serviceArn, operationId, awaitTransitionInterval);
			reachedTargetStatus = statusMonitor.awaitSuccessStatus(buildLogger, waitForTargetStatusTimeout);
			lastOperationSumary = statusMonitor.getLastSummary();
		}
		
		// With no summary, as when a no-op service has no recent operation, no variables are
		// created, but the returned status is unaffected.
		if (null != lastOperationSumary) {
			describeResourcesOperationSummary(buildLogger, lastOperationSumary);
		}
		
		return reachedTargetStatus;
		
	}
	
	/**
	 * Only one operation is ever involved, so the count logged is fixed at 1; the same summary is
	 * published twice, once under its id and once under the first-resource prefix.
	 */
	private void describeResourcesOperationSummary(BuildLogger buildLogger, OperationSummary operationSummary) {
		buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
				String.valueOf(1)));
		
		// Add the list of resource ids
		createAndLogSingleVariable(buildLogger, AppRunnerServiceTask.VARIABLE_RESOURCES, operationSummary.id());
		
		// Add resource entries for all operations summaries
		describeSingleResourceOperationSummary(buildLogger, operationSummary, false);
		
		// Add resource entries for the first operation summary
		buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
		describeSingleResourceOperationSummary(buildLogger, operationSummary, true);
	}
	
	/**
	 * For operation id "op1" the prefix is "apprunner.service.resources.op1." when isFirstResource
	 * is false and "apprunner.service.first." when true. A LinkedHashMap keeps insertion order, so
	 * variables are created and logged in the order listed.
	 */
	private void describeSingleResourceOperationSummary(BuildLogger buildLogger, OperationSummary operationSummary,
			boolean isFirstResource) {
		buildLogger.addBuildLogEntry(String.format("Creating resource variables for operation '%s':", operationSummary.id()));
		// Generate prefix based on resource id and key (depending on whether this is the summary for the first resource or for any resource)
		String variablePrefixParameter = isFirstResource ?
			VARIABLE_FIRST_RESOURCE :
			VARIABLE_PREFIX_RESOURCES.concat(operationSummary.id()).concat(".");
		
		// Build up map of variable name to operation summary value
		Map<String, String> entries = new LinkedHashMap<String, String>();
		entries.put(variablePrefixParameter.concat("Id"), operationSummary.id());
		entries.put(variablePrefixParameter.concat("Status"), operationSummary.statusAsString());
		entries.put(variablePrefixParameter.concat("TargetArn"), operationSummary.targetArn());
		entries.put(variablePrefixParameter.concat("Type"), operationSummary.typeAsString());
		
		// The three timestamps go through the inherited formatISODateTime so every date variable
		// shares one ISO text format.
		entries.put(variablePrefixParameter.concat("EndedAt"), formatISODateTime(operationSummary.endedAt()));
		entries.put(variablePrefixParameter.concat("StartedAt"), formatISODateTime(operationSummary.startedAt()));
		entries.put(variablePrefixParameter.concat("UpdatedAt"), formatISODateTime(operationSummary.updatedAt()));
		
		// Create and log the actual variables
		createAndLogVariables(buildLogger, entries);
	}
	
}
