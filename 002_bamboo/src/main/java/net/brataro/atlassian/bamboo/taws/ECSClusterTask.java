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

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ECS;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.Cluster;
import software.amazon.awssdk.services.ecs.model.CreateClusterRequest;
import software.amazon.awssdk.services.ecs.model.CreateClusterResponse;
import software.amazon.awssdk.services.ecs.model.DeleteClusterRequest;
import software.amazon.awssdk.services.ecs.model.DeleteClusterResponse;
import software.amazon.awssdk.services.ecs.model.Tag;

/**
 * Bamboo task to create/delete a Cluster.
 *
 * @see <a href="https://docs.aws.amazon.com/AmazonECS/latest/developerguide/example_amazon_ecs_Scenario_Clusters_section.html">AWS ECS Clusters</a>
 * @see <a href="https://sdk.amazonaws.com/java/api/latest/index.html?software/amazon/awssdk/services/ecs/EcsClient.html">AWS SDK v2 for Java ECS API</a>
 */
public class ECSClusterTask extends AWSTask
{
    /**
     * Prefix variable used in this class. NOTE: everything must be lowercase!
     */
    private static final String VARIABLE_PREFIX_TASK = "ecs.cluster.";

    /**
     * Name of the variable referring to first Cluster affected by the current task.
     */
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";

