package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EC2InstanceTaskConfigurator extends AWSTaskConfigurator {

    /* Match with an EC2 instance ID. */
    private static String RESOURCE_ID_PATTERN = "i-\\w+";

    public static final String INSTANCE_ID = "instanceId";
    public static final String FILTER_JSON = "filterJson";
    public static final String FORCE_STOP = "forceStop";
    public static final String HIBERNATE = "hibernate";

    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", "resourceRegion", INSTANCE_ID, FILTER_JSON, FORCE_STOP, HIBERNATE, "ignoreEmptyResourceFilterResult");

    public static final String START_ACTION = "Start";
    private static final String START_ACTION_LABEL = "Start Instance(s)";
    public static final String STOP_ACTION = "Stop";
    private static final String STOP_ACTION_LABEL = "Stop Instance(s)";
    public static final String REBOOT_ACTION = "Reboot";
    private static final String REBOOT_ACTION_LABEL = "Reboot Instance(s)";

    private static final Map<String,String> ACTION_MAP = Map.of(
            START_ACTION, START_ACTION_LABEL,
            STOP_ACTION, STOP_ACTION_LABEL,
            REBOOT_ACTION, REBOOT_ACTION_LABEL);

    public static final String DEFAULT_ACTION = START_ACTION;
    public static final String DEFAULT_FORCE_STOP = OPTION_FALSE;

    // -----------------------------------------------------------------------------------------------------------------
    // override - create / edit / validate
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Provide any defaults for the choices that the user sees when he is hitting the "Add task" button on the Job
     * configuration page.
     */
    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context)
    {
        super.populateContextForCreate(context);

        context.put(FORCE_STOP, DEFAULT_FORCE_STOP);
        context.put("ignoreEmptyResourceFilterResult", OPTION_FALSE);
    }

    /**
     * Populates the webwork context for editing an existing task.
     *
     * @param context the task configuration data
     * @param taskDefinition the existing task definition
     */
    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
    {
        super.populateContextForEdit(context, taskDefinition);

        if (!context.containsKey("ignoreEmptyResourceFilterResult") || null == context.get("ignoreEmptyResourceFilterResult"))
        {
            context.put("ignoreEmptyResourceFilterResult", OPTION_FALSE);
        }
    }

    /**
     * Validate the user settings after he hits the "Save" button on the Job configuration page.
     */
    @Override
    public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        validateInstanceIdOrFilterJson(params, errorCollection);
        validateInstanceId(params, errorCollection);
        validateFilterJson(params, errorCollection);
    }

    private void validateInstanceId(ActionParametersMap params, ErrorCollection errorCollection)
    {
        String instanceIdValue = params.getString(INSTANCE_ID);

        if (!StringUtils.isBlank(instanceIdValue) && !matchesPatternIgnoringVariables(instanceIdValue, getResourceIdPattern()))
        {
            errorCollection.addError(INSTANCE_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.instanceId.error"));
        }
    }

    private void validateFilterJson(ActionParametersMap params, ErrorCollection errorCollection)
    {
        String filterJson = params.getString(FILTER_JSON);

        if (!StringUtils.isBlank(filterJson) && !containsBambooVariables(filterJson))
        {
            // Filter JSON was given and there are no Bamboo variables -> it can also be an URL (fetch JSON from server)
            boolean isConfigSourceUrl = validateConfigSourceGeneric(filterJson, FILTER_JSON, errorCollection);
            //isConfigSourceUrl = false -> source is not an URL, so we just try to parse it as JSON
            //isConfigSourceUrl = true -> either source is url that validated ok or we already added error about url validation
            //no point in continuing validation in both cases
            if (isConfigSourceUrl)
            {
                return;
            }

            ValidationResultWrapper validationResultWrapper = EC2.isValidFilterJson(filterJson);

            if (!validationResultWrapper.isValid())
            {
                String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.filterJson.error",
                                "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(FILTER_JSON, errorMessage);
            }
        }
    }

    private void validateInstanceIdOrFilterJson(ActionParametersMap params, ErrorCollection errorCollection)
    {
        String resourceIdValue = params.getString(INSTANCE_ID);
        String filterJson = params.getString(FILTER_JSON);

        if (StringUtils.isBlank(resourceIdValue) && StringUtils.isBlank(filterJson))
        {
                errorCollection.addError(INSTANCE_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.instanceIdOrFilterJson.error"));
                errorCollection.addError(FILTER_JSON, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ec2.instanceIdOrFilterJson.error"));
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Utility Methods - these override methods from {@code AWSTaskConfigurator}
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected Set<String> getFieldCollection() {
        Set<String> fieldCollection = super.getFieldCollection();

        fieldCollection.addAll(FIELD_COLLECTION);

        return fieldCollection;
    }

    @Override
    protected Map<String,String> getActionMap() {
        return ACTION_MAP;
    }

    @Override
    protected Map<String,String> getRegionMap() {
        return AWS.getRegionMap("ec2");
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
    }
}
