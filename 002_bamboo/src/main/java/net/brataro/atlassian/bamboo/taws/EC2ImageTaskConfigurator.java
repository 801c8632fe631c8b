/*
 * Validates the Bamboo task form for creating and deleting EC2 images (AMIs) and for growing and
 * pruning image backup sets, and supplies the field names, action labels and instance ID pattern
 * that the inherited configurator uses. On create it also presets the noReboot option after the
 * inherited defaults are in place. validate always runs the inherited checks, then picks checks by
 * resourceAction, all adding to one ErrorCollection. Values with Bamboo variables skip the format
 * checks, except in the filter JSON, where such a value skips every check.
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
 * Bamboo Task AWS EC2 Image Configurator
 */
public class EC2ImageTaskConfigurator extends AWSBackupTaskConfigurator {

    /**
     * Instance IDs are the source resource and AMI IDs are the targets for deletion; each is a
     * prefix plus word characters, such as "i-0abc" or "ami-12", wrapped by
     * createMultipleMatchPattern before matching.
     */
    private static String RESOURCE_ID_PATTERN = "i-\\w+";
    private static String IMAGE_ID_PATTERN = "ami-\\w+";

    public static final String IMAGE_ID = "imageId";
    public static final String IMAGE_FILTER_JSON = "imageFilterJson";
    public static final String IMAGE_NAME = "imageName";
    public static final String IMAGE_DESCRIPTION = "imageDescription";
    public static final String IMAGE_TAGS = "imageTags";
    /**
     * Key for the reboot option; it is both a form field and a context entry preset on create.
     */
    public static final String NO_REBOOT = "noReboot";

    /**
     * Set.of fails when the class loads if any name repeats, so a new field constant must be
     * distinct from these.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", "resourceRegion", "resourceId",
            "filterJson", IMAGE_ID, IMAGE_FILTER_JSON, IMAGE_NAME, IMAGE_DESCRIPTION, IMAGE_TAGS, "backupSet",
            "backupRetention", NO_REBOOT, "ignoreEmptyResourceFilterResult");

    /**
     * noReboot defaults to the inherited OPTION_FALSE value.
     */
    public static final String DEFAULT_NO_REBOOT = EC2ImageTaskConfigurator.OPTION_FALSE;

    private static final String CREATE_STANDARD_ACTION_LABEL = "Create Image(s)";
    private static final String DELETE_STANDARD_ACTION_LABEL = "Delete Image(s)";
    private static final String BACKUP_ACTION_LABEL = "Grow & Prune Image Backup Set";
    private static final String CREATE_ACTION_LABEL = "Grow Image Backup Set";
    private static final String DELETE_ACTION_LABEL = "Prune Image Backup Set";

    /**
     * Keys must match the action strings compared in validate; Map.of rejects duplicate keys.
     */
    private static final Map<String, String> ACTION_MAP = Map.of("CreateStandard", CREATE_STANDARD_ACTION_LABEL,
            "DeleteStandard", DELETE_STANDARD_ACTION_LABEL, "Backup", BACKUP_ACTION_LABEL, "Create",
            CREATE_ACTION_LABEL, "Delete", DELETE_ACTION_LABEL);

