/*
 * Backs the Bamboo task form for managing an ECS service through a Create, Update or Delete
 * action. Form rendering fills the context with defaults and a launch-type dropdown, and on edit
 * decides whether the EC2-only section starts collapsed. Validation picks a set of per-field
 * checks by the chosen action, then runs cross-field Fargate/EC2 rules for Create. Saving blanks
 * the fields the chosen action does not use. One family of launch-type helpers treats a launch
 * type supplied through a build variable as neither Fargate nor EC2, and a static helper resolves
 * that variable option from a saved configuration.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ECS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.ecs.model.LaunchType;

/**
 * Adds ECS service fields, actions and rules on top of the generic AWS configurator. Each public
 * key constant is both a form parameter name and a key in the saved configuration.
 */
public class ECSServiceTaskConfigurator extends AWSTaskConfigurator {

    public static final String SERVICE_NAME = "serviceName";        // The ECS Service name or ARN.
    /**
     * Takes either a cluster name or an ARN. Only names get a format check; values starting with
     * arn: are accepted as they are.
     */
    public static final String CLUSTER_NAME_OR_ARN = "clusterNameOrArn";
    public static final String TASK_DEFINITION = "ecsTaskDefinition";
    public static final String DEPLOYMENT_CONFIGURATION_JSON = "deploymentConfigurationJson";
    public static final String DESIRED_COUNT = "desiredCount";
    public static final String LOAD_BALANCERS_JSON = "loadBalancersJson";
    public static final String PLACEMENT_CONSTRAINTS_JSON = "placementConstraintsJson";
    public static final String PLACEMENT_STRATEGY_JSON = "placementStrategyJson";
    public static final String NETWORK_CONFIGURATION_JSON = "networkConfigurationJson";
    public static final String ROLE = "role";
    public static final String LAUNCH_TYPE = "launchType";
    /**
     * Context key for the dropdown's option map. It is not a stored field and so is not in
     * FIELD_COLLECTION.
     */
    public static final String LAUNCH_TYPE_OPTIONS = "launchTypeOptions";
    public static final String LAUNCH_TYPE_VARIABLE = "launchTypeVariable";
    /**
     * Sentinel stored in the launch type field meaning "read the launch type from
     * LAUNCH_TYPE_VARIABLE". The validators, both usesX helpers and the static extractor all test
     * for it before any other launch-type logic.
     */
    public static final String LAUNCH_TYPE_VARIABLE_KEY = "useLaunchTypeVariable";
    /**
     * Means no launch type was chosen. usesEC2LaunchType counts a blank value as EC2, so this
     * default falls under the EC2 rules.
     */
    public static final String LAUNCH_TYPE_DEFAULT_OPTION = "";
    public static final String HEALTH_CHECK_GRACE_PERIOD_SECONDS = "healthCheckGracePeriodSeconds";
    /**
     * Inclusive upper bound. Grace periods from 0 to 1800 pass validation.
     */
    public static final int HEALTH_CHECK_GRACE_PERIOD_SECONDS_MAX = 1_800;
    public static final String PLATFORM_VERSION = "platformVersion";
    public static final String FORCE_NEW_DEPLOYMENT = "forceNewDeployment";
    public static final String WAIT_FOR_STEADY_STATE_TIMEOUT = "waitForSteadyStateTimeout";
    /**
     * Put into the context as a string so the form field shows it; the same applies to
     * DEFAULT_VERIFY_STEADY_STATE_PERIOD below.
     */
    public static final int DEFAULT_WAIT_FOR_STEADY_STATE_TIMEOUT = 600;
    public static final String VERIFY_STEADY_STATE_PERIOD = "verifySteadyStatePeriod";
    public static final int DEFAULT_VERIFY_STEADY_STATE_PERIOD = 60;
    
    /**
     * Boolean context flag for the form, not a saved field. It is always true on create and
     * follows the saved launch type on edit.
     */
    public static final String COLLAPSE_EC2_OPTIONS_SECTION_KEY = "collapseEC2OptionsSection";

