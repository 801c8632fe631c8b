/*
 * Adds backup-task form handling on top of AWSTaskConfigurator: EC2 regions, a default action,
 * default form values, and field checks for retention, backup set and filter JSON. The constants
 * name the form and configuration keys and the action identifiers. Create and edit screens default
 * the ignore-empty-filter flag differently, and the edit default mirrors
 * AWSBackupTask.getIgnoreEmptyResourceFilterResult. The protected validate helpers each add
 * errors, keyed by their field name, to the given ErrorCollection.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AWSBackupTaskConfigurator extends AWSTaskConfigurator {

	public static final String RESOURCE_ID = "resourceId";
	public static final String FILTER_JSON = "filterJson";
	public static final String BACKUP_RETENTION = "backupRetention";
	/**
	 * Defaults are strings because they go straight into the form context; retention starts at one
	 * snapshot.
	 */
	public static final String DEFAULT_BACKUP_RETENTION = "1";
	public static final String BACKUP_SET = "backupSet";
	public static final String DEFAULT_BACKUP_SET = "default";

	public static final String COMBINED_BACKUP_ACTION = "Backup";
	public static final String CREATE_BACKUP_ACTION = "Create";
	public static final String DELETE_BACKUP_ACTION = "Delete";

	public static final String CREATE_STANDARD_ACTION = "CreateStandard";
	public static final String DELETE_STANDARD_ACTION = "DeleteStandard";
	
	public static final String DEFAULT_ACTION = CREATE_STANDARD_ACTION;

	@Override
	protected Map<String, String> getRegionMap() {
		// Region choices come from AWS.getRegionMap for the 'ec2' service key.
		return AWS.getRegionMap("ec2");
	}

	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	@Override
	public void populateContextForCreate(@NotNull Map<String, Object> context) {
		super.populateContextForCreate(context);

		context.put(BACKUP_SET, DEFAULT_BACKUP_SET);
		context.put(BACKUP_RETENTION, DEFAULT_BACKUP_RETENTION);
		// New tasks default the flag to OPTION_FALSE, while edit applies OPTION_TRUE when a saved
		// configuration lacks it.
		context.put("ignoreEmptyResourceFilterResult", OPTION_FALSE);
	}

	@Override
	public void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition) {
		// Runs before the check below, so that check fills in only a key the parent left missing
		// or null and never overwrites a loaded value.
		super.populateContextForEdit(context, taskDefinition);

		// provide blanket protection against any empty "old" configurations being loaded
		if (!context.containsKey("ignoreEmptyResourceFilterResult") || null==context.get("ignoreEmptyResourceFilterResult"))
			context.put("ignoreEmptyResourceFilterResult", OPTION_TRUE);
	}

	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		super.validate(params, errorCollection);
	}

	protected void validateBackupRetention(final ActionParametersMap params, final ErrorCollection errorCollection) throws NumberFormatException {
		// backup retention should be a number
		String backupRetentionValue = params.getString(BACKUP_RETENTION);
		// Blank input and anything tryParsePositiveInteger rejects share one error message. Values
		// containing Bamboo variables are accepted unchecked because they resolve only at run
		// time.
		if (StringUtils.isBlank(backupRetentionValue)) {
			errorCollection.addError(BACKUP_RETENTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.backupRetention.error"));
		}
		else
			if (containsBambooVariables(backupRetentionValue)) {
				// potentially valid
			}
			else
				try {
					tryParsePositiveInteger(backupRetentionValue);
				} catch(Exception e) {
					errorCollection.addError(BACKUP_RETENTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.backupRetention.error"));
				}
	}

	protected void validateBackupSet(final ActionParametersMap params, final ErrorCollection errorCollection) {
		// backup set should not be empty
		String backupSet = params.getString(BACKUP_SET);
		// Uses isEmpty rather than isBlank, so a value of only spaces passes this check.
		if (StringUtils.isEmpty(backupSet)) {
			errorCollection.addError(BACKUP_SET, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.backupSet.error"));
		}
	}

	/**
	 * Only text that is neither blank nor contains Bamboo variables is checked. When
	 * validateConfigSourceGeneric, which also receives the error collection, reports a config
	 * source URL, the inline JSON parse is skipped.
	 */
	protected void validateFilterJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		String filterJson = params.getString(FILTER_JSON);
		// blank filter JSON is valid
		if (!StringUtils.isBlank(filterJson))
			if (containsBambooVariables(filterJson)) {
				// potentially valid
			}
			else {
				// check for a config source URL first
				boolean isConfigSourceUrl = validateConfigSourceGeneric(filterJson, FILTER_JSON, errorCollection);
				// if appropriate, handle with URL protocol instead of inline
				if (isConfigSourceUrl)
					return;

				// also get message back from parser for display
				net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper validationResultWrapper = EC2.isValidFilterJson(filterJson);
				if (!validationResultWrapper.isValid()) {
					// The parser's message fills the {0} placeholder, and 'Invalid JSON: {0}' is
					// the fallback text for the i18n key.
					String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.filterJson.error", "Invalid JSON: {0}", validationResultWrapper.getMessage());
					errorCollection.addError(FILTER_JSON, errorMessage);
				}
			}
	}

}
