/*
 * Static helpers that check and parse the strings a user enters for ECS settings, query services
 * and tasks through an EcsClient, and build the ordered option maps behind dropdowns. The JSON
 * validators call the matching parse method, discard the result, and turn Gson exceptions into a
 * ValidationResultWrapper through the AWS helper methods; success is a wrapper built with true.
 * The CPU, memory and desired-status option maps also serve as allowed-value sets: their keys
 * decide what isValidCpuValue, isValidMemoryValue and isValidTargetStatus accept. A separate
 * CPU-to-memory relation table limits which memory sizes may go with each CPU value.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.ContainerDefinitionTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.DeploymentConfigurationTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.LoadBalancerTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.NetworkConfigurationTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.PlacementConstraintTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.PlacementStrategyTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.TaskDefinitionPlacementConstraintTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.TaskOverrideTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.VolumeTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.Compatibility;
import software.amazon.awssdk.services.ecs.model.ContainerDefinition;
import software.amazon.awssdk.services.ecs.model.Deployment;
import software.amazon.awssdk.services.ecs.model.DeploymentConfiguration;
import software.amazon.awssdk.services.ecs.model.DescribeServicesRequest;
import software.amazon.awssdk.services.ecs.model.DescribeServicesResponse;
import software.amazon.awssdk.services.ecs.model.DescribeTasksRequest;
import software.amazon.awssdk.services.ecs.model.DescribeTasksResponse;
import software.amazon.awssdk.services.ecs.model.DesiredStatus;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.LaunchType;
import software.amazon.awssdk.services.ecs.model.LoadBalancer;
import software.amazon.awssdk.services.ecs.model.NetworkConfiguration;
import software.amazon.awssdk.services.ecs.model.NetworkMode;
import software.amazon.awssdk.services.ecs.model.PlacementConstraint;
import software.amazon.awssdk.services.ecs.model.PlacementStrategy;
import software.amazon.awssdk.services.ecs.model.Service;
import software.amazon.awssdk.services.ecs.model.Tag;
import software.amazon.awssdk.services.ecs.model.TaskDefinitionPlacementConstraint;
import software.amazon.awssdk.services.ecs.model.TaskOverride;
import software.amazon.awssdk.services.ecs.model.Volume;

/**
 * Holds only static members, and its private constructor prevents instances.
 */
public final class ECS {

	/**
	 * Written to only by hasSteadyState, at trace level.
	 */
	private static final Logger log = LoggerFactory.getLogger(ECS.class);

	// Regular expressions:
	public static final String CLUSTER_NAME_PATTERN = ".+";
	/**
	 * String.matches needs the whole string to match, so "web-app" passes while "web app" or
	 * "web:3" fail, and an empty string fails because of the "+".
	 */
	public static final String FAMILY_PATTERN = "[^:\\s]+"; // Is NOT allowed to contain spaces or colons!
	/**
	 * Allows the empty string; because "." does not match line terminators, a group with a newline
	 * or over 255 characters fails.
	 */
	public static final String GROUP_PATTERN = ".{0,255}";
	public static final String TASK_ROLE_ARN_PATTERN = "arn:.+";
	public static final String EXECUTION_ROLE_ARN_PATTERN = "arn:.+";
	/**
	 * A family followed by a numeric revision, e.g. "web:12" matches but "web:latest" and "web:"
	 * do not.
	 */
	public static final String TASK_DEFINITION_PATTERN = "[^:\\s]+:\\d+"; // Is NOT allowed to contain spaces or colons after the "family" prefix!
	/**
	 * Only ASCII letters, digits, underscore and hyphen, 1 to 255 of them; a full ARN never
	 * matches because of its colons.
	 */
	public static final String SERVICE_NAME_PATTERN = "[a-zA-Z0-9_\\-]{1,255}";
	public static final String SERVICE_ARN_PATTERN = "arn:.+";
	public static final String ROLE_PATTERN = ".+";
	public static final String SERVICE_STATUS_ACTIVE = "ACTIVE";
	public static final String SERVICE_STATUS_DRAINING = "DRAINING";
	public static final String SERVICE_STATUS_INACTIVE = "INACTIVE";