    /**
     * Field keys this class adds, merged into the superclass set by getFieldCollection. The three
     * string literals are keys not declared as constants here, so a rename must also update the
     * literal uses in validate and generateTaskConfigMap.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of(
        "resourceAction", "resourceRegion", 
        
        SERVICE_NAME, CLUSTER_NAME_OR_ARN, 
        
        TASK_DEFINITION, DESIRED_COUNT, 
        DEPLOYMENT_CONFIGURATION_JSON, 
        LOAD_BALANCERS_JSON, PLACEMENT_CONSTRAINTS_JSON, PLACEMENT_STRATEGY_JSON, NETWORK_CONFIGURATION_JSON,
        ROLE, LAUNCH_TYPE, LAUNCH_TYPE_VARIABLE, HEALTH_CHECK_GRACE_PERIOD_SECONDS, PLATFORM_VERSION, FORCE_NEW_DEPLOYMENT,
        WAIT_FOR_STEADY_STATE_TIMEOUT, VERIFY_STEADY_STATE_PERIOD,
        "resourceTagsJson"
    );

    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create Service";
    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update Service";
    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Service";
    /**
     * Maps each stored action value to its display label and is returned by getActionMap. The keys
     * are the exact strings that validate and generateTaskConfigMap compare against.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(
        CREATE_ACTION, CREATE_ACTION_LABEL,
        UPDATE_ACTION, UPDATE_ACTION_LABEL,
        DELETE_ACTION, DELETE_ACTION_LABEL
    );
    /**
     * Create is preselected for new tasks through getDefaultAction.
     */
    public static final String DEFAULT_ACTION = CREATE_ACTION;

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        // The superclass runs first so the defaults written below replace any value it put under
        // the same keys.
        super.populateContextForCreate(context);
        context.put(WAIT_FOR_STEADY_STATE_TIMEOUT, String.valueOf(DEFAULT_WAIT_FOR_STEADY_STATE_TIMEOUT));
        context.put(VERIFY_STEADY_STATE_PERIOD, String.valueOf(DEFAULT_VERIFY_STEADY_STATE_PERIOD));
        context.put(LAUNCH_TYPE, LAUNCH_TYPE_DEFAULT_OPTION);
        // Collapse the EC2-only options section at creation.
        context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, Boolean.TRUE);  
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        // A missing key and a key mapped to null get the same treatment, so a configuration saved
        // without these fields still opens with the defaults.
        if (!context.containsKey(WAIT_FOR_STEADY_STATE_TIMEOUT) || null == context.get(WAIT_FOR_STEADY_STATE_TIMEOUT)) {
            context.put(WAIT_FOR_STEADY_STATE_TIMEOUT, String.valueOf(DEFAULT_WAIT_FOR_STEADY_STATE_TIMEOUT));
        }
        if (!context.containsKey(VERIFY_STEADY_STATE_PERIOD) || null == context.get(VERIFY_STEADY_STATE_PERIOD)) {
            context.put(VERIFY_STEADY_STATE_PERIOD, String.valueOf(DEFAULT_VERIFY_STEADY_STATE_PERIOD));
        }
        if (!context.containsKey(LAUNCH_TYPE) || null == context.get(LAUNCH_TYPE)) {
            context.put(LAUNCH_TYPE, LAUNCH_TYPE_DEFAULT_OPTION);
        }
        // Only an explicit Fargate value collapses the section. A blank or variable-driven launch
        // type leaves it expanded because the EC2 options may still apply.
        boolean collapseEC2OptionsSection = usesFargateLaunchType(context);
        context.put(COLLAPSE_EC2_OPTIONS_SECTION_KEY, collapseEC2OptionsSection);
    }

    @Override
    public void populateContextForEditAndCreate(final Map<String, Object> context) {
        super.populateContextForEditAndCreate(context);
        // Runs for both create and edit, so the dropdown always includes the extra build-variable
        // entry.
        context.put(LAUNCH_TYPE_OPTIONS, createLaunchTypeOptionsWithVariableOption());
    }

    @Override
    public void validate(
            @NotNull final ActionParametersMap params,
            @NotNull final ErrorCollection errorCollection
    ) {
        super.validate(params, errorCollection);

        // If the visible action parameter is absent, the hidden copy is read instead. An action
        // matching none of the three branches gets only the superclass checks.
        String resourceAction = params.getString("resourceAction");
        if (null == resourceAction) resourceAction = params.getString("resourceActionHidden");

        // Create checks every field. The per-field format checks run first and the Fargate/EC2
        // cross-check runs after them, so one field can collect both a format error and an
        // incompatibility error.
        if (CREATE_ACTION.equals(resourceAction)) {
            validateServiceName(params, errorCollection, false);
            validateClusterNameOrArn(params, errorCollection);
            validateTaskDefinition(params, errorCollection, false);
            validateDeploymentConfigurationJson(params, errorCollection);
            validateDesiredCount(params, errorCollection, false);
            validateLoadBalancersJson(params, errorCollection);
            validatePlacementConstraintsJson(params, errorCollection);
            validatePlacementStrategyJson(params, errorCollection);
            validateNetworkConfigurationJson(params, errorCollection);
            validateRole(params, errorCollection);
            
            validateVerifySteadyStatePeriod(params, errorCollection);
            validateWaitForSteadyStateTimeout(params, errorCollection);
            validateLaunchType(params, errorCollection);
            validateHealthCheckGracePeriodSeconds(params, errorCollection, true);
            validatePlatformVersion(params, errorCollection);
            // Cross-field launch-type rules. These only run for Create.
            validateFargateImplicationsCreate(params, errorCollection);
            
            validateResourceTagsJson(params, errorCollection);
        } else if (UPDATE_ACTION.equals(resourceAction)) {
            validateServiceName(params, errorCollection, true);
            validateClusterNameOrArn(params, errorCollection);
            validateTaskDefinition(params, errorCollection, true);
            validateDeploymentConfigurationJson(params, errorCollection);
            validateNetworkConfigurationJson(params, errorCollection);
            validateDesiredCount(params, errorCollection, true);
            validateVerifySteadyStatePeriod(params, errorCollection);
            validateWaitForSteadyStateTimeout(params, errorCollection);
            validateHealthCheckGracePeriodSeconds(params, errorCollection, false); // Load balancer usage is not checked on update.
            validatePlatformVersion(params, errorCollection);
        } else if (DELETE_ACTION.equals(resourceAction)) {
            // Delete only needs the service and cluster identifiers; the ARN form is allowed.
            validateServiceName(params, errorCollection, true);
            validateClusterNameOrArn(params, errorCollection);
        }
    }

    private void validateServiceName(
            final ActionParametersMap params,
            final ErrorCollection errorCollection,
            final boolean allowNameOrArn
    ) {
        String serviceName = params.getString(SERVICE_NAME);
        // A value containing Bamboo variables cannot be format-checked before substitution, so it
        // is skipped. There is no blank short-circuit here, so a blank name reaches the ECS check.
        if (containsBambooVariables(serviceName)) return;
        // Create gets the stricter name-only rule, since a service that does not exist yet has no
        // ARN. Update and Delete accept either form.
        if (allowNameOrArn) {
            if (!ECS.isValidServiceNameOrArn(serviceName)) {
                errorCollection.addError(
                    SERVICE_NAME,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.serviceName.errorNameOrArn")
                );
            }
        } else {
            if (!ECS.isValidServiceName(serviceName)) {
                errorCollection.addError(
                    SERVICE_NAME,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.serviceName.errorName")
                );
            }
        }
    }

    private void validateClusterNameOrArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
        // Either a cluster name or ARN may be entered; the ARN begins with arn: and names must be valid.
        String clusterNameOrArn = params.getString(CLUSTER_NAME_OR_ARN);
        // A blank cluster passes as optional. The ARN test comes after the variable test, so a
        // value like arn:${bamboo.x} is accepted by the variable branch first.
        if (StringUtils.isBlank(clusterNameOrArn)) return;
        if (containsBambooVariables(clusterNameOrArn)) return;
        if (clusterNameOrArn.startsWith("arn:")) return;
            
        if (!ECS.isValidClusterName(clusterNameOrArn)) {
            errorCollection.addError(
                CLUSTER_NAME_OR_ARN,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.clusterNameOrArn.error")
            );        
        }
    }

    private void validateTaskDefinition(final ActionParametersMap params, final ErrorCollection errorCollection, final boolean isOptional) {
        String taskDefinition = params.getString(TASK_DEFINITION);
        // Blank only passes when optional (Update). On Create a blank value goes through to the
        // ECS format check.
        if (isOptional && StringUtils.isBlank(taskDefinition)) return;
        if (containsBambooVariables(taskDefinition)) return;
        // The same error key covers both a malformed value and a blank required value.
        if (!ECS.isValidTaskDefinition(taskDefinition)) {
            errorCollection.addError(
                TASK_DEFINITION,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.taskDefinition.error")
            );
        }
    }

    private void validateDeploymentConfigurationJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String deploymentConfigurationJson = params.getString(DEPLOYMENT_CONFIGURATION_JSON);
        if (StringUtils.isBlank(deploymentConfigurationJson)) return;  // Optional
        if (containsBambooVariables(deploymentConfigurationJson)) return;
        
        // The JSON may be specified directly or via a URL.
        boolean isConfigSourceUrl = validateConfigSourceGeneric(deploymentConfigurationJson, DEPLOYMENT_CONFIGURATION_JSON, errorCollection);
        // When the value is taken as a URL source the inline JSON check is skipped.
        // errorCollection is passed in so the URL check can report its own problems. The other
        // JSON validators below follow this same order: blank, variable, URL, then JSON.
        if (isConfigSourceUrl) return;
        
        // The wrapper's message is put into the {0} placeholder. The second argument is the
        // fallback text used when the i18n key is missing.
        ValidationResultWrapper validationResultWrapper = ECS.isValidDeploymentConfigurationJson(deploymentConfigurationJson);
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.ecs.service.deploymentConfigurationJson.errorInvalidJson", 
                "Invalid JSON: {0}", 
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(DEPLOYMENT_CONFIGURATION_JSON, errorMessage);
        }
    }

    private void validateDesiredCount(final ActionParametersMap params, final ErrorCollection errorCollection, final boolean isOptional) {
        String desiredCount = params.getString(DESIRED_COUNT);
        // Blank is an error only when required (Create). The early return prevents a second error
        // from the parse step.
        if (StringUtils.isBlank(desiredCount)) {
            if (isOptional) {
                return;
            } else {
                errorCollection.addError(
                    DESIRED_COUNT,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.desiredCount.error")
                ); 
                return;
            }
        }
        if (containsBambooVariables(desiredCount)) return;
        try {
            // The parsed value is discarded; only an exception counts as invalid. Going by the
            // name, 0 passes, so a service can be created or scaled to zero tasks.
            tryParsePositiveIntegerAllowingZero(desiredCount);
        } catch (Exception e) {
            errorCollection.addError(
                DESIRED_COUNT,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.desiredCount.error")
            );    
        }
    }

    private void validateLoadBalancersJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String loadBalancersJson = params.getString(LOAD_BALANCERS_JSON);
        // Optional. Its presence also decides whether a health check grace period is allowed on
        // Create; see definesLoadBalancer.
        if (StringUtils.isBlank(loadBalancersJson)) return;  // Optional
        if (containsBambooVariables(loadBalancersJson)) return;
                
        // The JSON may be specified directly or via a URL.
        boolean isConfigSourceUrl = validateConfigSourceGeneric(loadBalancersJson, LOAD_BALANCERS_JSON, errorCollection);
        if (isConfigSourceUrl) return;
        
        ValidationResultWrapper validationResultWrapper = ECS.isValidLoadBalancersJson(loadBalancersJson);
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.ecs.service.loadBalancersJson.errorInvalidJson", 
                "Invalid JSON: {0}", 
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(LOAD_BALANCERS_JSON, errorMessage);
        }
    }

    private void validatePlacementConstraintsJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String placementConstraintsJson = params.getString(PLACEMENT_CONSTRAINTS_JSON);
        // Optional here. For Fargate on Create, the cross-check rejects any non-blank value, even
        // one that would pass this JSON check.
        if (StringUtils.isBlank(placementConstraintsJson)) return;  // Optional
        if (containsBambooVariables(placementConstraintsJson)) return;
        
        // The JSON may be specified directly or via a URL.
        boolean isConfigSourceUrl = validateConfigSourceGeneric(placementConstraintsJson, PLACEMENT_CONSTRAINTS_JSON, errorCollection);
        if (isConfigSourceUrl) return;
        
        ValidationResultWrapper validationResultWrapper = ECS.isValidPlacementConstraintsJson(placementConstraintsJson);
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.ecs.service.placementConstraintsJson.errorInvalidJson", 
                "Invalid JSON: {0}", 
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(PLACEMENT_CONSTRAINTS_JSON, errorMessage);
        }
    }

    private void validatePlacementStrategyJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String placementStrategyJson = params.getString(PLACEMENT_STRATEGY_JSON);
        if (StringUtils.isBlank(placementStrategyJson)) return;  // Optional
        if (containsBambooVariables(placementStrategyJson)) return;
        
        // The JSON may be specified directly or via a URL.
        boolean isConfigSourceUrl = validateConfigSourceGeneric(placementStrategyJson, PLACEMENT_STRATEGY_JSON, errorCollection);
        if (isConfigSourceUrl) return;
                
        ValidationResultWrapper validationResultWrapper = ECS.isValidPlacementStrategyJson(placementStrategyJson);
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.ecs.service.placementStrategyJson.errorInvalidJson", 
                "Invalid JSON: {0}", 
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(PLACEMENT_STRATEGY_JSON, errorMessage);
        }
    }

    private void validateNetworkConfigurationJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String networkConfigurationJson = params.getString(NETWORK_CONFIGURATION_JSON);
        // Optional for this per-field check, but the Create cross-check makes it required when the
        // launch type is Fargate.
        if (StringUtils.isBlank(networkConfigurationJson)) return;  // Optional
        if (containsBambooVariables(networkConfigurationJson)) return;
        
        // The JSON may be specified directly or via a URL.
        boolean isConfigSourceUrl = validateConfigSourceGeneric(networkConfigurationJson, NETWORK_CONFIGURATION_JSON, errorCollection);
        if (isConfigSourceUrl) return;
                
        ValidationResultWrapper validationResultWrapper = ECS.isValidNetworkConfigurationJson(networkConfigurationJson);
        if (!validationResultWrapper.isValid()) {
            String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.ecs.service.networkConfigurationJson.errorInvalidJson", 
                "Invalid JSON: {0}", 
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(NETWORK_CONFIGURATION_JSON, errorMessage);
        }
    }

    private void validateRole(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String role = params.getString(ROLE);
        // Role is optional and is only checked on Create.
        if (StringUtils.isBlank(role)) return;
        if (containsBambooVariables(role)) return;
        if (!ECS.isValidRole(role)) {
            errorCollection.addError(
                ROLE,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.role.errorInvalid")
            );
        }
    }

    private void validateLaunchType(ActionParametersMap params, ErrorCollection errorCollection) {
        // A launch type selection is optional at the task configuration level.
        //
        // The field must either hold a valid launch type or have the value for specifying via a build variable.
        String launchType = params.getString(LAUNCH_TYPE);
        // Unlike the other validators there is no Bamboo-variable skip here. A literal value must
        // be a valid launch type; the variable case is chosen through the sentinel option instead.
        if (StringUtils.isBlank(launchType)) return;
        // Selecting the sentinel moves the check to the separate variable field.
        if (LAUNCH_TYPE_VARIABLE_KEY.equals(launchType)) {
            validateLaunchTypeVariable(params, errorCollection);
        } else {
            if (!ECS.isValidLaunchType(launchType)) {
                errorCollection.addError(
                    LAUNCH_TYPE,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.launchType.error")
                );
            }            
        }   
    }
    
    private void validateLaunchTypeVariable(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String launchTypeVariable = params.getString(LAUNCH_TYPE_VARIABLE);
        // A blank value and a non-variable value give the same error, so the variable field must
        // hold a Bamboo variable reference once the sentinel is chosen.
        if (StringUtils.isBlank(launchTypeVariable) || !isVariable(launchTypeVariable)) {
            errorCollection.addError(
                LAUNCH_TYPE_VARIABLE,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.launchTypeVariable.error")
            );   
        }
    }
    
    private void validatePlatformVersion(final ActionParametersMap params, final ErrorCollection errorCollection) {
        String platformVersion = params.getString(PLATFORM_VERSION);
        // Optional. Whether it is allowed at all depends on the launch type, which
        // validateFargateImplicationsCreate decides.
        if (StringUtils.isBlank(platformVersion)) return;
        if (containsBambooVariables(platformVersion)) return;
        if (!ECS.isValidPlatformVersion(platformVersion)) {
            errorCollection.addError(
                PLATFORM_VERSION,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.platformVersion.error")
            );
        }
    }

    private void validateFargateImplicationsCreate(final ActionParametersMap params, final ErrorCollection errorCollection) {
        // For the FARGATE launch type, Placement Strategy JSON and Placement Constraints JSON are not allowed,
        // and Network Configuration JSON is required.
        //
        // For EC2 (or no launch type), Platform Version is not allowed.
        //
        // A launch type given via a build variable is not validated at this level.
        if (usesFargateLaunchType(params)) {
            // Example: launch type FARGATE with placement strategy JSON filled and network
            // configuration blank produces two errors, one on each field. The placement
            // constraints check is independent and adds a third error if that field is also
            // filled.
            String placementStrategy = params.getString(PLACEMENT_STRATEGY_JSON);
            if (StringUtils.isNotBlank(placementStrategy)) {
                errorCollection.addError(
                    PLACEMENT_STRATEGY_JSON,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.placementStrategyJson.errorFargateIncompatible")
                );
            }
            String placementConstraints = params.getString(PLACEMENT_CONSTRAINTS_JSON);
            if (StringUtils.isNotBlank(placementConstraints)) {
                errorCollection.addError(
                    PLACEMENT_CONSTRAINTS_JSON,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.placementConstraintsJson.errorFargateIncompatible")
                );
            }
            String networkConfigurationJson = params.getString(NETWORK_CONFIGURATION_JSON);
            if (StringUtils.isBlank(networkConfigurationJson)) {
                errorCollection.addError(
                    NETWORK_CONFIGURATION_JSON,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.networkConfigurationJson.errorRequiredForFargate")
                );
            }
            // Role OK
        } else if (usesEC2LaunchType(params)) {
            // Example: launch type left blank with platform version set is rejected here, because
            // usesEC2LaunchType counts blank as EC2.
            String platformVersion = params.getString(PLATFORM_VERSION);
            if (StringUtils.isNotBlank(platformVersion)) {
                errorCollection.addError(
                    PLATFORM_VERSION,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.platformVersion.errorEC2Incompatible")
                );
            }
            // Role & Placement Strategy JSON & Placement Constraints JSON OK
        }
    }
    
    private void validateHealthCheckGracePeriodSeconds(
        final ActionParametersMap params, 
        final ErrorCollection errorCollection,
        final boolean checkLoadBalancerUsage        
    ) {
        // When checkLoadBalancerUsage is set, a health check grace period requires a load balancer.
        String healthCheckGracePeriodSeconds = params.getString(HEALTH_CHECK_GRACE_PERIOD_SECONDS);
        if (StringUtils.isBlank(healthCheckGracePeriodSeconds)) return;
        // The load balancer check runs before the Bamboo-variable skip. On Create, even a variable
        // grace period is rejected when no load balancers JSON is given.
        if (checkLoadBalancerUsage && !definesLoadBalancer(params)) {
            errorCollection.addError(
                HEALTH_CHECK_GRACE_PERIOD_SECONDS,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.healthCheckGracePeriodSeconds.errorRequiresLoadbalancer")
            );    
            return;
        }
        // Past this point a variable value is accepted without a range check.
        if (containsBambooVariables(healthCheckGracePeriodSeconds)) return;
        try {
            Integer parsedValue = tryParsePositiveIntegerAllowingZero(healthCheckGracePeriodSeconds);
            // A null parse result is accepted. Example: "90" passes; "2000" fails the 1800 bound;
            // "abc" goes to the catch. Both failure paths use the same message key.
            if (null == parsedValue || (0 <= parsedValue && parsedValue <= HEALTH_CHECK_GRACE_PERIOD_SECONDS_MAX)) return;
            errorCollection.addError(
                HEALTH_CHECK_GRACE_PERIOD_SECONDS,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.healthCheckGracePeriodSeconds.errorInvalidInteger")
            ); 
        } catch (Exception e) {
            errorCollection.addError(
                HEALTH_CHECK_GRACE_PERIOD_SECONDS,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.healthCheckGracePeriodSeconds.errorInvalidInteger")
            );    
        }
    }
    
    private void validateWaitForSteadyStateTimeout(
        final ActionParametersMap params, 
        final ErrorCollection errorCollection
    ) {
        String waitForSteadyStateTimeout = params.getString(WAIT_FOR_STEADY_STATE_TIMEOUT);
        // There is no blank check, so a blank timeout goes straight to the parser, and any
        // exception it throws becomes the invalid-integer error. validateVerifySteadyStatePeriod
        // below has the same shape.
        if (containsBambooVariables(waitForSteadyStateTimeout)) return;
        try {
            tryParsePositiveIntegerAllowingZero(waitForSteadyStateTimeout);
        } catch (Exception e) {
            errorCollection.addError(
                WAIT_FOR_STEADY_STATE_TIMEOUT,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.waitForSteadyStateTimeout.errorInvalidInteger")
            );    
        }
    }
    
    private void validateVerifySteadyStatePeriod(
        final ActionParametersMap params, 
        final ErrorCollection errorCollection
    ) {
        String verifySteadyStatePeriod = params.getString(VERIFY_STEADY_STATE_PERIOD);
        if (containsBambooVariables(verifySteadyStatePeriod)) return;
        try {
            tryParsePositiveIntegerAllowingZero(verifySteadyStatePeriod);
        } catch (Exception e) {
            errorCollection.addError(
                VERIFY_STEADY_STATE_PERIOD,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.verifySteadyStatePeriod.errorInvalidInteger")
            );    
        }
    }
    
    private void validateResourceTagsJson(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
        // Passes this task's tags field and error message key to the shared tag validator in the
        // superclass.
        validateResourceTags(
            params,
            errorCollection,
            "resourceTagsJson",
            "net.brataro.atlassian.bamboo.taws.ecs.service.resourceTagsJson.errorInvalidJson"
        );
    }
    
    private Object createLaunchTypeOptionsWithVariableOption() {
        // Entries from ECS are keyed by the stored value and map to display labels. The sentinel
        // is added to this returned map, so it is offered next to the real launch types.
        Map<String, String> options = ECS.createLaunchTypeOptionMap();
        // Add an option for specifying a build variable to obtain the launch type value.
        options.put( 
            LAUNCH_TYPE_VARIABLE_KEY, 
            getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ecs.service.launchTypeVariableOption.displayName")
        );
        return options;
    }

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(
            @NotNull final ActionParametersMap params,
            @Nullable final TaskDefinition previousTaskDefinition
    ) {
        // Reads the action from the map built by the superclass, not from params, so it sees the
        // same value that will be saved.
        Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        String resourceAction = config.get("resourceAction");

        if (CREATE_ACTION.equals(resourceAction)) {
            // All values.
        } else if (UPDATE_ACTION.equals(resourceAction)) {
            // Delete certain entries not relevant for the update operation.
            config.put(LOAD_BALANCERS_JSON, "");
            // Writing empty strings replaces whatever the superclass copied in, so the keys stay
            // present but hold no value for Update.
            config.put(ROLE, "");
            config.put(LAUNCH_TYPE, "");
            config.put(LAUNCH_TYPE_VARIABLE, "");
        } else if (DELETE_ACTION.equals(resourceAction)) {
            // Remove all not relevant for the delete operation.
            config.put(TASK_DEFINITION, "");
            // Delete keeps the service, cluster and action-level keys, which are the only fields
            // validate checks for Delete.
            config.put(DESIRED_COUNT, "");
            config.put(LOAD_BALANCERS_JSON, "");
            config.put(NETWORK_CONFIGURATION_JSON, "");
            config.put(ROLE, "");
            config.put(LAUNCH_TYPE, "");
            config.put(LAUNCH_TYPE_VARIABLE, "");
            config.put(PLATFORM_VERSION, "");
            config.put("resourceTagsJson", "");
        }
        
        return config;
    }

    @Override
    protected Set<String> getFieldCollection() {
        // Adds this class's keys to the set the superclass returns instead of building a new set,
        // so the result is the union of both.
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
        // Limits the region dropdown to regions listed for the ecs service.
        return AWS.getRegionMap("ecs");
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        // Allows 1 to 255 letters, digits, underscores or hyphens. Example: "web-api_2" matches,
        // while "web.api" and an empty string do not.
        return "[a-zA-Z0-9_\\-]{1,255}";
    }
    
    /**
     * Static so it can be called with only a saved ConfigurationMap. When the sentinel is stored
     * it returns the variable field's contents instead; otherwise it returns the stored launch
     * type, which may be null or blank.
     */
    public static String extractLaunchTypeFromConfigurationMap(ConfigurationMap configurationMap) {
        String launchType = configurationMap.get("launchType");
        if (LAUNCH_TYPE_VARIABLE_KEY.equals(launchType)) {
            launchType = configurationMap.get("launchTypeVariable");
        }
        return launchType;
    }
    
    private boolean usesFargateLaunchType(Map<String, Object> context) { 
        // The cast assumes the context value is a String or null, which populateContextForEdit
        // ensures by storing a string default when the key is missing.
        final String launchTypeString = (String)context.get(LAUNCH_TYPE);
        return usesFargateLaunchType(launchTypeString);
    }
    
    private boolean usesFargateLaunchType(ActionParametersMap params) {
        final String launchTypeString = params.getString(LAUNCH_TYPE);
        return usesFargateLaunchType(launchTypeString);
    }
    
    /**
     * Substring match. Example: "FARGATE" gives true; the sentinel, blank and "EC2" give false.
     */
    private boolean usesFargateLaunchType(final String launchTypeString) {
        return !LAUNCH_TYPE_VARIABLE_KEY.equals(launchTypeString) &&
            StringUtils.isNotBlank(launchTypeString) && launchTypeString.contains(LaunchType.FARGATE.toString());
    }
    
    private boolean usesEC2LaunchType(ActionParametersMap params) {
        final String launchTypeString = params.getString(LAUNCH_TYPE);
        // Blank counts as EC2, while the sentinel counts as neither EC2 nor Fargate. Example: ""
        // gives true, "EC2" gives true, "FARGATE" gives false.
        return !LAUNCH_TYPE_VARIABLE_KEY.equals(launchTypeString) && 
            (StringUtils.isBlank(launchTypeString) || launchTypeString.contains(LaunchType.EC2.toString())); 
    }
    
    private boolean definesLoadBalancer(ActionParametersMap params) {   
        final String loadBalancersJson = params.getString(LOAD_BALANCERS_JSON);
        // Only checks that the field is non-blank; the JSON content is validated separately in
        // validateLoadBalancersJson.
        return StringUtils.isNotBlank(loadBalancersJson);
    } 
    
}
