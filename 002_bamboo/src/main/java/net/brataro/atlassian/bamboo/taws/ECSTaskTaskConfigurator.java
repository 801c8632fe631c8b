package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ECS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.ecs.model.LaunchType;

public class ECSTaskTaskConfigurator extends AWSTaskConfigurator {

	// ------------------------------------------------------------------
	// FIELDS
	// ------------------------------------------------------------------

	public static final String CLUSTER_NAME_OR_ARN = "clusterNameOrArn"; // Taws.Run, Taws.Start, Taws.Stop
	public static final String COUNT = "count"; // Taws.Run
	public static final String GROUP = "group"; // Taws.Run, Taws.Start
	public static final String OVERRIDES_JSON = "overridesJson"; // Taws.Run, Taws.Start
	public static final String PLACEMENT_CONSTRAINTS_JSON = "placementConstraintsJson"; // Taws.Run
	public static final String PLACEMENT_STRATEGY_JSON = "placementStrategyJson"; // Taws.Run
	public static final String NETWORK_CONFIGURATION_JSON = "networkConfigurationJson"; // Taws.Run, Taws.Start
	public static final String TASK_DEFINITION = "ecsTaskDefinition"; // Taws.Run, Taws.Start
	public static final String STARTED_BY = "startedBy";
	public static final String STARTED_BY_DEFAULT = "${bamboo.buildResultKey}";
	public static final String CONTAINER_INSTANCES_JSON = "containerInstancesJson"; // Taws.Start
	public static final String TASK_UUID_OR_ARN = "taskUuidOrArn"; // Taws.Stop
	public static final String REASON = "reason"; // Taws.Stop
	public static final String LAUNCH_TYPE = "launchType"; // Taws.Run
	public static final String LAUNCH_TYPE_OPTIONS = "launchTypeOptions"; // Taws.Run
	public static final String LAUNCH_TYPE_VARIABLE = "launchTypeVariable"; // Taws.Run
	public static final String LAUNCH_TYPE_VARIABLE_KEY = "useLaunchTypeVariable";  // not a field
	public static final String LAUNCH_TYPE_DEFAULT_OPTION = "";
	public static final String PLATFORM_VERSION = "platformVersion"; // Taws.Run
	public static final String TARGET_STATUS = "targetStatus"; // Taws.Run, Taws.Start
	public static final String TARGET_STATUS_DEFAULT = "RUNNING_OR_STOPPED"; // Taws.Run, Taws.Start
	public static final String TARGET_STATUS_OPTIONS = "targetStatusOptions"; // Taws.Run, Taws.Start
	public static final String WAIT_FOR_TARGET_STATUS_TIMEOUT = "waitForTargetStatusTimeout";  // Taws.Run, Taws.Start, Taws.Stop
	public static final int WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT = 600;  // Taws.Run, Taws.Start, Taws.Stop

	// Used by the template to show/hide the EC2 options section depending on whether Fargate is used,
	// since Fargate doesn't support *Instance* strategies and constraints.
	public static final String COLLAPSE_EC2_OPTIONS_SECTION_KEY = "collapseEC2OptionsSection";

	// For AWSTaskConfigurator::getFieldCollection
	private static final Set<String> FIELD_COLLECTION = Set.of(
			"resourceAction", "resourceRegion", CLUSTER_NAME_OR_ARN, COUNT, GROUP, OVERRIDES_JSON,
			PLACEMENT_CONSTRAINTS_JSON, PLACEMENT_STRATEGY_JSON, NETWORK_CONFIGURATION_JSON,
			TASK_DEFINITION, STARTED_BY, CONTAINER_INSTANCES_JSON, TASK_UUID_OR_ARN,
			REASON, LAUNCH_TYPE, LAUNCH_TYPE_VARIABLE, PLATFORM_VERSION, TARGET_STATUS,
			WAIT_FOR_TARGET_STATUS_TIMEOUT, "resourceTagsJson");

	// ------------------------------------------------------------------
	// ECS RESOURCE ACTION MAP
	// ------------------------------------------------------------------

	public static final String RUN_ACTION = "Run";
	private static final String RUN_ACTION_LABEL = "Run Task";

	public static final String START_ACTION = "Start";
	private static final String START_ACTION_LABEL = "Start Task";

	public static final String STOP_ACTION = "Stop";
	private static final String STOP_ACTION_LABEL = "Stop Task";