	public static final String PLATFORM_VERSION_PATTERN = ".+";

	/**
	 * Used by isValidReason; like GROUP_PATTERN it accepts an empty reason.
	 */
	private static final String REASON_PATTERN = ".{0,255}";

	// Fixed strings:
	public static final String TASK_STATUS_RUNNING_OR_STOPPED = "RUNNING_OR_STOPPED";

	private static final String TASK_STATUS_RUNNING_OR_STOPPED_DISPLAY_NAME = "Running or Stopped";
	/**
	 * Label paired with the empty key in the requires-compatibilities and launch-type maps.
	 */
	private static final String NO_SELECTION_USE_DEFAULT_DISPLAY_NAME = "<Not specified (use AWS default)>";

	/**
	 * Label paired with the empty key in the CPU and memory maps; the validators reject blank
	 * input before the key lookup, so this placeholder entry never validates.
	 */
	private static final String SELECT_REQUEST_DISPLAY_NAME = "<Select an option>";

	private ECS() {
	}

	public static boolean isValidClusterName(final String clusterName) {
		// isNotBlank rejects null, empty and whitespace-only names before the regex runs; ".+"
		// then fails only names containing a line terminator.
		return StringUtils.isNotBlank(clusterName) && clusterName.matches(CLUSTER_NAME_PATTERN);
	}

