/*
 * Runs a Bamboo task that creates, updates or deletes an Amazon ECS service, follows the service
 * until its status settles, and publishes its attributes as build variables. execute builds one
 * EcsClient per run, reads the shared options from the configuration map, and dispatches on the
 * action to executeCreate, executeUpdate or executeDelete. Each of these assembles an immutable
 * SDK request, sends it, and hands the returned Service to waitForTransitionCompletion; create and
 * update then go on to waitForSteadyState, while delete stops after the status transition. A set
 * of already processed event IDs is passed through these calls, and describeResources turns the
 * final Service into variables under the ecs.service. prefix. Failures, including exceptions
 * caught in execute, mark the shared TaskResultBuilder as failed, and execute still returns its
 * built result.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.ECS;
import net.brataro.atlassian.bamboo.taws.aws.ECSServiceSteadyStateMonitor;
import net.brataro.atlassian.bamboo.taws.aws.ECSServiceTransitionMonitor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.EcsClientBuilder;
import software.amazon.awssdk.services.ecs.model.CreateServiceRequest;
import software.amazon.awssdk.services.ecs.model.CreateServiceResponse;
import software.amazon.awssdk.services.ecs.model.DeleteServiceRequest;
import software.amazon.awssdk.services.ecs.model.DeleteServiceResponse;
import software.amazon.awssdk.services.ecs.model.DeploymentConfiguration;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.LoadBalancer;
import software.amazon.awssdk.services.ecs.model.NetworkConfiguration;
import software.amazon.awssdk.services.ecs.model.PlacementConstraint;
import software.amazon.awssdk.services.ecs.model.PlacementStrategy;
import software.amazon.awssdk.services.ecs.model.Service;
import software.amazon.awssdk.services.ecs.model.ServiceEvent;
import software.amazon.awssdk.services.ecs.model.Tag;
import software.amazon.awssdk.services.ecs.model.UpdateServiceRequest;
import software.amazon.awssdk.services.ecs.model.UpdateServiceResponse;

/**
 * execute overrides a hook of the AWSTask base class, and the unqualified helpers used below
 * (extractConfigSourceContent, createRandomUuidClientToken32, formatISODateTime,
 * createAndLogVariables, createAndLogSingleVariable and the awaitTransitionInterval poll delay)
 * are inherited from that base.
 */
public class ECSServiceTask extends AWSTask {

    // variable name prefix of this task
    private static final String VARIABLE_PREFIX_TASK = "ecs.service.";

    // variable name prefix for the first resource affected by the task
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";

    // variable name listing all resources affected by the task
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";

    // variable name prefix for each single resource affected by the task
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES + ".";

