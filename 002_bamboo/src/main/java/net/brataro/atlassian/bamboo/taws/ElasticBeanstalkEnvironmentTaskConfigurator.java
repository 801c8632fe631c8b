/*
 * Backs the settings form of a Bamboo task that creates, updates, rebuilds, restarts, swaps or
 * terminates Elastic Beanstalk environments. Bamboo fills the form context through the populate
 * methods, checks submitted parameters in validate, and turns them into the stored configuration
 * in generateTaskConfigMap. Each override calls AWSTaskConfigurator first and then adds or
 * corrects the keys of this task. The environment tier reaches the form as a string index into a
 * list built from ElasticBeanstalk.getEnvironmentTiers(). validate and generateTaskConfigMap
 * rebuild that same list to map the submitted index back to a tier name, so the tier order must
 * not change between showing the form and saving it.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalk;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every override defers to AWSTaskConfigurator first. The private helpers only read parameters or
 * the context and record problems in the ErrorCollection they are given; they keep no state
 * between calls.
 */
public class ElasticBeanstalkEnvironmentTaskConfigurator extends AWSTaskConfigurator {

    /**
     * These strings do several jobs at once: they name request parameters, form context entries
     * and task configuration entries. Renaming one therefore changes the stored configuration key
     * as well as the form field.
     */
    public static final String APPLICATION_NAME = "applicationName";
    public static final String ENVIRONMENT_NAME = "environmentName";
    public static final String ENVIRONMENT_NAME_OR_ID = "environmentNameOrId";
    public static final String ENVIRONMENT_DESCRIPTION = "environmentDescription";
    public static final String ENVIRONMENT_TIER = "environmentTier";
    public static final String ENVIRONMENT_TIER_INDEX = "environmentTierIndex";
    public static final String ENVIRONMENT_TIER_OPTIONS = "environmentTierOptions";
    public static final String ENVIRONMENT_TIER_WORKER_INDEXES = "environmentTierWorkerIndexes";
    public static final String ENVIRONMENT_TAGS = "environmentTags";
    public static final String SOURCE_ENVIRONMENT_NAME_OR_ID = "sourceEnvironmentNameOrId";
    public static final String DESTINATION_ENVIRONMENT_NAME_OR_ID = "destinationEnvironmentNameOrId";
    public static final String CNAME_PREFIX = "cnamePrefix";
    public static final String APPLICATION_VERSION_LABEL = "applicationVersionLabel";
    public static final String SOLUTION_STACK_NAME = "solutionStackName";
    public static final String CONFIGURATION_SOURCE = "configurationSource";
    public static final String CONFIGURATION_SOURCE_OPTIONS = "configurationSourceOptions";
    public static final String CONFIGURATION_SOURCE_SOLUTION_STACK = "configurationSourceSolutionStack";
    public static final String CONFIGURATION_SOURCE_PLATFORM_ARN = "configurationSourcePlatformArn";
    public static final String CONFIGURATION_SOURCE_NAMED_TEMPLATE = "configurationSourceNamedTemplate";
    /**
     * This is compared with the stored solutionStackName, not with configurationSource.
     * populateContextForEdit treats a configuration that has no configurationSource and has this
     * value as its stack name as a named-template configuration.
     */
    public static final String CONFIGURATION_SOURCE_NAMED_TEMPLATE_LEGACY = "-1";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String PLATFORM_ARN = "platformArn";
    public static final String TERMINATE_RESOURCES = "terminateResources";
    public static final String OPTION_SETTINGS_JSON = "optionSettingsJson";
    /**
     * The two health settings are written into the create context as the strings "600" and "180".
     * In the edit context, a missing or null value becomes the Integer 0 instead.
     */
    public static final String WAIT_FOR_GREEN_HEALTH_TIMEOUT = "waitForGreenHealthTimeout";
    public static final int DEFAULT_WAIT_FOR_GREEN_HEALTH_TIMEOUT = 600;
    public static final String VERIFY_GREEN_HEALTH_PERIOD = "verifyGreenHealthPeriod";
    public static final int DEFAULT_VERIFY_GREEN_HEALTH_PERIOD = 180;