	private static final Map<String, String> ACTION_MAP = Map.of(
			RUN_ACTION, RUN_ACTION_LABEL,
			START_ACTION, START_ACTION_LABEL,
			STOP_ACTION, STOP_ACTION_LABEL);

	public static final String DEFAULT_ACTION = RUN_ACTION;

	// ------------------------------------------------------------------
	// AWSTaskConfigurator OVERRIDES
	// ------------------------------------------------------------------

	/**
	 * Called by Bamboo before rendering the configuration page when the plan author
	 * clicks on "Add Task."
	 */
	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context) {

		super.populateContextForCreate(context);

		context.put(STARTED_BY, STARTED_BY_DEFAULT);
		context.put(TARGET_STATUS, TARGET_STATUS_DEFAULT);
		context.put(WAIT_FOR_TARGET_STATUS_TIMEOUT, WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT);
		context.put("collapseAdvancedSection", true);
		context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, true);

		// Default launch type selection.
		context.put(LAUNCH_TYPE, LAUNCH_TYPE_DEFAULT_OPTION);
	}

	/**
	 * Called by Bamboo when the plan author clicks on "Edit" from an existing
	 * AWS ECS task.
	 */
	@Override
	public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {

		super.populateContextForEdit(context, taskDefinition);

		// Backwards compatibility for targetStatus and collapseAdvancedSection
		if (AWSTaskConfigurator.configVersionIsPriorTo(taskDefinition.getConfiguration(), 7)) {
			context.put(TARGET_STATUS, TARGET_STATUS_DEFAULT);
			context.put("collapseAdvancedSection", false);
		} else {
			context.put("collapseAdvancedSection", true);
		}

		// Ensure a default launch type selection.
		if (!context.containsKey(LAUNCH_TYPE) || null == context.get(LAUNCH_TYPE)) {
			context.put(LAUNCH_TYPE, LAUNCH_TYPE_DEFAULT_OPTION);
		}

		// Expand the advanced section if overrides are missing from the context or set.
		if (!context.containsKey(OVERRIDES_JSON) || StringUtils.isNotBlank((String)context.get(OVERRIDES_JSON))) {
			context.put("collapseAdvancedSection", false);
		}

		// Collapse the EC2 options section when the Fargate launch type is used.
		boolean collapseEC2OptionsSection = this.usesFargateLaunchType(context);
		context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, collapseEC2OptionsSection);
	}

	/**
	 * Populates supported SELECT lists for both "Add Task" and "Edit" modes.
	 */
	@Override
	public void populateContextForEditAndCreate(@NotNull final Map<String, Object> context) {
		super.populateContextForEditAndCreate(context);
		context.put(TARGET_STATUS_OPTIONS, ECS.createTaskDesiredStatusMap());
		context.put(LAUNCH_TYPE_OPTIONS, this.createLaunchTypeOptionsWithVariableOption());
	}

	/**
	 * Called when the plan author submits the configuration form.
	 */
	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		super.validate(params, errorCollection);

		// The `resourceActionHidden` param carries the action when the action select isn't submitted.
		String resourceAction = params.getString("resourceAction");
		if (null == resourceAction) {
			resourceAction = params.getString("resourceActionHidden");
		}

		if (RUN_ACTION.equals(resourceAction)) {
			this.validateClusterNameOrArn(params, errorCollection);
			this.validateCount(params, errorCollection);
			this.validateGroup(params, errorCollection);
			this.validateOverridesJson(params, errorCollection);
			this.validateTaskDefinition(params, errorCollection);
			this.validatePlacementConstraintsJson(params, errorCollection);
			this.validatePlacementStrategyJson(params, errorCollection);
			this.validateNetworkConfigurationJson(params, errorCollection);
			this.validateTargetStatus(params, errorCollection);
			this.validateWaitForTargetStatusTimeout(params, errorCollection);
			this.validateLaunchType(params, errorCollection);
			this.validatePlatformVersion(params, errorCollection);
			this.validateFargateImplicationsRun(params, errorCollection);
			this.validateResourceTagsJson(params, errorCollection);

		} else if (START_ACTION.equals(resourceAction)) {
			this.validateClusterNameOrArn(params, errorCollection);
			this.validateGroup(params, errorCollection);
			this.validateContainerInstancesJson(params, errorCollection);
			this.validateOverridesJson(params, errorCollection);
			this.validateNetworkConfigurationJson(params, errorCollection);
			this.validateTaskDefinition(params, errorCollection);
			this.validateTargetStatus(params, errorCollection);
			this.validateWaitForTargetStatusTimeout(params, errorCollection);
			this.validateResourceTagsJson(params, errorCollection);

		} else if (STOP_ACTION.equals(resourceAction)) {
			this.validateClusterNameOrArn(params, errorCollection);
			this.validateTaskUuidOrArn(params, errorCollection);
			this.validateReason(params, errorCollection);
			this.validateWaitForTargetStatusTimeout(params, errorCollection);
		}
	}

	// ------------------------------------------------------------------
	// ECS FIELD VALIDATION
	// ------------------------------------------------------------------

	/**
	 * Validate AWS cluster name/ARN:
	 *   Run
	 *   Start
	 *   Stop
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback the failure is added to the collection.
	 */
	private void validateClusterNameOrArn(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		final String clusterNameOrArn = params.getString(CLUSTER_NAME_OR_ARN);

		// Skip if blank or a Bamboo variable.
		if (!StringUtils.isBlank(clusterNameOrArn)) {
			if (!containsBambooVariables(clusterNameOrArn)) {
				if (clusterNameOrArn.startsWith("arn:")) {
					// ARNs are accepted as is.
				} else {
					// Just a name
					if (!ECS.isValidClusterName(clusterNameOrArn)) {
						errorCollection.addError(CLUSTER_NAME_OR_ARN, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.clusterNameOrArn.error"));
					}
				}
			}
		}
	}

	/**
	 * Validate task count:
	 * 	Run
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateCount(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String count = params.getString(COUNT);

		// Count is optional.
		if (StringUtils.isBlank(count)) {
			return;
		}

		if (this.containsBambooVariables(count)) {
			return;
		}

		try {
			this.tryParsePositiveInteger(count);

		} catch (final Exception e) {
			errorCollection.addError(COUNT, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.count.error"));
		}
	}

	/**
	 * Validate AWS cluster group:
	 * 	Run
	 *  Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateGroup(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String group = params.getString(GROUP);

		// Group is optional, skip if blank, also skip if this is Bamboo var
		if (!StringUtils.isBlank(group)) {
			if (!containsBambooVariables(group)) {
				if (!ECS.isValidGroup(group)) {
					errorCollection.addError(GROUP, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.group.error"));
				}
			}
		}
	}

	/**
	 * Validate AWS overrides JSON:
	 * 	Run
	 *  Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateOverridesJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String overrridesJson = params.getString(OVERRIDES_JSON);

		// Overrides JSON is optional.
		if (!StringUtils.isBlank(overrridesJson)) {
			if (!containsBambooVariables(overrridesJson)) {

				// The config source will return an error message which needs to go into a
				// particular error key (overridesJson here), so catch it.
				final boolean isConfigSourceUrl = validateConfigSourceGeneric(overrridesJson, OVERRIDES_JSON, errorCollection);
				if (isConfigSourceUrl) {
					return;
				}

				final ValidationResultWrapper validationResultWrapper = ECS.isValidOverridesJson(overrridesJson);
				if (!validationResultWrapper.isValid()) {
					final String errorMessage = this.getI18nBean().getText(
							"net.brataro.atlassian.bamboo.taws.ecs.task.overridesJson.errorInvalidJson",
							"Invalid JSON: {0}",
							validationResultWrapper.getMessage());
					errorCollection.addError(OVERRIDES_JSON, errorMessage);
				}
			}
		}
	}

	/**
	 * Validate AWS Task UUID/ARN (aka. Task Resource ID).
	 *   Stop
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateTaskUuidOrArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String taskUuidOrArn = params.getString(TASK_UUID_OR_ARN);

		// Task UUID/ARN is required.
		if (!this.containsBambooVariables(taskUuidOrArn)) {
			if (!ECS.isValidTaskUuidOrArn(taskUuidOrArn)) {
				errorCollection.addError(TASK_UUID_OR_ARN, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.taskUuidOrArn.error"));
			}
		}
	}

	/**
	 * Validate AWS stop reason.
	 *   Stop
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateReason(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String reason = params.getString(REASON);

		// Reason is optional, skip if blank
		if (!StringUtils.isBlank(reason)) {
			if (!containsBambooVariables(reason)) {
				if (!ECS.isValidReason(reason)) {
					errorCollection.addError(REASON, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.reason.error"));
				}
			}
		}
	}

	/**
	 * Validate AWS ECS container instances:
	 *   Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateContainerInstancesJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String containerInstancesJson = params.getString(CONTAINER_INSTANCES_JSON);

		// Container instances are required to start a task.
		if (StringUtils.isBlank(containerInstancesJson)) {
			errorCollection.addError(CONTAINER_INSTANCES_JSON,
					this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.containerInstancesJson.errorMissing"));
		} else {
			if (!containsBambooVariables(containerInstancesJson)) {

				// The config source will return an error message which needs to go into a
				// particular error key (containerInstancesJson here), so catch it.
				boolean isConfigSourceUrl = validateConfigSourceGeneric(containerInstancesJson, CONTAINER_INSTANCES_JSON, errorCollection);
				if (isConfigSourceUrl) {
					return;
				}

				ValidationResultWrapper validationResultWrapper = ECS.isValidContainerInstancesJson(containerInstancesJson);
				if (!validationResultWrapper.isValid()) {
					String errorMessage = this.getI18nBean().getText(
							"net.brataro.atlassian.bamboo.taws.ecs.task.containerInstancesJson.errorInvalidJson",
							"Invalid JSON: {0}",
							validationResultWrapper.getMessage());
					errorCollection.addError(CONTAINER_INSTANCES_JSON, errorMessage);
				}
			}
		}
	}

	/**
	 * Validate AWS ECS task definition.
	 *   Run
	 *   Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateTaskDefinition(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String taskDefinition = params.getString(TASK_DEFINITION);

		if (!this.containsBambooVariables(taskDefinition)) {
			if (!ECS.isValidTaskDefinition(taskDefinition)) {
				errorCollection.addError(TASK_DEFINITION, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.taskDefinition.error"));
			}
		}
	}

	/**
	 * Validate AWS ECS placement constraints:
	 *   Run
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validatePlacementConstraintsJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String placementConstraintsJson = params.getString(PLACEMENT_CONSTRAINTS_JSON);

		// Placement Constraints JSON is optional.
		if (!StringUtils.isBlank(placementConstraintsJson)) {
			if (!containsBambooVariables(placementConstraintsJson)) {

				// The config source will return an error message which needs to go into a
				// particular error key (placementConstraintsJson here), so catch it.
				boolean isConfigSourceUrl = this.validateConfigSourceGeneric(placementConstraintsJson, PLACEMENT_CONSTRAINTS_JSON, errorCollection);
				if (isConfigSourceUrl) {
					return;
				}

				ValidationResultWrapper validationResultWrapper = ECS.isValidPlacementConstraintsJson(placementConstraintsJson);
				if (!validationResultWrapper.isValid()) {
					String errorMessage = this.getI18nBean().getText(
							"net.brataro.atlassian.bamboo.taws.ecs.task.placementConstraintsJson.errorInvalidJson",
							"Invalid JSON: {0}",
							validationResultWrapper.getMessage());
					errorCollection.addError(PLACEMENT_CONSTRAINTS_JSON, errorMessage);
				}
			}
		}
	}

	/**
	 * Validate AWS ECS placement strategy JSON:
	 *   Run
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validatePlacementStrategyJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String placementStrategyJson = params.getString(PLACEMENT_STRATEGY_JSON);

		// Placement Strategy JSON is optional.
		if (!StringUtils.isBlank(placementStrategyJson)) {
			if (!containsBambooVariables(placementStrategyJson)) {

				// The config source will return an error message which needs to go into a
				// particular error key (placementStrategyJson here), so catch it.
				boolean isConfigSourceUrl = validateConfigSourceGeneric(placementStrategyJson, PLACEMENT_STRATEGY_JSON, errorCollection);
				if (isConfigSourceUrl) {
					return;
				}

				ValidationResultWrapper validationResultWrapper = ECS.isValidPlacementStrategyJson(placementStrategyJson);
				if (!validationResultWrapper.isValid()) {
					String errorMessage = this.getI18nBean().getText(
							"net.brataro.atlassian.bamboo.taws.ecs.task.placementStrategyJson.errorInvalidJson",
							"Invalid JSON: {0}",
							validationResultWrapper.getMessage());
					errorCollection.addError(PLACEMENT_STRATEGY_JSON, errorMessage);
				}
			}
		}
	}

	/**
	 * Validate AWS ECS network configuration JSON:
	 *   Run
	 *   Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateNetworkConfigurationJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String networkConfigurationJson = params.getString(NETWORK_CONFIGURATION_JSON);

		// Network Configuration JSON is optional.
		if (!StringUtils.isBlank(networkConfigurationJson)) {
			if (!containsBambooVariables(networkConfigurationJson)) {

				// The config source will return an error message which needs to go into a
				// particular error key (networkConfigurationJson here), so catch it.
				boolean isConfigSourceUrl = validateConfigSourceGeneric(networkConfigurationJson, NETWORK_CONFIGURATION_JSON, errorCollection);
				if (isConfigSourceUrl) {
					return;
				}

				ValidationResultWrapper validationResultWrapper = ECS.isValidNetworkConfigurationJson(networkConfigurationJson);
				if (!validationResultWrapper.isValid()) {
					String errorMessage = this.getI18nBean().getText(
							"net.brataro.atlassian.bamboo.taws.ecs.task.networkConfigurationJson.errorInvalidJson",
							"Invalid JSON: {0}",
							validationResultWrapper.getMessage());
					errorCollection.addError(NETWORK_CONFIGURATION_JSON, errorMessage);
				}
			}
		}

	}

	/**
	 * Validate target task status:
	 * 	 Run
	 * 	 Start
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateTargetStatus(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String targetStatus = params.getString(TARGET_STATUS);

		if (!ECS.isValidTargetStatus(targetStatus)) {
			errorCollection.addError(TARGET_STATUS, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.targetStatus.error"));
		}
	}

	/**
	 * Validate timeout for waiting for a task to reach the target status,
	 * not to be confused with a Bamboo build agent timeout.
	 *   Run
	 *   Start
	 *   Stop
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateWaitForTargetStatusTimeout(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String waitForTargetStatusTimeout = params.getString(WAIT_FOR_TARGET_STATUS_TIMEOUT);

		if (this.containsBambooVariables(waitForTargetStatusTimeout)) {
			return;
		}

		if (StringUtils.isBlank(waitForTargetStatusTimeout)) {
			errorCollection.addError(
					WAIT_FOR_TARGET_STATUS_TIMEOUT,
					this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.waitForTargetStatusTimeout.errorInvalidInteger"));
			return;
		}

		try {
			this.tryParsePositiveIntegerAllowingZero(waitForTargetStatusTimeout);

		} catch (final Exception e) {
			errorCollection.addError(
					WAIT_FOR_TARGET_STATUS_TIMEOUT,
					this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.waitForTargetStatusTimeout.errorInvalidInteger"));
		}
	}

	/**
	 * Validate EC2 or Fargate launch type:
	 *   Run
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateLaunchType(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String launchType = params.getString(LAUNCH_TYPE);

		// Launch type is optional.
		if (StringUtils.isBlank(launchType)) {
			return;
		}

		if (LAUNCH_TYPE_VARIABLE_KEY.equals(launchType)) {
			this.validateLaunchTypeVariable(params, errorCollection);

		} else if (!ECS.isValidLaunchType(launchType)) {
			errorCollection.addError(LAUNCH_TYPE, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.launchType.error"));
		}
	}

	/**
	 * Validate user provided AWS launch type var name:
	 *   Run
	 *
	 * @see validateLaunchType
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validateLaunchTypeVariable(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String launchTypeVariable = params.getString(LAUNCH_TYPE_VARIABLE);

		if (StringUtils.isBlank(launchTypeVariable) || !isVariable(launchTypeVariable)) {
			errorCollection.addError(LAUNCH_TYPE_VARIABLE, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.launchTypeVariable.error"));
		}
	}

	/**
	 * Validate AWS ECS Fargate platform version:
	 *   Run
	 *
	 * @param params Validation parameters.
	 * @param errorCollection Callback for errors.
	 */
	private void validatePlatformVersion(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String platformVersion = params.getString(PLATFORM_VERSION);

		// This option is optional only applies to Fargate launch type and can be blank.
		if (StringUtils.isBlank(platformVersion)) {
			return;
		}

		// If not blank, skip validation if the user provided a variable as a value.
		if (this.containsBambooVariables(platformVersion)) {
			return;
		}

		if (!ECS.isValidPlatformVersion(platformVersion)) {
			errorCollection.addError(PLATFORM_VERSION, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.platformVersion.error"));
		}
	}

	/**
	 * Validates options that depend on the Fargate or EC2 launch type:
	 *   Run
	 */
	private void validateFargateImplicationsRun(final ActionParametersMap params, final ErrorCollection errorCollection) {
		if (this.usesFargateLaunchType(params)) {

			// Placement strategies are not accepted with Fargate.
			final String placementStrategy = params.getString(PLACEMENT_STRATEGY_JSON);
			if (StringUtils.isNotBlank(placementStrategy)) {
				errorCollection.addError(PLACEMENT_STRATEGY_JSON, this.getI18nBean().getText(
						"net.brataro.atlassian.bamboo.taws.ecs.task.placementStrategyJson.errorFargateIncompatible"));
			}

			// Placement constraints are not accepted with Fargate.
			final String placementConstraints = params.getString(PLACEMENT_CONSTRAINTS_JSON);
			if (StringUtils.isNotBlank(placementConstraints)) {
				errorCollection.addError(PLACEMENT_CONSTRAINTS_JSON, this.getI18nBean().getText(
						"net.brataro.atlassian.bamboo.taws.ecs.task.placementConstraintsJson.errorFargateIncompatible"));
			}

			// Network configuration is required for Fargate.
			String networkConfigurationJson = params.getString(NETWORK_CONFIGURATION_JSON);
			if (StringUtils.isBlank(networkConfigurationJson)) {
				errorCollection.addError(NETWORK_CONFIGURATION_JSON, this.getI18nBean().getText(
						"net.brataro.atlassian.bamboo.taws.ecs.task.networkConfigurationJson.errorRequiredForFargate"));
			}

		// If using EC2 then Fargate platform version cannot be used.
		} else if (this.usesEC2LaunchType(params)) {
			String platformVersion = params.getString(PLATFORM_VERSION);
			if (StringUtils.isNotBlank(platformVersion)) {
				errorCollection.addError(PLATFORM_VERSION, this.getI18nBean().getText(
						"net.brataro.atlassian.bamboo.taws.ecs.task.platformVersion.errorEC2Incompatible"));
			}
		}
	}

	private void validateResourceTagsJson(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		this.validateResourceTags(params, errorCollection, "resourceTagsJson", "net.brataro.atlassian.bamboo.taws.ecs.task.resourceTagsJson.errorInvalidJson");
	}

	// ------------------------------------------------------------------
	// ECS FIELD OPTIONS
	// ------------------------------------------------------------------

	/**
	 * Creates the list of options for ECS launch types plus the Bamboo variable option.
	 */
	private Object createLaunchTypeOptionsWithVariableOption() {
		final Map<String, String> options = ECS.createLaunchTypeOptionMap();

		options.put(LAUNCH_TYPE_VARIABLE_KEY, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.task.launchTypeVariableOption.displayName"));

		return options;
	}

	// ------------------------------------------------------------------
	// AWSTaskConfigurator OVERRIDE
	// ------------------------------------------------------------------

	/**
	 * Builds the task configuration and clears the fields that don't apply
	 * to the selected resource action.
	 *
	 * @param params                 Contains user specified parameters.
	 * @param previousTaskDefinition Previous task definition, passed to the super class.
	 * @return Map containing parameter values relevant to the selected resource action.
	 */
	@Override
	@NotNull
	public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
			@Nullable final TaskDefinition previousTaskDefinition) {

		// Get all field names included in configuration (hidden and visible)
		Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		final String resourceAction = config.get("resourceAction");

		if (RUN_ACTION.equals(resourceAction)) {
			config.put(CONTAINER_INSTANCES_JSON, "");
			config.put(TASK_UUID_OR_ARN, "");
			config.put(REASON, "");

		} else if (START_ACTION.equals(resourceAction)) {
			config.put(COUNT, "");
			config.put(TASK_UUID_OR_ARN, "");
			config.put(REASON, "");
			config.put(LAUNCH_TYPE, "");
			config.put(LAUNCH_TYPE_VARIABLE, "");
			config.put(PLATFORM_VERSION, "");

		} else if (STOP_ACTION.equals(resourceAction)) {
			config.put(TASK_DEFINITION, "");
			config.put(COUNT, "");
			config.put(CONTAINER_INSTANCES_JSON, "");
			config.put(NETWORK_CONFIGURATION_JSON, "");
			config.put(OVERRIDES_JSON, "");
			config.put(LAUNCH_TYPE, "");
			config.put(LAUNCH_TYPE_VARIABLE, "");
			config.put(PLATFORM_VERSION, "");
			config.put("resourceTagsJson", "");
		}

		return config;
	}

	// ------------------------------------------------------------------
	// ECS FIELD HIDING
	// ------------------------------------------------------------------

	/**
	 * Identifies the set of field names used in the FTL declarations that
	 * are going to be included in the UI and therefore affected by the
	 * add/edit form actions.
	 */
	@Override
	protected Set<String> getFieldCollection() {
		final Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);
		return fieldCollection;
	}

	// ------------------------------------------------------------------
	// AWSTaskConfigurator REQUIRED OVERRIDES
	// ------------------------------------------------------------------

	/**
	 * Returns the map of existing ECS resource actions.
	 */
	@Override
	protected Map<String, String> getActionMap() {
		return ACTION_MAP;
	}

	/**
	 * Returns the map of regions supporting ECS.
	 */
	@Override
	protected Map<String, String> getRegionMap() {
		return AWS.getRegionMap("ecs");
	}

	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	@Override
	protected String getResourceIdPattern() {
		return ".+";
	}

	// ------------------------------------------------------------------
	// PUBLIC HELPERS
	// ------------------------------------------------------------------

	/**
	 * Fetches the user specified launch type, whether selected directly
	 * or given as a Bamboo variable.
	 *
	 * @param configurationMap Bamboo config/var map.
	 * @return Launch type, the launch type variable value, or null if not specified.
	 */
	public static String extractLaunchTypeFromConfigurationMap(ConfigurationMap configurationMap) {
		String launchType = configurationMap.get(LAUNCH_TYPE);

		// If the launch type field has a value of "useLaunchTypeVariable", then
		// LAUNCH_TYPE_VARIABLE has the actual launch type or unsubstituted var.
		if (LAUNCH_TYPE_VARIABLE_KEY.equals(launchType)) {
			launchType = configurationMap.get(LAUNCH_TYPE_VARIABLE);
		}

		return launchType;
	}


	// ------------------------------------------------------------------
	// PRIVATE HELPERS
	// ------------------------------------------------------------------

	/**
	 * Determines if the user selected Fargate launch type for the Run action.
	 * Returns false when the launch type is given as a Bamboo variable.
	 *
	 * @param context FreeMarker template context.
	 * @return True if the user specified the Fargate launch type.
	 */
	private boolean usesFargateLaunchType(Map<String, Object> context) {
		String launchTypeString = (String)context.get(LAUNCH_TYPE);
		return this.usesFargateLaunchType(launchTypeString);
	}

	/**
	 * Determines if the user selected Fargate launch type for the Run action.
	 * Returns false when the launch type is given as a Bamboo variable.
	 *
	 * @param params AWS ECS parameters.
	 * @return True if the user specified the Fargate launch type.
	 */
	private boolean usesFargateLaunchType(ActionParametersMap params) {
		String launchTypeString = params.getString(LAUNCH_TYPE);
		return this.usesFargateLaunchType(launchTypeString);
	}

	/**
	 * Determines if the user selected Fargate launch type for the Run action.
	 * Returns false when the launch type is given as a Bamboo variable.
	 *
	 * @param launchTypeString Launch type string.
	 * @return True if the user specified the Fargate launch type.
	 */
	private boolean usesFargateLaunchType(String launchTypeString) {
		return !LAUNCH_TYPE_VARIABLE_KEY.equals(launchTypeString)
				&& StringUtils.isNotBlank(launchTypeString)
				&& launchTypeString.contains(LaunchType.FARGATE.toString());
	}

	/**
	 * Determines if the user selected EC2 launch type for the Run action.
	 * DOES NOT resolve Bamboo variables here.
	 *
	 * @param params AWS ECS parameters.
	 * @return True if the user specified EC2 or left the launch type blank.
	 */
	private boolean usesEC2LaunchType(ActionParametersMap params) {
		String launchTypeString = params.getString(LAUNCH_TYPE);
		return !LAUNCH_TYPE_VARIABLE_KEY.equals(launchTypeString) &&
				(StringUtils.isBlank(launchTypeString) || launchTypeString.contains(LaunchType.EC2.toString()));
	}

}
