/*
 * Supplies the Bamboo configuration form for App Runner service actions: the field keys the task
 * stores, the three actions with their labels, and their validation. When a new task is created
 * the wait timeout is seeded with its default. On save, validate runs the superclass checks, works
 * out the submitted action, and for each known action checks the service ARN and the wait timeout.
 * Values that hold Bamboo variables skip the format checks. The superclass builds and stores the
 * form from the field set, action map, region map and default action returned here.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.AppRunnerWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Task configurator for AWS App Runner service actions.
 */
public class AppRunnerServiceTaskConfigurator extends AWSTaskConfigurator {


    /**
     * ARN of the App Runner service to act on.
     */
    public static final String SERVICE_ARN = "serviceArn";


    /**
     * After performing a resource action, the task waits for the service to reach a specific target status
     * before continuing.  This field defines how long to wait at most.
     */
    public static final String WAIT_FOR_TARGET_STATUS_TIMEOUT = "waitForTargetStatusTimeout";
    /**
     * Value placed into the create form by populateContextForCreate; validation accepts zero or
     * any positive integer here, so this default is one choice among many valid ones.
     */
    public static final int WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT = 600;


    /**
     * To solve a form alternative issue, we keep this metadata about valid fields for each action.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction",
                                                               "resourceRegion",
                                                               SERVICE_ARN,
                                                               WAIT_FOR_TARGET_STATUS_TIMEOUT);


    /**
     * Available AWS actions supported by this task configurator's user interface.
     */
    public static final String START_DEPLOYMENT_ACTION = "StartDeployment";
    private static final String START_DEPLOYMENT_ACTION_LABEL = "Deploy Service";      // TODO i18n
    public static final String PAUSE_SERVICE_ACTION = "PauseService";
    private static final String PAUSE_SERVICE_ACTION_LABEL = "Pause Service";      // TODO i18n
    public static final String RESUME_SERVICE_ACTION = "ResumeService";
    private static final String RESUME_SERVICE_ACTION_LABEL = "Resume Service";      // TODO i18n
    /**
     * Map.of gives an immutable map with no fixed iteration order, and it rejects duplicate keys
     * when the class loads. So two actions sharing a key would fail at startup rather than
     * silently overwrite each other.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(START_DEPLOYMENT_ACTION, START_DEPLOYMENT_ACTION_LABEL,
                                                                 PAUSE_SERVICE_ACTION, PAUSE_SERVICE_ACTION_LABEL,
                                                                 RESUME_SERVICE_ACTION, RESUME_SERVICE_ACTION_LABEL);
    /**
     * Returned by getDefaultAction, so it must stay one of the keys in ACTION_MAP.
     */
    public static final String DEFAULT_ACTION = START_DEPLOYMENT_ACTION;


    /**
     * Only runs for a new task's form. Editing an existing task shows whatever timeout was saved,
     * not this default.
     */
    @Override public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        // Put after the superclass call so this value is the one the form sees, even if the
        // superclass had used the same key.
        context.put(WAIT_FOR_TARGET_STATUS_TIMEOUT, WAIT_FOR_TARGET_STATUS_TIMEOUT_DEFAULT);
    }


    /**
     * Perform additional validation and return an error collection if any errors were found.  Note that task
     * configuration fields common to nearly all tasks in this utility pack's namespace are handled by the superclass
     * implementation.
     *
     * @param  params           the task's raw parameter map (as entered in the Bamboo UI)
     * @param  errorCollection  the error collection to add any validation errors to
     */
    @Override public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Runs first so the common fields (such as region) are checked for every action, including
        // ones this class does not recognise.
        super.validate(params, errorCollection);

        // validate additional fields
        String resourceAction = params.getString("resourceAction");
        // A null action means the select field was not submitted. Without this fallback, none of
        // the action-specific checks below would run.
        if (null == resourceAction) {
            // fall back to the hidden field when the action select field is not submitted
            resourceAction = params.getString("resourceActionHidden");
        }
        // All three actions currently need the same two checks. A missing or unknown action gets
        // no checks beyond those of the superclass.
        if (START_DEPLOYMENT_ACTION.equals(resourceAction)) {
            validateServiceArn(params, errorCollection);
            validateWaitForTargetStatusTimeout(params, errorCollection);
        } else if (PAUSE_SERVICE_ACTION.equals(resourceAction)) {
            validateServiceArn(params, errorCollection);
            validateWaitForTargetStatusTimeout(params, errorCollection);
        } else if (RESUME_SERVICE_ACTION.equals(resourceAction)) {
            validateServiceArn(params, errorCollection);
            validateWaitForTargetStatusTimeout(params, errorCollection);
        }
    }

    /**
     * Adds an error keyed by SERVICE_ARN, so the message is shown next to that field. Whether a
     * literal value is accepted is decided entirely by AppRunnerWrapper.isValidServiceArn.
     */
    private void validateServiceArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String serviceArn = params.getString(SERVICE_ARN);
        // A value holding Bamboo variables is only known once resolved, so its format is not
        // checked at save time.
        if (!containsBambooVariables(serviceArn)) {
            if (!AppRunnerWrapper.isValidServiceArn(serviceArn)) { errorCollection.addError(SERVICE_ARN,
                                                                                                             getI18nBean().getText("net.brataro.atlassian.bamboo.taws.apprunner.serviceArn.error")); }
        }
    }

    /**
     * Accepts zero or a positive integer given as text. A value holding Bamboo variables is
     * accepted as is.
     */
    private void validateWaitForTargetStatusTimeout(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String waitForTargetStatusTimeout = params.getString(WAIT_FOR_TARGET_STATUS_TIMEOUT);
        if (containsBambooVariables(waitForTargetStatusTimeout)) { return; }
        if (StringUtils.isBlank(waitForTargetStatusTimeout)) {
            errorCollection.addError(WAIT_FOR_TARGET_STATUS_TIMEOUT, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.apprunner.operation.waitForTargetStatusTimeout.errorInvalidInteger"));
            return;
        }
        try {
            // The parsed value is discarded; only whether parsing throws matters. For example,
            // "600" and "0" pass, while "-5" or "abc" lead to the error below.
            tryParsePositiveIntegerAllowingZero(waitForTargetStatusTimeout);
        } catch (Exception e) {
            errorCollection.addError(WAIT_FOR_TARGET_STATUS_TIMEOUT,
                                     getI18nBean().getText("net.brataro.atlassian.bamboo.taws.apprunner.operation.waitForTargetStatusTimeout.errorInvalidInteger"));
        }
    }


    /**
     * Adds this task's field keys to the set returned by the superclass. This requires that set to
     * be mutable; Set.of on its own would throw on addAll.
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
        // Limits the region choices to those AWS.getRegionMap lists for the "apprunner" key.
        return AWS.getRegionMap("apprunner");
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
