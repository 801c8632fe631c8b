/*
 * Creates, updates or deletes an AWS CodeDeploy deployment group from a Bamboo task configuration,
 * then publishes details of the group as build variables. execute builds a CodeDeploy client that
 * lives only for the try block. For create and update it reads the plain settings, passes the
 * three JSON settings through extractConfigSourceContent and the CodeDeploy parse helpers, and
 * dispatches on the action string. Create and update finish in describeResources, which fetches
 * the group and writes its fields under two variable prefixes; delete only logs and sets no
 * variables. Exceptions thrown in the try block are logged and turn the task result into a failure
 * instead of propagating.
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
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.CodeDeploy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codedeploy.CodeDeployClient;
import software.amazon.awssdk.services.codedeploy.model.AutoScalingGroup;
import software.amazon.awssdk.services.codedeploy.model.CreateDeploymentGroupRequest;
import software.amazon.awssdk.services.codedeploy.model.CreateDeploymentGroupResponse;
import software.amazon.awssdk.services.codedeploy.model.DeleteDeploymentGroupRequest;
import software.amazon.awssdk.services.codedeploy.model.DeleteDeploymentGroupResponse;
import software.amazon.awssdk.services.codedeploy.model.DeploymentGroupInfo;
import software.amazon.awssdk.services.codedeploy.model.EC2TagFilter;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentGroupRequest;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentGroupResponse;
import software.amazon.awssdk.services.codedeploy.model.TriggerConfig;
import software.amazon.awssdk.services.codedeploy.model.UpdateDeploymentGroupRequest;
import software.amazon.awssdk.services.codedeploy.model.UpdateDeploymentGroupResponse;

/**
 * Supplies the action-specific part of an AWSTask; execute receives credentials, client
 * configuration, region and the chosen action as arguments.
 */
