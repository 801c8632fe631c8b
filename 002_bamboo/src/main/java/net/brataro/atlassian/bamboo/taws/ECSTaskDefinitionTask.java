/*
 * Registers or deregisters an Amazon ECS task definition as a Bamboo task, using an EcsClient
 * built from the credentials, client settings and region that the AWSTask base passes in. execute
 * picks the branch from the resource action, reads the settings from the configuration map and
 * turns AWS service, SDK and any other exceptions into a failed task result. Registration parses
 * the JSON settings with the ECS helpers and sends one RegisterTaskDefinition request. It then
 * publishes build variables that describe the new definition. Deregistration only logs the family
 * of the definition that ECS returns.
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
import software.amazon.awssdk.services.ecs.model.ContainerDefinition;
import software.amazon.awssdk.services.ecs.model.DeregisterTaskDefinitionRequest;
import software.amazon.awssdk.services.ecs.model.DeregisterTaskDefinitionResponse;
import software.amazon.awssdk.services.ecs.model.RegisterTaskDefinitionRequest;
import software.amazon.awssdk.services.ecs.model.RegisterTaskDefinitionResponse;
import software.amazon.awssdk.services.ecs.model.Tag;
import software.amazon.awssdk.services.ecs.model.TaskDefinition;
import software.amazon.awssdk.services.ecs.model.TaskDefinitionPlacementConstraint;
import software.amazon.awssdk.services.ecs.model.Volume;

public class ECSTaskDefinitionTask extends AWSTask {

    /**
     * Variable keys are built from these prefixes. For a registered family, each field is
     * published under "ecs.taskdefinition.resources.<sanitized family>.<Field>" and again under
     * "ecs.taskdefinition.first.<Field>". The family list itself goes under
     * "ecs.taskdefinition.resources".
     */
    private static final String VARIABLE_PREFIX_TASK = "ecs.taskdefinition.";
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    /**
     * Both services go straight to the base class, which presumably uses them for variable
     * substitution and messages.
     */
    public ECSTaskDefinitionTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * The try-with-resources closes the EcsClient on every path. Each catch logs and marks the
     * result failed instead of rethrowing, so the declared exceptions never leave this method.
     * AwsServiceException is a subclass of SdkException, so it has to be caught first to get its
     * own message.
     */
    @NotNull
    @Override
    public TaskResult execute(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger, CommonTaskContext taskContext, AwsCredentialsProvider credentialsProvider, ClientOverrideConfiguration clientConfiguration, Region region, String resourceAction) throws TaskException, AwsServiceException, SdkException {
        try (EcsClient ecs = EcsClient.builder().credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration).region(region).build()) {

            // Action names are matched exactly and are case-sensitive. A null or unknown action
            // falls through to the error branch.
            if ("Register".equals(resourceAction)) {
                String containerDefinitionsJson = configurationMap.get("containerDefinitionsJson");
                String family = configurationMap.get("family");
                // Compatibilities, network mode, cpu and memory are read through the
                // configurator's extract helpers rather than straight from the map. The other
                // settings are taken as raw map values.
                String requiresCompatibilitiesJson = ECSTaskDefinitionTaskConfigurator.extractRequiresCompatibilitiesJsonFromConfigurationMap(configurationMap);
                String networkMode = ECSTaskDefinitionTaskConfigurator.extractNetworkModeFromConfigurationMap(configurationMap);
                String taskRoleArn = configurationMap.get("taskRoleArn");
                String volumesJson = configurationMap.get("volumesJson");
                String placementConstraintsJson = configurationMap.get("placementConstraintsJson");
                String cpu = ECSTaskDefinitionTaskConfigurator.extractCpuFromConfigurationMap(configurationMap);
                String memory = ECSTaskDefinitionTaskConfigurator.extractmemoryFromConfigurationMap(configurationMap);
                String executionRoleArn = configurationMap.get("executionRoleArn");
                String resourceTagsJson = configurationMap.get("resourceTagsJson");

                executeRegister(taskResultBuilder, buildLogger, taskContext, ecs, containerDefinitionsJson, family,
                        networkMode, taskRoleArn, volumesJson, placementConstraintsJson, requiresCompatibilitiesJson,
                        cpu, memory, executionRoleArn, resourceTagsJson);
            } else if ("Deregister".equals(resourceAction)) {
                String taskDefinition = configurationMap.get("ecsTaskDefinition");
                executeDeregister(taskResultBuilder, buildLogger, taskContext, ecs, taskDefinition);
            } else {
                // The client has already been built by this point, but no request is sent for an
                // unknown action.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("Task definition request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        return taskResultBuilder.build();
    }

    /**
     * Optional request fields are set only when their value is not blank, so ECS defaults apply to
     * anything left empty. The JSON settings for containers, volumes, placement constraints and
     * tags go through extractConfigSourceContent before they are parsed. Any exception from
     * parsing or from the AWS call propagates to execute, which fails the task.
     */
    private void executeRegister(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                 CommonTaskContext taskContext, EcsClient ecs, String containerDefinitionsJson,
                                 String family, String networkMode, String taskRoleArn, String volumesJson,
                                 String placementConstraintsJson, String requiresCompatibilitiesJson, String cpu,
                                 String memory, String executionRoleArn, String resourceTagsJson) {

        // A blank container definition value skips extraction but is still passed unchanged to the
        // parser. Container definitions are therefore always sent, whatever the parser makes of an
        // empty value.
        if (StringUtils.isNotBlank(containerDefinitionsJson)) {
            containerDefinitionsJson = extractConfigSourceContent(containerDefinitionsJson);
        }
        List<ContainerDefinition> containerDefinitions = ECS.parseContainerDefinitionsJson(containerDefinitionsJson);

        buildLogger.addBuildLogEntry(String.format("Registering task definition '%s':", family));
        RegisterTaskDefinitionRequest.Builder registerTaskDefinitionRequestBuilder = RegisterTaskDefinitionRequest.builder()
                .containerDefinitions(containerDefinitions).family(family);

        if (StringUtils.isNotBlank(networkMode)) {
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.networkMode(networkMode);
        }
        if (StringUtils.isNotBlank(taskRoleArn)) {
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.taskRoleArn(taskRoleArn);
        }
        if (StringUtils.isNotBlank(volumesJson)) {
            volumesJson = extractConfigSourceContent(volumesJson);
            List<Volume> volumes = ECS.parseVolumesJson(volumesJson);
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.volumes(volumes);
        }
        if (StringUtils.isNotBlank(placementConstraintsJson)) {
            placementConstraintsJson = extractConfigSourceContent(placementConstraintsJson);
            List<TaskDefinitionPlacementConstraint> placementConstraints = ECS
                    .parseTaskDefinitionPlacementConstraintsJson(placementConstraintsJson);
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.placementConstraints(placementConstraints);
        }
        // Unlike the other JSON settings, the compatibilities string is parsed directly, without
        // extractConfigSourceContent.
        if (StringUtils.isNotBlank(requiresCompatibilitiesJson)) {
            List<String> requiresCompatibilities = ECS.parseRequiresCompatibilitiesJson(requiresCompatibilitiesJson);
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder
                    .requiresCompatibilitiesWithStrings(requiresCompatibilities);
        }
        if (StringUtils.isNotBlank(cpu)) {
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.cpu(cpu);
        }
        if (StringUtils.isNotBlank(memory)) {
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.memory(memory);
        }
        if (StringUtils.isNotBlank(executionRoleArn)) {
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.executionRoleArn(executionRoleArn);
        }
        if (StringUtils.isNotBlank(resourceTagsJson)) {
            resourceTagsJson = extractConfigSourceContent(resourceTagsJson);
            List<Tag> tags = ECS.parseECSResourceTagsJson(resourceTagsJson);
            registerTaskDefinitionRequestBuilder = registerTaskDefinitionRequestBuilder.tags(tags);
        }
        // This is the only AWS call in the register path. On success the response carries the new
        // definition, including its assigned revision.
        RegisterTaskDefinitionResponse registerTaskDefinitionResult = ecs
                .registerTaskDefinition(registerTaskDefinitionRequestBuilder.build());
        buildLogger.addBuildLogEntry(String.format("Registering task definition"));

        // The single-entry map is keyed by family. Map.of rejects null keys and values, so a blank
        // family or a response without a definition throws NullPointerException. That exception is
        // caught by the generic handler in execute.
        describeResources(buildLogger, Map.of(family, registerTaskDefinitionResult.taskDefinition()));
    }

    /**
     * The identifier is passed to ECS unchanged. ECS expects either family:revision or a full task
     * definition ARN.
     */
    private void executeDeregister(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger,
                                   CommonTaskContext taskContext, EcsClient ecs, String taskDefinition) {
        buildLogger.addBuildLogEntry(String.format("Deregistering task definition '%s':", taskDefinition));
        DeregisterTaskDefinitionRequest deregisterTaskDefinitionRequest = DeregisterTaskDefinitionRequest.builder()
                .taskDefinition(taskDefinition).build();
        DeregisterTaskDefinitionResponse deregisterTaskDefinitionResult = ecs
                .deregisterTaskDefinition(deregisterTaskDefinitionRequest);
        // The log reports the family from the response rather than the identifier that was
        // configured.
        TaskDefinition derigesteredTaskDefinition = deregisterTaskDefinitionResult.taskDefinition();
        buildLogger.addBuildLogEntry(String.format("Deregistered task definition '%s'", derigesteredTaskDefinition.family()));
    }

    /**
     * Publishes the resource count and the family names joined with ";". For example, a single
     * family "web" gives the resources variable the value "web". It then publishes per-resource
     * variables, and finally repeats the first definition's variables under the "first" prefix.
     */
    private void describeResources(BuildLogger buildLogger, Map<String, TaskDefinition> taskDefinitions) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(taskDefinitions.size())));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(taskDefinitions.keySet(), ";"));
        for (TaskDefinition taskDefinition : taskDefinitions.values()) {
            describeSingleResource(buildLogger, taskDefinition, false);
        }
        // The guard stops iterator().next() from throwing on an empty map. In that case only the
        // count and the empty joined list are published.
        if (!taskDefinitions.isEmpty()) {
            // With more than one entry, "first" means the map's own iteration order. The only
            // caller passes a single-entry map, so this is always the registered definition.
            TaskDefinition firstTaskDefinition = taskDefinitions.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstTaskDefinition, true);
        }
    }

    /**
     * For the first resource the prefix is the fixed "ecs.taskdefinition.first." and the sanitized
     * family is not used. Otherwise the sanitized family forms the middle of every key, so two
     * families that sanitize to the same string would share keys.
     */
    private void describeSingleResource(BuildLogger buildLogger, TaskDefinition taskDefinition, boolean isFirstResource) {
        String taskDefinitionShortName = taskDefinition.family();
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for task definition '%s':", taskDefinitionShortName));
        String variablePrefixResource = AWS.sanitizeStringForVariableKeyUsage(taskDefinitionShortName);
        String variablePrefixEnvironment = (isFirstResource) ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES + variablePrefixResource + ".";

        // LinkedHashMap keeps insertion order, so the variables are created and logged in the
        // order listed here.
        Map<String, String> entries = new LinkedHashMap<>();
        // Both compatibility lists go through formatStringList. That turns the SDK's string lists
        // into a single variable value.
        entries.put(variablePrefixEnvironment + "Compatibilities", formatStringList(taskDefinition.compatibilitiesAsStrings()));
        entries.put(variablePrefixEnvironment + "Cpu", taskDefinition.cpu());
        entries.put(variablePrefixEnvironment + "ExecutionRoleArn", taskDefinition.executionRoleArn());
        entries.put(variablePrefixEnvironment + "Family", taskDefinition.family());
        entries.put(variablePrefixEnvironment + "Memory", taskDefinition.memory());
        entries.put(variablePrefixEnvironment + "NetworkMode", taskDefinition.networkModeAsString());
        entries.put(variablePrefixEnvironment + "RequiresCompatibilities", formatStringList(taskDefinition.requiresCompatibilitiesAsStrings()));
        // revision() is an Integer. String.valueOf on a null revision yields the text "null"
        // rather than throwing.
        entries.put(variablePrefixEnvironment + "Revision", String.valueOf(taskDefinition.revision()));
        entries.put(variablePrefixEnvironment + "Status", taskDefinition.statusAsString());
        entries.put(variablePrefixEnvironment + "TaskDefinitionARN", taskDefinition.taskDefinitionArn());
        // Fields not set on the definition, such as an absent task role, are stored here as
        // whatever the SDK returns, possibly null. How such values are published is left to
        // createAndLogVariables.
        entries.put(variablePrefixEnvironment + "TaskRoleArn", taskDefinition.taskRoleArn());

        createAndLogVariables(buildLogger, entries);
    }
}
