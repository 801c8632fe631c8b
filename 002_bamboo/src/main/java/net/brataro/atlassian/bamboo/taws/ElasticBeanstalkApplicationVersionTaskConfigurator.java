/*
 * Defines the configuration keys, action names and per-action validation for the Elastic Beanstalk
 * application-version task. The field-name constants are the keys the task reads back from its
 * configuration map. The action constants are the exact strings the task dispatches on. validate
 * runs the inherited checks and then the checks for the selected action. Format checks are skipped
 * for any value where containsBambooVariables is true. The remaining overrides give the base
 * configurator the field set, action labels, default action and region list.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalk;
import net.brataro.atlassian.bamboo.taws.aws.S3;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ElasticBeanstalkApplicationVersionTaskConfigurator extends AWSTaskConfigurator {

    // Configuration task fields
    public static final String APPLICATION_NAME = "applicationName";
    public static final String AUTO_CREATE_APPLICATION = "autoCreateApplication";
    public static final String APPLICATION_VERSION_LABEL = "applicationVersionLabel";
    public static final String APPLICATION_VERSION_DESCRIPTION = "applicationVersionDescription";
    public static final String SOURCE_BUNDLE_BUCKET = "sourceBundleBucket";
    public static final String SOURCE_BUNDLE_KEY = "sourceBundleKey";
    /**
     * Only the Delete action of the task reads this flag; no validation here touches it.
     */
    public static final String DELETE_SOURCE_BUNDLE = "deleteSourceBundle";

    // Internal fields
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction",
            "resourceRegion",
            APPLICATION_NAME,
            AUTO_CREATE_APPLICATION,
            APPLICATION_VERSION_LABEL,
            APPLICATION_VERSION_DESCRIPTION,
            SOURCE_BUNDLE_BUCKET,
            SOURCE_BUNDLE_KEY,
            DELETE_SOURCE_BUNDLE,
            "doNotFailIfAlreadyExists");

    /**
     * These values are matched with equals both in validate and in the task's dispatch, so
     * changing one changes which stored configurations are recognised.
     */
    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create Application Version";

    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Application Version";

    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Application Version";

    /**
     * Maps each action value to its display label; the map is immutable and has no defined
     * iteration order.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(CREATE_ACTION, CREATE_ACTION_LABEL,
            UPDATE_ACTION, UPDATE_ACTION_LABEL,
            DELETE_ACTION, DELETE_ACTION_LABEL);
    /**
     * Used by the base configurator when no action has been chosen yet.
     */
    public static final String DEFAULT_ACTION = CREATE_ACTION;

    /**
     * Adds nothing to the base behaviour and only delegates.
     */
    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context) {
        super.populateContextForCreate(context);
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Inherited checks always run first; the action-specific ones below only add further
        // errors.
        super.validate(params, errorCollection);

        // Depending on the resource action, validate specific parameters required for this step.
        String resourceAction = params.getString("resourceAction");
        // Falls back to the hidden field when the visible one is absent. If both are null, no
        // branch below matches and only the inherited checks apply.
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }
        // Create checks name, label, description and bundle. Update and Delete check only the
        // name, so a label given for those actions is not validated here.
        if (CREATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateApplicationVersionLabel(params, errorCollection);
            validateApplicationVersionDescription(params, errorCollection);
            validateSourceBundle(params, errorCollection);
        } else if (UPDATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
        } else if (DELETE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
        }
    }

    private void validateApplicationName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String applicationName = params.getString(APPLICATION_NAME);
        // A value for which containsBambooVariables is true is accepted as is; only literal values
        // go through the name format check.
        if (!containsBambooVariables(applicationName) && !ElasticBeanstalk.isValidApplicationName(applicationName)) {
            errorCollection.addError(APPLICATION_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws." + APPLICATION_NAME + ".error"));
        }
    }

    private void validateApplicationVersionLabel(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String applicationVersionLabel = params.getString(APPLICATION_VERSION_LABEL);
        // The required check and the format check are independent, so an empty label can collect
        // two messages if the format check also rejects it.
        if (StringUtils.isEmpty(applicationVersionLabel)) {
            errorCollection.addError(APPLICATION_VERSION_LABEL, getI18nBean().getText("net.brataro.atlassian.bamboo.taws." + APPLICATION_VERSION_LABEL + ".errorRequired"));
        }
        if (!containsBambooVariables(applicationVersionLabel) && !ElasticBeanstalk.isValidApplicationVersionLabel(applicationVersionLabel)) {
            errorCollection.addError(APPLICATION_VERSION_LABEL, getI18nBean().getText("net.brataro.atlassian.bamboo.taws." + APPLICATION_VERSION_LABEL + ".errorInvalid"));
        }
    }

    private void validateApplicationVersionDescription(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String applicationVersionDescription = params.getString(APPLICATION_VERSION_DESCRIPTION);
        // There is no required check here, so whether an empty description passes depends only on
        // the format check.
        if (!containsBambooVariables(applicationVersionDescription) && !ElasticBeanstalk.isValidApplicationVersionDescription(applicationVersionDescription)) {
            errorCollection.addError(APPLICATION_VERSION_DESCRIPTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws." + APPLICATION_VERSION_DESCRIPTION + ".error"));
        }
    }

    private void validateSourceBundle(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String bucketName = params.getString(SOURCE_BUNDLE_BUCKET);
        final String objectKey = params.getString(SOURCE_BUNDLE_KEY);

        // Both empty means no bundle, matching the task, which also sends none in that case. If
        // either is given, both are checked, so a lone bucket or lone key is judged by the S3
        // validators.
        if (StringUtils.isEmpty(bucketName) && StringUtils.isEmpty(objectKey)) {
            // nothing to do here
            return;
        } else {
            if (!containsBambooVariables(bucketName) && !S3.isValidBucketName(bucketName)) {
                errorCollection.addError(SOURCE_BUNDLE_BUCKET, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.sourceBundle.bucket.error"));
            }
            if (!containsBambooVariables(objectKey) && !S3.isValidObjectKey(objectKey)) {
                errorCollection.addError(SOURCE_BUNDLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.sourceBundle.key.error"));
            }
        }
    }

    @Override
    protected Set<String> getFieldCollection() {
        // Adds this task's fields, including the optional doNotFailIfAlreadyExists, to the set
        // returned by the base class and returns that same set.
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
        // Restricts the region choices to those listed for the "elasticbeanstalk" service.
        return AWS.getRegionMap("elasticbeanstalk");
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    /**
     * Defines the matching pattern to validate the resource id for uniqueness.
     *
     * @return A regex pattern.
     */
    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(
                "TODO");
    }
}
