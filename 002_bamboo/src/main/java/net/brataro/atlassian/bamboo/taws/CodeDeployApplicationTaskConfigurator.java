/*
 * Provides the configuration form for the CodeDeploy application task: the field keys the task
 * reads, the Create, Update and Delete actions with their labels, and their validation. validate
 * runs the superclass checks, then the name checks the chosen action needs. Every action needs a
 * valid application name, and Update also needs a valid new name. Names holding Bamboo variables
 * skip the format check. The superclass builds the form from the field set, action map, default
 * action and region map returned here.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.CodeDeploy;

import org.jetbrains.annotations.NotNull;

/**
 * This class fulfils all of the requirements of a specialized task configurator for our AWS CodeDeploy tasks,
 * including:
 * <p><ul>
 *      <li>This class returns a static map of task actions.
 *      <li>This class returns a projected static map of regions.
 *      <li>This class returns a regular expression against which returned ARNs can be validated (if any).
 * </ul>
 */
public class CodeDeployApplicationTaskConfigurator extends AWSTaskConfigurator {


    /**
     * Available fields for various configuration options.
     */
    public static final String APPLICATION_NAME = "applicationName";
    /**
     * Read by the task only for the Update action, as the name to rename the application to.
     */
    public static final String NEW_APPLICATION_NAME = "newApplicationName";


    /**
     * To solve a form alternative issue, we keep this metadata about valid fields for each action.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction",
                                                               "resourceRegion",
                                                               APPLICATION_NAME,
                                                               NEW_APPLICATION_NAME);


    /**
     * Available AWS actions supported by this task configurator's user interface.
     */
    public static final String CREATE_ACTION = "Create";
    /**
     * The display labels are fixed English text; the keys are what the task matches on.
     */
    private static final String CREATE_ACTION_LABEL = "Create Application";      // TODO i18n
    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Application";      // TODO i18n
    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Application";      // TODO i18n
    /**
     * Map.of rejects duplicate keys when the class loads and keeps no fixed iteration order.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(CREATE_ACTION, CREATE_ACTION_LABEL,
                                                                 UPDATE_ACTION, UPDATE_ACTION_LABEL,
                                                                 DELETE_ACTION, DELETE_ACTION_LABEL);
    /**
     * Returned by getDefaultAction, so it must stay a key of ACTION_MAP.
     */
    public static final String DEFAULT_ACTION = CREATE_ACTION;


    /**
     * Perform additional validation and return an error collection if any errors were found.  Note that task
     * configuration fields common to nearly all tasks in this utility pack's namespace are handled by the superclass
     * implementation.
     *
     * @param  params           the task's raw parameter map (as entered in the Bamboo UI)
     * @param  errorCollection  the error collection to add any validation errors to
     */
    @Override public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Runs first so the common fields are checked whatever action is chosen.
        super.validate(params, errorCollection);

        // validate additional fields
        String resourceAction = params.getString("resourceAction");
        // A null action means the select field was not submitted. Without this fallback, none of
        // the name checks below would run.
        if (null == resourceAction) {
            // fall back to the hidden field when the action select field is not submitted
            resourceAction = params.getString("resourceActionHidden");
        }
        // A missing or unknown action gets no name checks beyond those of the superclass.
        if (CREATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
        } else if (UPDATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            // Update checks both names: the current one to find the application, and the new one
            // it will be renamed to.
            validateNewApplicationName(params, errorCollection);
        } else if (DELETE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
        }
    }

    /**
     * Reports the error against APPLICATION_NAME, so it shows next to that field. Whether a
     * literal value is accepted is decided by CodeDeploy.isValidApplicationName.
     */
    private void validateApplicationName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String applicationName = params.getString(APPLICATION_NAME);
        if (!containsBambooVariables(applicationName)) {
            if (!CodeDeploy.isValidApplicationName(applicationName)) { errorCollection.addError(APPLICATION_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.applicationName.error")); }
        }
    }

    /**
     * Uses the same name rule and message as the current name, but reports the error against
     * NEW_APPLICATION_NAME.
     */
    private void validateNewApplicationName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String newApplicationName = params.getString(NEW_APPLICATION_NAME);
        if (!containsBambooVariables(newApplicationName)) {
            if (!CodeDeploy.isValidApplicationName(newApplicationName)) { errorCollection.addError(NEW_APPLICATION_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.applicationName.error")); }
        }
    }


    /**
     * Adds this task's field keys to the set from the superclass. This requires that set to be
     * mutable; Set.of on its own would throw on addAll.
     */
    @Override protected Set<String> getFieldCollection() {
        final Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }


    /**
     * Returns map for fulfilling required interface method with custom action types.
     *
     * @return  map of actions to their labels
     */
    @Override protected Map<String, String> getActionMap() {
        return ACTION_MAP;
    }


    /**
     * Returns map for fulfilling required interface method with common regions.
     *
     * @return  map of region codes and labels
     */
    @Override protected Map<String, String> getRegionMap() {
        // Limits the region choices to those AWS.getRegionMap lists for the "codedeploy" key.
        return AWS.getRegionMap("codedeploy");
    }


    /**
     * Returns the first available action as the default.
     *
     * @return  the default action
     */
    @Override protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }


    /**
     * This method returns a regular expression against which returned ARNs for this resource type can be validated.
     *
     * @return  arn pattern
     */
    @Override protected String getResourceIdPattern() {
        return createMultipleMatchPattern("TODO");
    }


}
