/*
 * Validates the Bamboo task form for creating and deleting EBS snapshots and for growing and
 * pruning snapshot backup sets, and tells the inherited configurator which form fields, action
 * labels and volume ID pattern to use. validate always runs the inherited checks first, then picks
 * the checks for the chosen action. Every check adds its messages to one shared ErrorCollection,
 * so a single submission can flag several fields at once. Values that hold Bamboo variables skip
 * the format checks.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Bamboo Task AWS EBS Snapshot Configurator
 */
public class EBSSnapshotTaskConfigurator extends AWSBackupTaskConfigurator {

    /**
     * Regex fragments for volume and snapshot IDs, each a prefix followed by one or more word
     * characters, so "vol-0a1b" fits and a bare "vol-" does not; they are always wrapped by
     * createMultipleMatchPattern before use.
     */
    private static String RESOURCE_ID_PATTERN = "vol-\\w+";
    private static String SNAPSHOT_ID_PATTERN = "snap-\\w+";

    /**
     * Form parameter keys, public so other classes can read the same snapshot fields by name.
     */
    public static final String SNAPSHOT_ID = "snapshotId";
    public static final String SNAPSHOT_FILTER_JSON = "snapshotFilterJson";
    public static final String SNAPSHOT_DESCRIPTION = "snapshotDescription";
    public static final String SNAPSHOT_TAGS = "snapshotTags";

    /**
     * Field names this configurator adds to the inherited set; Set.of throws when the class loads
     * if a name appears twice, so a new constant must not repeat an existing entry.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", "resourceRegion", "resourceId",
            "filterJson", SNAPSHOT_ID, SNAPSHOT_FILTER_JSON, SNAPSHOT_DESCRIPTION, SNAPSHOT_TAGS, "backupSet",
            "backupRetention", "ignoreEmptyResourceFilterResult");

    private static final String CREATE_STANDARD_ACTION_LABEL = "Create Snapshot(s)";
    private static final String DELETE_STANDARD_ACTION_LABEL = "Delete Snapshot(s)";
    private static final String BACKUP_ACTION_LABEL = "Grow & Prune Snapshot Backup Set";
    private static final String CREATE_ACTION_LABEL = "Grow Snapshot Backup Set";
    private static final String DELETE_ACTION_LABEL = "Prune Snapshot Backup Set";

    /**
     * Maps each resourceAction value that validate tests to its display label; Map.of is immutable
     * and rejects duplicate keys.
     */
    private static final Map<String, String> ACTION_MAP = Map.of("CreateStandard", CREATE_STANDARD_ACTION_LABEL,
            "DeleteStandard", DELETE_STANDARD_ACTION_LABEL, "Backup", BACKUP_ACTION_LABEL, "Create",
            CREATE_ACTION_LABEL, "Delete", DELETE_ACTION_LABEL);

    /**
     * An action value that matches no branch, or a missing one, adds no errors beyond those from
     * super.validate.
     */
    @Override
    public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {

        super.validate(params, errorCollection);

        String resourceAction = params.getString("resourceAction");
        // When the visible resourceAction field is absent, the value comes from
        // resourceActionHidden; if both are null, no branch below matches.
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }

        // The either-or check runs first, and the format checks pass blank values, so with both
        // fields blank the only errors are the pair from validateResourceIdOrFilterJson; with
        // resourceId "vol-1" and no filter, only the ID format is checked.
        if ("CreateStandard".equals(resourceAction)) {
            this.validateResourceIdOrFilterJson(params, errorCollection);
            this.validateFilterJson(params, errorCollection);
            this.validateResourceId(params, errorCollection);

            this.validateDescription(params, errorCollection);
            this.validateSnapshotTags(params, errorCollection);
        } else if ("DeleteStandard".equals(resourceAction)) {
            this.validateSnapshotIdOrFilterJson(params, errorCollection);
            this.validateSnapshotFilterJson(params, errorCollection);
            this.validateSnapshotId(params, errorCollection);
        } else if ("Create".equals(resourceAction)) {
            // Grow checks the backup set without a retention, while Backup and Delete also check
            // backupRetention; none of the backup branches requires an ID or a filter.
            this.validateBackupSet(params, errorCollection);
            this.validateFilterJson(params, errorCollection);
            this.validateResourceId(params, errorCollection);
        } else if ("Backup".equals(resourceAction)) {
            this.validateBackupSet(params, errorCollection);
            this.validateBackupRetention(params, errorCollection);
            this.validateFilterJson(params, errorCollection);
            this.validateResourceId(params, errorCollection);
        } else if ("Delete".equals(resourceAction)) {
            this.validateBackupSet(params, errorCollection);
            this.validateBackupRetention(params, errorCollection);
            this.validateFilterJson(params, errorCollection);
            this.validateResourceId(params, errorCollection);
        }
    }

    /**
     * The set returned by super is extended in place and returned, which needs it to be mutable;
     * FIELD_COLLECTION is immutable, so its names are copied into that set.
     */
    @Override
    protected Set<String> getFieldCollection() {
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }

    @Override
    protected Map<String, String> getActionMap() {
        return ACTION_MAP;
    }

    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
    }

    /**
     * A blank resourceId passes; a non-blank one that fails the match against getResourceIdPattern
     * gets the volume-ID error on the resourceId field.
     */
    private void validateResourceId(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString("resourceId");
        if (!StringUtils.isBlank(resourceIdValue)
                && !matchesPatternIgnoringVariables(resourceIdValue, this.getResourceIdPattern())) {
            errorCollection.addError("resourceId",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.volumeId.error"));
        }
    }

    private void validateSnapshotId(ActionParametersMap params, ErrorCollection errorCollection) {

        String snapshotIdValue = params.getString(SNAPSHOT_ID);
        if (!StringUtils.isBlank(snapshotIdValue) && !matchesPatternIgnoringVariables(snapshotIdValue,
                createMultipleMatchPattern(SNAPSHOT_ID_PATTERN))) {
            errorCollection.addError(SNAPSHOT_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.snapshotId.error"));
        }
    }

    /**
     * Blank text and text holding Bamboo variables return without an error, so only literal
     * descriptions reach EC2.isValidDescription.
     */
    private void validateDescription(ActionParametersMap params, ErrorCollection errorCollection) {

        String description = params.getString(SNAPSHOT_DESCRIPTION);
        if (StringUtils.isBlank(description)) {
            return;
        }

        if (containsBambooVariables(description)) {
            return;
        }

        if (!EC2.isValidDescription(description)) {
            errorCollection.addError(SNAPSHOT_DESCRIPTION, getI18nBean()
                    .getText("net.brataro.atlassian.bamboo.taws.ec2.snapshotDescription.error"));
        }
    }

    /**
     * A blank value or one holding Bamboo variables is not checked. When
     * validateConfigSourceGeneric returns true, the value counts as a config source, JSON parsing
     * is skipped, and any error comes from that method through the shared ErrorCollection.
     * Otherwise EC2.isValidFilterJson decides, and its message fills {0} in the fallback "Invalid
     * JSON: {0}" text.
     */
    private void validateSnapshotFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String snapshotFilterJson = params.getString(SNAPSHOT_FILTER_JSON);
        if (!StringUtils.isBlank(snapshotFilterJson) && !containsBambooVariables(snapshotFilterJson)) {
            boolean isConfigSourceUrl = this.validateConfigSourceGeneric(snapshotFilterJson, SNAPSHOT_FILTER_JSON,
                    errorCollection);
            if (isConfigSourceUrl) {
                return;
            }

            ValidationResultWrapper validationResultWrapper = EC2.isValidFilterJson(snapshotFilterJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.ec2.snapshotFilterJson.error", "Invalid JSON: {0}",
                        validationResultWrapper.getMessage());
                errorCollection.addError(SNAPSHOT_FILTER_JSON, errorMessage);
            }
        }
    }

    /**
     * Hands off to the inherited tag check, giving it the snapshot tags field and its own message
     * key.
     */
    private void validateSnapshotTags(ActionParametersMap params, ErrorCollection errorCollection) {

        this.validateResourceTags(params, errorCollection, SNAPSHOT_TAGS,
                "net.brataro.atlassian.bamboo.taws.ec2.snapshotTags.errorInvalidJson");
    }

    /**
     * Needs at least one of resourceId and filterJson; when both are blank, the same message goes
     * on both fields so each one shows it.
     */
    private void validateResourceIdOrFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString("resourceId");
        String filterJson = params.getString("filterJson");
        if (StringUtils.isBlank(resourceIdValue) && StringUtils.isBlank(filterJson)) {
            errorCollection.addError("resourceId",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.volumeIdOrFilterJson.error"));
            errorCollection.addError("filterJson",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.volumeIdOrFilterJson.error"));
        }
    }

    /**
     * Applies the same either-or rule for deletion, to snapshotId and snapshotFilterJson.
     */
    private void validateSnapshotIdOrFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString(SNAPSHOT_ID);
        String filterJson = params.getString(SNAPSHOT_FILTER_JSON);
        if (StringUtils.isBlank(resourceIdValue) && StringUtils.isBlank(filterJson)) {
            errorCollection.addError(SNAPSHOT_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.snapshotIdOrFilterJson.error"));
            errorCollection.addError(SNAPSHOT_FILTER_JSON,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.snapshotIdOrFilterJson.error"));
        }
    }
}
