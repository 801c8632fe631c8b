/*
 * Configures a Bamboo task that works on AWS Systems Manager parameters. It fills the create and
 * edit form context, validates the submitted fields for the chosen action, and strips the saved
 * config down to the keys that action uses. The shared flow lives in AWSTaskConfigurator; this
 * subclass supplies the action map, region map, default action, resource-id pattern and extra
 * field names through its hook overrides. Each validator skips values that containsBambooVariables
 * flags. Otherwise it hands the format check to SystemsManagerWrapper and files any error under
 * the field's own key, so the message appears next to that field.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.SystemsManagerWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.ssm.model.ParameterTier;

public class SystemsManagerParameterTaskConfigurator extends AWSTaskConfigurator {

	/**
	 * These key strings are shared by the form context, the submitted ActionParametersMap and the
	 * stored task config, so renaming one breaks the link between all three.
	 */
	public static final String PARAMETER_ALLOWED_PATTERN = "parameterAllowedPattern";
	public static final String PARAMETER_DESCRIPTION = "parameterDescription";
	public static final String PARAMETER_KEY_ID = "parameterKeyId";
	public static final String PARAMETER_LABELS_JSON = "parameterLabelsJson";
	public static final String PARAMETER_NAME = "parameterName";
	public static final String PARAMETER_OVERWRITE = "parameterOverwrite";
	public static final String PARAMETER_TIER = "parameterTier";
	public static final String PARAMETER_TIER_OPTIONS = "parameterTierOptions";

	/**
	 * The tier used whenever none has been chosen or stored: the string form of
	 * ParameterTier.STANDARD.
	 */
	public static final String PARAMETER_TIER_DEFAULT = ParameterTier.STANDARD.toString();

	public static final String PARAMETER_TYPE = "parameterType";
	public static final String PARAMETER_TYPE_OPTIONS = "parameterTypeOptions";
	public static final String PARAMETER_VALUE = "parameterValue";
	public static final String PARAMETER_VERSION = "parameterVersion";
	public static final String PARAMETER_WITH_DECRYPTION = "parameterWithDecryption";

	/**
	 * Merged into the superclass field set by getFieldCollection. The "resourceAction",
	 * "resourceRegion" and "doNotFailIfNotExists" entries are literals, so they must match the
	 * keys used elsewhere character for character.
	 */
	private static final Set<String> FIELD_COLLECTION = Set.of(
		"resourceAction",
		"resourceRegion",
		PARAMETER_ALLOWED_PATTERN,
		PARAMETER_DESCRIPTION,
		PARAMETER_KEY_ID,
		PARAMETER_LABELS_JSON,
		PARAMETER_NAME,
		PARAMETER_OVERWRITE,
		PARAMETER_TIER,
		PARAMETER_TYPE,
		PARAMETER_VALUE,
		PARAMETER_VERSION,
		PARAMETER_WITH_DECRYPTION,
		"doNotFailIfNotExists"
	);

	public static final String GET_PARAMETER_ACTION = "GetParameter";
	private static final String GET_PARAMETER_ACTION_LABEL = "Get Parameter";
	public static final String PUT_PARAMETER_ACTION = "PutParameter";
	private static final String PUT_PARAMETER_ACTION_LABEL = "Put (Create or Update) Parameter";
	public static final String DELETE_PARAMETER_ACTION = "DeleteParameter";
	private static final String DELETE_PARAMETER_ACTION_LABEL = "Delete Parameter";
	public static final String LABEL_PARAMETER_VERSION_ACTION = "LabelParameterVersion";
	private static final String LABEL_PARAMETER_VERSION_ACTION_LABEL = "Label Parameter Version";
	/**
	 * Maps each action id to its label. Map.of builds an immutable map and throws at class load if
	 * two actions share an id.
	 */
	private static final Map<String, String> ACTION_MAP = Map.of(
		GET_PARAMETER_ACTION, GET_PARAMETER_ACTION_LABEL,
		PUT_PARAMETER_ACTION, PUT_PARAMETER_ACTION_LABEL,
		DELETE_PARAMETER_ACTION, DELETE_PARAMETER_ACTION_LABEL,
		LABEL_PARAMETER_VERSION_ACTION, LABEL_PARAMETER_VERSION_ACTION_LABEL
	);

	public static final String DEFAULT_ACTION = GET_PARAMETER_ACTION;

	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context) {
		super.populateContextForCreate(context);

		// Pre-selects the standard tier on a new task so the tier select never starts empty.
		context.put(PARAMETER_TIER, PARAMETER_TIER_DEFAULT);

		//Hide the Advanced Section
		context.put("collapseAdvancedSection", true);
	}

	/**
	 * getOrDefault only covers a missing key; a key that is present but mapped to null still
	 * returns null, hence the explicit null check. A non-String value would fail the cast with
	 * ClassCastException.
	 */
	private boolean isAdvancedParameterTierSelected(final Map<String, Object> context) {
		String selectedTier = (String) context.getOrDefault(PARAMETER_TIER, PARAMETER_TIER_DEFAULT);

		if (null == selectedTier) {
			return false;
		} else {
			return selectedTier.equals(ParameterTier.ADVANCED.toString());
		}
	}

	@Override
	public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
		super.populateContextForEdit(context, taskDefinition);

		//Hide the Advanced Section
		context.put("collapseAdvancedSection", true);

		// Fills a missing or null tier before the check below, so an old task saved without a tier
		// opens as standard with the section collapsed.
		if (!context.containsKey(PARAMETER_TIER) || null == context.get(PARAMETER_TIER)) {
			context.put(PARAMETER_TIER, PARAMETER_TIER_DEFAULT);
		}

		//Unless the field is Advanced
		if (this.isAdvancedParameterTierSelected(context)) {
			// An advanced tier expands the section so its settings stay visible while editing.
			context.put("collapseAdvancedSection", false);
		}
	}

	@Override
	protected void populateContextForEditAndCreate(final Map<String, Object> context) {
		super.populateContextForEditAndCreate(context);

		// Option maps for the type and tier selects come from the wrapper, which also judges
		// whether submitted type and tier values are valid.
		context.put(PARAMETER_TYPE_OPTIONS, SystemsManagerWrapper.getParameterTypeSelectMap());
		context.put(PARAMETER_TIER_OPTIONS, SystemsManagerWrapper.getParameterTierSelectMap());
	}

	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		super.validate(params, errorCollection);

		String resourceAction = params.getString("resourceAction");

		// When "resourceAction" is absent, the value posted under "resourceActionHidden" decides
		// which checks run.
		if (null == resourceAction) {
			resourceAction = params.getString("resourceActionHidden");
		}

		// A null or unrecognised action matches no branch, so only the superclass checks run.
		if (GET_PARAMETER_ACTION.equals(resourceAction)) {
			this.validateParameterName(params, errorCollection);
		} else if (PUT_PARAMETER_ACTION.equals(resourceAction)) {
			this.validateParameterAllowedPattern(params, errorCollection);
			this.validateParameterDescription(params, errorCollection);
			this.validateParameterKeyId(params, errorCollection);
			// Put checks the name with its own rule and reports it under a separate "errorPut"
			// message, unlike Get, Delete and Label.
			this.validateParameterNamePut(params, errorCollection);
			this.validateParameterTier(params, errorCollection);
			this.validateParameterType(params, errorCollection);
			this.validateParameterValue(params, errorCollection);
		} else if (DELETE_PARAMETER_ACTION.equals(resourceAction)) {
			this.validateParameterName(params, errorCollection);
		} else if (LABEL_PARAMETER_VERSION_ACTION.equals(resourceAction)) {
			this.validateParameterName(params, errorCollection);
			this.validateParameterVersion(params, errorCollection);
			this.validateParameterLabelsJson(params, errorCollection);
		}
	}

	@Override
	protected Set<String> getFieldCollection() {
		// The set from the superclass is changed in place, so it must be mutable, or addAll throws
		// UnsupportedOperationException.
		final Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);
		return fieldCollection;
	}

	@Override
	protected Map<String, String> getActionMap() {
		return ACTION_MAP;
	}

	@Override
	protected Map<String, String> getRegionMap() {
		// Regions come from the AWS helper, filtered by the Systems Manager service abbreviation.
		return AWS.getRegionMap(SystemsManagerWrapper.getServiceAbbreviation());
	}

	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	@Override
	protected String getResourceIdPattern() {
		// Accepts one or more letters, digits, underscores, dots, slashes or hyphens. For example,
		// "/app/db-url" matches, but "my param" fails on the space.
		return "[a-zA-Z0-9_./\\-]+";
	}

	@NotNull
	@Override
	public Map<String, String> generateTaskConfigMap(@NotNull ActionParametersMap params, @Nullable TaskDefinition previousTaskDefinition) {
		final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		// The action is read from the config built by the superclass, not from the raw params.
		final String action = config.get("resourceAction");

		// Get keeps name, description, version, labels and the decryption flag, and drops the
		// write-only fields and the not-exists flag.
		if (GET_PARAMETER_ACTION.equals(action)) {
			config.remove(PARAMETER_ALLOWED_PATTERN);
			config.remove(PARAMETER_KEY_ID);
			config.remove(PARAMETER_OVERWRITE);
			config.remove(PARAMETER_TIER);
			config.remove(PARAMETER_TYPE);
			config.remove(PARAMETER_VALUE);
			config.remove("doNotFailIfNotExists");
		} else if (PUT_PARAMETER_ACTION.equals(action)) {
			config.remove("doNotFailIfNotExists");
		} else if (DELETE_PARAMETER_ACTION.equals(action)) {
			config.remove(PARAMETER_ALLOWED_PATTERN);
			config.remove(PARAMETER_KEY_ID);
			config.remove(PARAMETER_OVERWRITE);
			config.remove(PARAMETER_TIER);
			config.remove(PARAMETER_TYPE);
			config.remove(PARAMETER_VALUE);
			config.remove(PARAMETER_WITH_DECRYPTION);
		}

		return config;
	}

	/**
	 * The allowed pattern is optional: blank input passes without error.
	 */
	private void validateParameterAllowedPattern(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterAllowedPattern = params.getString(PARAMETER_ALLOWED_PATTERN);

		if (StringUtils.isBlank(parameterAllowedPattern)) {
			return;
		}

		if (containsBambooVariables(parameterAllowedPattern)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterAllowedPattern(parameterAllowedPattern)) {
			errorCollection.addError(PARAMETER_ALLOWED_PATTERN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterAllowedPattern.error"));
		}
	}

	/**
	 * The description is optional; blank passes.
	 */
	private void validateParameterDescription(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterDescription = params.getString(PARAMETER_DESCRIPTION);

		if (StringUtils.isBlank(parameterDescription)) {
			return;
		}

		if (containsBambooVariables(parameterDescription)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterDescription(parameterDescription)) {
			errorCollection.addError(PARAMETER_DESCRIPTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterDescription.error"));
		}
	}

	/**
	 * The key id is optional; blank passes, so the key id is only checked when one is given.
	 */
	private void validateParameterKeyId(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterKeyId = params.getString(PARAMETER_KEY_ID);

		if (StringUtils.isBlank(parameterKeyId)) {
			return;
		}

		if (containsBambooVariables(parameterKeyId)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterKeyId(parameterKeyId)) {
			errorCollection.addError(PARAMETER_KEY_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterKeyId.error"));
		}
	}

	/**
	 * There is no blank check here, so an empty or null name goes straight to
	 * isValidParameterName, which alone decides whether it is rejected.
	 */
	private void validateParameterName(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterName = params.getString(PARAMETER_NAME);

		if (containsBambooVariables(parameterName)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterName(parameterName)) {
			errorCollection.addError(PARAMETER_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterName.error"));
		}
	}

	private void validateParameterNamePut(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterName = params.getString(PARAMETER_NAME);

		if (containsBambooVariables(parameterName)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterNamePut(parameterName)) {
			errorCollection.addError(PARAMETER_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterName.errorPut"));
		}
	}

	/**
	 * Like type and value, the tier has no blank check, so a missing tier on Put reaches the
	 * wrapper's check unfiltered.
	 */
	private void validateParameterTier(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterTier = params.getString(PARAMETER_TIER);

		if (containsBambooVariables(parameterTier)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterTier(parameterTier)) {
			errorCollection.addError(PARAMETER_TIER, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterTier.error"));
		}
	}

	private void validateParameterType(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterType = params.getString(PARAMETER_TYPE);

		if (containsBambooVariables(parameterType)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterType(parameterType)) {
			errorCollection.addError(PARAMETER_TYPE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterType.error"));
		}
	}

	private void validateParameterValue(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterValue = params.getString(PARAMETER_VALUE);

		if (containsBambooVariables(parameterValue)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterValue(parameterValue)) {
			errorCollection.addError(PARAMETER_VALUE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterValue.error"));
		}
	}

	/**
	 * The version is optional; blank passes, so only a given version is checked.
	 */
	private void validateParameterVersion(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterVersion = params.getString(PARAMETER_VERSION);

		if (StringUtils.isBlank(parameterVersion)) {
			return;
		}

		if (containsBambooVariables(parameterVersion)) {
			return;
		}

		if (!SystemsManagerWrapper.isValidParameterVersion(parameterVersion)) {
			errorCollection.addError(PARAMETER_VERSION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterVersion.error"));
		}
	}

	/**
	 * Labels are required for LabelParameterVersion: blank input adds the required error and
	 * stops, so no JSON errors pile up behind it.
	 */
	private void validateParameterLabelsJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String parameterLabelsJson = params.getString(PARAMETER_LABELS_JSON);

		if (StringUtils.isBlank(parameterLabelsJson)) {
			errorCollection.addError(PARAMETER_LABELS_JSON, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterLabelsJson.errorRequired"));
			return;
		}

		if (containsBambooVariables(parameterLabelsJson)) {
			return;
		}

		// If this reports the value as a config source URL, the JSON checks below are skipped. Any
		// errors it added stay in the collection.
		boolean isConfigSourceUrl = validateConfigSourceGeneric(parameterLabelsJson, PARAMETER_LABELS_JSON, errorCollection);

		if (isConfigSourceUrl) {
			return;
		}

		ValidationResultWrapper validationResultWrapper = SystemsManagerWrapper.isValidParameterLabelsJson(parameterLabelsJson);

		if (!validationResultWrapper.isValid()) {
			// The wrapper's message fills {0}. The second argument is the fallback text used when
			// the i18n key has no translation.
			final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterLabelsJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
			errorCollection.addError(PARAMETER_LABELS_JSON, errorMessage);
			return;
		}

		// Parsing happens only after the JSON check above has passed.
		final List<String> parsedLabels = SystemsManagerWrapper.parseParameterLabelsJson(parameterLabelsJson);

		// Every invalid label adds its own error under the same field, so two bad labels produce
		// two messages rather than one.
		for (String parameterLabel : parsedLabels) {
			if (!SystemsManagerWrapper.isValidParameterLabel(parameterLabel)) {
				errorCollection.addError(PARAMETER_LABELS_JSON, getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.systemsmanager.parameter.parameterLabelsJson.errorSingleLabel",
					"The label {0} is not valid", parameterLabel));
			}
		}
	}
}
