package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.aws.DescribeInstancesResultHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.ExponentialRetryRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfigurationImpl;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestHandler;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateChange;
import software.amazon.awssdk.services.ec2.model.RebootInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;

/**
 * Bamboo task to start, stop and reboot Amazon EC2 instances.
 */
public class EC2InstanceTask extends AWSTask
{
    private static final String VARIABLE_PREFIX_TASK      = "ec2.instance.";
    private static final String VARIABLE_FIRST_RESOURCE   = VARIABLE_PREFIX_TASK + "first.";
    private static final String VARIABLE_RESOURCES        = VARIABLE_PREFIX_TASK + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    private static final String INSTANCE_STATE_RUNNING = "running";
    private static final String INSTANCE_STATE_STOPPED = "stopped";

    /** States in which an instance no longer transitions. */
    private static final Set<String> INSTANCE_STATE_COMPLETE_SET = Set.of(INSTANCE_STATE_RUNNING, INSTANCE_STATE_STOPPED, "terminated");

    public EC2InstanceTask(final CustomVariableContext customVariableContext, final I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    @NotNull
    public TaskResult execute(
            final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final CommonTaskContext taskContext, final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration, final Region region, final String resourceAction)
            throws TaskException, AwsServiceException, SdkException
    {
        try (final Ec2Client ec2 = Ec2Client.builder().credentialsProvider(credentialsProvider).overrideConfiguration(clientConfiguration).region(region).build())
        {

            if (!hasInstanceIdOrFilter(configurationMap))
            {
                buildLogger.addErrorLogEntry(NEITHER_RESOURCE_ID_NOR_FILTER_ERROR_MESSAGE);
                taskResultBuilder.failedWithError();
                return taskResultBuilder.build();
            }

            final List<Instance> extractedInstances = getFilteredInstances(configurationMap, buildLogger, ec2);

            if (extractedInstances.isEmpty())
            {
                if (configurationMap.getAsBoolean("ignoreEmptyResourceFilterResult"))
                {
                    buildLogger.addBuildLogEntry(getEmptyResourceFilterResultSucceedMessage());
                }
                else
                {
                    buildLogger.addErrorLogEntry(getEmptyResourceFilterResultFailMessage());
                    taskResultBuilder.failedWithError();
                }
                return taskResultBuilder.build();
            }

            final List<String> instanceIds = EC2.extractInstanceIds(extractedInstances);
            String targetState = null;

            if (EC2InstanceTaskConfigurator.START_ACTION.equals(resourceAction))
            {
                buildLogger.addBuildLogEntry(String.format("Starting %d instances:", instanceIds.size()));
                logStateChanges(ec2.startInstances(StartInstancesRequest.builder().instanceIds(instanceIds).build()).startingInstances(), buildLogger);
                targetState = INSTANCE_STATE_RUNNING;
            }
            else if (EC2InstanceTaskConfigurator.STOP_ACTION.equals(resourceAction))
            {
                final boolean forceStop = configurationMap.getAsBoolean(EC2InstanceTaskConfigurator.FORCE_STOP);
                final boolean hibernate = configurationMap.getAsBoolean(EC2InstanceTaskConfigurator.HIBERNATE);
                buildLogger.addBuildLogEntry(String.format("Stopping %d instances (force: %s, hibernate: %s):", instanceIds.size(), forceStop, hibernate));
                final StopInstancesRequest stopInstancesRequest = StopInstancesRequest.builder().instanceIds(instanceIds).force(forceStop).hibernate(hibernate).build();
                logStateChanges(ec2.stopInstances(stopInstancesRequest).stoppingInstances(), buildLogger);
                targetState = INSTANCE_STATE_STOPPED;
            }
            else if (EC2InstanceTaskConfigurator.REBOOT_ACTION.equals(resourceAction))
            {
                buildLogger.addBuildLogEntry(String.format("Rebooting %d instances:", instanceIds.size()));
                ec2.rebootInstances(RebootInstancesRequest.builder().instanceIds(instanceIds).build());
                for (final String instanceId : instanceIds)
                {
                    buildLogger.addBuildLogEntry("... rebooting instance '" + instanceId + "' ...");
                }
                targetState = INSTANCE_STATE_RUNNING;
            }
            else
            {
                buildLogger.addErrorLogEntry(String.format(UNRECOGNIZED_TASK_ACTION_MESSAGE, resourceAction));
                taskResultBuilder.failedWithError();
            }

            if (null != targetState)
            {
                final Multiset<String> actionResult = waitForTransitionCompletion(instanceIds, ec2, buildLogger);
                if (actionResult.count(targetState) != actionResult.size())
                {
                    buildLogger.addErrorLogEntry(String.format("Instances did not reach state '%s' (%s)", targetState, EC2.formatActionResult(actionResult)));
                    taskResultBuilder.failed();
                }
            }
        }
        catch (final AwsServiceException ase)
        {
            buildLogger.addErrorLogEntry("Instance request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (final SdkException ace)
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (final InterruptedException ie)
        {
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        }
        catch (final Exception e)
        {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        return taskResultBuilder.build();
    }

    private List<Instance> getFilteredInstances(final ConfigurationMap configurationMap, final BuildLogger buildLogger, final Ec2Client ec2)
    {
        final List<Filter> instanceFilters = new ArrayList<>();
        String filterJson = configurationMap.get(EC2InstanceTaskConfigurator.FILTER_JSON);
        if (StringUtils.isNotBlank(filterJson))
        {
            filterJson = extractConfigSourceContent(filterJson);
            instanceFilters.addAll(EC2.parseFilterJson(filterJson));
        }
        final List<String> instanceIds = EC2.extractResourceIdsFromCsv(configurationMap.get(EC2InstanceTaskConfigurator.INSTANCE_ID));

        final List<Instance> extractedInstances = EC2.describeFilteredInstances(instanceFilters, instanceIds, ec2);
        buildLogger.addBuildLogEntry(String.format("Found '%s' instances matching the filter criteria", String.valueOf(extractedInstances.size())));
        return extractedInstances;
    }

    private boolean hasInstanceIdOrFilter(final ConfigurationMap configurationMap)
    {
        return StringUtils.isNotBlank(configurationMap.get(EC2InstanceTaskConfigurator.INSTANCE_ID))
                || StringUtils.isNotBlank(configurationMap.get(EC2InstanceTaskConfigurator.FILTER_JSON));
    }

    private void logStateChanges(final List<InstanceStateChange> stateChanges, final BuildLogger buildLogger)
    {
        for (final InstanceStateChange stateChange : stateChanges)
        {
            buildLogger.addBuildLogEntry(String.format("... instance '%s': %s -> %s", stateChange.instanceId(),
                    stateChange.previousState().nameAsString(), stateChange.currentState().nameAsString()));
        }
    }

    /**
     * Polls the instances until none of them transitions any more, then creates the variables describing them.
     * @return number of instances per final state
     */
    public final Multiset<String> waitForTransitionCompletion(final List<String> instanceIds, final Ec2Client ec2, final BuildLogger buildLogger)
            throws InterruptedException
    {
        final Multiset<String> stateCounts = TreeMultiset.create();
        Map<String, Instance> instances = new LinkedHashMap<>();
        boolean transitionCompleted = false;
        while (!transitionCompleted)
        {
            stateCounts.clear();
            instances = describeInstances(instanceIds, ec2);
            for (final Instance instance : instances.values())
            {
                stateCounts.add(instance.state().nameAsString());
            }

            transitionCompleted = INSTANCE_STATE_COMPLETE_SET.containsAll(stateCounts);
            if (!transitionCompleted)
            {
                buildLogger.addBuildLogEntry("... instances still transitioning (" + EC2.formatActionResult(stateCounts) + ") ...");
                Thread.sleep(awaitTransitionInterval);
            }
        }
        buildLogger.addBuildLogEntry("... instances transitioned (" + EC2.formatActionResult(stateCounts) + ").");

        describeResources(buildLogger, instances);

        return stateCounts;
    }

    private Map<String, Instance> describeInstances(final List<String> instanceIds, final Ec2Client ec2)
    {
        final List<Reservation> reservations = new ArrayList<>();
        DescribeInstancesRequest describeInstancesRequest = DescribeInstancesRequest.builder().instanceIds(instanceIds).build();
        String nextToken = null;
        do
        {
            if (null != nextToken)
            {
                describeInstancesRequest = describeInstancesRequest.toBuilder().nextToken(nextToken).build();
            }
            final RequestHandler retryHandler = new ExponentialRetryRequestHandler(new DescribeInstancesResultHandler(),
                    List.of("InvalidInstanceID.NotFound"), maxErrorRetry);
            final DescribeInstancesResponse describeInstancesResult =
                    (DescribeInstancesResponse) retryHandler.handleAWSRequest(new RequestConfigurationImpl(ec2, describeInstancesRequest));
            nextToken = describeInstancesResult.nextToken();
            reservations.addAll(describeInstancesResult.reservations());
        } while (null != nextToken);

        return EC2.extractInstanceMap(EC2.extractInstances(reservations));
    }

    private void describeResources(final BuildLogger buildLogger, final Map<String, Instance> instances)
    {
        buildLogger.addBuildLogEntry(String.format(ALL_RESOURCES_VARIABLE_CREATION_LOG_MESSAGE, String.valueOf(instances.size())));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(instances.keySet(), ";"));

        for (final Instance instance : instances.values())
        {
            describeSingleResource(buildLogger, instance, VARIABLE_PREFIX_RESOURCES.concat(instance.instanceId()).concat("."));
        }

        if (!instances.isEmpty())
        {
            buildLogger.addBuildLogEntry(FIRST_RESOURCE_VARIABLE_CREATION_LOG_MESSAGE);
            describeSingleResource(buildLogger, instances.values().iterator().next(), VARIABLE_FIRST_RESOURCE);
        }
    }

    private void describeSingleResource(final BuildLogger buildLogger, final Instance instance, final String variablePrefixInstance)
    {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for instance '%s':", instance.instanceId()));

        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixInstance.concat("ImageId"), instance.imageId());
        entries.put(variablePrefixInstance.concat("InstanceId"), instance.instanceId());
        entries.put(variablePrefixInstance.concat("InstanceType"), instance.instanceTypeAsString());
        entries.put(variablePrefixInstance.concat("LaunchTime"), formatISODateTime(instance.launchTime()));
        entries.put(variablePrefixInstance.concat("PrivateDnsName"), instance.privateDnsName());
        entries.put(variablePrefixInstance.concat("PrivateIpAddress"), instance.privateIpAddress());
        entries.put(variablePrefixInstance.concat("PublicDnsName"), instance.publicDnsName());
        entries.put(variablePrefixInstance.concat("PublicIpAddress"), instance.publicIpAddress());
        entries.put(variablePrefixInstance.concat("State"), instance.state().nameAsString());

        addEC2TagVariables(entries, variablePrefixInstance, instance.tags());

        createAndLogVariables(buildLogger, entries);
    }
}