    /**
     * Name of the variable listing all Cluster names affected by the current task.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";

    /**
     * Prefix variable name referring to a specific Cluster affected by the current task.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";


    /**
     * Constructor.
     *
     * @param customVariableContext Injected CustomVariableContext
     * @param i18nBeanFactory       Injected I18nBeanFactory
     */
    public ECSClusterTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }


    @NotNull
    @java.lang.Override
    public TaskResult execute(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap,
                              BuildLogger buildLogger, CommonTaskContext taskContext,
                              AwsCredentialsProvider credentialsProvider, ClientOverrideConfiguration overrideConfiguration,
                              Region region, String resourceAction) throws TaskException, AwsServiceException, SdkException
    {
        try (EcsClient ecs = EcsClient.builder().credentialsProvider(credentialsProvider).overrideConfiguration(overrideConfiguration).region(region).build())
        {

            if (ECSClusterTaskConfigurator.CREATE_ACTION.equals(resourceAction))
            {
                String clusterName = configurationMap.get(ECSClusterTaskConfigurator.CLUSTER_NAME);
                String resourceTagsJson = configurationMap.get("resourceTagsJson");

                executeCreate(taskResultBuilder, buildLogger, taskContext, ecs, clusterName, resourceTagsJson);
            }

            else if (ECSClusterTaskConfigurator.DELETE_ACTION.equals(resourceAction))
            {
                String clusterNameOrArn = configurationMap.get(ECSClusterTaskConfigurator.CLUSTER_NAME_OR_ARN);

                executeDelete(taskResultBuilder, buildLogger, taskContext, ecs, clusterNameOrArn);
            }

            else
            {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s",
                                                           resourceAction));
                taskResultBuilder.failedWithError();
            }
        }

        catch (AwsServiceException ase)
        {
            buildLogger.addErrorLogEntry("Cluster request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }

        catch (SdkException ace)
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }

        catch (Exception e)
        {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        return taskResultBuilder.build();
    }


    /**
     * Create a new Cluster.
     *
     * @param taskResultBuilder TaskResultBuilder built to record the outcome of the task
     * @param buildLogger       BuildLogger available to record info in build logs
     * @param taskContext       CommonTaskContext that task is being run in
     * @param ecs               EcsClient to use to make AWS calls
     * @param clusterName       Cluster name
     * @param resourceTagsJson  JSON map of resource tags
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder,
                               BuildLogger buildLogger,
                               CommonTaskContext taskContext,
                               EcsClient ecs,
                               String clusterName,
                               String resourceTagsJson)
    {
        buildLogger.addBuildLogEntry(String.format("Creating cluster '%s':", clusterName));

        CreateClusterRequest createClusterRequest = CreateClusterRequest.builder().clusterName(clusterName).build();

        if (StringUtils.isNotBlank(resourceTagsJson))
        {
            // Convert task configuration content
            resourceTagsJson = extractConfigSourceContent(resourceTagsJson);

            List<Tag> tags = ECS.parseECSResourceTagsJson(resourceTagsJson);
            createClusterRequest = createClusterRequest.toBuilder().tags(tags).build();
        }

        // And do the work
        CreateClusterResponse createClusterResult = ecs.createCluster(createClusterRequest);

        buildLogger.addBuildLogEntry(String.format("Created cluster"));

        // Create task-specific variables from AWS response
        describeResources(buildLogger, Map.of(clusterName, createClusterResult.cluster()));
    }


    /**
     * Delete an existing Cluster.
     *
     * @param taskResultBuilder TaskResultBuilder built to record the outcome of the task
     * @param buildLogger       BuildLogger available to record info in build logs
     * @param taskContext       CommonTaskContext that task is being run in
     * @param ecs               EcsClient to use to make AWS calls
     * @param clusterNameOrArn  Cluster name or ARN
     */
    private void executeDelete(TaskResultBuilder taskResultBuilder,
                               BuildLogger buildLogger,
                               CommonTaskContext taskContext,
                               EcsClient ecs,
                               String clusterNameOrArn)
    {
        buildLogger.addBuildLogEntry(String.format("Deleting cluster '%s':", clusterNameOrArn));

        DeleteClusterRequest deleteClusterRequest = DeleteClusterRequest.builder().cluster(clusterNameOrArn).build();

        DeleteClusterResponse deleteClusterResult = ecs.deleteCluster(deleteClusterRequest);
        Cluster cluster = deleteClusterResult.cluster();

        buildLogger.addBuildLogEntry(String.format("Deleted cluster '%s' with ARN '%s'",
                                                   cluster.clusterName(), cluster.clusterArn()));
    }


    /**
     * Describe resources affected by task and create common variables, both entire resource list and first resource.
     * <br><br>
     * The entire resource list is saved as ${VARIABLE_RESOURCES}={@code resource1;resource2;resourceId3}.
     * <br><br>
     * Each resource is saved similarly to their ${VARIABLE_PREFIX_RESOURCES} + {@code resourceName + "."} prefix.
     * <br><br>
     * The first resource is saved based on the ${VARIABLE_FIRST_RESOURCE} {@code = "first."} prefix.
     *
     * @param buildLogger Bamboo BuildLogger to print out variable found/created
     * @param clusters    Map of AWS SDK Cluster objects
     */
    private void describeResources(BuildLogger buildLogger, Map<String, Cluster> clusters)
    {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
                String.valueOf(clusters.size())));

        // Save the entire list of resource ids (cluster names) as a sequence
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(clusters.keySet(), ";"));

        // Iterate through resources and save variables with resource's name as key
        for (Cluster cluster : clusters.values())
        {
            describeSingleResource(buildLogger, cluster, false);
        }

        // Save common resource variables based on the first resource only, these are easier to use when one resource
        // is expected in a list
        if (!clusters.isEmpty())
        {
            Cluster firstCluster = clusters.values().iterator().next();

            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));

            describeSingleResource(buildLogger, firstCluster, true);
        }
    }


    /**
     * Create variables related to a specific Cluster.
     *
     * @param buildLogger     Bamboo BuildLogger to print out variable found/created
     * @param cluster         AWS SDK Cluster
     * @param isFirstResource If true, save variables with first resource prefix instead of the resource-specific one
     */
    private void describeSingleResource(BuildLogger buildLogger, Cluster cluster, boolean isFirstResource)
    {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for cluster '%s':",
                cluster.clusterName()));

        String variablePrefixResource = AWS.sanitizeStringForVariableKeyUsage(cluster.clusterName());
        String variablePrefixEnvironment = isFirstResource ? VARIABLE_FIRST_RESOURCE :
                VARIABLE_PREFIX_RESOURCES.concat(variablePrefixResource).concat(".");

        // Create resource attribute variables, based on environment-specific prefix
        Map<String, String> entries = new LinkedHashMap<>();

        entries.put(variablePrefixEnvironment.concat("ClusterName"), cluster.clusterName());
        entries.put(variablePrefixEnvironment.concat("ClusterARN"), cluster.clusterArn());
        entries.put(variablePrefixEnvironment.concat("Status"), cluster.status());
        entries.put(variablePrefixEnvironment.concat("ActiveServicesCount"), String.valueOf(cluster.activeServicesCount()));
        entries.put(variablePrefixEnvironment.concat("PendingTasksCount"), String.valueOf(cluster.pendingTasksCount()));
        entries.put(variablePrefixEnvironment.concat("RunningTasksCount"), String.valueOf(cluster.runningTasksCount()));
        entries.put(variablePrefixEnvironment.concat("RegisteredContainerInstancesCount"), String.valueOf(cluster.registeredContainerInstancesCount()));

        createAndLogVariables(buildLogger, entries);
    }
}
