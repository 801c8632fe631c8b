/*
 * Runs, starts or stops Amazon ECS tasks as a Bamboo task step, waits for them to reach a target
 * status, and publishes their details as build variables. execute opens one ECS client per
 * invocation, reads the configuration map and hands off to executeRun, executeStart or executeStop
 * depending on the resource action. Each of these builds and sends one request, logs any failures,
 * and passes the returned tasks to waitForTransitionCompletion. That method polls through
 * ECSTaskTargetStatusMonitor and then calls describeResources, which writes per-task variables
 * plus a separate set for the first task. Exceptions are caught in execute, logged, and recorded
 * as failure on the shared TaskResultBuilder, which is built once at the end.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.ECS;
import net.brataro.atlassian.bamboo.taws.aws.ECSTaskTargetStatusMonitor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.DesiredStatus;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.NetworkConfiguration;
import software.amazon.awssdk.services.ecs.model.PlacementConstraint;
import software.amazon.awssdk.services.ecs.model.PlacementStrategy;
import software.amazon.awssdk.services.ecs.model.RunTaskRequest;
import software.amazon.awssdk.services.ecs.model.RunTaskResponse;
import software.amazon.awssdk.services.ecs.model.StartTaskRequest;
import software.amazon.awssdk.services.ecs.model.StartTaskResponse;
import software.amazon.awssdk.services.ecs.model.StopTaskRequest;
import software.amazon.awssdk.services.ecs.model.StopTaskResponse;
import software.amazon.awssdk.services.ecs.model.Tag;
import software.amazon.awssdk.services.ecs.model.Task;
import software.amazon.awssdk.services.ecs.model.TaskOverride;

/**
 * The ECS task step, reached through the execute override, which receives credentials, client
 * configuration, region and resource action as parameters and picks the action from them.
 */
public class ECSTaskTask extends AWSTask {
    private static final String VARIABLE_PREFIX_TASK = "ecs.task.";
    /**
     * Prefix for the copy of variables written for the first task in the described set, e.g.
     * "ecs.task.first.LastStatus".
     */
    private static final String VARIABLE_FIRST_RESOURCE = "ecs.task.first.";
    /**
     * Name of the variable holding every described task UUID joined with ";".
     */
    private static final String VARIABLE_RESOURCES = "ecs.task.resources";
    /**
     * Prefix for per-task variables; describeSingleResource appends the task UUID and a dot, e.g.
     * "ecs.task.resources.abc123.Cpu".
     */
    private static final String VARIABLE_PREFIX_RESOURCES = "ecs.task.resources.";