    /**
     * These are merged into the base class field set by getFieldCollection. Set.of throws at class
     * initialisation if any two entries are equal, so adding a constant that duplicates one
     * already listed stops the class from loading.
     */
    private static final Set<String> FIELD_COLLECTION = Set
            .of("resourceAction", "updateIfExists", "doNotFailIfNotExists", "resourceRegion", APPLICATION_NAME,
                    CNAME_PREFIX, ENVIRONMENT_NAME, ENVIRONMENT_NAME_OR_ID, ENVIRONMENT_DESCRIPTION,
                    ENVIRONMENT_TIER, ENVIRONMENT_TAGS, SOURCE_ENVIRONMENT_NAME_OR_ID,
                    DESTINATION_ENVIRONMENT_NAME_OR_ID, APPLICATION_VERSION_LABEL, CONFIGURATION_SOURCE,
                    SOLUTION_STACK_NAME, TEMPLATE_NAME, PLATFORM_ARN, OPTION_SETTINGS_JSON,
                    TERMINATE_RESOURCES, WAIT_FOR_GREEN_HEALTH_TIMEOUT, VERIFY_GREEN_HEALTH_PERIOD);

    /**
     * The action values are what validate and populateContextForEdit compare resourceAction
     * against. The private labels are only the display text paired with them in ACTION_MAP.
     */
    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create Environment";
    public static final String REBUILD_ACTION = "Rebuild";
    private static final String REBUILD_ACTION_LABEL = "Rebuild Environment";
    public static final String RESTART_ACTION = "Restart";
    private static final String RESTART_ACTION_LABEL = "Restart Environment (Restart App Server)";
    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Environment";
    public static final String SWAP_ACTION = "Swap";
    private static final String SWAP_ACTION_LABEL = "Swap Environment CNAMEs";
    public static final String TERMINATE_ACTION = "Terminate";
    private static final String TERMINATE_ACTION_LABEL = "Terminate Environment";

    /**
     * Each action value is keyed to its label. Map.of gives no defined iteration order, rejects
     * null entries and throws on duplicate keys when the class is initialised.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(
            ElasticBeanstalkEnvironmentTaskConfigurator.CREATE_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.CREATE_ACTION_LABEL,
            ElasticBeanstalkEnvironmentTaskConfigurator.UPDATE_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.UPDATE_ACTION_LABEL,
            ElasticBeanstalkEnvironmentTaskConfigurator.REBUILD_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.REBUILD_ACTION_LABEL,
            ElasticBeanstalkEnvironmentTaskConfigurator.RESTART_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.RESTART_ACTION_LABEL,
            ElasticBeanstalkEnvironmentTaskConfigurator.SWAP_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.SWAP_ACTION_LABEL,
            ElasticBeanstalkEnvironmentTaskConfigurator.TERMINATE_ACTION,
            ElasticBeanstalkEnvironmentTaskConfigurator.TERMINATE_ACTION_LABEL);

    /**
     * Create is handed to the base class through getDefaultAction.
     */
    public static final String DEFAULT_ACTION = ElasticBeanstalkEnvironmentTaskConfigurator.CREATE_ACTION;

