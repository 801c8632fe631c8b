/*
 * Defines the Bamboo configuration form for the OpsWorks deployment task. It holds the field keys
 * that the task reads back, the two actions with their labels, and the command choices offered in
 * the form. validate finds the action, falling back to a hidden field, and runs per-field checks.
 * Those checks skip values that contain Bamboo variables, and the optional fields also skip blank
 * values. generateTaskConfigMap drops the app ID for stack commands. The overridden hooks give the
 * shared AWS configurator this task's fields, actions, default action and OpsWorks regions.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSOpsWorksWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpsWorksDeploymentTaskConfigurator extends AWSTaskConfigurator
{
    /**
     * Configuration keys shared with OpsWorksDeploymentTask, which reads the saved values through
     * these same constants.
     */
    public static final String APP_ID = "appId";
    public static final String APP_COMMAND = "appCommand";
    /**
     * Context keys for the option lists shown in the form; they are not in FIELD_COLLECTION and
     * are not stored as task settings.
     */
    public static final String APP_COMMAND_OPTIONS = "appCommandOptions";
    public static final String STACK_COMMAND = "stackCommand";
    public static final String STACK_COMMAND_OPTIONS = "stackCommandOptions";


    public static final String COMMAND_ARGS_JSON = "commandArgsJson";
    public static final String COMMENT = "comment";
    public static final String CUSTOM_JSON = "customJson";
    public static final String INSTANCE_IDS = "instanceIds";
    public static final String STACK_ID = "stackId";


    /**
     * The task's own stored fields, added to the superclass set by getFieldCollection. A new field
     * needs adding here as well as to the form.
     */
    private static final Set<String> FIELD_COLLECTION = ImmutableSet.<String>builder().add(
            "resourceAction",
            "resourceRegion",
            APP_ID,
            APP_COMMAND,
            STACK_COMMAND,
            COMMAND_ARGS_JSON,
            COMMENT,
            CUSTOM_JSON,
            INSTANCE_IDS,
            STACK_ID)
            .build();

    /**
     * Action identifiers are compared by exact string match both in validate and in
     * OpsWorksDeploymentTask.execute, so renaming one breaks both.
     */
    public static final String RUN_APP_COMMAND_ACTION = "RunAppCommand";
    private static final String RUN_APP_COMMAND_ACTION_LABEL = "Run App Command";
    public static final String RUN_STACK_COMMAND_ACTION = "RunStackCommand";
    private static final String RUN_STACK_COMMAND_ACTION_LABEL = "Run Stack Command";
    /**
     * ImmutableMap keeps insertion order, so "Run App Command" is listed before "Run Stack
     * Command".
     */
    private static final Map<String, String> ACTION_MAP = ImmutableMap.<String, String>builder()
            .put(RUN_APP_COMMAND_ACTION, RUN_APP_COMMAND_ACTION_LABEL)
            .put(RUN_STACK_COMMAND_ACTION, RUN_STACK_COMMAND_ACTION_LABEL)
            .build();

    public static final String DEFAULT_ACTION = RUN_APP_COMMAND_ACTION;


    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context)
    {
        super.populateContextForCreate(context);
    }

    @Override
    public void populateContextForEditAndCreate(final Map<String, Object> context)
    {
        // Both command option maps are put into the context on create and on edit, whichever
        // action is selected, so the form can switch actions without a reload.
        super.populateContextForEditAndCreate(context);
        context.put(APP_COMMAND_OPTIONS, AWSOpsWorksWrapper.APP_COMMAND_OPTIONS);
        context.put(STACK_COMMAND_OPTIONS, AWSOpsWorksWrapper.STACK_COMMAND_OPTIONS);
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        String resourceAction = params.getString("resourceAction");
        // Falls back to the hidden field when the visible action parameter is missing from the
        // request.
        if (null == resourceAction)
        {
            // this is sent to the server on request validation
            resourceAction = params.getString("resourceActionHidden");
        }

        // With a null or unknown action, only the superclass checks run.
        if (RUN_APP_COMMAND_ACTION.equals(resourceAction))
        {
            // App mode requires a valid app ID and stack ID; stack mode below skips the app ID
            // check because that value is removed on save.
            validateAppId(params, errorCollection);
            validateAppCommand(params, errorCollection);
            this.validateCommandArgs(params, errorCollection);
            this.validateComment(params, errorCollection);
            this.validateCustomJson(params, errorCollection);
            this.validateInstanceIds(params, errorCollection);
            this.validateStackId(params, errorCollection);
        }
        else if (RUN_STACK_COMMAND_ACTION.equals(resourceAction))
        {
            validateStackCommand(params, errorCollection);
            this.validateCommandArgs(params, errorCollection);
            this.validateComment(params, errorCollection);
            this.validateCustomJson(params, errorCollection);
            this.validateInstanceIds(params, errorCollection);
            this.validateStackId(params, errorCollection);
        }
    }

    private void validateAppId(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String appId = params.getString(APP_ID);
        // Unlike the optional fields, a blank app ID is not skipped here but passed to
        // isValidAppId.
        if (!this.containsBambooVariables(appId) && !AWSOpsWorksWrapper.isValidAppId(appId))
        {
            errorCollection.addError(APP_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.appId.error"));
        }
    }

    private void validateAppCommand(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String appCommand = params.getString(APP_COMMAND);
        // The command must be a key of the same option map that populateContextForEditAndCreate
        // offers, so a value posted outside the list is rejected.
        if (StringUtils.isBlank(appCommand) || !AWSOpsWorksWrapper.APP_COMMAND_OPTIONS.containsKey(appCommand))
        {
            errorCollection.addError(APP_COMMAND, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.appCommand.error"));
        }
    }

    private void validateStackCommand(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String stackCommand = params.getString(STACK_COMMAND);
        if (StringUtils.isBlank(stackCommand) || !AWSOpsWorksWrapper.STACK_COMMAND_OPTIONS.containsKey(stackCommand))
        {
            errorCollection.addError(STACK_COMMAND, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.stackCommand.error"));
        }
    }

    private void validateCommandArgs(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String commandArgsJson = params.getString(COMMAND_ARGS_JSON);
        if (StringUtils.isBlank(commandArgsJson))
        {
            return;
        }
        else if (!this.containsBambooVariables(commandArgsJson))
        {
            // validateConfigSourceGeneric returns true when the value is a config source
            // reference; it then handles that case itself and the inline JSON check is skipped.
            boolean isConfigSourceUrl = this.validateConfigSourceGeneric(commandArgsJson, COMMAND_ARGS_JSON, errorCollection);
            if (isConfigSourceUrl)
            {
                return;
            }

            // Command args use the OpsWorks-specific args check, while custom JSON below uses only
            // the generic AWS.isValidJson.
            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidDeploymentCommandArgsJson(commandArgsJson);
            if (!validationResultWrapper.isValid())
            {
                // The fallback text "Invalid JSON: {0}" applies when the i18n key has no
                // translation, with the parser's message filling {0}.
                final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.commandArgsJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(COMMAND_ARGS_JSON, errorMessage);
            }
        }
    }

    private void validateComment(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String comment = params.getString(COMMENT);
        if (StringUtils.isBlank(comment))
        {
            return;
        }
        else if (!this.containsBambooVariables(comment) && !AWSOpsWorksWrapper.isValidComment(comment))
        {
            errorCollection.addError(COMMENT, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.comment.error"));
        }
    }

    private void validateCustomJson(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String customJson = params.getString(CUSTOM_JSON);
        if (StringUtils.isBlank(customJson))
        {
            return;
        }
        else if (!this.containsBambooVariables(customJson))
        {
            boolean isConfigSourceUrl = this.validateConfigSourceGeneric(customJson, CUSTOM_JSON, errorCollection);
            if (isConfigSourceUrl)
            {
                return;
            }

            // Same flow as the command args: skipped when variables are present, handed off when
            // it is a config source reference, otherwise parsed as JSON.
            ValidationResultWrapper validationResultWrapper = AWS.isValidJson(customJson);
            if (!validationResultWrapper.isValid())
            {
                final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.customJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(CUSTOM_JSON, errorMessage);
            }
        }
    }

    private void validateInstanceIds(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String instanceIds = params.getString(INSTANCE_IDS);
        if (StringUtils.isBlank(instanceIds))
        {
            return;
        }
        else if (!this.containsBambooVariables(instanceIds) && !AWSOpsWorksWrapper.isValidInstanceIdCsv(instanceIds))
        {
            errorCollection.addError(INSTANCE_IDS, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.instanceIds.error"));
        }
    }

    private void validateStackId(ActionParametersMap params, ErrorCollection errorCollection)
    {
        final String stackId = params.getString(STACK_ID);
        // The stack ID is required by both actions; an empty value reaches isValidStackId because
        // no blank check comes first.
        if (!this.containsBambooVariables(stackId) && !AWSOpsWorksWrapper.isValidStackId(stackId))
        {
            errorCollection.addError(STACK_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.deployment.stackId.error"));
        }
    }

    @Override
    protected Set<String> getFieldCollection()
    {
        // Adds to the set returned by the superclass, so that set must be modifiable.
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(OpsWorksDeploymentTaskConfigurator.FIELD_COLLECTION);
        return fieldCollection;
    }

    @Override
    protected Map<String, String> getActionMap()
    {
        return OpsWorksDeploymentTaskConfigurator.ACTION_MAP;
    }

    @Override
    protected Map<String, String> getRegionMap()
    {
        // Limits the region picker to regions where the "opsworks" service is offered.
        return AWS.getRegionMap("opsworks");
    }

    @Override
    protected String getDefaultAction()
    {
        return OpsWorksDeploymentTaskConfigurator.DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern()
    {
        // Used in dynamic action fields
        return this.createMultipleMatchPattern("TODO");
    }

    @NotNull
    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
    {
        // Starts from the superclass map, which holds every submitted field, including any app ID
        // left over from an earlier app-command setup.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        final String action = config.get("resourceAction");
        // Removing APP_ID keeps stack-command configs from storing a stale app ID, even though the
        // task's stack path never reads it.
        if (RUN_STACK_COMMAND_ACTION.equals(action))
        {
            // This is a stack command but appId was supplied, ignore it
            config.remove(APP_ID);
        }

        return config;
    }
}
