/*
 * Configures and validates a Bamboo task that creates, updates or deletes a CodeDeploy deployment
 * group. validate runs the base checks first, then picks a set of field checks from the submitted
 * action. Each field check adds a keyed message to the shared ErrorCollection rather than stopping
 * early, so one submission can report several problems. Values containing Bamboo variables are
 * never checked here. The overridden getters supply this task's field keys, action labels, default
 * action and CodeDeploy regions to the base configurator.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.CodeDeploy;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Field name constants are public so other classes can read the same configuration keys that this
 * class validates.
 */
public class CodeDeployDeploymentGroupTaskConfigurator extends AWSTaskConfigurator {
    public static final String APPLICATION_NAME = "applicationName";
    public static final String DEPLOYMENT_GROUP_NAME = "deploymentGroupName";
    public static final String NEW_DEPLOYMENT_GROUP_NAME = "newDeploymentGroupName";
    public static final String DEPLOYMENT_CONFIG_NAME = "deploymentConfigName";
    public static final String AUTO_SCALING_GROUPS_JSON = "autoScalingGroupsJson";
    public static final String EC2_TAG_FILTERS_JSON = "ec2TagFiltersJson";
    public static final String TRIGGER_CONFIG_JSON = "triggerConfigJson";
    public static final String SERVICE_ROLE_ARN = "serviceRoleArn";

    /**
     * Set.of gives an immutable set and throws at class initialisation if any key appears twice.
     * This set holds every key this task keeps, including the two shared action and region keys.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", "resourceRegion",
            APPLICATION_NAME, DEPLOYMENT_GROUP_NAME, NEW_DEPLOYMENT_GROUP_NAME, DEPLOYMENT_CONFIG_NAME,
            AUTO_SCALING_GROUPS_JSON, EC2_TAG_FILTERS_JSON, TRIGGER_CONFIG_JSON, SERVICE_ROLE_ARN);

    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create Deployment Group";
    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Deployment Group";
    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Deployment Group";

    /**
     * Keys are the stored action values compared in validate; values are the labels paired with
     * them.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(CREATE_ACTION, CREATE_ACTION_LABEL,
            UPDATE_ACTION, UPDATE_ACTION_LABEL,
            DELETE_ACTION, DELETE_ACTION_LABEL);

    /**
     * This holds the same text as CREATE_ACTION, so a new task starts on the create path.
     */
    public static final String DEFAULT_ACTION = "Create";

    @SuppressWarnings("DuplicatedCode")
    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Errors from the base class stay in the same collection, and the checks below only add to
        // it.
        super.validate(params, errorCollection);

        // Fall back to the hidden field when the action itself isn't submitted
        String resourceAction = params.getString("resourceAction");
        // If neither the action nor the hidden field is submitted, resourceAction stays null and
        // no branch below matches, so only the base checks apply.
        if (null == resourceAction)
            resourceAction = params.getString("resourceActionHidden");

