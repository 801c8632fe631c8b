/*
 * Defines the form fields, actions and per-action validation for the Elastic Beanstalk application
 * task, whose constants the task class reads back from the saved configuration. validate picks the
 * action, falling back to a hidden field when the visible one is absent, then checks only the
 * fields that action uses. Any field holding Bamboo variables skips its format check, since its
 * value is known only at run time. Lifecycle JSON is accepted either as a config source reference
 * or as inline JSON, checked in that order.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalk;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ElasticBeanstalkApplicationTaskConfigurator extends AWSTaskConfigurator {

    /**
     * These keys are also read by the task class through these same constants, so both classes
     * always agree on them.
     */
    public static final String APPLICATION_NAME = "applicationName";
    public static final String APPLICATION_DESCRIPTION = "applicationDescription";
    public static final String APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON = "applicationResourceLifecycleConfigJson";

    /**
     * Fields this configurator adds to the parent's set in getFieldCollection; the flag literals
     * here must match the keys execute passes to getAsBoolean.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of(
            "resourceAction",
            "updateIfExists",
            "createIfNotExists",
            "resourceRegion",
            APPLICATION_NAME,
            APPLICATION_DESCRIPTION,
            APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON
    );

    /**
     * Action values are compared with equals in both classes; each is paired with its label in
     * ACTION_MAP.
     */
    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create Application";

    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Application";

    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Application";

    public static final String UPDATE_RESOURCE_LIFECYCLE_ACTION = "UpdateResourceLifecycle";
    private static final String UPDATE_RESOURCE_LIFECYCLE_ACTION_LABEL = "Update Resource Lifecycle";

    private static final Map<String, String> ACTION_MAP = Map.of(
            CREATE_ACTION, CREATE_ACTION_LABEL,
            UPDATE_ACTION, UPDATE_ACTION_LABEL,
            DELETE_ACTION, DELETE_ACTION_LABEL,
            UPDATE_RESOURCE_LIFECYCLE_ACTION, UPDATE_RESOURCE_LIFECYCLE_ACTION_LABEL
    );

    public static final String DEFAULT_ACTION = CREATE_ACTION;

    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context) {
        super.populateContextForCreate(context);
    }

    @Override
    public void validate(final @NotNull ActionParametersMap params,
                         final @NotNull ErrorCollection errorCollection) {
        super.validate(params, errorCollection);
        // The hidden parameter is consulted only when the visible one is missing entirely (null),
        // not when it is an empty string.
        String resourceAction = params.getString("resourceAction");
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }
        // Lifecycle JSON is optional on create (isRequired false) but required for the lifecycle
        // action; a null or unknown action adds no errors here.
        if (CREATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateApplicationDescription(params, errorCollection);
            validateApplicationResourceLifecycleConfigJson(params, errorCollection, false);
        }
        else if (UPDATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateApplicationDescription(params, errorCollection);
        }
        else if (DELETE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
        }
        else if (UPDATE_RESOURCE_LIFECYCLE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateApplicationResourceLifecycleConfigJson(params, errorCollection, true);
        }
    }

    private void validateApplicationName(final ActionParametersMap params,
                                         final ErrorCollection errorCollection) {
        String applicationName = params.getString(APPLICATION_NAME);
        // A value containing Bamboo variables is resolved only at run time, so the format check is
        // skipped for it.
        if (!containsBambooVariables(applicationName)) {
            if (!ElasticBeanstalk.isValidApplicationName(applicationName)) {
                errorCollection.addError(APPLICATION_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.applicationName.error"));
            }
        }
    }

    private void validateApplicationDescription(final ActionParametersMap params,
                                                final ErrorCollection errorCollection) {
        String applicationDescription = params.getString(APPLICATION_DESCRIPTION);
        if (!containsBambooVariables(applicationDescription)) {
            if (!ElasticBeanstalk.isValidApplicationDescription(applicationDescription)) {
                errorCollection.addError(APPLICATION_DESCRIPTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.applicationDescription.error"));
            }
        }
    }

    private void validateApplicationResourceLifecycleConfigJson(final ActionParametersMap params,
                                                                final ErrorCollection errorCollection,
                                                                final boolean isRequired) {
        String applicationResourceLifecycleConfigJson = params.getString(APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON);
        // Blank covers null, empty and whitespace-only input.
        if (StringUtils.isBlank(applicationResourceLifecycleConfigJson)) {
            if (isRequired) {
                errorCollection.addError(APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.applicationResourceLifecycleConfigJson.errorMissing"));
            }
            return; // no need for further checks if field left blank
        }

        if (containsBambooVariables(applicationResourceLifecycleConfigJson)) {
            return; // skip validation for content given via variables, as variable will not have content yet
        }

        // handle potential (existing) config source for input content
        boolean isConfigSourceUrl = validateConfigSourceGeneric(applicationResourceLifecycleConfigJson, APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON, errorCollection);
        if (isConfigSourceUrl) {
            return; // finish checking if it's a proper config source URL
        }

        // treat input content as inline JSON
        ValidationResultWrapper validationResultWrapper = ElasticBeanstalk.isValidApplicationResourceLifecycleConfigJson(applicationResourceLifecycleConfigJson);
        // Only reached for non-blank inline content that is not a config source; the validator's
        // message is included in the error text.
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.applicationResourceLifecycleConfigJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON, errorMessage);
        }
    }

    @Override
    protected Set<String> getFieldCollection() {
        // Adds to the set returned by the parent, which therefore has to be mutable; the immutable
        // FIELD_COLLECTION is only read from.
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
        // Offers only the regions AWS.getRegionMap returns for the elasticbeanstalk service key.
        return AWS.getRegionMap("elasticbeanstalk");
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern("TODO");
    }

}