    /**
     * Defaults for a brand-new task: terminate resources on, solution stack as the configuration
     * source, and both health settings at their default values as strings. The base class runs
     * first, so these puts override any of the same keys it set.
     */
    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context) {
        super.populateContextForCreate(context);
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.TERMINATE_RESOURCES, true);
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE,
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_SOLUTION_STACK);
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT,
                String.valueOf(ElasticBeanstalkEnvironmentTaskConfigurator.DEFAULT_WAIT_FOR_GREEN_HEALTH_TIMEOUT));
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD,
                String.valueOf(ElasticBeanstalkEnvironmentTaskConfigurator.DEFAULT_VERIFY_GREEN_HEALTH_PERIOD));
    }

    /**
     * Brings a stored configuration up to the shape the form expects. It fills configurationSource
     * for configurations stored without one, and makes sure both health settings exist. The base
     * class fills the context from the stored task first, and every check here reads that result.
     */
    @Override
    public void populateContextForEdit(@NotNull Map<String, Object> context,
                                       @NotNull TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        // Update tasks whose configuration version is before 5 always get solution stack as the
        // source, even if a configurationSource was stored. The null check that follows then
        // leaves it alone.
        if (ElasticBeanstalkEnvironmentTaskConfigurator.UPDATE_ACTION
                .equals(context.get("resourceAction"))
                && AWSTaskConfigurator.configVersionIsPriorTo(taskDefinition.getConfiguration(), 5)) {
            context.put(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE,
                    ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_SOLUTION_STACK);
        }
        // A key that is present but mapped to null counts as missing. Example: stored
        // solutionStackName "-1" with no configurationSource gives source
        // configurationSourceNamedTemplate and an empty stack name. Any other stack name gives
        // solution stack as the source.
        if (!context.containsKey(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE) || null == context
                .get(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE)) {
            if (ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_NAMED_TEMPLATE_LEGACY
                    .equals(context.get(ElasticBeanstalkEnvironmentTaskConfigurator.SOLUTION_STACK_NAME))) {
                context.put(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE,
                        ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_NAMED_TEMPLATE);
                // The stack name is blanked so the legacy "-1" marker is not shown as a stack name
                // in the form.
                context.put(ElasticBeanstalkEnvironmentTaskConfigurator.SOLUTION_STACK_NAME, "");
            } else {
                context.put(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE,
                        ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_SOLUTION_STACK);
            }
        }
        // Unlike the create defaults, the fallback is the Integer 0, not a default-valued string.
        // An old configuration therefore opens with 0 rather than 600 or 180.
        if (!context.containsKey(ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT)
                || null == context
                .get(ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT)) {
            context.put(ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT, 0);      //Ensure every config has this well-known key
        }
        if (!context.containsKey(ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD) || null == context
                .get(ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD)) {
            context.put(ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD, 0);      //Ensure every config has this well-known key
        }
    }

    /**
     * Adds the option lists and constants that both the create and edit forms need. It must run
     * after any populate step that sets environmentTier, because the tier index at the end is
     * derived from that value.
     */
    @Override
    public void populateContextForEditAndCreate(Map<String, Object> context) {
        super.populateContextForEditAndCreate(context);
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_OPTIONS,
                getEnvironmentTierOptions());
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_WORKER_INDEXES,
                getEnvironmentTierWorkerIndexes());
        // The three configuration-source values are also exposed under upper-case context keys, so
        // the form can compare against them without repeating the literals.
        context.put("CONFIGURATION_SOURCE_SOLUTION_STACK",
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_SOLUTION_STACK);
        context.put("CONFIGURATION_SOURCE_PLATFORM_ARN",
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_PLATFORM_ARN);
        context.put("CONFIGURATION_SOURCE_NAMED_TEMPLATE",
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_NAMED_TEMPLATE);
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_OPTIONS,
                getConfigurationSourceOptions());
        // With no tier chosen yet, the default tier name from ElasticBeanstalk is used. This means
        // the index lookup below gets a real name instead of null.
        if (null == context.get(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER)) {
            context.put(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER,
                    ElasticBeanstalk.getDefaultEnvironmentTierName());
        }
        // The hint text is looked up by i18n key and wrapped as an HTML hint block before being
        // placed in the context.
        String message = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.environmentUpdateIfExistsHint");
        String environmentUpdateIfExistsMessage = new AUIMessage(AUIMessage.Type.HINT)
                .addMessageParagraph(message).asHtml();
        context.put("environmentUpdateIfExistsMessage", environmentUpdateIfExistsMessage);
        // The form selects the tier by index, not by name. A name that is not in the current tier
        // list yields "-1", which matches no option.
        context.put(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_INDEX,
                getEnvironmentTierIndexFromName((String) context.get(
                        ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER)));
    }

    /**
     * Runs the base checks and then only the checks that apply to the chosen action. Errors are
     * added under the field key they concern, so several fields can fail in one pass. An unknown
     * or missing action gets only the base checks.
     */
    @Override
    public void validate(@NotNull ActionParametersMap params,
                         @NotNull ErrorCollection errorCollection) {
        super.validate(params, errorCollection);
        String resourceAction = params
                .getString("resourceAction");
        // When the visible resourceAction parameter is absent, the value is read from
        // resourceActionHidden instead.
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }
        if (ElasticBeanstalkEnvironmentTaskConfigurator.CREATE_ACTION.equals(resourceAction)) {
            validateApplicationName(params, errorCollection);
            validateCNAMEPrefix(params, errorCollection);
            validateEnvironmentName(params, errorCollection);
            validateEnvironmentTier(params, errorCollection);
            validateEnvironmentDescription(params, errorCollection);
            validateEnvironmentTags(params, errorCollection);
            validateApplicationVersionLabel(params, errorCollection);
            // Create passes true, so a template name or platform ARN must be given for those
            // sources. Update passes false, so an empty value there means the current setting is
            // kept.
            validateConfigurationSource(params, errorCollection, true);
            validateOptionSettingsJson(params, errorCollection);
            validateWaitForGreenHealthTimeout(params, errorCollection);
            validateVerifyGreenHealthPeriod(params, errorCollection);
        } else if (ElasticBeanstalkEnvironmentTaskConfigurator.REBUILD_ACTION
                .equals(resourceAction)) {
            validateEnvironmentNameOrId(params, errorCollection);
            validateWaitForGreenHealthTimeout(params, errorCollection);
            validateVerifyGreenHealthPeriod(params, errorCollection);
        } else if (ElasticBeanstalkEnvironmentTaskConfigurator.RESTART_ACTION.equals(resourceAction)) {
            validateEnvironmentNameOrId(params, errorCollection);
            validateWaitForGreenHealthTimeout(params, errorCollection);
            validateVerifyGreenHealthPeriod(params, errorCollection);
        } else if (ElasticBeanstalkEnvironmentTaskConfigurator.UPDATE_ACTION.equals(resourceAction)) {
            validateEnvironmentNameOrId(params, errorCollection);
            validateEnvironmentDescription(params, errorCollection);
            validateApplicationVersionLabel(params, errorCollection);
            validateConfigurationSource(params, errorCollection, false);
            validateOptionSettingsJson(params, errorCollection);
            validateWaitForGreenHealthTimeout(params, errorCollection);
            validateVerifyGreenHealthPeriod(params, errorCollection);
        } else if (ElasticBeanstalkEnvironmentTaskConfigurator.SWAP_ACTION.equals(resourceAction)) {
            // Swap checks only the two environments and skips the health settings, because it
            // validates no timeout or period fields.
            validateSourceEnvironmentNameOrId(params, errorCollection);
            validateDestinationEnvironmentNameOrId(params, errorCollection);
        } else if (ElasticBeanstalkEnvironmentTaskConfigurator.TERMINATE_ACTION
                .equals(resourceAction)) {
            validateEnvironmentNameOrId(params, errorCollection);
        }
    }

    /**
     * A value containing Bamboo variables is skipped because it can only be checked after
     * substitution. All other values must pass ElasticBeanstalk.isValidApplicationName.
     */
    private void validateApplicationName(ActionParametersMap params,
                                         ErrorCollection errorCollection) {
        String applicationName = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.APPLICATION_NAME);
        if (!containsBambooVariables(applicationName) && !ElasticBeanstalk.isValidApplicationName(applicationName)) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.APPLICATION_NAME,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.applicationName.error"));
        }
    }

    /**
     * The tier is recovered from the submitted index, not read as a name. The CNAME prefix is
     * checked only when that tier is not a worker tier, matching generateTaskConfigMap, which
     * drops cnamePrefix for worker tiers.
     */
    private void validateCNAMEPrefix(ActionParametersMap params,
                                     ErrorCollection errorCollection) {
        String environmentTierIndex = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_INDEX);
        String environmentTier = getEnvironmentTierNameFromIndex(environmentTierIndex);
        if (!ElasticBeanstalk.isWorkerTierName(environmentTier)) {
            String cnamePrefix = params
                    .getString(ElasticBeanstalkEnvironmentTaskConfigurator.CNAME_PREFIX);
            if (!containsBambooVariables(cnamePrefix) && !ElasticBeanstalk.isValidCnamePrefix(cnamePrefix)) {
                errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.CNAME_PREFIX,
                        getI18nBean().getText(
                                "net.brataro.atlassian.bamboo.taws.cnamePrefix.error"));
            }
        }
    }

    /**
     * Same pattern as the application name: skip values with Bamboo variables, otherwise require
     * ElasticBeanstalk.isValidEnvironmentName.
     */
    private void validateEnvironmentName(ActionParametersMap params,
                                         ErrorCollection errorCollection) {
        String environmentName = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_NAME);
        if (!containsBambooVariables(environmentName) && !ElasticBeanstalk.isValidEnvironmentName(environmentName)) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_NAME,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.environmentName.error"));
        }
    }

    /**
     * The value is accepted if it is any one of an environment ID, a valid environment name or a
     * valid environment CNAME. An error is added only when all three checks fail.
     */
    private void validateEnvironmentNameOrId(ActionParametersMap params,
                                             ErrorCollection errorCollection) {
        String environmentNameOrId = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_NAME_OR_ID);
        if (!containsBambooVariables(environmentNameOrId)
                && !ElasticBeanstalk.isEnvironmentId(environmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentName(environmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentCNAME(environmentNameOrId)) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_NAME_OR_ID,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.environmentNameOrId.error"));
        }
    }

    /**
     * An index that is not in the current tier list maps to null here. The result is then left to
     * ElasticBeanstalk.isValidEnvironmentTier.
     */
    private void validateEnvironmentTier(ActionParametersMap params,
                                         ErrorCollection errorCollection) {
        String environmentTierIndex = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_INDEX);
        String environmentTier = getEnvironmentTierNameFromIndex(environmentTierIndex);
        if (!ElasticBeanstalk.isValidEnvironmentTier(environmentTier)) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.environmentTier.error"));
        }
    }

    /**
     * Uses the same ID, name or CNAME rule as validateEnvironmentNameOrId, but reports under the
     * source field for the swap action.
     */
    private void validateSourceEnvironmentNameOrId(ActionParametersMap params,
                                                   ErrorCollection errorCollection) {
        String sourceEnvironmentNameOrId = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.SOURCE_ENVIRONMENT_NAME_OR_ID);
        if (!containsBambooVariables(sourceEnvironmentNameOrId)
                && !ElasticBeanstalk.isEnvironmentId(sourceEnvironmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentName(sourceEnvironmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentCNAME(sourceEnvironmentNameOrId)) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.SOURCE_ENVIRONMENT_NAME_OR_ID,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.sourceEnvironmentNameOrId.error"));
        }
    }

    /**
     * Uses the same rule again for the destination side of a swap, with its own field key and
     * message.
     */
    private void validateDestinationEnvironmentNameOrId(ActionParametersMap params,
                                                        ErrorCollection errorCollection) {
        String destinationEnvironmentNameOrId = params.getString(
                ElasticBeanstalkEnvironmentTaskConfigurator.DESTINATION_ENVIRONMENT_NAME_OR_ID);
        if (!containsBambooVariables(destinationEnvironmentNameOrId)
                && !ElasticBeanstalk.isEnvironmentId(destinationEnvironmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentName(destinationEnvironmentNameOrId)
                && !ElasticBeanstalk.isValidEnvironmentCNAME(destinationEnvironmentNameOrId)) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.DESTINATION_ENVIRONMENT_NAME_OR_ID,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.destinationEnvironmentNameOrId.error"));
        }
    }

    /**
     * The description is reported invalid only if it contains no Bamboo variables and
     * ElasticBeanstalk.isValidEnvironmentDescription rejects it.
     */
    private void validateEnvironmentDescription(ActionParametersMap params,
                                                ErrorCollection errorCollection) {
        String environmentDescription = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_DESCRIPTION);
        if (!containsBambooVariables(environmentDescription) && !ElasticBeanstalk
                .isValidEnvironmentDescription(environmentDescription)) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_DESCRIPTION,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.environmentDescription.error"));
        }
    }

    /**
     * Tags are optional, so a blank value passes. The checks run in a fixed order: blank, then
     * Bamboo variables, then the generic config-source check. Only when that check returns false
     * is the text parsed as tags JSON, and the parser's message goes into the error text.
     */
    private void validateEnvironmentTags(ActionParametersMap params,
                                         ErrorCollection errorCollection) {
        String tagsJson =
                params.getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TAGS);
        if (StringUtils.isBlank(tagsJson)) return;
        if (containsBambooVariables(tagsJson)) return;

        final boolean isConfigSourceUrl = validateConfigSourceGeneric(tagsJson,
                ENVIRONMENT_TAGS, errorCollection);
        if (isConfigSourceUrl) return;

        ValidationResultWrapper validationResultWrapper = ElasticBeanstalk.isValidTagsJson(tagsJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = getI18nBean().getText(
                    "net.brataro.atlassian.bamboo.taws.environmentTags.errorInvalidTagsJson",
                    "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TAGS,
                    errorMessage);
        }
    }

    /**
     * The label is optional. An empty value and a value with Bamboo variables both pass; anything
     * else must satisfy ElasticBeanstalk.isValidApplicationVersionLabel.
     */
    private void validateApplicationVersionLabel(ActionParametersMap params,
                                                 ErrorCollection errorCollection) {
        String applicationVersionLabel = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.APPLICATION_VERSION_LABEL);
        if (!StringUtils.isEmpty(applicationVersionLabel) && !containsBambooVariables(applicationVersionLabel)
                && !ElasticBeanstalk.isValidApplicationVersionLabel(applicationVersionLabel)) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.APPLICATION_VERSION_LABEL,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.applicationVersionLabel.errorInvalid"));
        }
    }

    /**
     * Checks only the field that belongs to the chosen source. Named template checks templateName,
     * platform ARN checks platformArn, and any other value falls through to the solution stack
     * check. requireEither is passed on as isRequired.
     */
    private void validateConfigurationSource(ActionParametersMap params,
                                             ErrorCollection errorCollection, boolean requireEither) {
        String configurationSource = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE);
        if (configurationSource
                .equals(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_NAMED_TEMPLATE)) {
            validateTemplateName(params, errorCollection, requireEither);
        } else if (configurationSource
                .equals(ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_PLATFORM_ARN)) {
            validatePlatformArn(params, errorCollection, requireEither);
        } else {
            validateSolutionStackName(params, errorCollection, requireEither);
        }
    }

    /**
     * An empty name passes when not required. When required, an empty name always fails, even
     * though a value with Bamboo variables would otherwise bypass the format check.
     */
    private void validateTemplateName(ActionParametersMap params,
                                      ErrorCollection errorCollection, boolean isRequired) {
        String templateName = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.TEMPLATE_NAME);
        if (StringUtils.isEmpty(templateName) && !isRequired) {
            return;
        }
        if (StringUtils.isEmpty(templateName) || (!containsBambooVariables(templateName) && !ElasticBeanstalk.isValidTemplateName(templateName))) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.TEMPLATE_NAME,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.templateName.error"));
        }
    }

    /**
     * Follows the same rule as validateTemplateName: empty is allowed only when not required.
     * Values with Bamboo variables skip the ARN format check.
     */
    private void validatePlatformArn(ActionParametersMap params,
                                     ErrorCollection errorCollection, boolean isRequired) {
        String platformArn = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.PLATFORM_ARN);
        if (StringUtils.isEmpty(platformArn) && !isRequired) {
            return;
        }
        if (StringUtils.isEmpty(platformArn) || (!containsBambooVariables(platformArn) && !ElasticBeanstalk.isValidPlatformArn(platformArn))) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.PLATFORM_ARN,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.platformArn.error"));
        }
    }

    /**
     * Unlike the template and ARN checks, an empty name that is required gets no explicit error.
     * It goes through the Bamboo-variable check and then to
     * ElasticBeanstalk.isValidSolutionStackName, which decides the result.
     */
    private void validateSolutionStackName(ActionParametersMap params,
                                           ErrorCollection errorCollection, boolean isRequired) {
        String solutionStackName = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.SOLUTION_STACK_NAME);
        if (StringUtils.isEmpty(solutionStackName) && !isRequired) {
            return;
        }
        if (containsBambooVariables(solutionStackName)) return;

        if (!ElasticBeanstalk.isValidSolutionStackName(solutionStackName)) {
            errorCollection.addError(ElasticBeanstalkEnvironmentTaskConfigurator.SOLUTION_STACK_NAME,
                    getI18nBean().getText(
                            "net.brataro.atlassian.bamboo.taws.solutionStackName.error"));
        }
    }

    /**
     * Uses the same sequence as validateEnvironmentTags: blank passes, Bamboo variables pass, a
     * value the config-source check accepts skips parsing, and anything else must parse as option
     * settings JSON.
     */
    private void validateOptionSettingsJson(ActionParametersMap params,
                                            ErrorCollection errorCollection) {
        String optionSettingsJson = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.OPTION_SETTINGS_JSON);
        if (StringUtils.isBlank(optionSettingsJson)) return;
        if (containsBambooVariables(optionSettingsJson)) return;

        final boolean isConfigSourceUrl = validateConfigSourceGeneric(optionSettingsJson,
                OPTION_SETTINGS_JSON, errorCollection);
        if (isConfigSourceUrl) return;

        ValidationResultWrapper validationResultWrapper = ElasticBeanstalk.isValidOptionSettingsJson(optionSettingsJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = getI18nBean().getText(
                    "net.brataro.atlassian.bamboo.taws.optionSettingsJson.error",
                    "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.OPTION_SETTINGS_JSON, errorMessage);
        }
    }

    /**
     * Only whether tryParsePositiveIntegerAllowingZero throws matters; the parsed number is
     * discarded. Every kind of exception leads to the same invalid-integer message.
     */
    private void validateWaitForGreenHealthTimeout(ActionParametersMap params,
                                                   ErrorCollection errorCollection) {
        String waitForGreenHealthTimeout = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT);
        if (containsBambooVariables(waitForGreenHealthTimeout)) return;

        try {
            tryParsePositiveIntegerAllowingZero(waitForGreenHealthTimeout);
        } catch (final Exception e) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.WAIT_FOR_GREEN_HEALTH_TIMEOUT, getI18nBean()
                            .getText("net.brataro.atlassian.bamboo.taws.waitForGreenHealthTimeout.errorInvalidInteger"));
        }
    }

    /**
     * Same rule as the wait timeout: a value with Bamboo variables is skipped, and any exception
     * from the parse adds one invalid-integer error under this field.
     */
    private void validateVerifyGreenHealthPeriod(ActionParametersMap params,
                                                 ErrorCollection errorCollection) {
        String verifyGreenHealthPeriod = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD);
        if (containsBambooVariables(verifyGreenHealthPeriod)) return;

        try {
            tryParsePositiveIntegerAllowingZero(verifyGreenHealthPeriod);
        } catch (final Exception e) {
            errorCollection.addError(
                    ElasticBeanstalkEnvironmentTaskConfigurator.VERIFY_GREEN_HEALTH_PERIOD, getI18nBean()
                            .getText(
                                    "net.brataro.atlassian.bamboo.taws.verifyGreenHealthPeriod.errorInvalidInteger"));
        }
    }

    /**
     * Adds this task's keys to the set returned by the base class, so that set must be mutable.
     * Set.addAll ignores keys already present.
     */
    @Override
    protected Set<String> getFieldCollection() {
        final Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(ElasticBeanstalkEnvironmentTaskConfigurator.FIELD_COLLECTION);
        return fieldCollection;
    }

    @Override
    protected Map<String, String> getActionMap() {
        return ElasticBeanstalkEnvironmentTaskConfigurator.ACTION_MAP;
    }

    /**
     * Offers only the regions that AWS.getRegionMap lists for the elasticbeanstalk service.
     */
    @Override
    protected Map<String, String> getRegionMap() {
        return AWS.getRegionMap("elasticbeanstalk");
    }

    @Override
    protected String getDefaultAction() {
        return ElasticBeanstalkEnvironmentTaskConfigurator.DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(
                "TODO");
    }

    /**
     * Built fresh on each call. The keys are "0", "1" and so on, in the key order of
     * ElasticBeanstalk.getEnvironmentTiers(), and LinkedHashMap keeps that order for the form.
     * Example: with tiers A and B, the result is {"0"=A, "1"=B}.
     */
    private Map<String, String> getEnvironmentTierOptions() {
        final Map<String, String> environmentTierOptions = new LinkedHashMap<>();
        int index = 0;
        for (final String tierName : ElasticBeanstalk.getEnvironmentTiers().keySet()) {
            environmentTierOptions.put(String.valueOf(index), tierName);
            index++;
        }
        return environmentTierOptions;
    }

    /**
     * Gives the form a space-separated list of indexes whose tier is a worker tier. Example: with
     * tiers A and B, where only B is a worker tier, the result is "1". If there are no worker
     * tiers it is an empty string. The HashSet gives no fixed order when there are several.
     */
    private String getEnvironmentTierWorkerIndexes() {
        final Set<String> workerIndexes = new HashSet<>();
        final Map<String, String> environmentTierOptions = getEnvironmentTierOptions();
        for (final Map.Entry<String, String> entry : environmentTierOptions.entrySet()) {
            if (ElasticBeanstalk.isWorkerTierName(entry.getValue())) {
                workerIndexes.add(entry.getKey());
            }
        }
        return StringUtils.join(workerIndexes, " ");
    }

    /**
     * This is a linear search of the freshly built options. A null or unknown name never matches,
     * so the result is "-1".
     */
    private String getEnvironmentTierIndexFromName(final String tierName) {
        final Map<String, String> environmentTierOptions = getEnvironmentTierOptions();
        for (final Map.Entry<String, String> entry : environmentTierOptions.entrySet()) {
            if (entry.getValue().equals(tierName)) {
                return entry.getKey();
            }
        }
        return "-1";
    }

    /**
     * Returns null for a null index or one outside the current list, such as "-1". Callers treat
     * that as no tier.
     */
    private String getEnvironmentTierNameFromIndex(final String index) {
        return getEnvironmentTierOptions().get(index);
    }

    /**
     * The insertion order, solution stack then platform ARN then named template, is the order the
     * choices appear in. Each label is looked up through i18n.
     */
    private Map<String, String> getConfigurationSourceOptions() {
        final Map<String, String> configurationSourceOptions = new LinkedHashMap<>();
        configurationSourceOptions.put(
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_SOLUTION_STACK,
                getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.configurationSourceSolutionStack"));
        configurationSourceOptions.put(
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_PLATFORM_ARN,
                getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.configurationSourcePlatformArn"));
        configurationSourceOptions.put(
                ElasticBeanstalkEnvironmentTaskConfigurator.CONFIGURATION_SOURCE_NAMED_TEMPLATE,
                getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.configurationSourceNamedTemplate"));
        return configurationSourceOptions;
    }

    /**
     * Stores the tier by name rather than by the index the form submitted. Example: index "1"
     * mapping to a worker tier stores that tier name and removes cnamePrefix. A blank or unknown
     * index leaves environmentTier as the base class produced it.
     */
    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull ActionParametersMap params,
                                                     @Nullable TaskDefinition previousTaskDefinition) {
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        final String environmentTierIndex = params
                .getString(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER_INDEX);
        if (StringUtils.isNotBlank(environmentTierIndex)) {
            final String environmentTier = getEnvironmentTierNameFromIndex(environmentTierIndex);
            if (StringUtils.isNotBlank(environmentTier)) {
                config.put(ElasticBeanstalkEnvironmentTaskConfigurator.ENVIRONMENT_TIER, environmentTier);
                // Worker tier environments have no CNAME
                if (ElasticBeanstalk.isWorkerTierName(environmentTier)) {
                    config.remove(ElasticBeanstalkEnvironmentTaskConfigurator.CNAME_PREFIX);
                }
            }
        }
        return config;
    }
}
