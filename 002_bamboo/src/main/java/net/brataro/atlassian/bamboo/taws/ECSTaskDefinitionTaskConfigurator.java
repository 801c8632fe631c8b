/*
 * Configures a Bamboo task that registers or deregisters an Amazon ECS task definition, adding ECS
 * form fields to the shared AWS task configurator. The populate methods seed the editor context
 * with default selections and with option maps for network mode, compatibilities, CPU and memory.
 * Each of those maps gets an extra entry meaning the real value comes from a named variable field.
 * On save, validate reads the chosen action and runs either the register checks or the single
 * deregister check, and generateTaskConfigMap then blanks the fields that action does not use.
 * Public static extract helpers resolve the variable indirection from a stored ConfigurationMap.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ECS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.ecs.model.Compatibility;
import software.amazon.awssdk.services.ecs.model.NetworkMode;

/**
 * Hands ECS specifics to the base configurator through overrides: field names, the action map, the
 * ECS region map, the default action and the resource id pattern.
 */
public class ECSTaskDefinitionTaskConfigurator extends AWSTaskConfigurator {

    // ========================================================================
    // CONTROL
    public static final String CONTAINER_DEFINITIONS_JSON                       = "containerDefinitionsJson";
    /**
     * These constants are both form field names and keys in the saved configuration map, so
     * renaming one detaches it from stored values and from the field set below.
     */
    public static final String CPU                                              = "cpu";
    public static final String CPU_OPTIONS                                      = "cpuOptions";
    /**
     * Each *_VARIABLE_KEY is an extra option stored in its select field in place of a real value;
     * when it is selected, the actual value lives in the matching *_VARIABLE field, which is what
     * the extract helpers read.
     */
    public static final String CPU_VARIABLE                                     = "cpuModeVariable";
    public static final String CPU_VARIABLE_KEY                                 = "useCpuVariable";
    /**
     * An empty default for CPU, memory and compatibilities means nothing chosen; validateCpu,
     * validateMemory and validateRequiresCompatibilities return early on a blank value.
     */
    public static final String CPU_DEFAULT_OPTION                               = "";
    public static final String EXECUTION_ROLE_ARN                               = "executionRoleArn";
    public static final String FAMILY                                           = "family";
    public static final String MEMORY                                           = "memory";
    public static final String MEMORY_OPTIONS                                   = "memoryOptions";
    public static final String MEMORY_VARIABLE                                  = "memoryModeVariable";
    /**
     * The memory variable option key is the string memoryCpuVariable; validateMemory, the Fargate
     * relation check, the option map and the extract helper all compare against this constant
     * rather than the literal.
     */
    public static final String MEMORY_VARIABLE_KEY                              = "memoryCpuVariable";
    public static final String MEMORY_DEFAULT_OPTION                            = "";
    public static final String NETWORK_MODE                                     = "networkMode";
    public static final String NETWORK_MODE_OPTIONS                             = "networkModeOptions";
    public static final String NETWORK_MODE_VARIABLE                            = "networkModeVariable";
    public static final String NETWORK_MODE_VARIABLE_KEY                        = "useNetworkModeVariable";
    /**
     * Network mode uses -1 as its default instead of an empty string, both as the option key and
     * as the stored default; validateNetworkMode accepts it without further checks, and
     * generateTaskConfigMap turns it into an empty string on register.
     */
    public static final String NETWORK_MODE_DEFAULT_OPTION_KEY                  = "-1";
    public static final String NETWORK_MODE_DEFAULT_OPTION                      = "-1";
    public static final String REQUIRES_COMPATIBILITIES                         = "requiresCompatibilities";
    public static final String REQUIRES_COMPATIBILITIES_OPTIONS                 = "requiresCompatibilitiesOptions";
    public static final String REQUIRES_COMPATIBILITIES_VARIABLE                = "requiresCompatibilitiesVariable";
    public static final String REQUIRES_COMPATIBILITIES_VARIABLE_KEY            = "useRequiresCompatibilitiesVariable";
    public static final String REQUIRES_COMPATIBILITIES_DEFAULT_OPTION          = "";
    public static final String TASK_ROLE_ARN                                    = "taskRoleArn";
    public static final String VOLUMES_JSON                                     = "volumesJson";
    public static final String PLACEMENT_CONSTRAINTS_JSON                       = "placementConstraintsJson";
    public static final String TASK_DEFINITION                                  = "ecsTaskDefinition";
    /**
     * Boolean context flag for the editor: true on create, and on edit true only when the saved
     * compatibilities name FARGATE.
     */
    public static final String COLLAPSE_EC2_OPTIONS_SECTION_KEY                 = "collapseEC2OptionsSection";
    // ========================================================================