    public ECSTaskTask(final CustomVariableContext customVariableContext,
                       final I18nBeanFactory i18nBeanFactory) {
        // Both collaborators are passed straight to the superclass; this class keeps no state of
        // its own.
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Runs, starts or stops ECS tasks according to the resource action.
     *
     * @param taskResultBuilder     task result builder
     * @param configurationMap      configuration
     * @param buildLogger           build logger
     * @param taskContext           task context
     * @param awsCredentialsProvider the credentials provider
     * @param awsClientConfig       the client configuration
     * @param awsRegion             the AWS region
     * @param resourceAction        the enacted resource-action
     * @return task result
     * @throws TaskException       on error
     * @throws AwsServiceException indicating the AWS request failed
     * @throws SdkException        on error
     */
    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder,
                              final ConfigurationMap configurationMap,
                              final BuildLogger buildLogger,
                              final CommonTaskContext taskContext,
                              final AwsCredentialsProvider awsCredentialsProvider,
                              final ClientOverrideConfiguration awsClientConfig,
                              final Region awsRegion,
                              final String resourceAction) throws TaskException, AwsServiceException, SdkException {

        // The client is closed when this block exits, so every call that uses it, including the
        // whole status wait, has to finish inside the block.
        try (EcsClient ecs = EcsClient.builder()
                    .credentialsProvider(awsCredentialsProvider)
                    .overrideConfiguration(awsClientConfig)
                    .region(awsRegion)
                    .build()) {

            // general configuration
            final String clusterNameOrArn = configurationMap.get("clusterNameOrArn");
            // Read once here because Run, Start and Stop all pass it to the status wait.
            final Integer waitForTargetStatusTimeout = AWSTaskConfigurator.tryParsePositiveIntegerAllowingZero(
                    configurationMap.get("waitForTargetStatusTimeout"));

            // run/start configuration
            if ("Run".equals(resourceAction) || "Start".equals(resourceAction)) {
                final String overridesJson = configurationMap.get("overridesJson");
                final String networkConfigurationJson = configurationMap.get("networkConfigurationJson");
                final String taskDefinition = configurationMap.get("ecsTaskDefinition");
                final String startedBy = configurationMap.get("startedBy");
                final String group = configurationMap.get("group");
                final List<String> targetStatus = new ArrayList<>();
                String targetStatusKey = configurationMap.get("targetStatus");
                // A blank value or "RUNNING_OR_STOPPED" accepts either status. For example, a
                // blank setting gives ["RUNNING", "STOPPED"], while "STOPPED" gives just
                // ["STOPPED"]. Any other text is passed through unchecked as the single target.
                if (StringUtils.isBlank(targetStatusKey) || "RUNNING_OR_STOPPED".equals(targetStatusKey)) {
                    targetStatus.add(DesiredStatus.RUNNING.toString());
                    targetStatus.add(DesiredStatus.STOPPED.toString());
                } else {
                    targetStatus.add(targetStatusKey);
                }
                final String resourceTagsJson = configurationMap.get("resourceTagsJson");

                if ("Run".equals(resourceAction)) {
                    // Only the Run action reads a count; Start targets specific container
                    // instances instead.
                    final Integer count = AWSTaskConfigurator.tryParsePositiveInteger(
                            configurationMap.get("count"));
                    final String placementConstraintsJson = configurationMap.get("placementConstraintsJson");
                    final String placementStrategyJson = configurationMap.get("placementStrategyJson");
                    // Read through the configurator helper rather than straight from the map,
                    // unlike the other settings.
                    final String launchType = ECSTaskTaskConfigurator.extractLaunchTypeFromConfigurationMap(configurationMap);
                    final String platformVersion = configurationMap.get("platformVersion");

                    executeRun(taskResultBuilder,
                            buildLogger,
                            taskContext,
                            ecs,
                            clusterNameOrArn,
                            count,
                            overridesJson,
                            taskDefinition,
                            placementConstraintsJson,
                            placementStrategyJson,
                            networkConfigurationJson,
                            startedBy,
                            group,
                            launchType,
                            platformVersion,
                            waitForTargetStatusTimeout,
                            targetStatus,
                            resourceTagsJson);
                } else if ("Start".equals(resourceAction)) {
                    final String containerInstancesJson = configurationMap.get("containerInstancesJson");

                    executeStart(taskResultBuilder,
                            buildLogger,
                            taskContext,
                            ecs,
                            clusterNameOrArn,
                            containerInstancesJson,
                            overridesJson,
                            networkConfigurationJson,
                            taskDefinition,
                            startedBy,
                            group,
                            waitForTargetStatusTimeout,
                            targetStatus,
                            resourceTagsJson);
                }
            } else if ("Stop".equals(resourceAction)) {
                // stop configuration
                final String taskUuidOrArn = configurationMap.get("taskUuidOrArn");
                final String reason = configurationMap.get("reason");
                // Stop ignores the configured target status and always waits for STOPPED.
                final List<String> targetStatus = List.of(DesiredStatus.STOPPED.toString());

                executeStop(taskResultBuilder,
                        buildLogger,
                        taskContext,
                        ecs,
                        clusterNameOrArn,
                        taskUuidOrArn,
                        reason,
                        waitForTargetStatusTimeout,
                        targetStatus);
            } else {
                // Reached when the action is anything other than "Run", "Start" or "Stop",
                // including null; no request is sent.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // AwsServiceException is a subclass of SdkException, so this clause must stay ahead of
            // the SdkException one or it would never be reached.
            buildLogger.addErrorLogEntry("Task request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Catches everything else, including the InterruptedException the helpers may throw
            // from the status wait and parse errors from the JSON helpers.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        // Returns whatever state the builder holds. Every failure path above only marks it failed
        // and never returns early.
        return taskResultBuilder.build();
    }

    /**
     * Builds and sends a RunTask request from the optional settings, then waits on every task ECS
     * reports as launched. Partial failures mark the result failed, but the launched tasks are
     * still awaited and described.
     */
    private void executeRun(final TaskResultBuilder taskResultBuilder,
                            final BuildLogger buildLogger,
                            final CommonTaskContext taskContext,
                            final EcsClient ecs,
                            final String clusterNameOrArn,
                            final Integer count,
                            final String overridesJson,
                            final String taskDefinition,
                            final String placementConstraintsJson,
                            final String placementStrategyJson,
                            final String networkConfigurationJson,
                            final String startedBy,
                            final String group,
                            final String launchType,
                            final String platformVersion,
                            final Integer waitForTargetStatusTimeout,
                            final List<String> targetStatus,
                            final String resourceTagsJson) throws InterruptedException {

        // A null cluster is shown as "default" because it is then left out of the request, and ECS
        // falls back to its default cluster.
        buildLogger.addBuildLogEntry(String.format("Running task definition '%s' on cluster '%s':", taskDefinition,
                null == clusterNameOrArn ? "default" : clusterNameOrArn));

        // assemble request
        RunTaskRequest.Builder runTaskRequestBuilder = RunTaskRequest.builder()
                .taskDefinition(taskDefinition);

        if (null != clusterNameOrArn) {
            runTaskRequestBuilder = runTaskRequestBuilder
                    .cluster(clusterNameOrArn);
        }

        if (null != count) {
            runTaskRequestBuilder = runTaskRequestBuilder.count(count);
        }

        // Unlike the other JSON settings, a non-null but blank value is not skipped. It bypasses
        // extractConfigSourceContent and goes to parseTaskOverrideJson unchanged, so an override
        // is always set whenever the key is present.
        if (null != overridesJson) {
            String overridesJsonFinal = overridesJson;
            if (StringUtils.isNotBlank(overridesJson)) {
                overridesJsonFinal = extractConfigSourceContent(overridesJson);
            }
            final TaskOverride taskOverride = ECS.parseTaskOverrideJson(overridesJsonFinal);
            runTaskRequestBuilder = runTaskRequestBuilder.overrides(taskOverride);
        }

        // A blank or null placement constraint setting leaves the field out of the request
        // entirely. Otherwise the content is first resolved through extractConfigSourceContent and
        // then parsed.
        if (StringUtils.isNotBlank(placementConstraintsJson)) {
            String placementConstraintsJsonFinal = extractConfigSourceContent(placementConstraintsJson);
            final List<PlacementConstraint> placementConstraints = ECS.parsePlacementConstraintsJson(placementConstraintsJsonFinal);
            runTaskRequestBuilder = runTaskRequestBuilder.placementConstraints(placementConstraints);
        }

        if (StringUtils.isNotBlank(placementStrategyJson)) {
            String placementStrategyJsonFinal = extractConfigSourceContent(placementStrategyJson);
            final List<PlacementStrategy> placementStrategy = ECS.parsePlacementStrategyJson(placementStrategyJsonFinal);
            runTaskRequestBuilder = runTaskRequestBuilder.placementStrategy(placementStrategy);
        }

        if (StringUtils.isNotBlank(networkConfigurationJson)) {
            String networkConfigurationJsonFinal = extractConfigSourceContent(networkConfigurationJson);
            final NetworkConfiguration networkConfiguration = ECS.parseNetworkConfigurationJson(networkConfigurationJsonFinal);
            runTaskRequestBuilder = runTaskRequestBuilder.networkConfiguration(networkConfiguration);
        }

        // Plain string settings are only applied when non-blank, so an empty field in the
        // configuration never sends an empty value to ECS.
        if (StringUtils.isNotBlank(startedBy)) {
            runTaskRequestBuilder = runTaskRequestBuilder.startedBy(startedBy);
        }

        if (StringUtils.isNotBlank(group)) {
            runTaskRequestBuilder = runTaskRequestBuilder.group(group);
        }

        if (StringUtils.isNotBlank(launchType)) {
            runTaskRequestBuilder = runTaskRequestBuilder.launchType(launchType);
        }

        if (StringUtils.isNotBlank(platformVersion)) {
            runTaskRequestBuilder = runTaskRequestBuilder.platformVersion(platformVersion);
        }

        if (StringUtils.isNotBlank(resourceTagsJson)) {
            String resourceTagsJsonFinal = extractConfigSourceContent(resourceTagsJson);
            final List<Tag> tags = ECS.parseECSResourceTagsJson(resourceTagsJsonFinal);
            runTaskRequestBuilder = runTaskRequestBuilder.tags(tags);
        }

        // apply request
        RunTaskResponse runTaskResult = ecs.runTask(runTaskRequestBuilder.build());
        // report the result
        List<Failure> failures = runTaskResult.failures();
        // RunTask can partly succeed: ECS lists failed placements here alongside launched tasks.
        // The result is marked failed, but execution continues so the tasks that did launch are
        // still awaited.
        if (0 < failures.size()) {
            taskResultBuilder.failedWithError();
            logInitialFailures(buildLogger, failures);
        }
        List<Task> tasks = runTaskResult.tasks();
        // Only tasks ECS actually returned are awaited. With none, nothing is awaited or
        // described, so no task variables are created for this step.
        if (0 < tasks.size()) {
            buildLogger.addBuildLogEntry(String.format("Requested to run %s tasks:", String.valueOf(tasks.size())));

            boolean success = waitForTransitionCompletion(
                    buildLogger,
                    ecs,
                    clusterNameOrArn,
                    tasks,
                    waitForTargetStatusTimeout,
                    targetStatus);

            // A timeout or a missed target status fails the build, but by then the variables have
            // already been written by waitForTransitionCompletion.
            if (!success) {
                taskResultBuilder.failedWithError();
            }
        } else {
            buildLogger.addErrorLogEntry(String.format("No task ran successfully"));
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Same flow as executeRun, but built for StartTask. It places tasks on the container instances
     * listed in the configuration and has no count, placement, launch-type or platform-version
     * settings.
     */
    private void executeStart(final TaskResultBuilder taskResultBuilder,
                              final BuildLogger buildLogger,
                              final CommonTaskContext taskContext,
                              final EcsClient ecs,
                              final String clusterNameOrArn,
                              final String containerInstancesJson,
                              final String overridesJson,
                              final String networkConfigurationJson,
                              final String taskDefinition,
                              final String startedBy,
                              final String group,
                              final Integer waitForTargetStatusTimeout,
                              final List<String> targetStatus,
                              final String resourceTagsJson) throws InterruptedException {

        buildLogger.addBuildLogEntry(String.format("Starting task definition '%s' on cluster '%s':", taskDefinition,
                null == clusterNameOrArn ? "default" : clusterNameOrArn));

        // assemble request
        StartTaskRequest.Builder startTaskRequestBuilder = StartTaskRequest.builder()
                .taskDefinition(taskDefinition);

        if (null != clusterNameOrArn) {
            startTaskRequestBuilder = startTaskRequestBuilder
                    .cluster(clusterNameOrArn);
        }

        // Like overrides, a non-null blank value is passed to parseContainerInstancesJson
        // unchanged instead of being skipped.
        if (null != containerInstancesJson) {
            String containerInstancesJsonFinal = containerInstancesJson;
            if (StringUtils.isNotBlank(containerInstancesJson)) {
                containerInstancesJsonFinal = extractConfigSourceContent(containerInstancesJson);
            }
            final List<String> containerInstances = ECS.parseContainerInstancesJson(containerInstancesJsonFinal);
            startTaskRequestBuilder = startTaskRequestBuilder.containerInstances(containerInstances);
        }

        if (null != overridesJson) {
            String overridesJsonFinal = overridesJson;
            if (StringUtils.isNotBlank(overridesJson)) {
                overridesJsonFinal = extractConfigSourceContent(overridesJson);
            }
            final TaskOverride taskOverride = ECS.parseTaskOverrideJson(overridesJsonFinal);
            startTaskRequestBuilder = startTaskRequestBuilder.overrides(taskOverride);
        }

        if (StringUtils.isNotBlank(networkConfigurationJson)) {
            String networkConfigurationJsonFinal = extractConfigSourceContent(networkConfigurationJson);
            final NetworkConfiguration networkConfiguration = ECS.parseNetworkConfigurationJson(networkConfigurationJsonFinal);
            startTaskRequestBuilder = startTaskRequestBuilder.networkConfiguration(networkConfiguration);
        }

        if (StringUtils.isNotBlank(startedBy)) {
            startTaskRequestBuilder = startTaskRequestBuilder.startedBy(startedBy);
        }

        if (StringUtils.isNotBlank(group)) {
            startTaskRequestBuilder = startTaskRequestBuilder.group(group);
        }

        if (StringUtils.isNotBlank(resourceTagsJson)) {
            String resourceTagsJsonFinal = extractConfigSourceContent(resourceTagsJson);
            final List<Tag> tags = ECS.parseECSResourceTagsJson(resourceTagsJsonFinal);
            startTaskRequestBuilder = startTaskRequestBuilder.tags(tags);
        }

        // apply request
        StartTaskResponse startTaskResult = ecs.startTask(startTaskRequestBuilder.build());
        // report the result
        List<Failure> failures = startTaskResult.failures();
        // As in executeRun, failures mark the result failed without stopping the wait on the tasks
        // that did start.
        if (0 < failures.size()) {
            taskResultBuilder.failedWithError();
            logInitialFailures(buildLogger, failures);
        }
        List<Task> tasks = startTaskResult.tasks();
        if (0 < tasks.size()) {
            buildLogger.addBuildLogEntry(String.format("Requested to start %s tasks:", String.valueOf(tasks.size())));

            boolean success = waitForTransitionCompletion(
                    buildLogger,
                    ecs,
                    clusterNameOrArn,
                    tasks,
                    waitForTargetStatusTimeout,
                    targetStatus);

            if (!success) {
                taskResultBuilder.failedWithError();
            }
        } else {
            buildLogger.addErrorLogEntry(String.format("No task started successfully"));
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Stops one task, then waits for it to reach STOPPED and describes it. StopTask returns a
     * single task rather than a list, so there is no failures list to check.
     */
    private void executeStop(final TaskResultBuilder taskResultBuilder,
                             final BuildLogger buildLogger,
                             final CommonTaskContext taskContext,
                             final EcsClient ecs,
                             final String clusterNameOrArn,
                             final String taskUuidOrArn,
                             final String reason,
                             final Integer waitForTargetStatusTimeout,
                             final List<String> targetStatus) throws InterruptedException {

        buildLogger.addBuildLogEntry(String.format("Stopping task '%s' on cluster '%s':", taskUuidOrArn,
                null == clusterNameOrArn ? "default" : clusterNameOrArn));

        // assemble request
        StopTaskRequest.Builder stopTaskRequestBuilder = StopTaskRequest.builder()
                .task(taskUuidOrArn);

        // Here a blank cluster is also left out of the request, whereas Run and Start only skip
        // null. An empty string therefore reaches the log line above as an empty name rather than
        // "default".
        if (StringUtils.isNotBlank(clusterNameOrArn)) {
            stopTaskRequestBuilder = stopTaskRequestBuilder.cluster(clusterNameOrArn);
        }

        if (StringUtils.isNotBlank(reason)) {
            stopTaskRequestBuilder = stopTaskRequestBuilder.reason(reason);
        }

        // apply request
        StopTaskResponse stopTaskResult = ecs.stopTask(stopTaskRequestBuilder.build());
        // report the result
        final Task task = stopTaskResult.task();

        // The UUID is taken from the ARN of the task ECS returned, not from the configured value,
        // which may be either a UUID or an ARN.
        final String uuid = ECS.extractTaskUuid(task.taskArn());
        buildLogger.addBuildLogEntry(String.format("Requested to stop task %s:", uuid));

        boolean success = waitForTransitionCompletion(
                buildLogger,
                ecs,
                clusterNameOrArn,
                task,
                waitForTargetStatusTimeout,
                targetStatus);

        if (!success) {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Single-task form used by executeStop; it wraps the task in a one-element list and delegates
     * to the list form.
     */
    private boolean waitForTransitionCompletion(final BuildLogger buildLogger,
                                                final EcsClient ecs,
                                                final String clusterNameOrArn,
                                                final Task task,
                                                final Integer waitForTargetStatusTimeout,
                                                final List<String> targetStatuses) throws InterruptedException {

        final List<Task> tasks = List.of(task);
        return waitForTransitionCompletion(buildLogger, ecs, clusterNameOrArn, tasks, waitForTargetStatusTimeout, targetStatuses);
    }

    /**
     * Waits until the tasks reach one of the target statuses or the timeout passes, then describes
     * them. Returns whether the target was reached, and the caller turns false into a failed
     * result.
     */
    private boolean waitForTransitionCompletion(final BuildLogger buildLogger,
                                                final EcsClient ecs,
                                                final String clusterNameOrArn,
                                                final List<Task> tasks,
                                                final Integer waitForTargetStatusTimeout,
                                                final List<String> targetStatuses) throws InterruptedException {

        // The monitor shares the still-open ECS client and polls at the inherited
        // awaitTransitionInterval.
        final ECSTaskTargetStatusMonitor statusMonitor = new ECSTaskTargetStatusMonitor(ecs,
                clusterNameOrArn,
                tasks,
                awaitTransitionInterval,
                buildLogger);

        // With targetStatuses ["RUNNING", "STOPPED"], reaching either status is accepted.
        boolean reachedTargetStatus = statusMonitor.awaitTargetStatus(waitForTargetStatusTimeout, targetStatuses);

        // Describe tasks even if the target status was not reached
        describeResources(buildLogger, statusMonitor.getCurrentTasks());

        return reachedTargetStatus;
    }

    /**
     * Logs the failure count first, then one line per failure through logFailureDetails.
     */
    private void logInitialFailures(final BuildLogger buildLogger, List<Failure> failures) {
        buildLogger.addErrorLogEntry(String.format("There where %s initial failures:", String.valueOf(failures.size())));
        logFailureDetails(buildLogger, failures);
    }

    private void logFailureDetails(final BuildLogger buildLogger, final List<Failure> failures) {
        for (Failure failure : failures) {
            // Each line shows the ARN and reason ECS returned for that failure; either may be
            // null, which String.format prints as "null".
            buildLogger.addErrorLogEntry(String.format("... failure for ARN '%s' with reason '%s'", failure.arn(), failure.reason()));
        }
    }

    /**
     * Writes the joined UUID list, then a variable set for every task, then a second set under the
     * "first" prefix for the first task. The first task therefore appears under both prefixes.
     */
    private void describeResources(final BuildLogger buildLogger, final List<Task> tasks) {
        // Keyed by task UUID. The LinkedHashMap keeps the response order, and tasks sharing a UUID
        // collapse to one entry at the first position, holding the last task seen.
        Map<String, Task> taskMap = new LinkedHashMap<>();
        for (Task task : tasks) {
            final String uuid = ECS.extractTaskUuid(task.taskArn());
            taskMap.put(uuid, task);
        }

        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s tasks:", String.valueOf(taskMap.size())));
        // For UUIDs "a1" and "b2" this sets ecs.task.resources to "a1;b2". An empty task list
        // gives an empty join and a count of 0.
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(taskMap.keySet(), ";"));

        // log task details individually
        for (Map.Entry<String, Task> entry : taskMap.entrySet()) {
            describeSingleResource(buildLogger, entry, false);
        }

        // Guards the first-entry lookup, since calling next() on an empty iterator would throw
        // NoSuchElementException.
        if (!taskMap.isEmpty()) {
            // log the first task in the set
            Map.Entry<String, Task> firstEntry = taskMap.entrySet().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstEntry, true);
        }
    }

    /**
     * Builds one variable per task attribute under a prefix chosen by isFirstResource and hands
     * the ordered map to createAndLogVariables.
     */
    private void describeSingleResource(final BuildLogger buildLogger,
                                        final Map.Entry<String, Task> uuidTaskEntry,
                                        final boolean isFirstResource) {

        final String uuid = uuidTaskEntry.getKey();
        final Task task = uuidTaskEntry.getValue();

        buildLogger.addBuildLogEntry(String.format("Creating resource variables for task '%s':", uuid));
        // For uuid "abc" the per-task prefix is "ecs.task.resources.abc.", while the
        // first-resource prefix does not include the UUID at all.
        final String variablePrefixEnvironment = (isFirstResource
                ? VARIABLE_FIRST_RESOURCE
                : VARIABLE_PREFIX_RESOURCES.concat(uuid).concat("."));

        // A LinkedHashMap keeps the variables in the insertion order below when they are created
        // and logged.
        final Map<String, String> entries = new LinkedHashMap<>();

        entries.put(variablePrefixEnvironment.concat("ClusterArn"), task.clusterArn());
        entries.put(variablePrefixEnvironment.concat("Connectivity"), task.connectivityAsString());
        // Timestamps go through formatISODateTime. Attributes ECS has not set yet, such as
        // StoppedAt on a running task, arrive here as null.
        entries.put(variablePrefixEnvironment.concat("ConnectivityAt"), formatISODateTime(task.connectivityAt()));
        // Holds the task UUID taken from the ARN, the same value used as the map key, not a value
        // read from the task itself.
        entries.put(variablePrefixEnvironment.concat("ContainerId"), uuid);
        entries.put(variablePrefixEnvironment.concat("ContainerInstanceArn"), task.containerInstanceArn());
        entries.put(variablePrefixEnvironment.concat("Cpu"), task.cpu());
        entries.put(variablePrefixEnvironment.concat("CreatedAt"), formatISODateTime(task.createdAt()));
        entries.put(variablePrefixEnvironment.concat("DesiredStatus"), task.desiredStatus());
        entries.put(variablePrefixEnvironment.concat("ExecutionStoppedAt"), formatISODateTime(task.executionStoppedAt()));
        entries.put(variablePrefixEnvironment.concat("Group"), task.group());
        entries.put(variablePrefixEnvironment.concat("LastStatus"), task.lastStatus());
        entries.put(variablePrefixEnvironment.concat("LaunchType"), task.launchTypeAsString());
        entries.put(variablePrefixEnvironment.concat("Memory"), task.memory());
        entries.put(variablePrefixEnvironment.concat("PlatformVersion"), task.platformVersion());
        entries.put(variablePrefixEnvironment.concat("PullStartedAt"), formatISODateTime(task.pullStartedAt()));
        entries.put(variablePrefixEnvironment.concat("PullStoppedAt"), formatISODateTime(task.pullStoppedAt()));
        entries.put(variablePrefixEnvironment.concat("StartedBy"), task.startedBy());
        entries.put(variablePrefixEnvironment.concat("StartedAt"), formatISODateTime(task.startedAt()));
        entries.put(variablePrefixEnvironment.concat("StoppedAt"), formatISODateTime(task.stoppedAt()));
        entries.put(variablePrefixEnvironment.concat("StoppedReason"), task.stoppedReason());
        entries.put(variablePrefixEnvironment.concat("TaskArn"), task.taskArn());
        entries.put(variablePrefixEnvironment.concat("TaskDefinitionArn"), task.taskDefinitionArn());
        // version() returns a boxed Long, so a missing version becomes the text "null" here,
        // whereas the other absent attributes stay as actual null values.
        entries.put(variablePrefixEnvironment.concat("Version"), String.valueOf(task.version()));

        // Hands the finished map to the inherited helper, which creates and logs the variables.
        createAndLogVariables(buildLogger, entries);
    }
}
