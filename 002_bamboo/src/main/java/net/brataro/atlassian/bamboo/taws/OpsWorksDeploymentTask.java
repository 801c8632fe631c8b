/*
 * Runs an AWS OpsWorks deployment as a Bamboo task and blocks until it finishes. execute builds an
 * OpsWorks client for the chosen region and dispatches on the configured action to build an
 * app-scoped or a stack-scoped CreateDeploymentRequest. Both paths end in executeCreateDeployment,
 * which adds the optional comment, custom JSON and instance IDs, submits the request and waits for
 * the "successful" status. It then reads the deployment back and publishes its fields as build
 * variables twice, once under a per-deployment prefix and once under a "first resource" prefix.
 * Every outcome is recorded on the one TaskResultBuilder passed down the chain, and AWS and other
 * exceptions become a failed result instead of propagating.
 */
package net.brataro.atlassian.bamboo.taws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.opsworks.AWSOpsWorks;
import com.amazonaws.services.opsworks.AWSOpsWorksClient;
import com.amazonaws.services.opsworks.model.CreateDeploymentRequest;
import com.amazonaws.services.opsworks.model.CreateDeploymentResult;
import com.amazonaws.services.opsworks.model.Deployment;
import com.amazonaws.services.opsworks.model.DeploymentCommand;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.OpsWorksDeploymentStatusMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSOpsWorksWrapper;
import net.brataro.atlassian.bamboo.taws.dry.AmazonWebServiceClientFactory;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpsWorksDeploymentTask extends AWSTaskSdkV1
{
    private final static Logger log = LoggerFactory.getLogger(OpsWorksDeploymentTask.class);

    /**
     * Variable key prefixes. For deployment id "d1", per-deployment keys look like
     * "opsworks.deployment.resources.d1.AppId" and first-resource keys like
     * "opsworks.deployment.first.AppId".
     */
    private static final String VARIABLE_PREFIX_TASK = "opsworks.deployment.";

    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";

    /**
     * Bare key whose value is the id of the deployment this task created; it is also the stem of
     * the per-deployment prefix below.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";

    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES + ".";

    public OpsWorksDeploymentTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Declares AWS exceptions, but the catch blocks below absorb all of them, so callers only ever
     * get a built TaskResult.
     */
    @Override
    @NotNull
    public TaskResult execute(
            final TaskResultBuilder taskResultBuilder,
            final ConfigurationMap configurationMap,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final AWSCredentialsProvider credentialsProvider,
            final ClientConfiguration clientConfiguration,
            final Region region,
            final String resourceAction) throws TaskException, AmazonServiceException, AmazonClientException
    {
        AWSOpsWorks opsWorks = null;
        try
        {
            final AmazonWebServiceClientFactory clientFactory = new AmazonWebServiceClientFactory();
            // The factory is given the client class and returns a general client, so the cast to
            // AWSOpsWorks relies on it building an instance of that class.
            opsWorks = (AWSOpsWorks) clientFactory.createClient(AWSOpsWorksClient.class, credentialsProvider, clientConfiguration);
            // The region must be set before any request is made, or calls would go to the client's
            // default endpoint.
            opsWorks.setRegion(region);

            // The action strings must match the configurator constants exactly; any other value,
            // including null, falls through to the error branch.
            if (OpsWorksDeploymentTaskConfigurator.RUN_APP_COMMAND_ACTION.equals(resourceAction))
            {
                this.executeRunAppCommand(taskResultBuilder, buildLogger, taskContext, opsWorks, configurationMap);
            }
            else if (OpsWorksDeploymentTaskConfigurator.RUN_STACK_COMMAND_ACTION.equals(resourceAction))
            {
                this.executeRunStackCommand(taskResultBuilder, buildLogger, taskContext, opsWorks, configurationMap);
            }
            else
            {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                // An unrecognised action fails the task without throwing, so no AWS request is
                // made.
                taskResultBuilder.failedWithError();
            }
        }
        catch (AmazonServiceException ase)
        {
            // Thrown by OpsWorks in case of failure
            buildLogger.addErrorLogEntry("OpsWorks request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (AmazonClientException ace)
        {
            // Thrown by the client in case of failure
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (Exception e)
        {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        finally
        {
            if (opsWorks != null)
            {
                opsWorks.shutdown();
            }
        }

        // Only failedWithError calls change the builder here, so a run that hits no failure
        // returns the builder in the state the caller handed in.
        return taskResultBuilder.build();
    }

    /**
     * Builds an app-scoped deployment: stack ID, app ID and the chosen app command, plus args
     * parsed from the optional command-args JSON.
     */
    private void executeRunAppCommand(final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final AWSOpsWorks opsWorks,
            final ConfigurationMap configurationMap)
    {
        final String stackId = configurationMap.get(OpsWorksDeploymentTaskConfigurator.STACK_ID);
        final String appId = configurationMap.get(OpsWorksDeploymentTaskConfigurator.APP_ID);

        final String command = configurationMap.get(OpsWorksDeploymentTaskConfigurator.APP_COMMAND);
        final DeploymentCommand deploymentCommand = new DeploymentCommand().withName(command);
        String deploymentCommandArgsJson = configurationMap.get(OpsWorksDeploymentTaskConfigurator.COMMAND_ARGS_JSON);
        if (StringUtils.isNotBlank(deploymentCommandArgsJson))
        {
            // The raw field goes through extractConfigSourceContent first; the configurator treats
            // this field as either inline JSON or a config source reference, and only the resolved
            // text is parsed.
            deploymentCommandArgsJson = this.extractConfigSourceContent(deploymentCommandArgsJson);
            deploymentCommand.setArgs(AWSOpsWorksWrapper.parseDeploymentCommandArgsJson(deploymentCommandArgsJson));
        }

        final CreateDeploymentRequest createDeploymentRequest = new CreateDeploymentRequest().withStackId(stackId)
                .withAppId(appId)
                .withCommand(deploymentCommand);


        this.executeCreateDeployment(taskResultBuilder, buildLogger, taskContext, opsWorks, configurationMap, createDeploymentRequest);
    }

    /**
     * Same as the app variant, except that it reads the stack command key and never sets an app ID
     * on the request.
     */
    private void executeRunStackCommand(final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final AWSOpsWorks opsWorks,
            final ConfigurationMap configurationMap)
    {
        final String stackId = configurationMap.get(OpsWorksDeploymentTaskConfigurator.STACK_ID);

        final String command = configurationMap.get(OpsWorksDeploymentTaskConfigurator.STACK_COMMAND);
        final DeploymentCommand deploymentCommand = new DeploymentCommand().withName(command);
        String deploymentCommandArgsJson = configurationMap.get(OpsWorksDeploymentTaskConfigurator.COMMAND_ARGS_JSON);
        if (StringUtils.isNotBlank(deploymentCommandArgsJson))
        {
            deploymentCommandArgsJson = this.extractConfigSourceContent(deploymentCommandArgsJson);
            deploymentCommand.setArgs(AWSOpsWorksWrapper.parseDeploymentCommandArgsJson(deploymentCommandArgsJson));
        }

        // No app ID is set, which matches the configurator dropping APP_ID from stored config for
        // stack actions.
        final CreateDeploymentRequest createDeploymentRequest = new CreateDeploymentRequest().withStackId(stackId)
                .withCommand(deploymentCommand);

        this.executeCreateDeployment(taskResultBuilder, buildLogger, taskContext, opsWorks, configurationMap, createDeploymentRequest);
    }

    /**
     * Shared tail of both actions. It fills the optional request fields, submits the deployment,
     * waits for it and then publishes variables. All of this runs on the caller's thread.
     */
    private void executeCreateDeployment(final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final AWSOpsWorks opsWorks,
            final ConfigurationMap configurationMap,
            final CreateDeploymentRequest createDeploymentRequest)
    {
        final String comment = configurationMap.get(OpsWorksDeploymentTaskConfigurator.COMMENT);
        // Blank comments are left unset rather than sent as empty strings.
        if (StringUtils.isNotBlank(comment))
        {
            createDeploymentRequest.setComment(comment);
        }

        String customJson = configurationMap.get(OpsWorksDeploymentTaskConfigurator.CUSTOM_JSON);
        if (StringUtils.isNotBlank(customJson))
        {
            // Custom JSON is resolved the same way as the command args before being attached. Its
            // content is written only at debug level.
            customJson = this.extractConfigSourceContent(customJson);
            log.debug("Setting Custom JSON to:");
            log.debug(customJson);
            createDeploymentRequest.setCustomJson(customJson);
        }

        final String instanceIds = configurationMap.get(OpsWorksDeploymentTaskConfigurator.INSTANCE_IDS);
        if (StringUtils.isNotBlank(instanceIds))
        {
            // IDs are split on ";" with no trimming, so "i-1;i-2" gives ["i-1", "i-2"], while
            // "i-1; i-2" keeps the leading space on the second entry.
            final List<String> instanceIdList = Arrays.asList(instanceIds.split(";"));
            createDeploymentRequest.setInstanceIds(instanceIdList);
        }

        String deploymentId;
        buildLogger.addBuildLogEntry(String.format("Creating deployment for stack %s:", createDeploymentRequest.getStackId()));
        // A synchronous call; an AWS rejection or a client error thrown here skips everything
        // after it and is handled by the catch blocks in execute.
        CreateDeploymentResult createDeploymentResult = opsWorks.createDeployment(createDeploymentRequest);
        deploymentId = createDeploymentResult.getDeploymentId();

        // A failed wait only marks the result as failed and does not stop the method, so the
        // deployment is still logged and its variables are still published.
        this.waitForTransitionCompletion(buildLogger, taskResultBuilder, opsWorks, deploymentId);

        buildLogger.addBuildLogEntry("Created deployment");
        this.describeResources(buildLogger, opsWorks, deploymentId);
    }

    private void waitForTransitionCompletion(final BuildLogger buildLogger,
            final TaskResultBuilder taskResultBuilder,
            final AWSOpsWorks opsWorks,
            final String deploymentId)
    {
        // awaitTransitionInterval is inherited from AWSTask and sets how often the monitor polls.
        OpsWorksDeploymentStatusMonitor statusMonitor = new OpsWorksDeploymentStatusMonitor(opsWorks, deploymentId, awaitTransitionInterval);
        // The wait succeeds only if the monitor sees the status "successful"; any other end state
        // it reports, returned as false, fails the task.
        boolean reachedTargetStatus = statusMonitor.awaitTargetStatus("successful", buildLogger);
        if (!reachedTargetStatus)
        {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Publishes the deployment id under the resources key, fetches the deployment once, and writes
     * the same fields under both the per-deployment and the first-resource prefixes.
     */
    private void describeResources(final BuildLogger buildLogger, final AWSOpsWorks awsOpsWorks, final String deploymentId)
    {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for deployment '%s':", deploymentId));
        this.createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, deploymentId);
        Deployment deployment = AWSOpsWorksWrapper.getSingleDeploymentById(awsOpsWorks, deploymentId);
        this.describeSingleResource(buildLogger, awsOpsWorks, deployment, false);

        // Print first resource variables
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        this.describeSingleResource(buildLogger, awsOpsWorks, deployment, true);
    }

    private void describeSingleResource(final BuildLogger buildLogger,
            final AWSOpsWorks awsOpsWorks,
            final Deployment deployment,
            final boolean isFirstResource)
    {
        // The flag picks the prefix. With id "d1", false gives "opsworks.deployment.resources.d1."
        // and true gives "opsworks.deployment.first.".
        String variablePrefixDeployment = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(deployment.getDeploymentId()).concat(".");
        // LinkedHashMap keeps insertion order, so the variables are created and logged in the
        // order listed.
        Map<String, String> entries = new LinkedHashMap<String, String>();

        entries.put(variablePrefixDeployment.concat("AppId"), deployment.getAppId());
        entries.put(variablePrefixDeployment.concat("Command"), deployment.getCommand().getName());
        entries.put(variablePrefixDeployment.concat("Comment"), deployment.getComment());
        entries.put(variablePrefixDeployment.concat("CompletedAt"), deployment.getCompletedAt());
        entries.put(variablePrefixDeployment.concat("CreatedAt"), deployment.getCreatedAt());
        entries.put(variablePrefixDeployment.concat("CustomJson"), deployment.getCustomJson());
        entries.put(variablePrefixDeployment.concat("DeploymentId"), deployment.getDeploymentId());
        // Duration is wrapped with String.valueOf, so a missing duration becomes the text "null"
        // instead of throwing.
        entries.put(variablePrefixDeployment.concat("Duration"), String.valueOf(deployment.getDuration()));
        entries.put(variablePrefixDeployment.concat("IamUserArn"), deployment.getIamUserArn());
        // Instance IDs are joined with ";", the same separator the task input uses, so the
        // variable can be fed back into another task's instance IDs field.
        entries.put(variablePrefixDeployment.concat("InstanceIds"), Joiner.on(";").join(deployment.getInstanceIds()));
        entries.put(variablePrefixDeployment.concat("StackId"), deployment.getStackId());
        entries.put(variablePrefixDeployment.concat("Status"), deployment.getStatus());

        this.createAndLogVariables(buildLogger, entries);
    }

}