    private static final Set<String> FIELD_COLLECTION = Set.of(
        "resourceAction",
        "resourceRegion",
        CONTAINER_DEFINITIONS_JSON,
        CPU,
        CPU_VARIABLE,
        EXECUTION_ROLE_ARN,
        FAMILY,
        MEMORY,
        MEMORY_VARIABLE,
        NETWORK_MODE,
        NETWORK_MODE_VARIABLE,
        REQUIRES_COMPATIBILITIES,
        REQUIRES_COMPATIBILITIES_VARIABLE,
        TASK_ROLE_ARN,
        VOLUMES_JSON,
        PLACEMENT_CONSTRAINTS_JSON,
        TASK_DEFINITION,
        "resourceTagsJson"
    );

    public static final String REGISTER_ACTION = "Register";
    private static final String REGISTER_ACTION_LABEL = "Register Task Definition";
    public static final String DEREGISTER_ACTION = "Deregister";
    private static final String DEREGISTER_ACTION_LABEL = "Deregister Task Definition";
    /**
     * Maps each stored action value to its display label; Register and Deregister are the only
     * values that validate and generateTaskConfigMap act on.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(
        REGISTER_ACTION, REGISTER_ACTION_LABEL,
        DEREGISTER_ACTION, DEREGISTER_ACTION_LABEL
    );
    /**
     * Holds the same value that getDefaultAction returns.
     */
    public static final String DEFAULT_ACTION = REGISTER_ACTION;

    // ========================================================================
    // POPULATE/EDIT
    // ========================================================================
    