        if (CREATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateDeploymentGroupName(params, errorCollection);
            validateDeploymentConfigName(params, errorCollection);
            validateAutoScalingGroups(params, errorCollection);
            validateEc2TagFilters(params, errorCollection);
            validateTriggerConfigJson(params, errorCollection);
            // A blank group or filter value passes its own check above, so this cross-field rule
            // is what enforces that at least one of the two is given.
            validateAutoScalingGroupsOrEC2TagFilters(params, errorCollection);
            validateServiceRoleArn(params, errorCollection);
        } else if (UPDATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateDeploymentGroupName(params, errorCollection);
            // Only update checks the new name, and it uses the same name rule as the existing
            // group name.
            validateNewDeploymentGroupName(params, errorCollection);
            validateDeploymentConfigName(params, errorCollection);
            validateAutoScalingGroups(params, errorCollection);
            validateEc2TagFilters(params, errorCollection);
            validateTriggerConfigJson(params, errorCollection);
            validateAutoScalingGroupsOrEC2TagFilters(params, errorCollection);
            validateServiceRoleArn(params, errorCollection);
        } else if (DELETE_ACTION.equals(resourceAction)) {
            // Delete only needs to identify the group, so the remaining fields are ignored even if
            // they hold bad values.
            validateApplicationName(params, errorCollection);
            validateDeploymentGroupName(params, errorCollection);
        }
    }

    private void validateApplicationName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String applicationName = params.getString(APPLICATION_NAME);
        // A value with Bamboo variables is only known at run time, so the name rule is skipped for
        // it.
        if (!containsBambooVariables(applicationName) && !CodeDeploy.isValidApplicationName(applicationName)) {
            errorCollection.addError(APPLICATION_NAME, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.applicationName.error"));
        }
    }

    private void validateDeploymentGroupName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String deploymentGroupName = params.getString(DEPLOYMENT_GROUP_NAME);
        if (!containsBambooVariables(deploymentGroupName) && !CodeDeploy.isValidDeploymentGroupName(deploymentGroupName)) {
            errorCollection.addError(DEPLOYMENT_GROUP_NAME, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.deploymentGroupName.error"));
        }
    }
    /**
     * This matches the group name check but reads the new-name field and files its error under
     * that key.
     */
    private void validateNewDeploymentGroupName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String deploymentGroupName = params.getString(NEW_DEPLOYMENT_GROUP_NAME);
        if (!containsBambooVariables(deploymentGroupName) && !CodeDeploy.isValidDeploymentGroupName(deploymentGroupName)) {
            errorCollection.addError(NEW_DEPLOYMENT_GROUP_NAME, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.deploymentGroupName.error"));
        }
    }
    private void validateDeploymentConfigName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String deploymentConfigName = params.getString(DEPLOYMENT_CONFIG_NAME);
        // The config name is optional. A blank value passes, and only a non-blank literal is held
        // to the name rule.
        if (!StringUtils.isBlank(deploymentConfigName) && !containsBambooVariables(deploymentConfigName) && !CodeDeploy.isValidDeploymentConfigName(deploymentConfigName)) {
            errorCollection.addError(DEPLOYMENT_CONFIG_NAME, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.deploymentConfigName.error"));
        }
    }

    private void validateServiceRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String serviceRoleArn = params.getString(SERVICE_ROLE_ARN);
        // Only the "arn:" prefix is checked. For example, "arn:x" passes, while "role/x" adds an
        // error.
        if (!containsBambooVariables(serviceRoleArn) && !serviceRoleArn.startsWith("arn:")) {
            errorCollection.addError(SERVICE_ROLE_ARN, this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.serviceRoleArn.error"));
        }
    }

    private void validateAutoScalingGroups(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String autoScalingGroupsJson = params.getString(AUTO_SCALING_GROUPS_JSON);
        // Blank values are allowed here. The separate either-or check decides whether a blank
        // value is acceptable.
        if (StringUtils.isBlank(autoScalingGroupsJson) || containsBambooVariables(autoScalingGroupsJson))
            return;

        // The helper gets the error collection, so it can record problems with a config source
        // itself. A true result ends the check before any JSON parsing.
        final boolean isConfigSourceUrl = validateConfigSourceGeneric(autoScalingGroupsJson, AUTO_SCALING_GROUPS_JSON, errorCollection);
        if (isConfigSourceUrl)
            return;

        // else it's json
        final ValidationResultWrapper validationResultWrapper = CodeDeploy.isValidAutoScalingGroupsJson(autoScalingGroupsJson);
        if (!validationResultWrapper.isValid()) {
            // The pattern's {0} slot takes the validator's message, so the user sees why parsing
            // failed.
            final String errorMessage = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.autoScalingGroupsJson.errorInvalidJson",
                    "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(AUTO_SCALING_GROUPS_JSON, errorMessage);
        }
    }

    private void validateEc2TagFilters(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String ec2TagFiltersJson = params.getString(EC2_TAG_FILTERS_JSON);
        if (StringUtils.isBlank(ec2TagFiltersJson) || containsBambooVariables(ec2TagFiltersJson))
            return;

        // This follows the same order as the group check: source URL first, then JSON validation.
        final boolean isConfigSourceUrl = validateConfigSourceGeneric(ec2TagFiltersJson, EC2_TAG_FILTERS_JSON, errorCollection);
        if (isConfigSourceUrl)
            return;

        // else it's json
        final ValidationResultWrapper validationResultWrapper = CodeDeploy.isValidEC2TagFiltersJson(ec2TagFiltersJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.ec2TagFiltersJson.errorInvalidJson",
                    "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(EC2_TAG_FILTERS_JSON, errorMessage);
        }
    }

    private void validateTriggerConfigJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String triggerConfigJson = params.getString(TRIGGER_CONFIG_JSON);
        if (StringUtils.isBlank(triggerConfigJson) || containsBambooVariables(triggerConfigJson))
            return;

        // Trigger config is optional and is not part of the group-or-filter requirement.
        final boolean isConfigSourceUrl = validateConfigSourceGeneric(triggerConfigJson, TRIGGER_CONFIG_JSON, errorCollection);
        if (isConfigSourceUrl)
            return;

        // else it's json
        final ValidationResultWrapper validationResultWrapper = CodeDeploy.isValidTriggerConfigJson(triggerConfigJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.triggerConfigJson.errorInvalidJson",
                    "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(TRIGGER_CONFIG_JSON, errorMessage);
        }
    }

    private void validateAutoScalingGroupsOrEC2TagFilters(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String autoScalingGroupsJson = params.getString(AUTO_SCALING_GROUPS_JSON);
        final String ec2TagFiltersJson = params.getString(EC2_TAG_FILTERS_JSON);
        // The check does not look at variables, so a value made only of a Bamboo variable counts
        // as present. For example, groups "" and filters " " are both blank, so the same message
        // is added under both keys and both inputs are marked.
        if (StringUtils.isBlank(autoScalingGroupsJson) && StringUtils.isBlank(ec2TagFiltersJson)) {
            final String errorMessage = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deploymentgroup.autoScalingGroupsOrEc2Filters.errorMissing");
            errorCollection.addError(AUTO_SCALING_GROUPS_JSON, errorMessage);
            errorCollection.addError(EC2_TAG_FILTERS_JSON, errorMessage);
        }
    }

    @Override
    protected Set<String> getFieldCollection() {
        // This task's keys are added to the set the base class returns. FIELD_COLLECTION cannot be
        // that target, because Set.of sets are immutable.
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
        // Only the regions listed for the "codedeploy" service are offered, not every AWS region.
        return AWS.getRegionMap("codedeploy");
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
