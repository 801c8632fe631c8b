/*
 * Configures a Bamboo task that starts, stops or signals an AWS Systems Manager automation
 * execution, turning form parameters into a saved task configuration and back. On create it seeds
 * default selections, on edit it rebuilds the target-type choice from the saved JSON fields, and
 * in both cases it supplies the option maps the form's selects need. validate reads the chosen
 * action and runs only that action's field checks. Most of these checks skip blank values or
 * values holding Bamboo variables and leave the actual rule to SystemsManagerWrapper.
 * generateTaskConfigMap then strips keys that belong to the other actions, so a saved
 * configuration keeps only the chosen action's settings.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.SystemsManagerWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.ssm.model.ExecutionMode;
import software.amazon.awssdk.services.ssm.model.SignalType;
import software.amazon.awssdk.services.ssm.model.StopType;

public class SystemsManagerAutomationExecutionTaskConfigurator extends AWSTaskConfigurator {

	/**
	 * These strings serve as form field names, context keys and keys in the saved task
	 * configuration, so changing a value means configurations saved under the old key are no
	 * longer found by the lookups in this class.
	 */
	public static final String AUTOMATION_EXECUTION_DOCUMENT_NAME = "documentName";
	public static final String AUTOMATION_EXECUTION_DOCUMENT_VERSION = "documentVersion";
	public static final String AUTOMATION_EXECUTION_MAX_CONCURRENCY = "maxConcurrency";
	public static final String AUTOMATION_EXECUTION_MAX_ERRORS = "maxErrors";
	public static final String AUTOMATION_EXECUTION_MODE = "automationExecutionMode";
	public static final String AUTOMATION_EXECUTION_MODE_OPTIONS = "automationExecutionModeOptions";
	/**
	 * The create-time defaults for mode, stop type and signal type are each taken from the string
	 * form of an AWS SDK enum constant: AUTO here, CANCEL and APPROVE below.
	 */
	public static final String AUTOMATION_EXECUTION_MODE_OPTION_DEFAULT = ExecutionMode.AUTO.toString();
	public static final String AUTOMATION_EXECUTION_PARAMETERS_JSON = "parametersJson";
	public static final String AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON = "targetLocationsJson";
	public static final String AUTOMATION_EXECUTION_TARGET_MAPS_JSON = "targetMapsJson";
	public static final String AUTOMATION_EXECUTION_TARGETS_JSON = "targetsJson";
	public static final String AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME = "targetParameterName";
	public static final String AUTOMATION_EXECUTION_ID = "automationExecutionId";
	public static final String AUTOMATION_EXECUTION_STOP_TYPE = "stopType";
	public static final String AUTOMATION_EXECUTION_STOP_TYPE_OPTIONS = "stopTypeOptions";
	public static final String AUTOMATION_EXECUTION_STOP_TYPE_OPTION_DEFAULT = StopType.CANCEL.toString();
	public static final String AUTOMATION_EXECUTION_SIGNAL_TYPE = "signalType";
	public static final String AUTOMATION_EXECUTION_SIGNAL_TYPE_OPTIONS = "signalTypeOptions";
	public static final String AUTOMATION_EXECUTION_SIGNAL_TYPE_OPTION_DEFAULT = SignalType.APPROVE.toString();
	public static final String AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON = "signalPayloadJson";
	public static final String AUTOMATION_EXECUTION_TREAT_WAITING_AS_SUCCESS = "treatWaitingAsSuccess";
	/**
	 * targetType is a form-only switch between the two targeting styles. generateTaskConfigMap
	 * removes it before returning in every case, and determineTargetType reconstructs it on edit.
	 */
	private static final String AUTOMATION_EXECUTION_TARGET_TYPE = "targetType";
	private static final String AUTOMATION_EXECUTION_TARGET_TYPE_OPTIONS = "targetTypeOptions";
	private static final String AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS = "TargetMaps";
	private static final String AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS = "Targets";
	/**
	 * When neither targeting JSON is present, the form starts on target maps.
	 */
	private static final String AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_DEFAULT = AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS;

	public static final String WAIT_FOR_TARGET_STATUS_TIMEOUT = "waitForTargetStatusTimeout";
	/**
	 * Initial value placed in the create context for the timeout field; validation later requires
	 * the submitted value to parse as an integer.
	 */
	public static final int WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT = 600;

	/**
	 * Field names this configurator adds to the parent's set. Set.of throws
	 * IllegalArgumentException on duplicate elements during class initialisation, so every
	 * constant listed must have a distinct value. targetType is listed here even though
	 * generateTaskConfigMap removes it before returning.
	 */
	private static final Set<String> FIELD_COLLECTION = Set.of(
		"resourceAction",
		"resourceRegion",
		AUTOMATION_EXECUTION_DOCUMENT_NAME,
		AUTOMATION_EXECUTION_DOCUMENT_VERSION,
		AUTOMATION_EXECUTION_MAX_CONCURRENCY,
		AUTOMATION_EXECUTION_MAX_ERRORS,
		AUTOMATION_EXECUTION_MODE,
		AUTOMATION_EXECUTION_PARAMETERS_JSON,
		AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON,
		AUTOMATION_EXECUTION_TARGET_MAPS_JSON,
		AUTOMATION_EXECUTION_TARGETS_JSON,
		AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME,
		AUTOMATION_EXECUTION_ID,
		AUTOMATION_EXECUTION_STOP_TYPE,
		AUTOMATION_EXECUTION_SIGNAL_TYPE,
		AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON,
		AUTOMATION_EXECUTION_TARGET_TYPE,
		WAIT_FOR_TARGET_STATUS_TIMEOUT,
		AUTOMATION_EXECUTION_TREAT_WAITING_AS_SUCCESS
	);

	/**
	 * Action values are what the form submits and what is stored under resourceAction. validate
	 * and generateTaskConfigMap compare against these exact strings with equals, so matching is
	 * case-sensitive.
	 */
	public static final String START_AUTOMATION_EXECUTION_ACTION = "StartAutomationExecution";
	private static final String START_AUTOMATION_EXECUTION_ACTION_LABEL = "Start Automation Execution";
	public static final String STOP_AUTOMATION_EXECUTION_ACTION = "StopAutomationExecution";
	private static final String STOP_AUTOMATION_EXECUTION_ACTION_LABEL = "Stop Automation Execution";
	public static final String SEND_AUTOMATION_SIGNAL_ACTION = "SendAutomationSignal";
	private static final String SEND_AUTOMATION_SIGNAL_ACTION_LABEL = "Send Automation Signal";
	/**
	 * Maps each stored action value to its display label. Map.of gives an immutable map with no
	 * defined iteration order, so the order of actions in the list is left to whatever renders it.
	 */
	private static final Map<String, String> ACTION_MAP = Map.of(
		START_AUTOMATION_EXECUTION_ACTION, START_AUTOMATION_EXECUTION_ACTION_LABEL,
		SEND_AUTOMATION_SIGNAL_ACTION, SEND_AUTOMATION_SIGNAL_ACTION_LABEL,
		STOP_AUTOMATION_EXECUTION_ACTION, STOP_AUTOMATION_EXECUTION_ACTION_LABEL
	);

	public static final String DEFAULT_ACTION = START_AUTOMATION_EXECUTION_ACTION;

	/**
	 * Seeds a new task's defaults after the parent has filled its part. The target type starts on
	 * target maps, mode, stop type and signal type start on their SDK defaults, and the timeout
	 * starts at 600.
	 */
	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context) {
		super.populateContextForCreate(context);

		context.put(AUTOMATION_EXECUTION_TARGET_TYPE, AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_DEFAULT);
		context.put(AUTOMATION_EXECUTION_MODE, AUTOMATION_EXECUTION_MODE_OPTION_DEFAULT);
		context.put(AUTOMATION_EXECUTION_STOP_TYPE, AUTOMATION_EXECUTION_STOP_TYPE_OPTION_DEFAULT);
		context.put(AUTOMATION_EXECUTION_SIGNAL_TYPE, AUTOMATION_EXECUTION_SIGNAL_TYPE_OPTION_DEFAULT);

		context.put(WAIT_FOR_TARGET_STATUS_TIMEOUT, WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT);
	}

	/**
	 * On edit, only the target type is derived here, because generateTaskConfigMap never saves it.
	 * It is inferred from which targeting JSON the saved configuration holds.
	 */
	@Override
	public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
		super.populateContextForEdit(context, taskDefinition);

		context.put(AUTOMATION_EXECUTION_TARGET_TYPE, determineTargetType(taskDefinition));
	}

	/**
	 * Shared by create and edit, this puts the four option maps into the context. Execution mode,
	 * stop type and signal type options come from SystemsManagerWrapper, while the target-type
	 * options are built locally.
	 */
	@Override
	protected void populateContextForEditAndCreate(final Map<String, Object> context) {
		super.populateContextForEditAndCreate(context);

		context.put(AUTOMATION_EXECUTION_MODE_OPTIONS, SystemsManagerWrapper.getExecutionModeSelectMap());
		context.put(AUTOMATION_EXECUTION_STOP_TYPE_OPTIONS, SystemsManagerWrapper.getStopTypeSelectMap());
		context.put(AUTOMATION_EXECUTION_SIGNAL_TYPE_OPTIONS, SystemsManagerWrapper.getSignalTypeSelectMap());
		context.put(AUTOMATION_EXECUTION_TARGET_TYPE_OPTIONS, getTargetTypeSelectMap());
	}

	/**
	 * Keys are the stored option values and values are the display labels; the Targets option
	 * reuses its key as its label.
	 */
	private Object getTargetTypeSelectMap() {
		return Map.of(AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS, "Target Maps",
			AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS, AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS);
	}

	/**
	 * A non-blank targetMapsJson wins; otherwise a non-blank targetsJson selects Targets;
	 * otherwise the default TargetMaps applies. For example, targetMapsJson "" with targetsJson
	 * "[{...}]" gives Targets, and a configuration with neither gives TargetMaps. isNotBlank also
	 * rejects null, so a key that is present but empty counts as absent.
	 */
	private Object determineTargetType(final TaskDefinition taskDefinition) {
		final Map<String, String> existingConfguration = taskDefinition.getConfiguration();
		if (existingConfguration.containsKey(AUTOMATION_EXECUTION_TARGET_MAPS_JSON)
			&& StringUtils.isNotBlank(existingConfguration.get(AUTOMATION_EXECUTION_TARGET_MAPS_JSON))) {
			return AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS;
		}
		if (existingConfguration.containsKey(AUTOMATION_EXECUTION_TARGETS_JSON)
			&& StringUtils.isNotBlank(existingConfguration.get(AUTOMATION_EXECUTION_TARGETS_JSON))) {
			return AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS;
		}
		return AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_DEFAULT;
	}

	/**
	 * Runs the parent's checks, then only the checks for the chosen action. An action outside the
	 * three known values, or no action at all, adds no further errors here.
	 */
	@Override
	public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
		super.validate(params, errorCollection);

		String resourceAction = params.getString("resourceAction");
		// When the visible action parameter is absent, the hidden field supplies the action, so
		// validation still branches on the right one.
		if (null == resourceAction) {
			// fall back to the hidden action field
			resourceAction = params.getString("resourceActionHidden");
		}

		// The start checks run in this fixed order, and each adds its own errors without stopping
		// the others, so one submission can report errors on several fields. The target maps,
		// targets and parameter-name checks each return early unless their target type is
		// selected.
		if (START_AUTOMATION_EXECUTION_ACTION.equals(resourceAction)) {
			validateDocumentName(params, errorCollection);
			validateDocumentVersion(params, errorCollection);
			validateMaxConcurrency(params, errorCollection);
			validateMaxErrors(params, errorCollection);
			validateMode(params, errorCollection);
			validateParametersJson(params, errorCollection);
			validateTargetMapsJson(params, errorCollection);
			validateTargetLocationsJson(params, errorCollection);
			validateTargetsJson(params, errorCollection);
			validateTargetParameterName(params, errorCollection);
			validateWaitForTargetStatusTimeout(params, errorCollection);
		} else if (STOP_AUTOMATION_EXECUTION_ACTION.equals(resourceAction)) {
			validateAutomationExecutionId(params, errorCollection);
			validateStopType(params, errorCollection);
		} else if (SEND_AUTOMATION_SIGNAL_ACTION.equals(resourceAction)) {
			validateAutomationExecutionId(params, errorCollection);
			validateSignalType(params, errorCollection);
			validateSignalPayloadJson(params, errorCollection);
		}
	}

	/**
	 * Extends the parent's set in place. This relies on the parent returning a mutable set,
	 * because addAll on an immutable one throws UnsupportedOperationException.
	 */
	@Override
	protected Set<String> getFieldCollection() {
		final Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);
		return fieldCollection;
	}

	@Override
	protected Map<String, String> getActionMap() {
		return ACTION_MAP;
	}

	/**
	 * Region choices come from AWS.getRegionMap, keyed by the wrapper's service abbreviation.
	 */
	@Override
	protected Map<String, String> getRegionMap() {
		return AWS.getRegionMap(SystemsManagerWrapper.getServiceAbbreviation());
	}

	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	/**
	 * A resource id must be 3 to 128 characters of letters, digits, underscore, hyphen, dot, colon
	 * or slash, with the pattern anchored at both ends. For example, "ab" fails on length and
	 * "my-doc:1" passes.
	 */
	@Override
	protected String getResourceIdPattern() {
		return "^[a-zA-Z0-9_\\-.:/]{3,128}$";
	}

	/**
	 * Builds the parent's configuration, then removes every key owned by another action, so a task
	 * switched between actions keeps no stale values. For example, switching a start task to stop
	 * drops the document, targeting, signal and treatWaitingAsSuccess keys, and keeps
	 * automationExecutionId, stopType and the wait timeout. An unknown action removes nothing but
	 * targetType.
	 */
	@NotNull
	@Override
	public Map<String, String> generateTaskConfigMap(@NotNull ActionParametersMap params, @Nullable TaskDefinition previousTaskDefinition) {
		Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

		// The action is read from the generated config; this method does not repeat the
		// hidden-field fallback used in validate.
		String action = config.get("resourceAction");
		if (START_AUTOMATION_EXECUTION_ACTION.equals(action)) {
			config.remove(AUTOMATION_EXECUTION_ID);
			config.remove(AUTOMATION_EXECUTION_STOP_TYPE);
			config.remove(AUTOMATION_EXECUTION_SIGNAL_TYPE);
			config.remove(AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON);

			// For start, only the selected targeting style survives. TargetMaps drops targetsJson
			// and targetParameterName, Targets drops targetMapsJson, and any other value removes
			// neither.
			final String selectedTargetType = config.get(AUTOMATION_EXECUTION_TARGET_TYPE);
			switch (selectedTargetType) {
				case AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS -> {
					config.remove(AUTOMATION_EXECUTION_TARGETS_JSON);
					config.remove(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME);
				}
				case AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS -> {
					config.remove(AUTOMATION_EXECUTION_TARGET_MAPS_JSON);
				}
				default -> {
				}
			}
		} else if (STOP_AUTOMATION_EXECUTION_ACTION.equals(action)) {
			config.remove(AUTOMATION_EXECUTION_DOCUMENT_NAME);
			config.remove(AUTOMATION_EXECUTION_DOCUMENT_VERSION);
			config.remove(AUTOMATION_EXECUTION_MAX_CONCURRENCY);
			config.remove(AUTOMATION_EXECUTION_MAX_ERRORS);
			config.remove(AUTOMATION_EXECUTION_MODE);
			config.remove(AUTOMATION_EXECUTION_PARAMETERS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_MAPS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGETS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME);
			config.remove(AUTOMATION_EXECUTION_SIGNAL_TYPE);
			config.remove(AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON);
			config.remove(AUTOMATION_EXECUTION_TREAT_WAITING_AS_SUCCESS);
		} else if (SEND_AUTOMATION_SIGNAL_ACTION.equals(action)) {
			config.remove(AUTOMATION_EXECUTION_DOCUMENT_NAME);
			config.remove(AUTOMATION_EXECUTION_DOCUMENT_VERSION);
			config.remove(AUTOMATION_EXECUTION_MAX_CONCURRENCY);
			config.remove(AUTOMATION_EXECUTION_MAX_ERRORS);
			config.remove(AUTOMATION_EXECUTION_MODE);
			config.remove(AUTOMATION_EXECUTION_PARAMETERS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_MAPS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGETS_JSON);
			config.remove(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME);
			config.remove(AUTOMATION_EXECUTION_STOP_TYPE);
			config.remove(AUTOMATION_EXECUTION_TREAT_WAITING_AS_SUCCESS);
		}

		// The target type is dropped for every action, which is why determineTargetType has to
		// reconstruct it on edit.
		config.remove(AUTOMATION_EXECUTION_TARGET_TYPE);

		return config;
	}

	/**
	 * Unlike the optional fields below, document name has no blank short-circuit, so an empty name
	 * still goes through isValidDocumentName. A value containing Bamboo variables is accepted
	 * unchecked, since its final text is known only once the variables are substituted.
	 */
	private void validateDocumentName(ActionParametersMap params, ErrorCollection errorCollection) {
		final String documentName = params.getString(AUTOMATION_EXECUTION_DOCUMENT_NAME);
		if (containsBambooVariables(documentName)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidDocumentName(documentName)) {
			errorCollection.addError(AUTOMATION_EXECUTION_DOCUMENT_NAME,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.documentName.error"));
		}
	}

	/**
	 * Version, max concurrency, max errors, mode and stop type all follow one pattern: a blank
	 * value is allowed, a value with a Bamboo variable is accepted unchecked, and anything else
	 * must pass the matching wrapper check.
	 */
	private void validateDocumentVersion(ActionParametersMap params, ErrorCollection errorCollection) {
		final String documentVersion = params.getString(AUTOMATION_EXECUTION_DOCUMENT_VERSION);
		if (StringUtils.isBlank(documentVersion)) {
			return;
		}
		if (containsBambooVariables(documentVersion)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidDocumentVersion(documentVersion)) {
			errorCollection.addError(AUTOMATION_EXECUTION_DOCUMENT_VERSION,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.documentVersion.error"));
		}
	}

	private void validateMaxConcurrency(ActionParametersMap params, ErrorCollection errorCollection) {
		final String maxConcurrency = params.getString(AUTOMATION_EXECUTION_MAX_CONCURRENCY);
		if (StringUtils.isBlank(maxConcurrency)) {
			return;
		}
		if (containsBambooVariables(maxConcurrency)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidMaxConcurrency(maxConcurrency)) {
			errorCollection.addError(AUTOMATION_EXECUTION_MAX_CONCURRENCY,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.maxConcurrency.error"));
		}
	}

	private void validateMaxErrors(ActionParametersMap params, ErrorCollection errorCollection) {
		final String maxErrors = params.getString(AUTOMATION_EXECUTION_MAX_ERRORS);
		if (StringUtils.isBlank(maxErrors)) {
			return;
		}
		if (containsBambooVariables(maxErrors)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidMaxErrors(maxErrors)) {
			errorCollection.addError(AUTOMATION_EXECUTION_MAX_ERRORS,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.maxErrors.error"));
		}
	}

	/**
	 * Shared by stop and signal. As with document name, a blank id is not skipped, so
	 * isValidAutomationExecutionId judges it.
	 */
	private void validateAutomationExecutionId(ActionParametersMap params, ErrorCollection errorCollection) {
		final String id = params.getString(AUTOMATION_EXECUTION_ID);
		if (containsBambooVariables(id)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidAutomationExecutionId(id)) {
			errorCollection.addError(AUTOMATION_EXECUTION_ID, getI18nBean()
				.getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.automationExecutionId.error"));
		}
	}

	private void validateMode(ActionParametersMap params, ErrorCollection errorCollection) {
		final String mode = params.getString(AUTOMATION_EXECUTION_MODE);
		if (StringUtils.isBlank(mode)) {
			return;
		}
		if (containsBambooVariables(mode)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidExecutionMode(mode)) {
			errorCollection.addError(AUTOMATION_EXECUTION_MODE,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.automationExecutionMode.error"));
		}
	}

	private void validateStopType(ActionParametersMap params, ErrorCollection errorCollection) {
		final String stopType = params.getString(AUTOMATION_EXECUTION_STOP_TYPE);
		if (StringUtils.isBlank(stopType)) {
			return;
		}
		if (containsBambooVariables(stopType)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidStopType(stopType)) {
			errorCollection.addError(AUTOMATION_EXECUTION_STOP_TYPE,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.stopType.error"));
		}
	}

	/**
	 * Unlike stop type, signal type is not skipped when blank, so a missing value reaches
	 * isValidSignalType.
	 */
	private void validateSignalType(ActionParametersMap params, ErrorCollection errorCollection) {
		final String signalType = params.getString(AUTOMATION_EXECUTION_SIGNAL_TYPE);
		if (containsBambooVariables(signalType)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidSignalType(signalType)) {
			errorCollection.addError(AUTOMATION_EXECUTION_SIGNAL_TYPE,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.signalType.error"));
		}
	}

	/**
	 * JSON fields are checked in three stages. First, blank or variable-bearing values pass. Next,
	 * validateConfigSourceGeneric examines the value and may record its own errors. Only when that
	 * call returns false is the text validated as signal payload JSON, and the validator's message
	 * is inserted into the localized text, with "Invalid JSON: {0}" as the fallback pattern.
	 */
	private void validateSignalPayloadJson(ActionParametersMap params, ErrorCollection errorCollection) {
		final String signalPayloadJson = params.getString(AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON);
		if (StringUtils.isBlank(signalPayloadJson)) {
			return;
		}
		if (containsBambooVariables(signalPayloadJson)) {
			return;
		}
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(signalPayloadJson, AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}
		final ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidSignalPayloadJson(signalPayloadJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.signalPayloadJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(AUTOMATION_EXECUTION_SIGNAL_PAYLOAD_JSON, errorMessage);
		}
	}

	/**
	 * Uses the same staged check as the signal payload, applied to the document parameters through
	 * isValidParametersJson.
	 */
	private void validateParametersJson(ActionParametersMap params, ErrorCollection errorCollection) {
		final String parametersJson = params.getString(AUTOMATION_EXECUTION_PARAMETERS_JSON);
		if (StringUtils.isBlank(parametersJson)) {
			return;
		}
		if (containsBambooVariables(parametersJson)) {
			return;
		}
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(parametersJson, AUTOMATION_EXECUTION_PARAMETERS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}
		final ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidParametersJson(parametersJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.parametersJson.errorInvalidJson",
				"Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(AUTOMATION_EXECUTION_PARAMETERS_JSON, errorMessage);
		}
	}

	/**
	 * Skipped entirely unless the submitted target type is TargetMaps, so leftover target maps
	 * JSON raises no error while Targets is selected; generateTaskConfigMap then drops that field.
	 */
	private void validateTargetMapsJson(ActionParametersMap params, final ErrorCollection errorCollection) {
		final String targetType = params.getString(AUTOMATION_EXECUTION_TARGET_TYPE);
		if (!AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGET_MAPS.equals(targetType)) {
			return;
		}
		final String targetMapsJson = params.getString(AUTOMATION_EXECUTION_TARGET_MAPS_JSON);
		if (StringUtils.isBlank(targetMapsJson)) {
			return;
		}
		if (containsBambooVariables(targetMapsJson)) {
			return;
		}
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(targetMapsJson, AUTOMATION_EXECUTION_TARGET_MAPS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}
		final ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidTargetMapsJson(targetMapsJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetMapsJson.errorInvalidJson",
				"Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(AUTOMATION_EXECUTION_TARGET_MAPS_JSON, errorMessage);
		}
	}

	/**
	 * Target locations are checked under either target type, because this field is not tied to the
	 * selection.
	 */
	private void validateTargetLocationsJson(ActionParametersMap params, final ErrorCollection errorCollection) {
		final String targetLocationsJson = params.getString(AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON);
		if (StringUtils.isBlank(targetLocationsJson)) {
			return;
		}
		if (containsBambooVariables(targetLocationsJson)) {
			return;
		}
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(targetLocationsJson, AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}
		final ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidTargetLocationsJson(targetLocationsJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetLocationsJson.errorInvalidJson",
				"Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(AUTOMATION_EXECUTION_TARGET_LOCATIONS_JSON, errorMessage);
		}
	}

	/**
	 * Together with validateTargetParameterName, this requires targets JSON and target parameter
	 * name to be given together or not at all. This half handles a name with no JSON and marks
	 * both fields so the form highlights each. For example, name "InstanceId" with empty JSON
	 * marks both fields and skips the JSON parse.
	 */
	private void validateTargetsJson(ActionParametersMap params, final ErrorCollection errorCollection) {
		final String targetType = params.getString(AUTOMATION_EXECUTION_TARGET_TYPE);
		if (!AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS.equals(targetType)) {
			return;
		}
		final String targetParameterName = params.getString(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME);
		final String targetsJson = params.getString(AUTOMATION_EXECUTION_TARGETS_JSON);
		if (StringUtils.isNotBlank(targetParameterName) && StringUtils.isBlank(targetsJson)) {
			final String errorMessage = getI18nBean()
				.getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetsJsonAndParameters.errorRequired");
			errorCollection.addError(AUTOMATION_EXECUTION_TARGETS_JSON, errorMessage);
			errorCollection.addError(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME, errorMessage);
			return;
		}
		if (StringUtils.isBlank(targetsJson)) {
			return;
		}
		if (containsBambooVariables(targetsJson)) {
			return;
		}
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(targetsJson, AUTOMATION_EXECUTION_TARGETS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}
		final ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidTargetsJson(targetsJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetsJson.errorInvalidJson",
				"Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(AUTOMATION_EXECUTION_TARGETS_JSON, errorMessage);
		}
	}

	/**
	 * This is the mirror half: JSON with no name marks both fields. Only one half's condition can
	 * be true for a given input, so the pair error is added once per field, never twice.
	 */
	private void validateTargetParameterName(ActionParametersMap params, final ErrorCollection errorCollection) {
		final String targetType = params.getString(AUTOMATION_EXECUTION_TARGET_TYPE);
		if (!AUTOMATION_EXECUTION_TARGET_TYPE_OPTION_TARGETS.equals(targetType)) {
			return;
		}
		final String targetParameterName = params.getString(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME);
		final String targetsJson = params.getString(AUTOMATION_EXECUTION_TARGETS_JSON);
		if (StringUtils.isNotBlank(targetsJson) && StringUtils.isBlank(targetParameterName)) {
			final String errorMessage = getI18nBean()
				.getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetsJsonAndParameters.errorRequired");
			errorCollection.addError(AUTOMATION_EXECUTION_TARGETS_JSON, errorMessage);
			errorCollection.addError(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME, errorMessage);
			return;
		}
		if (StringUtils.isBlank(targetParameterName)) {
			return;
		}
		if (containsBambooVariables(targetParameterName)) {
			return;
		}
		if (!SystemsManagerWrapper.isValidDocumentName(targetParameterName)) {
			// reuses the document name validation
			errorCollection.addError(AUTOMATION_EXECUTION_TARGET_PARAMETER_NAME,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.targetParameterName.error"));
		}
	}

	/**
	 * Unlike the other fields, the timeout is required. Variables are checked first, so
	 * "${bamboo.timeout}" passes before the blank test, a blank value is an error, and anything
	 * else must be accepted by tryParsePositiveIntegerAllowingZero.
	 */
	private void validateWaitForTargetStatusTimeout(ActionParametersMap params, final ErrorCollection errorCollection) {
		final String waitForTargetStatusTimeout = params.getString(WAIT_FOR_TARGET_STATUS_TIMEOUT);
		if (containsBambooVariables(waitForTargetStatusTimeout)) {
			return;
		}
		if (StringUtils.isBlank(waitForTargetStatusTimeout)) {
			errorCollection.addError(WAIT_FOR_TARGET_STATUS_TIMEOUT, getI18nBean()
				.getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.waitForTargetStatusTimeout.errorInvalidInteger"));
			return;
		}
		// The parsed value is discarded because only acceptance matters here, and any exception
		// from parsing becomes the same invalid-integer error used for blank input.
		try {
			tryParsePositiveIntegerAllowingZero(waitForTargetStatusTimeout);
		}
		catch (Exception e) {
			errorCollection.addError(WAIT_FOR_TARGET_STATUS_TIMEOUT, getI18nBean()
				.getText("net.brataro.atlassian.bamboo.taws.systemsmanager.automationexecution.waitForTargetStatusTimeout.errorInvalidInteger"));
		}
	}

}