    @Override
    public void populateContextForCreate (@NotNull final Map<String, Object> context) {
        // The base populate runs first, so the puts below overwrite anything it placed under these
        // keys.
        super.populateContextForCreate(context);

        context.put(NETWORK_MODE, NETWORK_MODE_DEFAULT_OPTION);
        context.put(REQUIRES_COMPATIBILITIES, REQUIRES_COMPATIBILITIES_DEFAULT_OPTION);
        context.put(CPU, CPU_DEFAULT_OPTION);
        context.put(MEMORY, MEMORY_DEFAULT_OPTION);

        // A new task always starts with the EC2 options section collapsed, even though its empty
        // compatibilities default would not count as Fargate on edit.
        context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, true);
    }

    @Override
    public void populateContextForEdit (@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);

        // A key that is missing or mapped to null gets the same default as on create, so after
        // these four checks each of these keys holds a non-null value.
        if (!context.containsKey(NETWORK_MODE) ||null == context.get(NETWORK_MODE)) {
            context.put(NETWORK_MODE, NETWORK_MODE_DEFAULT_OPTION);
        }
        if (!context.containsKey(REQUIRES_COMPATIBILITIES) ||null == context.get(REQUIRES_COMPATIBILITIES)) {
            context.put(REQUIRES_COMPATIBILITIES, REQUIRES_COMPATIBILITIES_DEFAULT_OPTION);
        }
        if (!context.containsKey(CPU) || null == context.get(CPU)) {
            context.put(CPU, CPU_DEFAULT_OPTION);
        }
        if (!context.containsKey(MEMORY) || null == context.get(MEMORY)) {
            context.put(MEMORY, MEMORY_DEFAULT_OPTION);
        }

        // For example, a saved compatibilities value containing FARGATE collapses the section,
        // while an empty value or the variable option leaves it open; the helper casts the context
        // value, so it must be a String.
        boolean collapseEC2OptionsSection = requiresFargateCompatibility(context);
        context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, collapseEC2OptionsSection);
    }

    @Override
    public void populateContextForEditAndCreate (Map<String, Object> context) {
        super.populateContextForEditAndCreate(context);

        // Create and edit both get the same four option maps, each rebuilt here with the variable
        // option included.
        context.put(NETWORK_MODE_OPTIONS, createNetworkModeOptionsWithVariableOption());
        context.put(REQUIRES_COMPATIBILITIES_OPTIONS, createRequiresCompatibilitiesOptionsWithVariableOption());
        context.put(CPU_OPTIONS, createCpuOptionsWithVariableOption());
        context.put(MEMORY_OPTIONS, createMemoryOptionsWithVariableOption());
    }

    // ========================================================================
    // VALIDATE
    // ========================================================================
    
    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);   // Run the base validation first

        // The action decides which group of field checks runs below.
        String resourceAction = params.getString("resourceAction");
        // Only null triggers the fallback; an empty string is kept and then matches neither
        // action.
        if (null == resourceAction) {
            // Fall back to the hidden action field
            resourceAction = params.getString("resourceActionHidden");
        }

        // Every register check runs and adds its own errors, so several fields can be flagged in
        // one pass; any action other than Register or Deregister gets only the base validation.
        if (REGISTER_ACTION.equals(resourceAction)) {
            validateContainerDefinitions(params, errorCollection);
            validateFamily(params, errorCollection);
            validateNetworkMode(params, errorCollection);
            validateTaskRoleArn(params, errorCollection);
            validateExecutionRoleArn(params, errorCollection);
            validateVolumes(params, errorCollection);
            validatePlacementConstraintsJson(params, errorCollection);
            validateRequiresCompatibilities(params, errorCollection);
            validateCpu(params, errorCollection);
            validateMemory(params, errorCollection);
            validateFargateImplicationsRegister(params, errorCollection);
            validateResourceTagsJson(params, errorCollection);
        } else if (DEREGISTER_ACTION.equals(resourceAction)) {
            validateTaskDefinition(params, errorCollection);
        }
    }

    private void validateContainerDefinitions(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String containerDefinitions = params.getString(CONTAINER_DEFINITIONS_JSON);
        // Container definitions are the one JSON field that is required when registering.
        if (StringUtils.isBlank(containerDefinitions)) {
            errorCollection.addError(CONTAINER_DEFINITIONS_JSON, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.containerDefinitionsJson.errorMissing"));
            return;
        }

        // A value containing Bamboo variables skips both the config-source check and the JSON
        // parse.
        if (!containsBambooVariables(containerDefinitions)) {
            // When the shared config-source check returns true, JSON parsing is skipped; that
            // check receives the field name and error collection for any error of its own.
            boolean isConfigSourceUrl = validateConfigSourceGeneric(containerDefinitions, CONTAINER_DEFINITIONS_JSON, errorCollection);
            if (isConfigSourceUrl) return;

            ValidationResultWrapper validationResultWrapper = ECS.isValidContainerDefinitionsJson(containerDefinitions);
            if (!validationResultWrapper.isValid()) {
                final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.containerDefinitionsJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(CONTAINER_DEFINITIONS_JSON, errorMessage);
            }
        }
    }

    private void validateFamily(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String family = params.getString(FAMILY);

        // Family has no blank check first, so an empty or missing value goes straight to
        // ECS.isValidFamily unless it contains variables.
        if (!containsBambooVariables(family) && !ECS.isValidFamily(family)) {
            errorCollection.addError(FAMILY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.family.error"));
        }
    }

    private void validateNetworkMode(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String networkMode = params.getString(NETWORK_MODE);
        // Choosing the variable option moves validation to the variable name field; the select
        // value itself is then not checked.
        if (NETWORK_MODE_VARIABLE_KEY.equals(networkMode)) {
            validateNetwokModeVariable(params, errorCollection);
        } else {
            // The -1 default passes here; under Fargate it is still rejected later by
            // validateFargateImplicationsRegister.
            if (NETWORK_MODE_DEFAULT_OPTION.equals(networkMode))
                return;

            if (!ECS.isValidNetworkMode(networkMode)) {
                errorCollection.addError(NETWORK_MODE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.networkMode.error"));
            }
        }
    }

    private void validateNetwokModeVariable(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String variableName = params.getString(NETWORK_MODE_VARIABLE);
        // The variable name must be non-blank and pass isVariable; otherwise the error is attached
        // to the variable field rather than to the select.
        if (StringUtils.isNotBlank(variableName) && isVariable(variableName)) {
            return;
        }

        errorCollection.addError(NETWORK_MODE_VARIABLE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.networkModeVariable.error"));
    }

    private void validateRequiresCompatibilities(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String requiresCompatibilities = params.getString(REQUIRES_COMPATIBILITIES);
        // Blank means no compatibilities chosen; it also makes requiresFargateCompatibility false,
        // so none of the Fargate checks run.
        if (StringUtils.isBlank(requiresCompatibilities)) {
            return;
        }

        if (REQUIRES_COMPATIBILITIES_VARIABLE_KEY.equals(requiresCompatibilities)) {
            validateRequiresCompatibilitiesVariable(params, errorCollection);
        } else {
            // Any value other than the variable option is parsed by ECS, and a failure reports the
            // parser message under the select field.
            ValidationResultWrapper validationResultWrapper = ECS.isValidRequiresCompatibilities(requiresCompatibilities);
            if (!validationResultWrapper.isValid()) {
                final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.requiresCompatibilities.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(REQUIRES_COMPATIBILITIES, errorMessage);
            }
        }
    }

    private void validateRequiresCompatibilitiesVariable(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String variableName = params.getString(REQUIRES_COMPATIBILITIES_VARIABLE);
        if (StringUtils.isNotBlank(variableName) && isVariable(variableName)) {
            return;
        }

        errorCollection.addError(REQUIRES_COMPATIBILITIES_VARIABLE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.requiresCompatibilitiesVariable.error"));
    }

    private void validateTaskRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String taskRoleArn = params.getString(TASK_ROLE_ARN);
        // The task role is optional; only a non-blank value without variables is checked.
        if (StringUtils.isBlank(taskRoleArn)) {
            return;
        }

        if (!containsBambooVariables(taskRoleArn) && !ECS.isValidTaskRoleArn(taskRoleArn)) {
            errorCollection.addError(TASK_ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.taskRoleArn.error"));
        }
    }

    private void validateExecutionRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String executionRoleArn = params.getString(EXECUTION_ROLE_ARN);
        // A blank execution role is allowed unless the compatibilities select names FARGATE, in
        // which case blank is an error.
        if (StringUtils.isBlank(executionRoleArn)) {
            if (requiresFargateCompatibility(params)) {
                errorCollection.addError(EXECUTION_ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.executionRoleArn.errorRequiredForFargate"));
            }
            return;
        }

        if (!containsBambooVariables(executionRoleArn) && !ECS.isValidExecutionRoleArn(executionRoleArn)) {
            errorCollection.addError(EXECUTION_ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.executionRoleArn.error"));
        }
    }

    private void validateVolumes(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String volumes = params.getString(VOLUMES_JSON);
        // Volumes are optional, and values with variables are left unchecked, the same as
        // container definitions.
        if (StringUtils.isBlank(volumes) || containsBambooVariables(volumes)) {
            return;
        }

        boolean isConfigSourceUrl = validateConfigSourceGeneric(volumes, VOLUMES_JSON, errorCollection);
        if (isConfigSourceUrl) return;

        ValidationResultWrapper validationResultWrapper =  ECS.isValidVolumesJson(volumes);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.volumesJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(VOLUMES_JSON, errorMessage);
        }
    }

    private void validatePlacementConstraintsJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String placementConstraintsJson = params.getString(PLACEMENT_CONSTRAINTS_JSON);
        // Placement constraints follow the same optional path as volumes, but Fargate rejects any
        // non-blank value later.
        if (StringUtils.isBlank(placementConstraintsJson) || containsBambooVariables(placementConstraintsJson)) {
            return;
        }

        boolean isConfigSourceUrl = validateConfigSourceGeneric(placementConstraintsJson, PLACEMENT_CONSTRAINTS_JSON, errorCollection);
        if (isConfigSourceUrl) return;

        ValidationResultWrapper validationResultWrapper =  ECS.isValidTaskDefinitionPlacementConstraintsJson(placementConstraintsJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.placementConstraintsJson.errorInvalidJson", "Invalid JSON: {0}", validationResultWrapper.getMessage());
            errorCollection.addError(PLACEMENT_CONSTRAINTS_JSON, errorMessage);
        }
    }

    private void validateTaskDefinition(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String taskDefinition = params.getString(TASK_DEFINITION);
        
        // The only deregister check; as with family there is no blank check, so a missing value
        // goes to ECS.isValidTaskDefinition unless it contains variables.
        if (!containsBambooVariables(taskDefinition) && !ECS.isValidTaskDefinition(taskDefinition)) {
            errorCollection.addError(TASK_DEFINITION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.taskDefinition.error"));
        }
    }

    private void validateCpu(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String cpu = params.getString(CPU);
        if (StringUtils.isBlank(cpu)) {
            return;
        }

        // For the variable option the CPU variable name must be non-blank and pass isVariable; the
        // error reuses the CPU message but is attached to the variable field.
        if (CPU_VARIABLE_KEY.equals(cpu)) {
            String variableName = params.getString(CPU_VARIABLE);
            if (StringUtils.isBlank(variableName) || !isVariable(variableName)) {
                errorCollection.addError(CPU_VARIABLE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.cpu.error"));
            }
            return;
        }

        // An explicit CPU value with variables skips the ECS range check.
        if (!containsBambooVariables(cpu) && !ECS.isValidCpuValue(cpu)) {
            errorCollection.addError(CPU, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.cpu.error"));
        }
    }

    private void validateMemory(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String memory = params.getString(MEMORY);
        // The memory variable option returns here, so the MEMORY_VARIABLE field gets no check in
        // this method.
        if (StringUtils.isBlank(memory) || MEMORY_VARIABLE_KEY.equals(memory)) {
            return;
        }

        if (!containsBambooVariables(memory) && !ECS.isValidMemoryValue(memory)) {
            errorCollection.addError(MEMORY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.memory.error"));
        }
    }

    private void validateFargateImplicationsRegister(final ActionParametersMap params, final ErrorCollection errorCollection) {
        // Fargate is detected by substring, so a compatibilities value naming both EC2 and FARGATE
        // also takes this branch.
        if (requiresFargateCompatibility(params)) {
            // Placement Constraints NOT SUPPORTED
            String placementConstraints = params.getString(PLACEMENT_CONSTRAINTS_JSON);
            // Any non-blank placement constraints fail under Fargate, including a value that
            // contains Bamboo variables.
            if (StringUtils.isNotBlank(placementConstraints)) {
                errorCollection.addError(PLACEMENT_CONSTRAINTS_JSON, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.placementConstraintsJson.errorFargateIncompatible"));
            }

            // Network Mode
            String networkMode = params.getString(NETWORK_MODE);
            // Worked cases: the -1 default is non-blank, not the variable key and not awsvpc, so
            // it is an error; awsvpc passes; the variable option passes unchecked here.
            boolean hasExplicitNonAwsvpcNetworkModeSelection = StringUtils.isNotBlank(networkMode)
                                                                && !NETWORK_MODE_VARIABLE_KEY.equals(networkMode)
                                                                && !NetworkMode.AWSVPC.toString().equals(networkMode);
            // A blank mode is also an error under Fargate; in practice the stored default is -1
            // rather than blank, which the explicit case catches.
            if (StringUtils.isBlank(networkMode) || hasExplicitNonAwsvpcNetworkModeSelection) {
                errorCollection.addError(NETWORK_MODE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.networkMode.errorFargateRequiresAwsvpc"));
            }

            // CPU and MEMORY
            validateFargateCpuAndMemoryRelation(params, errorCollection);

        } else if (requiresOnlyEC2Compatibility(params)) {
            // Compatibilities naming only EC2, and a blank value or the variable option, both need
            // no extra checks here.
            return;
        } else {
            return;
        }
    }

    private void validateFargateCpuAndMemoryRelation(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String cpu = params.getString(CPU);
        // A value counts as explicit when it is non-blank and not the variable option; for example
        // CPU given with memory on the variable option skips the relation check.
        boolean hasExplicitCpuValue = StringUtils.isNotBlank(cpu) && !CPU_VARIABLE_KEY.equals(cpu);
        String memory = params.getString(MEMORY);
        boolean hasExplicitMemoryValue = StringUtils.isNotBlank(memory) && !MEMORY_VARIABLE_KEY.equals(memory);

        // The relation is only checked when both values are given explicitly
        if (hasExplicitCpuValue && hasExplicitMemoryValue && !ECS.isValidCpuMemoryRelationValue(cpu, memory)) {
            // A mismatch is reported on both fields, since changing either one could fix it.
            errorCollection.addError(CPU, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.cpu.errorMemoryRelationMismatch"));
            errorCollection.addError(MEMORY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.memory.errorCpuRelationMismatch"));
        }
    }

    private void validateResourceTagsJson(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Delegates to the shared tag validator with this task's field key and message key.
        validateResourceTags(params, errorCollection, "resourceTagsJson", "net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.resourceTagsJson.errorInvalidJson");
    }

    // ========================================================================
    // Generate optimized task configuration map based on current actions!
    // ========================================================================

    @Override
    @NotNull
    public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
        // The base builds the map from the submitted params; fields are then rewritten according
        // to the saved action.
        Map<String,String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        // The action is read from the generated map, not from params, so the hidden-field fallback
        // in validate does not apply here.
        String resourceAction = config.get("resourceAction");
        if (REGISTER_ACTION.equals(resourceAction)) {

            // The task definition field is not used when registering
            config.put(TASK_DEFINITION, "");

            String networkModeOption = config.get(NETWORK_MODE);
            // The -1 default is stored as an empty string so a register run sees no network mode
            // selected.
            if (NETWORK_MODE_DEFAULT_OPTION.equals(networkModeOption)) {
                config.put(NETWORK_MODE, "");
            }

        } else if (DEREGISTER_ACTION.equals(resourceAction)) {

            // Blank every field not used when deregistering
            config.put(CONTAINER_DEFINITIONS_JSON, "");
            // TASK_DEFINITION is not blanked, because it is the field that deregister uses.
            config.put(CPU, "");
            config.put(EXECUTION_ROLE_ARN, "");
            config.put(FAMILY, "");
            config.put(MEMORY, "");
            config.put(NETWORK_MODE, "");
            config.put(NETWORK_MODE_VARIABLE, "");
            config.put(REQUIRES_COMPATIBILITIES, "");
            config.put(REQUIRES_COMPATIBILITIES_VARIABLE, "");
            config.put(TASK_ROLE_ARN, "");
            config.put(VOLUMES_JSON, "");
            config.put(PLACEMENT_CONSTRAINTS_JSON, "");
            config.put("resourceTagsJson", "");
        }

        return config;
    }

    // ========================================================================
    // COMMON
    // ========================================================================

    @Override
    protected Set<String> getFieldCollection() {
        // The base set is changed in place by addAll, which throws if it is unmodifiable, so the
        // base must return a modifiable set.
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }

    @Override
    protected Map<String, String> getActionMap() {
        return ACTION_MAP;
    }

    @Override
    protected Map<String, String> getRegionMap() {
        // Regions come from the shared AWS helper, filtered by the ecs service key.
        return AWS.getRegionMap("ecs");
    }

    @Override
    protected String getDefaultAction() {
        // Register is the default, matching DEFAULT_ACTION.
        return REGISTER_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        // One or more characters that are neither a colon nor whitespace; for example web matches
        // as a whole, while web:3 does not.
        return "[^:\\s]+";
    }

    // ========================================================================
    // HELPERS
    // ========================================================================

    private Object createNetworkModeOptionsWithVariableOption() {
        // LinkedHashMap keeps insertion order for the select: the -1 default first, then the ECS
        // modes, then the variable option last.
        Map<String, String> networkModeOptions = new LinkedHashMap<>();
        networkModeOptions.put(NETWORK_MODE_DEFAULT_OPTION_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.networkModeDefaultOption.displayName"));
        networkModeOptions.putAll(ECS.createNetworkModeOptionMap());
        networkModeOptions.put(NETWORK_MODE_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.networkModeVariableOption.displayName"));
        return networkModeOptions;
    }

    private Object createRequiresCompatibilitiesOptionsWithVariableOption() {
        // The ECS map is changed in place to add the variable option, so it must be modifiable;
        // its position depends on that map's ordering.
        Map<String, String> options = ECS.createRequiresCompatibilitiesOptionMap();
        options.put(REQUIRES_COMPATIBILITIES_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.requiresCompatibilitiesVariableOption.displayName"));
        return options;

    }

    public static String extractNetworkModeFromConfigurationMap(ConfigurationMap configurationMap) {
        String networkMode = configurationMap.get(NETWORK_MODE);
        // Returns the variable field's content when the variable option is stored, otherwise the
        // stored value as is, which may be the -1 default or null when the key is absent.
        if (NETWORK_MODE_VARIABLE_KEY.equals(networkMode)) {
            networkMode = configurationMap.get(NETWORK_MODE_VARIABLE);
        }
        return networkMode;
    }

    private Object createCpuOptionsWithVariableOption() {
        Map<String, String> options = ECS.createCpuOptionMap();
        options.put(CPU_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.cpuVariableOption.displayName"));
        return options;
    }

    public static String extractCpuFromConfigurationMap(ConfigurationMap configurationMap) {
        String cpu = configurationMap.get(CPU);
        // Same indirection as network mode: the variable option yields the CPU variable field's
        // content.
        if (CPU_VARIABLE_KEY.equals(cpu)) {
            cpu = configurationMap.get(CPU_VARIABLE);
        }
        return cpu;
    }

    private Object createMemoryOptionsWithVariableOption() {
        Map<String, String> options = ECS.createMemoryOptionMap();
        options.put(MEMORY_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.taskdefinition.memoryVariableOption.displayName"));
        return options;
    }

    public static String extractmemoryFromConfigurationMap(ConfigurationMap configurationMap) {
        String memory = configurationMap.get(MEMORY);
        // Same indirection for memory, keyed on the memoryCpuVariable option.
        if (MEMORY_VARIABLE_KEY.equals(memory)) {
            memory = configurationMap.get(MEMORY_VARIABLE);
        }
        return memory;
    }

    public static String extractRequiresCompatibilitiesJsonFromConfigurationMap(ConfigurationMap configurationMap) {
        String requiresCompatibilitiesJson = configurationMap.get(REQUIRES_COMPATIBILITIES);
        // Returns either the stored compatibilities value or, for the variable option, the
        // variable field's content.
        if (REQUIRES_COMPATIBILITIES_VARIABLE_KEY.equals(requiresCompatibilitiesJson)) {
            requiresCompatibilitiesJson = configurationMap.get(REQUIRES_COMPATIBILITIES_VARIABLE);
        }
        return requiresCompatibilitiesJson;
    }

    private boolean requiresFargateCompatibility(Map<String, Object> context) {
        // The context value must be a String or this cast throws; a null value passes through and
        // counts as no Fargate.
        String requiresCompatibilities = (String) context.get(REQUIRES_COMPATIBILITIES);
        return requiresFargateCompatibility(requiresCompatibilities);
    }

    private boolean requiresFargateCompatibility(ActionParametersMap params) {
        String requiresCompatibilities = params.getString(REQUIRES_COMPATIBILITIES);
        return requiresFargateCompatibility(requiresCompatibilities);
    }

    private boolean requiresFargateCompatibility(String requiresCompatibilities) {
        // Example: a value containing FARGATE, such as a JSON list with FARGATE and EC2, returns
        // true; blank, null and the variable option return false.
        return !REQUIRES_COMPATIBILITIES_VARIABLE_KEY.equals(requiresCompatibilities)
                                    && StringUtils.isNotBlank(requiresCompatibilities)
                                    && requiresCompatibilities.contains(Compatibility.FARGATE.toString());
    }

    private boolean requiresOnlyEC2Compatibility(ActionParametersMap params) {
        String requiresCompatibilities = params.getString(REQUIRES_COMPATIBILITIES);
        // True only when EC2 appears and FARGATE does not; a list with both is false here and true
        // for requiresFargateCompatibility.
        return !REQUIRES_COMPATIBILITIES_VARIABLE_KEY.equals(requiresCompatibilities)
                                    && StringUtils.isNotBlank(requiresCompatibilities)
                                    && requiresCompatibilities.contains(Compatibility.EC2.toString())
                                    && !requiresCompatibilities.contains(Compatibility.FARGATE.toString());
    }

}