    /**
     * super runs first, so the put below replaces any noReboot value it may have placed in the
     * context.
     */
    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context) {

        super.populateContextForCreate(context);

        context.put(NO_REBOOT, DEFAULT_NO_REBOOT);
    }

    @Override
    public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {

        super.validate(params, errorCollection);

        // The hidden field is read only when resourceAction is null; if neither field matches a
        // branch, only the inherited checks apply.
        String resourceAction = params.getString("resourceAction");
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }

        // Image creation needs an instance ID or a filter. The name is then checked even when it
        // is blank, while the description and tags are optional, so a form with only resourceId
        // "i-1" can still fail on imageName.
        if ("CreateStandard".equals(resourceAction)) {
            this.validateResourceIdOrFilterJson(params, errorCollection);
            this.validateFilterJson(params, errorCollection);
            this.validateResourceId(params, errorCollection);

            this.validateImageName(params, errorCollection);
            this.validateImageDescription(params, errorCollection);
            this.validateImageTags(params, errorCollection);
        } else if ("DeleteStandard".equals(resourceAction)) {
            // Deletion targets images by AMI ID or by an image filter, not by the instance fields
            // used above.
            this.validateImageIdOrFilterJson(params, errorCollection);
            this.validateImageFilterJson(params, errorCollection);
            this.validateImageId(params, errorCollection);
        } else if ("Create".equals(resourceAction)) {
            // Backup actions never require an ID or a filter here; retention is checked only for
            // Backup and Delete.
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
     * Extends the set returned by super in place, which must therefore be mutable; the immutable
     * FIELD_COLLECTION is copied into it.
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

    /**
     * Used by validateResourceId, so source IDs must fit the instance pattern.
     */
    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
    }

    /**
     * Blank passes; a non-blank resourceId that fails the pattern gets the instance-ID error.
     */
    private void validateResourceId(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString("resourceId");
        if (!StringUtils.isBlank(resourceIdValue)
                && !matchesPatternIgnoringVariables(resourceIdValue, this.getResourceIdPattern())) {
            errorCollection.addError("resourceId",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.instanceId.error"));
        }
    }

    /**
     * Unlike resourceId, the AMI pattern is built here on each call rather than through an
     * overridable getter.
     */
    private void validateImageId(ActionParametersMap params, ErrorCollection errorCollection) {

        String imageIdValue = params.getString(IMAGE_ID);
        if (!StringUtils.isBlank(imageIdValue)
                && !matchesPatternIgnoringVariables(imageIdValue, createMultipleMatchPattern(IMAGE_ID_PATTERN))) {
            errorCollection.addError(IMAGE_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.imageId.error"));
        }
    }

    /**
     * Returns quietly for blank values or values with Bamboo variables. When
     * validateConfigSourceGeneric reports a config source, JSON parsing is skipped and that method
     * records any errors itself. Otherwise the text must pass EC2.isValidFilterJson, whose message
     * fills {0} of the fallback "Invalid JSON: {0}".
     */
    private void validateImageFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String imageFilterJson = params.getString(IMAGE_FILTER_JSON);
        if (!StringUtils.isBlank(imageFilterJson) && !containsBambooVariables(imageFilterJson)) {
            boolean isConfigSourceUrl = this.validateConfigSourceGeneric(imageFilterJson, IMAGE_FILTER_JSON,
                    errorCollection);
            if (isConfigSourceUrl) {
                return;
            }

            ValidationResultWrapper validationResultWrapper = EC2.isValidFilterJson(imageFilterJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.ec2.imageFilterJson.error", "Invalid JSON: {0}",
                        validationResultWrapper.getMessage());
                errorCollection.addError(IMAGE_FILTER_JSON, errorMessage);
            }
        }
    }

    /**
     * Unlike the description, a blank or missing name is not skipped, so it goes straight to
     * EC2.isValidImageName, and that check alone decides whether it is accepted; only a name
     * holding Bamboo variables is exempt.
     */
    private void validateImageName(ActionParametersMap params, ErrorCollection errorCollection) {

        String imageName = params.getString(IMAGE_NAME);
        if (containsBambooVariables(imageName)) {
            return;
        }

        if (!EC2.isValidImageName(imageName)) {
            errorCollection.addError(IMAGE_NAME,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.imageName.error"));
        }
    }

    /**
     * Optional text: blank or variable-bearing descriptions return early, and only literal text is
     * tested by EC2.isValidDescription.
     */
    private void validateImageDescription(ActionParametersMap params, ErrorCollection errorCollection) {

        String description = params.getString(IMAGE_DESCRIPTION);
        if (StringUtils.isBlank(description)) {
            return;
        }

        if (containsBambooVariables(description)) {
            return;
        }

        if (!EC2.isValidDescription(description)) {
            errorCollection.addError(IMAGE_DESCRIPTION, getI18nBean()
                    .getText("net.brataro.atlassian.bamboo.taws.ec2.imageDescription.error"));
        }
    }

    /**
     * Uses the inherited tag check on the image tags field with the image-specific invalid JSON
     * message key.
     */
    private void validateImageTags(ActionParametersMap params, ErrorCollection errorCollection) {

        this.validateResourceTags(params, errorCollection, IMAGE_TAGS,
                "net.brataro.atlassian.bamboo.taws.ec2.imageTags.errorInvalidJson");
    }

    /**
     * When both resourceId and filterJson are blank, the same instance-or-filter message is put on
     * both fields; one non-blank value is enough to pass.
     */
    private void validateResourceIdOrFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString("resourceId");
        String filterJson = params.getString("filterJson");
        if (StringUtils.isBlank(resourceIdValue) && StringUtils.isBlank(filterJson)) {
            errorCollection.addError("resourceId",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.instanceIdOrFilterJson.error"));
            errorCollection.addError("filterJson",
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.instanceIdOrFilterJson.error"));
        }
    }

    /**
     * Applies the same either-or rule for image deletion, to imageId and imageFilterJson.
     */
    private void validateImageIdOrFilterJson(ActionParametersMap params, ErrorCollection errorCollection) {

        String resourceIdValue = params.getString(IMAGE_ID);
        String filterJson = params.getString(IMAGE_FILTER_JSON);
        if (StringUtils.isBlank(resourceIdValue) && StringUtils.isBlank(filterJson)) {
            errorCollection.addError(IMAGE_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.imageIdOrFilterJson.error"));
            errorCollection.addError(IMAGE_FILTER_JSON,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.imageIdOrFilterJson.error"));
        }
    }
}