	public static List<ContainerDefinition> parseContainerDefinitionsJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// A new Gson is built on each call; the adapter is registered for the element type, so
		// every array element is decoded by ContainerDefinitionTypeAdapter.
		gsonBuilder.registerTypeAdapter(ContainerDefinition.class, new ContainerDefinitionTypeAdapter());
		final Gson gson = gsonBuilder.create();
		// The anonymous TypeToken subclass keeps the generic List type at run time; Gson returns
		// null for null or empty input.
		final List<ContainerDefinition> parsedContainerDefinitions = gson.fromJson(json,
				new TypeToken<List<ContainerDefinition>>() {
				}.getType());
		return parsedContainerDefinitions;
	}

	public static ValidationResultWrapper isValidContainerDefinitionsJson(final String json) {
		try {
			// Only the exceptions matter here; JsonSyntaxException extends JsonParseException, so
			// its catch must come first, and other runtime exceptions from the adapter propagate
			// to the caller.
			parseContainerDefinitionsJson(json);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static boolean isValidFamily(final String family) {
		return StringUtils.isNotBlank(family) && family.matches(FAMILY_PATTERN);
	}

	public static boolean isValidNetworkMode(final String networkModeValue) {
		try {
			// SDK enum lookups map unknown strings to UNKNOWN_TO_SDK_VERSION instead of throwing,
			// hence the explicit check; a null input yields null, the equals call throws, and the
			// catch turns that into false.
			final NetworkMode networkMode = NetworkMode.fromValue(networkModeValue);
			return !networkMode.equals(NetworkMode.UNKNOWN_TO_SDK_VERSION);
		} catch (Exception e) {
			return false;
		}
	}

	public static List<String> parseRequiresCompatibilitiesJson(final String requiresCompatibilitiesJson) {
		// Gson yields null for empty input or the literal null, which is turned into a
		// JsonParseException so callers see a parse error and not a NullPointerException.
		final String[] parsedArray = new Gson().fromJson(requiresCompatibilitiesJson, String[].class);
		if (null == parsedArray) {
			throw new JsonParseException("Could not parse JSON as array: " + requiresCompatibilitiesJson);
		}
		// The returned list is fixed-size, backed by the parsed array.
		return Arrays.asList(parsedArray);
	}

	public static ValidationResultWrapper isValidRequiresCompatibilities(final String requiresCompatibilitiesJson) {
		try {
			final List<String> requiresCompatibilities = parseRequiresCompatibilitiesJson(requiresCompatibilitiesJson);
			// "[]" parses without error but is reported as a value error.
			if (requiresCompatibilities.isEmpty()) {
				return AWS.createValueErrorMessage(new RuntimeException("RequiresCompatibility array can not be empty"));
			}
			for (final String compatibilityString : requiresCompatibilities) {
				try {
					// The first bad entry ends the loop, e.g. ["EC2", "FOO"] fails on "FOO"; a
					// JSON null element makes fromValue return null, so the equals call throws and
					// is caught below.
					final Compatibility compat = Compatibility.fromValue(compatibilityString); // This can throw an exception
					if (compat.equals(Compatibility.UNKNOWN_TO_SDK_VERSION)) {
						// Rethrown so that unknown values take the same value-error path as lookup
						// failures.
						throw new IllegalArgumentException("Compatibility.UNKNOWN_TO_SDK_VERSION");
					}
				} catch (Exception e) {
					return AWS.createValueErrorMessage(e);
				}
			}
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		} catch (Exception e) {
			return AWS.createGenericErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static boolean isValidLaunchType(final String launchTypeString) {
		try {
			final LaunchType launchType = LaunchType.fromValue(launchTypeString);
			return !launchType.equals(LaunchType.UNKNOWN_TO_SDK_VERSION);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidPlatformVersion(final String platformVersion) {
		// Only null is guarded; "" fails the ".+" pattern, while whitespace such as "  " passes.
		return (null != platformVersion) && platformVersion.matches(PLATFORM_VERSION_PATTERN);
	}

	public static boolean isValidGroup(final String group) {
		// Unlike most checks here, an empty group passes; only null, more than 255 characters or a
		// line terminator fail.
		return (null != group) && group.matches(GROUP_PATTERN);
	}

	public static boolean isValidTaskRoleArn(final String taskRoleArn) {
		// Needs the literal "arn:" prefix plus at least one more character on the same line.
		return StringUtils.isNotBlank(taskRoleArn) && taskRoleArn.matches(TASK_ROLE_ARN_PATTERN);
	}

	public static boolean isValidExecutionRoleArn(final String executionRoleArn) {
		return StringUtils.isNotBlank(executionRoleArn) && executionRoleArn.matches(EXECUTION_ROLE_ARN_PATTERN);
	}

	public static List<Volume> parseVolumesJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Volume.class, new VolumeTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final List<Volume> parsedVolumes = gson.fromJson(json, new TypeToken<List<Volume>>() {
		}.getType());
		return parsedVolumes;
	}

	public static ValidationResultWrapper isValidVolumesJson(final String json) {
		try {
			parseVolumesJson(json);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static boolean isValidTaskDefinition(final String taskDefinition) {
		// Accepts "family:revision" (e.g. "web:3"), a bare family ("web"), or any string starting
		// with "arn:", which the first two fail because of its colons; a null argument throws
		// NullPointerException.
		return taskDefinition.matches(TASK_DEFINITION_PATTERN) || taskDefinition.matches(FAMILY_PATTERN) || taskDefinition.startsWith("arn:");
	}

	public static ValidationResultWrapper isValidOverridesJson(final String json) {
		try {
			// Unlike the list parsers, the override is a single JSON object decoded by
			// TaskOverrideTypeAdapter.
			parseTaskOverrideJson(json);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static TaskOverride parseTaskOverrideJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(TaskOverride.class, new TaskOverrideTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final TaskOverride parsedTaskOverride = gson.fromJson(json, new TypeToken<TaskOverride>() {
		}.getType());
		return parsedTaskOverride;
	}

	public static String extractTaskUuid(String taskArn) {
		// Returns the text after the last slash of the trimmed ARN, e.g.
		// "arn:aws:ecs:region:acct:task/cluster/abc123" gives "abc123"; with no slash the result
		// is an empty string.
		return StringUtils.substringAfterLast(taskArn.trim(), "/");
	}

	public static ValidationResultWrapper isValidContainerInstancesJson(final String containerInstancesJson) {
		try {
			parseContainerInstancesJson(containerInstancesJson);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static List<String> parseContainerInstancesJson(final String json) {
		final List<String> parsedContainerDefinitions = new Gson().fromJson(json, new TypeToken<List<String>>() {
		}.getType());
		// "[]" parses but is rejected, so at least one container instance is required.
		if (1 > parsedContainerDefinitions.size()) {
			throw new JsonParseException("Parsed JSON array is empty");
		}
		return parsedContainerDefinitions;
	}

	public static boolean isValidTaskUuidOrArn(final String taskUuidOrArn) {
		// Accepts a hyphenated 8-4-4-4-12 hex UUID, the same 32 hex digits without hyphens, or
		// anything starting with "arn:"; hex matching is case-insensitive.
		return taskUuidOrArn.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
				|| taskUuidOrArn.matches("[0-9a-fA-F]{32}")
				|| taskUuidOrArn.startsWith("arn:");
	}

	public static boolean isValidReason(final String reason) {
		return (null != reason) && reason.matches(REASON_PATTERN);
	}

	public static boolean isValidServiceName(final String serviceName) {
		// No null guard, so a null name throws instead of returning false.
		return serviceName.matches(SERVICE_NAME_PATTERN);
	}

	public static boolean isValidServiceNameOrArn(final String serviceNameOrArn) {
		// Plain names match the first pattern, and anything starting with "arn:" plus one more
		// character matches the second.
		return serviceNameOrArn.matches(SERVICE_NAME_PATTERN) || serviceNameOrArn.matches(SERVICE_ARN_PATTERN);
	}

	public static ValidationResultWrapper isValidDeploymentConfigurationJson(final String deploymentConfigurationJson) {

		try {
			final DeploymentConfiguration deploymentConfiguration = parseDeploymentConfigurationJson(deploymentConfigurationJson);

			// Both fields are nullable, so each bound below is checked only when its value is
			// present.
			final boolean hasMin = null != deploymentConfiguration.minimumHealthyPercent();
			final boolean hasMax = null != deploymentConfiguration.maximumPercent();
			final boolean hasMinAndMax = hasMin && hasMax;

			if (hasMinAndMax && deploymentConfiguration.maximumPercent() == deploymentConfiguration.minimumHealthyPercent()) {
				throw new RuntimeException("maximum percent can not be equal to minimum healthy percent");
			}
			// Inclusive range: 100 and 600 pass, while 50 or 700 throw and are reported as a value
			// error.
			if (hasMax && ((100 > deploymentConfiguration.maximumPercent().intValue()) || (600 < deploymentConfiguration.maximumPercent().intValue()))) {
				throw new RuntimeException("maximum percent must be between 100 and 600");
			}
			// Inclusive range 0 to 100, e.g. 50 passes and 150 fails.
			if (hasMin && ((0 > deploymentConfiguration.minimumHealthyPercent().intValue()) || (100 < deploymentConfiguration.minimumHealthyPercent().intValue()))) {
				throw new RuntimeException("minimum healthy percent must be between 0 and 100");
			}
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		} catch (RuntimeException e) {
			return AWS.createValueErrorMessage(e);
		}

		return new ValidationResultWrapper(true);
	}

	public static DeploymentConfiguration parseDeploymentConfigurationJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DeploymentConfiguration.class, new DeploymentConfigurationTypeAdapter());
		final Gson gson = gsonBuilder.create();
		// A plain Class token is enough here because the target is a single non-generic object.
		final DeploymentConfiguration parsedDeploymentConfiguration = gson.fromJson(json, DeploymentConfiguration.class);
		return parsedDeploymentConfiguration;
	}

	public static ValidationResultWrapper isValidLoadBalancersJson(final String loadBalancersJson) {
		try {
			parseLoadBalancersJson(loadBalancersJson);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static List<LoadBalancer> parseLoadBalancersJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(LoadBalancer.class, new LoadBalancerTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final List<LoadBalancer> parsedLoadBalancers = gson.fromJson(json, new TypeToken<List<LoadBalancer>>() {
		}.getType());
		return parsedLoadBalancers;
	}

	public static ValidationResultWrapper isValidPlacementConstraintsJson(final String placementConstraintsJson) {
		try {
			parsePlacementConstraintsJson(placementConstraintsJson);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static List<PlacementConstraint> parsePlacementConstraintsJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(PlacementConstraint.class, new PlacementConstraintTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final List<PlacementConstraint> parsedPlacementConstraints = gson.fromJson(json, new TypeToken<List<PlacementConstraint>>() {
		}.getType());
		return parsedPlacementConstraints;
	}

	public static ValidationResultWrapper isValidTaskDefinitionPlacementConstraintsJson(final String placementConstraintsJson) {
		try {
			parseTaskDefinitionPlacementConstraintsJson(placementConstraintsJson);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static List<TaskDefinitionPlacementConstraint> parseTaskDefinitionPlacementConstraintsJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(TaskDefinitionPlacementConstraint.class, new TaskDefinitionPlacementConstraintTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final List<TaskDefinitionPlacementConstraint> parsedPlacementConstraints = gson.fromJson(json,
				new TypeToken<List<TaskDefinitionPlacementConstraint>>() {
				}.getType());
		return parsedPlacementConstraints;
	}

	public static ValidationResultWrapper isValidPlacementStrategyJson(final String placementStrategyJson) {
		try {
			parsePlacementStrategyJson(placementStrategyJson);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static List<PlacementStrategy> parsePlacementStrategyJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(PlacementStrategy.class, new PlacementStrategyTypeAdapter());
		final Gson gson = gsonBuilder.create();
		final List<PlacementStrategy> parsedPlacementStrategy = gson.fromJson(json, new TypeToken<List<PlacementStrategy>>() {
		}.getType());
		return parsedPlacementStrategy;
	}

	public static boolean isValidRole(final String role) {
		// Any non-empty single-line string already matches ".+", so the ARN alternative only adds
		// ARNs containing a line terminator; null throws.
		return role.matches(ROLE_PATTERN) || role.startsWith("arn:");
	}

	public static boolean isValidTargetStatus(final String targetState) {
		if (StringUtils.isBlank(targetState)) {
			return false;
		}
		// The map is rebuilt on each call; its keys are the SDK desired statuses minus PENDING,
		// plus RUNNING_OR_STOPPED.
		return createTaskDesiredStatusMap().containsKey(targetState);
	}

	public static boolean isValidCpuValue(final String cpuValue) {
		if (StringUtils.isBlank(cpuValue)) {
			return false;
		}
		// The blank check is needed because the option map holds an empty key for its placeholder,
		// which would otherwise count as valid.
		return createCpuOptionMap().containsKey(cpuValue);
	}

	public static boolean isValidMemoryValue(final String memoryValue) {
		if (StringUtils.isBlank(memoryValue)) {
			return false;
		}
		// The same check as for CPU, against the memory dropdown keys "512" and 1024 to 30720.
		return createMemoryOptionMap().containsKey(memoryValue);
	}

	public static boolean isValidCpuMemoryRelationValue(final String cpu, final String memory) {
		final Map<String, Set<String>> cpuMemoryRelations = getCpuMemoryRelationMap();
		// containsKey guards get against a null set; e.g. cpu "512" with memory "2048" is true
		// (allowed 1024 to 4096), "256" with "4096" is false, and an unknown CPU is false.
		return cpuMemoryRelations.containsKey(cpu) && cpuMemoryRelations.get(cpu).contains(memory);
	}

	public static ValidationResultWrapper isValidNetworkConfigurationJson(final String json) {
		try {
			parseNetworkConfigurationJson(json);
		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
		return new ValidationResultWrapper(true);
	}

	public static NetworkConfiguration parseNetworkConfigurationJson(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(NetworkConfiguration.class, new NetworkConfigurationTypeAdapter());
		final Gson gson = gsonBuilder.create();
		// Decoded as one object through NetworkConfigurationTypeAdapter.
		final NetworkConfiguration parsedNetworkConfiguration = gson.fromJson(json, new TypeToken<NetworkConfiguration>() {
		}.getType());
		return parsedNetworkConfiguration;
	}

	//////////////////////////////////////////////////
	// Utility methods

	public static Service getSingleServiceByService(final EcsClient ecs, final Service service, List<Failure> failures) {

		// Uses the given service's own ARN and cluster ARN, so the lookup targets exactly that
		// service in its cluster.
		final DescribeServicesRequest describeServicesRequest = DescribeServicesRequest.builder().services(service.serviceArn()).cluster(service.clusterArn()).build();
		final DescribeServicesResponse describeServicesResult = ecs.describeServices(describeServicesRequest);
		// Failures are appended to the caller's list, which must therefore be mutable; they are
		// collected even when an exception follows.
		failures.addAll(describeServicesResult.failures());
		final List<Service> services = describeServicesResult.services();

		// Zero or several matches throw a RuntimeException that reports the count.
		if (1 == services.size()) {
			return services.get(0);
		}

		throw new RuntimeException(String.format(
				"Expected DescribeServiceRequest for service '%s' to return exactly 1 result, but got '%s'",
				service.serviceName(), String.valueOf(services.size())));
	}

	public static Service getSingleService(final EcsClient ecs, final String serviceName, final String clusterNameOrArn) {

		// SDK request objects are immutable, so the cluster is added by rebuilding through
		// toBuilder, and only when one is given.
		DescribeServicesRequest describeServicesRequest = DescribeServicesRequest.builder().services(serviceName).build();
		if (StringUtils.isNotBlank(clusterNameOrArn)) {
			describeServicesRequest = describeServicesRequest.toBuilder().cluster(clusterNameOrArn).build();
		}
		final DescribeServicesResponse describeServicesResult = ecs.describeServices(describeServicesRequest);
		final List<Service> services = describeServicesResult.services();

		// Unlike getSingleServiceByService, failures are not reported, so an unknown name just
		// yields zero services and the exception below.
		if (1 == services.size()) {
			return services.get(0);
		}

		throw new RuntimeException(String.format(
				"Expected DescribeServicesRequest for service '%s' to return exactly 1 result, but got '%s'",
				serviceName, String.valueOf(services.size())));
	}

	public static DescribeTasksResponse describeTasks(final EcsClient ecs, final String clusterNameOrArn, final Collection<String> taskArns) {

		// The request is built in steps with toBuilder; the cluster is set only when non-blank,
		// and the tasks are always set.
		DescribeTasksRequest describeTasksRequest = DescribeTasksRequest.builder().build();
		if (StringUtils.isNotBlank(clusterNameOrArn)) {
			describeTasksRequest = describeTasksRequest.toBuilder().cluster(clusterNameOrArn).build();
		}
		describeTasksRequest = describeTasksRequest.toBuilder().tasks(taskArns).build();
		// The response is returned unchanged, so callers must inspect both its tasks and its
		// failures.
		final DescribeTasksResponse describeTasksResult = ecs.describeTasks(describeTasksRequest);

		return describeTasksResult;
	}

	public static boolean hasSteadyState(final Service service) {
		log.trace("hasSteadyState called for service: " + service.serviceName());

		final Integer desiredCount = service.desiredCount();
		log.trace("... desiredCount: " + desiredCount);
		final Integer pendingCount = service.pendingCount();
		log.trace("... pendingCount: " + pendingCount);
		final Integer runningCount = service.runningCount();
		log.trace("... runningCount: " + runningCount);
		final List<Deployment> deployments = service.deployments();
		log.trace("... deployments: " + deployments.size());

		// A missing count means the state cannot be judged, so it is treated as not steady.
		if ((null == desiredCount) || (null == pendingCount) || (null == runningCount)) {
			return false;
		}

		// Any task still pending means the service has not settled.
		if (0 < pendingCount) {
			return false;
		}

		// Zero deployments or several concurrent ones both count as not steady.
		if (1 != deployments.size()) {
			return false;
		}

		// e.g. desired 3, pending 0, running 3 with one deployment gives true, while running 2
		// gives false.
		return desiredCount.equals(runningCount);
	}

	//////////////////////////////////////////////////
	// DropDown option maps

	public static Map<String, String> createNetworkModeOptionMap() {
		// LinkedHashMap keeps the order in which options are shown; knownValues omits
		// UNKNOWN_TO_SDK_VERSION, and each key and label are the same string, with no "not
		// specified" entry.
		final Map<String, String> networkModeOptions = new LinkedHashMap<String, String>();
		for (NetworkMode networkMode : NetworkMode.knownValues()) {
			networkModeOptions.put(networkMode.toString(), networkMode.toString());
		}
		return networkModeOptions;
	}

	public static Map<String, String> createRequiresCompatibilitiesOptionMap() {
		final Map<String, String> requiresCompatibilitiesOptions = new LinkedHashMap<String, String>();
		// The keys are JSON array strings, so a selected key can go straight into
		// parseRequiresCompatibilitiesJson; the empty key parses to null and is therefore rejected
		// by isValidRequiresCompatibilities.
		requiresCompatibilitiesOptions.put("", NO_SELECTION_USE_DEFAULT_DISPLAY_NAME);
		requiresCompatibilitiesOptions.put("[\"" + Compatibility.EC2.toString() + "\"]", Compatibility.EC2.toString());
		requiresCompatibilitiesOptions.put("[\"" + Compatibility.FARGATE.toString() + "\"]", Compatibility.FARGATE.toString());
		// Key is ["EC2", "FARGATE"] and the label is "EC2 | FARGATE".
		requiresCompatibilitiesOptions.put("[\"" + Compatibility.EC2.toString() + "\", \"" + Compatibility.FARGATE.toString() + "\"]",
				Compatibility.EC2.toString() + " | " + Compatibility.FARGATE.toString());
		return requiresCompatibilitiesOptions;
	}

	public static Map<String, String> createLaunchTypeOptionMap() {
		final Map<String, String> launchTypeOptions = new LinkedHashMap<String, String>();
		// Unlike the network mode map, this one starts with an empty "use default" entry.
		launchTypeOptions.put("", NO_SELECTION_USE_DEFAULT_DISPLAY_NAME);
		for (LaunchType launchType : LaunchType.knownValues()) {
			launchTypeOptions.put(launchType.toString(), launchType.toString());
		}
		return launchTypeOptions;
	}

	public static Map<String, String> createCpuOptionMap() {
		final Map<String, String> cpuOptions = new LinkedHashMap<String, String>();
		// Keys are CPU units; 1024 is shown as one vCPU, and each key also appears in the
		// CPU-to-memory relation table.
		cpuOptions.put("", SELECT_REQUEST_DISPLAY_NAME);
		cpuOptions.put("256", ".25 vCPU (256)");
		cpuOptions.put("512", ".5 vCPU (512)");
		cpuOptions.put("1024", "1 vCPU (1024)");
		cpuOptions.put("2048", "2 vCPU (2048)");
		cpuOptions.put("4096", "4 vCPU (4096)");
		return cpuOptions;
	}

	public static Map<String, String> createMemoryOptionMap() {
		final Map<String, String> memoryOptions = new LinkedHashMap<String, String>();
		memoryOptions.put("", SELECT_REQUEST_DISPLAY_NAME);
		// 512 is the only sub-gigabyte option; the loop adds whole gigabytes in MiB.
		memoryOptions.put("512", "512MB (512)");
		for (int i = 1; 30 >= i; i++) {
			final String gbString = String.valueOf(i) + "GB";
			// e.g. i = 3 gives key "3072" with label "3GB (3072)"; the last key is "30720".
			final int mebiByteValue = 1024 * i;
			final String mibString = String.valueOf(mebiByteValue);
			memoryOptions.put(mibString, gbString + " (" + mibString + ')');
		}
		return memoryOptions;
	}

	private static Map<String, Set<String>> getCpuMemoryRelationMap() {
		// Keys match the non-empty CPU option keys, and every memory value is also a key of the
		// memory option map.
		final Map<String, Set<String>> relations = new HashMap<String, Set<String>>();
		final Set<String> memorySet1;
		{
			// The 256 entry is built by hand because it includes 512, which is not a whole
			// gigabyte; Set.copyOf makes it unmodifiable, unlike the sets built by the helper.
			final Set<String> memorySet = new HashSet<String>(3);
			memorySet.add("512");
			memorySet.add("1024");
			memorySet.add("2048");
			memorySet1 = Set.copyOf(memorySet);
		}

		relations.put("256", memorySet1); // "256": ["512 (0.5GB)", "1024 (1GB)", "2048 (2GB)"]
		relations.put("512", buildMebiByteSetInGBInterval(1, 4)); // "512": ["1GB", "2GB", "3GB", "4GB"]
		relations.put("1024", buildMebiByteSetInGBInterval(2, 8)); // "1024": ["2GB", "3GB", "4GB", "5GB", "6GB", "7GB", "8GB"]
		relations.put("2048", buildMebiByteSetInGBInterval(4, 16)); // "2048": ["4GB", "5GB", "6GB", "7GB", "8GB", (...), "16GB"]
		relations.put("4096", buildMebiByteSetInGBInterval(8, 30)); // "4096": ["8GB", "9GB", (...), "30GB"]

		return relations;
	}

	/** returns values in MiB */
	private static Set<String> buildMebiByteSetInGBInterval(final int lowerBound, final int upperBound) {
		final Set<String> memorySet = new HashSet<String>();
		// Both bounds are inclusive, e.g. (1, 4) gives "1024", "2048", "3072" and "4096".
		for (int i = lowerBound; i <= upperBound; i++) {
			memorySet.add(String.valueOf(1024 * i));
		}
		return memorySet;
	}

	public static Map<String, String> createTaskDesiredStatusMap() {
		final Map<String, String> desiredStatusMap = new LinkedHashMap<String, String>();
		// The combined pseudo-status is inserted first so it appears at the top of the dropdown.
		desiredStatusMap.put(TASK_STATUS_RUNNING_OR_STOPPED, TASK_STATUS_RUNNING_OR_STOPPED_DISPLAY_NAME);
		for (DesiredStatus desiredStatus : DesiredStatus.knownValues()) {
			// PENDING is left out, so it can neither be chosen nor pass isValidTargetStatus.
			if (DesiredStatus.PENDING.equals(desiredStatus)) {
				continue;
			}
			final String name = desiredStatus.toString();
			// Turns an SDK name into a label, e.g. "RUNNING" becomes "Running" and "STOPPED"
			// becomes "Stopped".
			final String displayName = StringUtils.capitalize(
					StringUtils.lowerCase(
							name
					));
			desiredStatusMap.put(name, displayName);
		}
		return desiredStatusMap;
	}

	//////////////////////////////////////////////////
	// Tag methods

	private static Tag convertToECSTag(final ResourceTag resourceTag) {
		// The tag starts empty and gets its key and then its value through immutable rebuilds.
		Tag tag = Tag.builder().build();
		tag = tag.toBuilder().key(resourceTag.getKey()).build();
		tag = tag.toBuilder().value(resourceTag.getValue()).build();
		return tag;
	}

	private static List<Tag> convertToECSTags(final List<ResourceTag> resourceTags) {
		// Presized to the input, with one SDK Tag per ResourceTag in the same order.
		final List<Tag> tags = new ArrayList<Tag>(resourceTags.size());
		for (ResourceTag resourceTag : resourceTags) {
			tags.add(convertToECSTag(resourceTag));
		}
		return tags;
	}

	public static List<Tag> parseECSResourceTagsJson(final String json) {
		// Parsing is left to ResourceTag; this method only maps the result to the ECS SDK Tag
		// type.
		final List<ResourceTag> resourceTags = ResourceTag.parseTagsJson(json);
		final List<Tag> tags = convertToECSTags(resourceTags);
		return tags;
	}

}