public class CodeDeployDeploymentGroupTask extends AWSTask {
    /**
     * Root shared by every variable name this task writes, so a group's values look like
     * codedeploy.deploymentgroup.resources.<id>.ApplicationName.
     */
    private static final String VARIABLE_PREFIX_TASK = "codedeploy.deploymentgroup.";
    /**
     * Prefix for the copy of the values stored under a fixed name that does not depend on the
     * group id; the trailing dot lets field names be appended directly.
     */
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Single variable holding the id of the affected deployment group; only one group is ever
     * affected, so it holds one id and not a list.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Prefix to which describeSingleResource appends the group id and a dot before each field
     * name.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    /**
     * Only hands the Bamboo services to AWSTask; this class keeps no state of its own.
     */
    public CodeDeployDeploymentGroupTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Matches resourceAction exactly and case-sensitively against "Create", "Update" and "Delete".
     * Any other value, or any exception in the try block, marks the builder failedWithError.
     * Otherwise the builder is returned as the helper methods left it.
     */
    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder,
                              final ConfigurationMap configurationMap,
                              final BuildLogger buildLogger,
                              final CommonTaskContext taskContext,
                              final AwsCredentialsProvider credentialsProvider,
                              final ClientOverrideConfiguration clientConfiguration,
                              final Region awsRegion,
                              final String resourceAction)
            throws TaskException, AwsServiceException, SdkException {
        // Setup AWS Client
        try (final CodeDeployClient amazonCodeDeploy =
                    CodeDeployClient.builder()
                        .credentialsProvider(credentialsProvider)
                        .overrideConfiguration(clientConfiguration)
                        .region(awsRegion)
                        .build()) {

            // Both names are read for every action and are not checked here, so a missing value
            // goes into the SDK request builders unchanged.
            final String applicationName = configurationMap.get("applicationName");
            final String deploymentGroupName = configurationMap.get("deploymentGroupName");
            // Create and update take the same optional settings, so parsing happens once before
            // the branch. Parsing runs before any AWS call, so a bad JSON setting stops the task
            // before the group is touched.
            if ("Create".equals(resourceAction) || "Update".equals(resourceAction)) {
                final String deploymentConfigName;
                String autoScalingGroupsJson;
                final List<String> autoScalingGroups;
                String ec2TagFiltersJson;
                final List<EC2TagFilter> ec2TagFilters;
                String triggerConfigJson;
                final List<TriggerConfig> triggerConfig;
                final String serviceRoleArn;

                // Convert JSON parameters to data structures
                deploymentConfigName = configurationMap.get("deploymentConfigName");
                // Only a non-blank value is run through extractConfigSourceContent; a null or
                // blank value goes to the parser unchanged.
                autoScalingGroupsJson = configurationMap.get("autoScalingGroupsJson");
                if (StringUtils.isNotBlank(autoScalingGroupsJson)) {
                    autoScalingGroupsJson = extractConfigSourceContent(autoScalingGroupsJson);
                }
                // The parsed lists may come back empty; the execute helpers treat null and empty
                // the same and leave that field out of the request.
                autoScalingGroups = CodeDeploy.parseAutoScalingGroupsJson(autoScalingGroupsJson);
                ec2TagFiltersJson = configurationMap.get("ec2TagFiltersJson");
                if (StringUtils.isNotBlank(ec2TagFiltersJson)) {
                    ec2TagFiltersJson = extractConfigSourceContent(ec2TagFiltersJson);
                }
                ec2TagFilters = CodeDeploy.parseEC2TagFiltersJson(ec2TagFiltersJson);
                triggerConfigJson = configurationMap.get("triggerConfigJson");
                if (StringUtils.isNotBlank(triggerConfigJson)) {
                    triggerConfigJson = extractConfigSourceContent(triggerConfigJson);
                }
                triggerConfig = CodeDeploy.parseTriggerConfigJson(triggerConfigJson);
                serviceRoleArn = configurationMap.get("serviceRoleArn");

                // Checked again because the outer condition accepted both actions; the update
                // branch also needs the optional new name.
                if ("Create".equals(resourceAction)) {
                    // Create the deployment group
                    executeCreate(taskResultBuilder, buildLogger, taskContext,
                            amazonCodeDeploy,
                            applicationName, deploymentGroupName, deploymentConfigName, autoScalingGroups, ec2TagFilters,
                            triggerConfig, serviceRoleArn);
                }
                else if ("Update".equals(resourceAction)) {
                    // May be blank. executeUpdate still passes it to the request, and when it is
                    // blank it describes the group under its current name.
                    final String newDeploymentGroupName = configurationMap.get("newDeploymentGroupName");

                    // Update the deployment group
                    executeUpdate(taskResultBuilder, buildLogger, taskContext,
                            amazonCodeDeploy,
                            applicationName, deploymentGroupName, newDeploymentGroupName,
                            deploymentConfigName, autoScalingGroups, ec2TagFilters, triggerConfig, serviceRoleArn);
                }
            }
            else if ("Delete".equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext,
                        amazonCodeDeploy,
                        applicationName, deploymentGroupName);
            }
            else {
                // No AWS request is sent in this case. The try-with-resources still closes the
                // client before the result is built.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        }
        catch (final AwsServiceException ase) {
            // AwsServiceException is a subclass of SdkException, so this clause must come before
            // the next one. It covers requests that the service received and refused.
            buildLogger.addErrorLogEntry("CodeDeploy request rejected by AWS!", ase);

            taskResultBuilder.failedWithError();
        }
        catch (final SdkException ace) {
            // Reached for SDK failures that are not service responses, such as client-side or
            // network errors.
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);

            taskResultBuilder.failedWithError();
        }
        catch (final Exception e) {
            // Catches everything else, including a TaskException or runtime error from config
            // extraction or JSON parsing. The message is the same whatever the cause.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);

            taskResultBuilder.failedWithError();
        }

        // Every path reaches this line, because each exception type above is caught and logged
        // rather than rethrown.
        return taskResultBuilder.build();
    }

    /**
     * Sends a single CreateDeploymentGroup request with only the settings that were given. It then
     * re-reads the group by name so the build variables reflect what the service stored, not what
     * was sent.
     */
    private void executeCreate(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName,
                               final String deploymentGroupName,
                               final String deploymentConfigName,
                               final List<String> autoScalingGroups,
                               final List<EC2TagFilter> ec2TagFilters,
                               final List<TriggerConfig> triggerConfig,
                               final String serviceRoleArn) {
        // Create the deployment group
        buildLogger.addBuildLogEntry(String.format("Creating deployment group '%s' for application '%s':", deploymentGroupName, applicationName));

        {
            final CreateDeploymentGroupResponse createDeploymentGroupResult;
            final String deploymentGroupId;
            CreateDeploymentGroupRequest.Builder createDeploymentGroupRequestBuilder;

            // Issue the request to create the deployment group
            createDeploymentGroupRequestBuilder = CreateDeploymentGroupRequest.builder().applicationName(applicationName)
                    .deploymentGroupName(deploymentGroupName);
            // Each optional setting is added only when it is non-blank or non-empty, so an omitted
            // setting is simply absent from the request instead of being sent as an empty value.
            if (StringUtils.isNotBlank(deploymentConfigName)) {
                createDeploymentGroupRequestBuilder = createDeploymentGroupRequestBuilder.deploymentConfigName(deploymentConfigName);
            }
            if (null != autoScalingGroups && !autoScalingGroups.isEmpty()) {
                createDeploymentGroupRequestBuilder = createDeploymentGroupRequestBuilder.autoScalingGroups(autoScalingGroups);
            }
            if (null != ec2TagFilters && !ec2TagFilters.isEmpty()) {
                createDeploymentGroupRequestBuilder = createDeploymentGroupRequestBuilder.ec2TagFilters(ec2TagFilters);
            }
            if (null != triggerConfig && !triggerConfig.isEmpty()) {
                createDeploymentGroupRequestBuilder = createDeploymentGroupRequestBuilder.triggerConfigurations(triggerConfig);
            }
            if (StringUtils.isNotBlank(serviceRoleArn)) {
                createDeploymentGroupRequestBuilder = createDeploymentGroupRequestBuilder.serviceRoleArn(serviceRoleArn);
            }
            // Any rejection from the service is thrown out of this method and handled by the catch
            // clauses in execute; nothing after this line runs in that case.
            createDeploymentGroupResult = amazonCodeDeploy.createDeploymentGroup(createDeploymentGroupRequestBuilder.build());
            deploymentGroupId = createDeploymentGroupResult.deploymentGroupId();

            // The group is described under deploymentGroupName because create does not rename it.
            buildLogger.addBuildLogEntry(String.format("... deployment group created with id '%s'", deploymentGroupId));

            // Describe the deployment group that was modified
            describeResources(buildLogger, amazonCodeDeploy, applicationName, deploymentGroupName);
        }
    }

    /**
     * Renames and reconfigures an existing group. Current and new names are always set, while the
     * other settings follow the same non-blank and non-empty rules as create. Because an empty
     * list is left out, this path cannot send an empty list to clear a setting. Afterwards the
     * group is described under the new name when one was given, otherwise under the current name.
     */
    private void executeUpdate(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName,
                               final String deploymentGroupName,
                               final String newDeploymentGroupName,
                               final String deploymentConfigName,
                               final List<String> autoScalingGroups,
                               final List<EC2TagFilter> ec2TagFilters,
                               final List<TriggerConfig> triggerConfig,
                               final String serviceRoleArn) {
        // Update the deployment group
        buildLogger.addBuildLogEntry(String.format("Updating deployment group '%s' for application '%s':", deploymentGroupName, applicationName));

        {
            final UpdateDeploymentGroupResponse updateDeploymentGroupResult;
            final List<AutoScalingGroup> hooksNotCleanedUp;
            UpdateDeploymentGroupRequest.Builder updateDeploymentGroupRequestBuilder;

            // Issue the request to update the deployment group
            updateDeploymentGroupRequestBuilder = UpdateDeploymentGroupRequest.builder().applicationName(applicationName)
                    .currentDeploymentGroupName(deploymentGroupName).newDeploymentGroupName(newDeploymentGroupName);
            if (StringUtils.isNotBlank(deploymentConfigName)) {
                updateDeploymentGroupRequestBuilder = updateDeploymentGroupRequestBuilder.deploymentConfigName(deploymentConfigName);
            }
            if (null != autoScalingGroups && !autoScalingGroups.isEmpty()) {
                updateDeploymentGroupRequestBuilder = updateDeploymentGroupRequestBuilder.autoScalingGroups(autoScalingGroups);
            }
            if (null != ec2TagFilters && !ec2TagFilters.isEmpty()) {
                updateDeploymentGroupRequestBuilder = updateDeploymentGroupRequestBuilder.ec2TagFilters(ec2TagFilters);
            }
            if (null != triggerConfig && !triggerConfig.isEmpty()) {
                updateDeploymentGroupRequestBuilder = updateDeploymentGroupRequestBuilder.triggerConfigurations(triggerConfig);
            }
            if (StringUtils.isNotBlank(serviceRoleArn)) {
                updateDeploymentGroupRequestBuilder = updateDeploymentGroupRequestBuilder.serviceRoleArn(serviceRoleArn);
            }
            updateDeploymentGroupResult = amazonCodeDeploy.updateDeploymentGroup(updateDeploymentGroupRequestBuilder.build());
            // The service reports Auto Scaling lifecycle hooks it could not remove. These are only
            // logged and do not fail the task.
            hooksNotCleanedUp = updateDeploymentGroupResult.hooksNotCleanedUp();
            if (hooksNotCleanedUp.isEmpty()) {
                buildLogger.addBuildLogEntry(String.format("... deployment group successfully updated"));
            }
            else {
                // Example: two leftover hooks log a header showing '2', followed by one "...
                // hook/name" line for each hook.
                buildLogger.addBuildLogEntry(String.format("... deployment group updated with '%s' hooks not cleaned up (Hook/Name):", String.valueOf(hooksNotCleanedUp.size())));

                for (final AutoScalingGroup autoScalingGroup : hooksNotCleanedUp) {
                    buildLogger.addBuildLogEntry(String.format("... %s/%s", autoScalingGroup.hook(), autoScalingGroup.name()));
                }
            }

            // Describe the deployment group that was modified
            describeResources(buildLogger, amazonCodeDeploy, applicationName,
                    StringUtils.isNotBlank(newDeploymentGroupName) ? newDeploymentGroupName : deploymentGroupName);
        }
    }

    /**
     * Deletes the group and logs any leftover hooks. No describe follows because the group no
     * longer exists, so this action sets no build variables.
     */
    private void executeDelete(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName,
                               final String deploymentGroupName) {
        // Delete the deployment group
        buildLogger.addBuildLogEntry(String.format("Deleting deployment group '%s' for application '%s':", deploymentGroupName, applicationName));

        {
            final DeleteDeploymentGroupRequest deleteDeploymentGroupRequest;
            final DeleteDeploymentGroupResponse deleteDeploymentGroupResult;
            final List<AutoScalingGroup> hooksNotCleanedUp;

            deleteDeploymentGroupRequest = DeleteDeploymentGroupRequest.builder().applicationName(applicationName)
                    .deploymentGroupName(deploymentGroupName).build();
            deleteDeploymentGroupResult = amazonCodeDeploy.deleteDeploymentGroup(deleteDeploymentGroupRequest);
            hooksNotCleanedUp = deleteDeploymentGroupResult.hooksNotCleanedUp();
            // As with update, leftover hooks are logged one per line but leave the task result
            // unchanged.
            if (hooksNotCleanedUp.isEmpty()) {
                buildLogger.addBuildLogEntry(String.format("... deployment group successfully deleted"));
            }
            else {
                buildLogger.addBuildLogEntry(String.format("... deployment group deleted with '%s' hooks not cleaned up (Hook/Name):", String.valueOf(hooksNotCleanedUp.size())));

                for (final AutoScalingGroup autoScalingGroup : hooksNotCleanedUp) {
                    buildLogger.addBuildLogEntry(String.format("... %s/%s", autoScalingGroup.hook(), autoScalingGroup.name()));
                }
            }
        }
    }

    /**
     * Fetches the group by application and group name, then writes three sets of variables in
     * order. First the resources variable with the group id, then the id-scoped fields, then the
     * same fields under the first-resource prefix.
     */
    private void describeResources(final BuildLogger buildLogger,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName,
                               final String deploymentGroupName) {
        final GetDeploymentGroupRequest getDeploymentGroupRequest;
        final GetDeploymentGroupResponse getDeploymentGroupResult;
        final DeploymentGroupInfo deploymentGroupInfo;

        getDeploymentGroupRequest = GetDeploymentGroupRequest.builder().applicationName(applicationName).deploymentGroupName(deploymentGroupName)
                .build();
        // A failure here propagates to execute even though the create or update already succeeded,
        // so the task is marked failed after the change was made.
        getDeploymentGroupResult = amazonCodeDeploy.getDeploymentGroup(getDeploymentGroupRequest);
        deploymentGroupInfo = getDeploymentGroupResult.deploymentGroupInfo();

        // Log variables
        {
            final String deploymentGroupId;

            deploymentGroupId = deploymentGroupInfo.deploymentGroupId();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for deployment group '%s' with id '%s':", deploymentGroupName, deploymentGroupId));

            // The value is the bare id, which later lets a build step find the id-scoped variables
            // written next.
            createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, deploymentGroupId);

            // Passing false selects the resources.<id>. prefix, so these names stay unique per
            // group id.
            describeSingleResource(buildLogger, amazonCodeDeploy, deploymentGroupInfo, false);

            // Only one deployment group is affected, so it is also the first resource
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));

            // Same fields again with true, giving fixed names that later steps can use without
            // knowing the id.
            describeSingleResource(buildLogger, amazonCodeDeploy, deploymentGroupInfo, true);
        }
    }

    /**
     * Collects five fields of the group under one prefix and hands them to createAndLogVariables
     * in a single call.
     */
    private void describeSingleResource(final BuildLogger buildLogger,
                                         final CodeDeployClient amazonCodeDeploy,
                                         final DeploymentGroupInfo deploymentGroupInfo,
                                         final boolean isFirstResource) {
        final String variablePrefixDeployment; // variables specific to a particular deployment group
        final Map<String, String> entries;

        // Example: with id X and isFirstResource false the prefix is
        // codedeploy.deploymentgroup.resources.X., giving keys such as
        // codedeploy.deploymentgroup.resources.X.DeploymentGroupName. With true it is
        // codedeploy.deploymentgroup.first., whatever the id.
        variablePrefixDeployment = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(deploymentGroupInfo.deploymentGroupId()).concat(".");
        // A LinkedHashMap keeps the entries in the order they are put, so the five variables reach
        // createAndLogVariables in the fixed order below.
        entries = new LinkedHashMap<String, String>();
        entries.put(variablePrefixDeployment.concat("ApplicationName"), deploymentGroupInfo.applicationName());
        entries.put(variablePrefixDeployment.concat("DeploymentGroupName"), deploymentGroupInfo.deploymentGroupName());
        entries.put(variablePrefixDeployment.concat("DeploymentConfigName"), deploymentGroupInfo.deploymentConfigName());
        entries.put(variablePrefixDeployment.concat("DeploymentGroupId"), deploymentGroupInfo.deploymentGroupId());
        // The key suffix is spelled ServiceRoleARN, so any step that reads this variable must
        // match that exact casing.
        entries.put(variablePrefixDeployment.concat("ServiceRoleARN"), deploymentGroupInfo.serviceRoleArn());
        createAndLogVariables(buildLogger, entries);
    }

}