    public ECSServiceTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Performs exactly one action per call. resourceAction must equal Create, Update or Delete
     * exactly, since the comparison is case-sensitive; any other value fails the task. The
     * builder's result is returned even after an exception has been caught below, so callers see
     * failures as a failed TaskResult rather than as a thrown AWS error.
     */
    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final CommonTaskContext taskContext, final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration, final Region region, final String resourceAction)
            throws TaskException, AwsServiceException, SdkException {
        // try-with-resources closes the client once the chosen action returns, including all
        // polling and steady-state waiting, so the monitors built later can use it only while
        // execute is still running.
        try (final EcsClient ecs = EcsClient.builder().credentialsProvider(credentialsProvider).overrideConfiguration(clientConfiguration)
                .region(region).build()) {
            // parse common task configuration options
            final String serviceName = configurationMap.get("serviceName");
            // A null cluster is passed through unchanged; each action then leaves the cluster out
            // of its request, and the log lines print it as default.
            final String clusterNameOrArn = configurationMap.get("clusterNameOrArn");

            // task action switch
            if ("Create".equals(resourceAction) || "Update".equals(resourceAction)) {
                // parse common combined Create/Update task configuration options
                final String taskDefinition = configurationMap.get("ecsTaskDefinition");
                final String deploymentConfigurationJson = configurationMap.get("deploymentConfigurationJson");
                final String networkConfigurationJson = configurationMap.get("networkConfigurationJson");
                // May be null, and then create and update leave desiredCount out of the request
                // entirely; 0 is still sent as a real value, distinct from a missing one.
                final Integer desiredCount = AWSTaskConfigurator
                        .tryParsePositiveIntegerAllowingZero(configurationMap.get("desiredCount"));
                final Integer healthCheckGracePeriodSeconds = AWSTaskConfigurator
                        .tryParsePositiveIntegerAllowingZero(configurationMap.get("healthCheckGracePeriodSeconds"));
                final String platformVersion = configurationMap.get("platformVersion");
                // Falls back to 600 here, and verifySteadyStatePeriod to 60 below, when the parser
                // returns null, so waitForSteadyState always receives non-null values.
                Integer waitForSteadyStateTimeout = AWSTaskConfigurator
                        .tryParsePositiveIntegerAllowingZero(configurationMap.get("waitForSteadyStateTimeout"));
                if (null == waitForSteadyStateTimeout) {
                    waitForSteadyStateTimeout = 600;
                }
                Integer verifySteadyStatePeriod = AWSTaskConfigurator
                        .tryParsePositiveIntegerAllowingZero(configurationMap.get("verifySteadyStatePeriod"));
                if (null == verifySteadyStatePeriod) {
                    verifySteadyStatePeriod = 60;
                }

                if ("Create".equals(resourceAction)) {
                    // parse CREATE task configuration options
                    final String loadBalancersJson = configurationMap.get("loadBalancersJson");
                    final String placementConstraintsJson = configurationMap.get("placementConstraintsJson");
                    final String placementStrategyJson = configurationMap.get("placementStrategyJson");
                    final String role = configurationMap.get("role");
                    // Read through ECSServiceTaskConfigurator rather than by a plain key lookup; a
                    // blank result keeps launchType out of the create request.
                    final String launchType = ECSServiceTaskConfigurator.extractLaunchTypeFromConfigurationMap(configurationMap);
                    final String resourceTagsJson = configurationMap.get("resourceTagsJson");
                    // do CREATE task
                    executeCreate(taskResultBuilder, buildLogger, taskContext, ecs, serviceName, clusterNameOrArn, taskDefinition,
                            deploymentConfigurationJson, desiredCount, loadBalancersJson, placementConstraintsJson, placementStrategyJson,
                            networkConfigurationJson, role, launchType, healthCheckGracePeriodSeconds, platformVersion,
                            waitForSteadyStateTimeout, verifySteadyStatePeriod, resourceTagsJson);
                } else if ("Update".equals(resourceAction)) {
                    // parse UPDATE task configuration options
                    final boolean forceNewDeployment = configurationMap.getAsBoolean("forceNewDeployment");
                    // do UPDATE task
                    executeUpdate(taskResultBuilder, buildLogger, taskContext, ecs, serviceName, clusterNameOrArn, taskDefinition,
                            deploymentConfigurationJson, networkConfigurationJson, desiredCount, healthCheckGracePeriodSeconds,
                            platformVersion, forceNewDeployment, waitForSteadyStateTimeout, verifySteadyStatePeriod);
                }
            } else if ("Delete".equals(resourceAction)) {
                // do DELETE task
                executeDelete(taskResultBuilder, buildLogger, taskContext, ecs, serviceName, clusterNameOrArn);
            } else {
                // Also reached when resourceAction is null, because every equals check above is
                // called on a string literal.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (final AwsServiceException ase) {
            // This handler must come before the SdkException one: AwsServiceException is a subtype
            // of SdkException, and the reverse order would not compile.
            buildLogger.addErrorLogEntry("Service request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (final SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (final InterruptedException ie) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so code further up the call chain can still see the interruption after the failed
            // result is returned.
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        } catch (final Exception e) {
            // Catches any remaining exception, such as a runtime error from the JSON parsing
            // helpers or from the monitors, and turns it into a failed task as well.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        return taskResultBuilder.build();
    }

    /**
     * Builds a CreateServiceRequest from every non-blank option, sends it, waits for the service
     * to reach ACTIVE, and then waits for steady state. taskContext is accepted but not read here.
     */
    private void executeCreate(final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger,
            final CommonTaskContext taskContext, final EcsClient ecs, final String serviceName, final String clusterNameOrArn,
            final String taskDefinition, final String deploymentConfigurationJson, final Integer desiredCount,
            final String loadBalancersJson, final String placementConstraintsJson, final String placementStrategyJson,
            final String networkConfigurationJson, final String role, final String launchType, final Integer healthCheckGracePeriodSeconds,
            final String platformVersion, final Integer waitForSteadyStateTimeout, final Integer verifySteadyStatePeriod,
            final String resourceTagsJson) throws InterruptedException {
        buildLogger.addBuildLogEntry(
                String.format("Creating service '%s' on cluster '%s':", serviceName, null == clusterNameOrArn ? "default" : clusterNameOrArn));
        // set client token to prevent duplicate request to AWS
        final String clientToken = createRandomUuidClientToken32();
        // The token is generated fresh for each run, so a second execution of the task is sent as
        // a separate request, while a retry of this one call reuses the token.
        buildLogger.addBuildLogEntry(String.format("... setting clientToken to random UUID '%s':", clientToken));
        // begin constructing the API request input object
        CreateServiceRequest createServiceRequest = CreateServiceRequest.builder().clientToken(clientToken).serviceName(serviceName).build();
        // parse common task configuration options
        if (StringUtils.isNotBlank(clusterNameOrArn)) {
            // SDK requests are immutable, so each optional field is added by copying through
            // toBuilder() and rebuilding; a blank or null option leaves that field absent from the
            // request.
            createServiceRequest = createServiceRequest.toBuilder().cluster(clusterNameOrArn).build();
        }
        if (StringUtils.isNotBlank(taskDefinition)) {
            createServiceRequest = createServiceRequest.toBuilder().taskDefinition(taskDefinition).build();
        }
        if (StringUtils.isNotBlank(deploymentConfigurationJson)) {
            // The raw option goes through extractConfigSourceContent before it reaches the ECS
            // parser; every *Json option below follows the same two steps.
            final String parsedDeploymentConfigurationJson = extractConfigSourceContent(deploymentConfigurationJson);
            final DeploymentConfiguration deploymentConfiguration = ECS.parseDeploymentConfigurationJson(parsedDeploymentConfigurationJson);
            createServiceRequest = createServiceRequest.toBuilder().deploymentConfiguration(deploymentConfiguration).build();
        }
        if (null != desiredCount) {
            createServiceRequest = createServiceRequest.toBuilder().desiredCount(desiredCount).build();
        }
        if (StringUtils.isNotBlank(loadBalancersJson)) {
            final String parsedLoadBalancersJson = extractConfigSourceContent(loadBalancersJson);
            final List<LoadBalancer> loadBalancers = ECS.parseLoadBalancersJson(parsedLoadBalancersJson);
            createServiceRequest = createServiceRequest.toBuilder().loadBalancers(loadBalancers).build();
            // only set the role if the load balancer is set
            if (!StringUtils.isBlank(role)) {
                // A role configured without load balancers is dropped, and no log entry records
                // that.
                createServiceRequest = createServiceRequest.toBuilder().role(role).build();
            }
        }
        if (StringUtils.isNotBlank(placementConstraintsJson)) {
            final String parsedPlacementConstraintsJson = extractConfigSourceContent(placementConstraintsJson);
            final List<PlacementConstraint> placementConstraints = ECS.parsePlacementConstraintsJson(parsedPlacementConstraintsJson);
            createServiceRequest = createServiceRequest.toBuilder().placementConstraints(placementConstraints).build();
        }
        if (StringUtils.isNotBlank(placementStrategyJson)) {
            final String parsedPlacementStrategyJson = extractConfigSourceContent(placementStrategyJson);
            final List<PlacementStrategy> placementStrategy = ECS.parsePlacementStrategyJson(parsedPlacementStrategyJson);
            createServiceRequest = createServiceRequest.toBuilder().placementStrategy(placementStrategy).build();
        }
        if (StringUtils.isNotBlank(networkConfigurationJson)) {
            final String parsedNetworkConfigurationJson = extractConfigSourceContent(networkConfigurationJson);
            final NetworkConfiguration networkConfiguration = ECS.parseNetworkConfigurationJson(parsedNetworkConfigurationJson);
            createServiceRequest = createServiceRequest.toBuilder().networkConfiguration(networkConfiguration).build();
        }
        if (StringUtils.isNotBlank(launchType)) {
            createServiceRequest = createServiceRequest.toBuilder().launchType(launchType).build();
        }
        if (null != healthCheckGracePeriodSeconds) {
            createServiceRequest = createServiceRequest.toBuilder().healthCheckGracePeriodSeconds(healthCheckGracePeriodSeconds).build();
        }
        if (StringUtils.isNotBlank(platformVersion)) {
            createServiceRequest = createServiceRequest.toBuilder().platformVersion(platformVersion).build();
        }
        if (StringUtils.isNotBlank(resourceTagsJson)) {
            final String parsedResourceTagsJson = extractConfigSourceContent(resourceTagsJson);
            // parse tags input string
            final List<Tag> tags = ECS.parseECSResourceTagsJson(parsedResourceTagsJson);
            createServiceRequest = createServiceRequest.toBuilder().tags(tags).build();
        }
        // construct a new, initially empty ID set
        final Set<String> processedEventIds = new HashSet<>();
        // AWS API call: create service
        final CreateServiceResponse createServiceResult = ecs.createService(createServiceRequest);
        // The event ID set stays empty for a create because a newly created service has no earlier
        // events to suppress, whereas update and delete seed the set from the service as it was
        // before the change.
        Service service = createServiceResult.service();
        buildLogger.addBuildLogEntry(String.format("Created service %s:", service.serviceName()));
        // define success status set
        final Set<String> targetStatuses = new HashSet<>();
        // ACTIVE is the only target status for a create.
        targetStatuses.add("ACTIVE");
        // enter loop and wait for success or error state
        boolean success = waitForTransitionCompletion(buildLogger, ecs, service, targetStatuses, processedEventIds, true);
        // fail fast if for some reason state transition has badly failed
        if (!success) {
            // Returning here skips waitForSteadyState, and the transition wait was told to skip
            // describing resources, so a create that reported failures sets no resource variables.
            taskResultBuilder.failedWithError();
            return;
        }
        // wait for steady state
        waitForSteadyState(taskResultBuilder, buildLogger, ecs, service, waitForSteadyStateTimeout, verifySteadyStatePeriod, processedEventIds);
    }

    /**
     * Mirrors executeCreate but can set only the fields the update request accepts here. It reads
     * the current service before sending the update, so the IDs of events that already existed are
     * in the processed set from the start. taskContext is accepted but not read.
     */
    private void executeUpdate(final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger,
            final CommonTaskContext taskContext, final EcsClient ecs, final String serviceName, final String clusterNameOrArn,
            final String taskDefinition, final String deploymentConfigurationJson, final String networkConfigurationJson,
            final Integer desiredCount, final Integer healthCheckGracePeriodSeconds, final String platformVersion,
            final boolean forceNewDeployment, final Integer waitForSteadyStateTimeout, final Integer verifySteadyStatePeriod)
            throws InterruptedException {
        buildLogger.addBuildLogEntry(
                String.format("Updating service '%s' on cluster '%s':", serviceName, null == clusterNameOrArn ? "default" : clusterNameOrArn));
        // forceNewDeployment is always set, false included, because it arrives as a primitive
        // boolean from getAsBoolean.
        UpdateServiceRequest updateServiceRequest = UpdateServiceRequest.builder().service(serviceName).forceNewDeployment(forceNewDeployment)
                .build();
        if (StringUtils.isNotBlank(clusterNameOrArn)) {
            updateServiceRequest = updateServiceRequest.toBuilder().cluster(clusterNameOrArn).build();
        }
        if (StringUtils.isNotBlank(taskDefinition)) {
            updateServiceRequest = updateServiceRequest.toBuilder().taskDefinition(taskDefinition).build();
        }
        if (StringUtils.isNotBlank(deploymentConfigurationJson)) {
            final String parsedDeploymentConfigurationJson = extractConfigSourceContent(deploymentConfigurationJson);
            final DeploymentConfiguration deploymentConfiguration = ECS.parseDeploymentConfigurationJson(parsedDeploymentConfigurationJson);
            updateServiceRequest = updateServiceRequest.toBuilder().deploymentConfiguration(deploymentConfiguration).build();
        }
        if (StringUtils.isNotBlank(networkConfigurationJson)) {
            final String parsedNetworkConfigurationJson = extractConfigSourceContent(networkConfigurationJson);
            final NetworkConfiguration networkConfiguration = ECS.parseNetworkConfigurationJson(parsedNetworkConfigurationJson);
            updateServiceRequest = updateServiceRequest.toBuilder().networkConfiguration(networkConfiguration).build();
        }
        if (null != desiredCount) {
            updateServiceRequest = updateServiceRequest.toBuilder().desiredCount(desiredCount).build();
        }
        if (null != healthCheckGracePeriodSeconds) {
            updateServiceRequest = updateServiceRequest.toBuilder().healthCheckGracePeriodSeconds(healthCheckGracePeriodSeconds).build();
        }
        if (StringUtils.isNotBlank(platformVersion)) {
            updateServiceRequest = updateServiceRequest.toBuilder().platformVersion(platformVersion).build();
        }
        // retrieve original service
        Service service = ECS.getSingleService(ecs, serviceName, clusterNameOrArn);
        // prepare service events input parameter set
        final Set<String> processedEventIds = initializeProcessedEventIds(service.events());
        // AWS API call: update service
        final UpdateServiceResponse updateServiceResult = ecs.updateService(updateServiceRequest);
        // From here on, service is the response's copy; the pre-update copy was needed only for
        // its event IDs.
        service = updateServiceResult.service();
        buildLogger.addBuildLogEntry(String.format("Updated service %s:", service.serviceName()));
        // define success status set
        final Set<String> targetStatuses = new HashSet<>();
        targetStatuses.add("ACTIVE");
        // For an update, either ACTIVE or DRAINING is handed to the monitor as a target status,
        // one more than for a create.
        targetStatuses.add("DRAINING");
        // enter loop and wait for success or error state
        boolean success = waitForTransitionCompletion(buildLogger, ecs, service, targetStatuses, processedEventIds, true);
        // fail fast if for some reason state transition has badly failed
        if (!success) {
            taskResultBuilder.failedWithError();
            return;
        }
        // wait for steady state
        waitForSteadyState(taskResultBuilder, buildLogger, ecs, service, waitForSteadyStateTimeout, verifySteadyStatePeriod, processedEventIds);
    }

    /**
     * Looks up the service to seed the processed event IDs, sends the delete, and waits for
     * INACTIVE. skipDescribeResources is false, so the transition wait itself creates the
     * variables from the last service state it saw.
     */
    private void executeDelete(final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger, final CommonTaskContext taskContext,
            final EcsClient ecs, final String serviceName, final String clusterNameOrArn) throws InterruptedException {
        buildLogger.addBuildLogEntry(
                String.format("Deleting service '%s' on cluster '%s':", serviceName, null == clusterNameOrArn ? "default" : clusterNameOrArn));
        DeleteServiceRequest deleteServiceRequest = DeleteServiceRequest.builder().service(serviceName).build();
        if (StringUtils.isNotBlank(clusterNameOrArn)) {
            deleteServiceRequest = deleteServiceRequest.toBuilder().cluster(clusterNameOrArn).build();
        }
        // retrieve original service
        Service service = ECS.getSingleService(ecs, serviceName, clusterNameOrArn);
        // construct a new ID tracking set based on all locally known events
        final Set<String> processedEventIds = initializeProcessedEventIds(service.events());
        // AWS API call: delete service
        final DeleteServiceResponse deleteServiceResult = ecs.deleteService(deleteServiceRequest);
        service = deleteServiceResult.service();
        buildLogger.addBuildLogEntry(String.format("Deleted service %s:", service.serviceName()));
        // define success status set
        final Set<String> targetStatuses = new HashSet<>();
        targetStatuses.add("INACTIVE");
        // enter loop and wait for success or error state
        boolean success = waitForTransitionCompletion(buildLogger, ecs, service, targetStatuses, processedEventIds, false);
        // fail fast if for some reason state transition has badly failed
        if (!success) {
            // The transition wait has already created the variables by this point, so a failed
            // delete still leaves them set.
            taskResultBuilder.failedWithError();
        }
        // unable to wait for steady state since stable resource state does no longer exist (untrackable/deleted resource)
    }

    /**
     * Copies the given events' IDs into a fresh mutable HashSet; repeated IDs collapse into one
     * entry, and an empty list gives an empty set.
     */
    private Set<String> initializeProcessedEventIds(final List<ServiceEvent> events) {
        final HashSet<String> processedEventIds = new HashSet<>();
        for (final ServiceEvent serviceEvent : events) {
            processedEventIds.add(serviceEvent.id());
        }
        return processedEventIds;
    }

    /**
     * Returns the events whose IDs were not yet in processedEventIds, keeping their list order,
     * and adds those IDs to the set as a side effect because Set.add returns false for an ID
     * already present. Example: with {e1} and current [e3, e2, e1], it returns [e3, e2] and the
     * set becomes {e1, e2, e3}; a second call with the same list returns an empty list.
     */
    public static List<ServiceEvent> determineNewServiceEvents(final Set<String> processedEventIds,
            final List<ServiceEvent> currentServiceEvents) {
        final List<ServiceEvent> newServiceEvents = new ArrayList<>();
        for (final ServiceEvent serviceEvent : currentServiceEvents) {
            if (processedEventIds.add(serviceEvent.id())) {
                newServiceEvents.add(serviceEvent);
            }
        }
        return newServiceEvents;
    }

    /**
     * Polls the transition monitor until it reports completion, logging new service events, new
     * failures and the current status on each pass. The method returns false if any pass reported
     * a failure, even when the target status is reached afterwards. Resource variables are created
     * only when skipDescribeResources is false.
     */
    private boolean waitForTransitionCompletion(final BuildLogger buildLogger, final EcsClient ecs, final Service service,
            final Set<String> targetStatuses, final Set<String> processedEventIds, final boolean skipDescribeResources)
            throws InterruptedException {
        boolean completedWithoutFailures = true;
        buildLogger.addBuildLogEntry("... awaiting desired status");
        final ECSServiceTransitionMonitor ecsServiceTransitionMonitor = new ECSServiceTransitionMonitor(ecs, service, targetStatuses,
                processedEventIds);
        final List<Failure> knownFailures = new ArrayList<>();
        boolean transitionCompleted = false;
        while (!transitionCompleted) {
            // log latest service events, if any
            final List<ServiceEvent> newServiceEvents = ecsServiceTransitionMonitor.getNewServiceEvents();
            logServiceEvents(buildLogger, newServiceEvents);
            // refresh service status
            ecsServiceTransitionMonitor.refresh();
            // log latest new failures, if any
            final List<Failure> newFailures = ecsServiceTransitionMonitor.getNewFailures(knownFailures);
            if (!newFailures.isEmpty()) {
                // Once cleared, this flag never becomes true again, so one failure in any pass
                // decides the return value.
                completedWithoutFailures = false;
                logFailures(buildLogger, newFailures);
                knownFailures.addAll(newFailures);
            }
            // determine completion status
            final String message = "... current status is " + ecsServiceTransitionMonitor.getLatestStatus();
            buildLogger.addBuildLogEntry(message);
            // The loop has no deadline of its own: it ends only when the monitor reports
            // completion, or when an exception or an interrupt during the sleep leaves it.
            transitionCompleted = ecsServiceTransitionMonitor.transitionCompleted();
            if (!transitionCompleted) {
                // Sleeps only while the transition is incomplete, so the final pass returns
                // without an extra delay.
                Thread.sleep(awaitTransitionInterval);
            }
        }
        // process resource description parameter
        if (!skipDescribeResources) {
            // log resource(s) after state transition completed
            describeResources(buildLogger, ecsServiceTransitionMonitor.getLatestService());
        }
        return completedWithoutFailures;
    }

    /**
     * Delegates the timeout and verification period to ECSServiceSteadyStateMonitor, which polls
     * at the same awaitTransitionInterval as the transition wait and shares the processed event ID
     * set with it.
     */
    private void waitForSteadyState(final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger, final EcsClient ecs,
            final Service service, final Integer waitForSteadyStateTimeout, final Integer verifySteadyStatePeriod,
            final Set<String> processedEventIds) {
        final ECSServiceSteadyStateMonitor steadyStateMonitor = new ECSServiceSteadyStateMonitor(ecs, service, awaitTransitionInterval);
        final boolean hasSteadyState = steadyStateMonitor.awaitSteadyState(waitForSteadyStateTimeout, verifySteadyStatePeriod, buildLogger,
                processedEventIds);
        // mark the task as failed if no steady state was reached
        if (!hasSteadyState) {
            taskResultBuilder.failedWithError();
        }
        // create resource variables from the latest known service state
        describeResources(buildLogger, steadyStateMonitor.getService());
    }

    /**
     * Wraps a single service in a list so that both entry points publish variables the same way.
     */
    private void describeResources(final BuildLogger buildLogger, final Service service) {
        final LinkedList<Service> services = new LinkedList<>();
        services.add(service);
        describeResources(buildLogger, services);
    }

    /**
     * Publishes the semicolon-joined list of service names, one set of variables per distinct
     * name, and then the first service again under the first. prefix. Duplicate names collapse in
     * the LinkedHashMap, which keeps the first insertion position but the last value: [web(v1),
     * api, web(v2)] gives the names web;api, with web described from v2.
     */
    private void describeResources(final BuildLogger buildLogger, final List<Service> services) {
        final LinkedHashMap<String, Service> servicesMap = new LinkedHashMap<>();
        for (final Service service : services) {
            servicesMap.put(service.serviceName(), service);
        }
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s services:", String.valueOf(servicesMap.size())));
        // Names are joined in insertion order; for example, services web and api give
        // ecs.service.resources the value web;api.
        createAndLogSingleVariable(buildLogger, ECSServiceTask.VARIABLE_RESOURCES, StringUtils.join(servicesMap.keySet(), ";"));
        for (final Service service : servicesMap.values()) {
            ECSServiceTask.this.describeSingleResource(buildLogger, service, false);
        }
        // Checking services rather than servicesMap gives the same answer, because every list
        // entry adds or replaces a map key.
        if (!services.isEmpty()) {
            // Because the first service is published a second time, a single-service run yields
            // both the ecs.service.resources.<name>. variables and the ecs.service.first.
            // variables.
            final Service firstService = servicesMap.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstService, true);
        }
    }

    /**
     * Builds an ordered map of twelve service attributes under one prefix. For a service named web
     * the keys look like ecs.service.resources.web.Status, and with isFirstResource they look like
     * ecs.service.first.Status.
     */
    private void describeSingleResource(final BuildLogger buildLogger, final Service service, final boolean isFirstResource) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for service '%s':", service.serviceName()));
        final String variablePrefixEnvironment = isFirstResource ? VARIABLE_FIRST_RESOURCE
                : VARIABLE_PREFIX_RESOURCES.concat(service.serviceName()).concat(".");

        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixEnvironment.concat("ClusterArn"), service.clusterArn());
        // createdAt is an Instant and goes through formatISODateTime, so it is published as ISO
        // text rather than in its default string form.
        entries.put(variablePrefixEnvironment.concat("CreatedAt"), formatISODateTime(service.createdAt()));
        entries.put(variablePrefixEnvironment.concat("LaunchType"), service.launchTypeAsString());
        entries.put(variablePrefixEnvironment.concat("PlatformVersion"), service.platformVersion());
        entries.put(variablePrefixEnvironment.concat("RoleArn"), service.roleArn());
        entries.put(variablePrefixEnvironment.concat("ServiceArn"), service.serviceArn());
        entries.put(variablePrefixEnvironment.concat("ServiceName"), service.serviceName());
        entries.put(variablePrefixEnvironment.concat("Status"), service.status());
        entries.put(variablePrefixEnvironment.concat("TaskDefinition"), service.taskDefinition());
        // The counts use String.valueOf on boxed Integers, so an absent count is published as the
        // text null rather than causing an error.
        entries.put(variablePrefixEnvironment.concat("DesiredCount"), String.valueOf(service.desiredCount()));
        entries.put(variablePrefixEnvironment.concat("PendingCount"), String.valueOf(service.pendingCount()));
        entries.put(variablePrefixEnvironment.concat("RunningCount"), String.valueOf(service.runningCount()));

        // All entries are handed over in the map's insertion order, so the variables are created
        // and logged in the order listed above.
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Writes a count line and then one line per failure, all to the error log; callers pass only
     * failures they have not logged before.
     */
    private void logFailures(final BuildLogger buildLogger, final List<Failure> failures) {
        buildLogger.addErrorLogEntry(String.format("There where %s failures:", String.valueOf(failures.size())));
        logFailureDetails(buildLogger, failures);
    }

    private void logFailureDetails(final BuildLogger buildLogger, final List<Failure> failures) {
        for (final Failure failure : failures) {
            // Uses only the ARN and the reason of each failure; other fields of Failure are not
            // logged.
            final String logEntry = String.format("... failure for ARN '%s' with reason '%s'", failure.arn(), failure.reason());
            buildLogger.addErrorLogEntry(logEntry);
        }
    }

    /**
     * Logs from the last list element to the first without changing the caller's list, because the
     * reverse is applied to a copy. Example: [e3, e2] logs e2 and then e3, so a newest-first list
     * comes out in time order.
     */
    public static void logServiceEvents(final BuildLogger buildLogger, final List<ServiceEvent> newServiceEvents) {
        // log events in reverse order of the given list
        final List<ServiceEvent> serviceEventsView = new ArrayList<>(newServiceEvents);
        Collections.reverse(serviceEventsView);
        for (final ServiceEvent serviceEvent : serviceEventsView) {
            logServiceEvent(buildLogger, serviceEvent);
        }
    }

    private static void logServiceEvent(final BuildLogger buildLogger, final ServiceEvent serviceEvent) {
        // Each event is logged as its ISO-formatted creation time and its message, separated by a
        // dash.
        final String logEntry = String.format("... service event: %s - %s", formatISODateTime(serviceEvent.createdAt()), serviceEvent.message());
        buildLogger.addBuildLogEntry(logEntry);
    }
}
