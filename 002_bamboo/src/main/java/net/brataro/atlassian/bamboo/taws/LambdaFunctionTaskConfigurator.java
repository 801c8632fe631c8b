package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.S3;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.LogType;
import software.amazon.awssdk.services.lambda.model.PackageType;

import static java.util.Map.entry;

/**
 * lambda:function task configuration handler.
 * <br><br><strong>Note:</strong> Default resource identifier matcher assumes that user has supplied <em>full ({@literal arn:aws:lambda:region:account-id:function:function-name:qualifier)</em>
 * or <em>partial</em>, in a form Lambda itself accepts, resource ARN.
 */
public class LambdaFunctionTaskConfigurator extends AWSTaskConfigurator {
	/**
	 * Constants.
	 */
	public static final String FUNCTION_NAME = "functionName",
			FUNCTION_ARN = "functionArn",
			QUALIFIER = "qualifier",
			DESCRIPTION = "description",
			ARCHITECTURES = "architectures",
			ARCHITECTURES_OPTIONS = "architecturesOptions",
			ARCHITECTURES_OPTIONS_X86_64 = "x86_64",
			ARCHITECTURES_OPTIONS_ARM64 = "arm64",
			ARCHITECTURES_DEFAULT = ARCHITECTURES_OPTIONS_X86_64,
			ARCHITECTURES_VARIABLE = "architecturesVariable",
			ARCHITECTURES_VARIABLE_KEY = "useArchitecturesVariable",
			RUNTIME = "runtime",
			RUNTIME_UPDATE_CONFIGURATION = "runtimeUpdateConfiguration",
			RUNTIME_OPTIONS = "runtimeOptions",
			RUNTIME_OPTIONS_NO_SELECTION = "-1",
			RUNTIME_VARIABLE = "runtimeVariable",
			RUNTIME_VARIABLE_UPDATE_CONFIGURATION = "runtimeVariableUpdateConfiguration",
			RUNTIME_VARIABLE_KEY = "useRuntimeVariable",
			CODE_SOURCE = "codeSource",
			CODE_SOURCE_S3_OBJECT = "codeSourceS3Object",
			CODE_SOURCE_ZIP_FILE = "codeSourceZipFile",
			CODE_SOURCE_IMAGE_URI = "codeSourceImageUri",
			CODE_SOURCE_OPTIONS = "codeSourceOptions",
			CODE_SOURCE_DEFAULT = CODE_SOURCE_S3_OBJECT,
			S3_BUCKET = "s3Bucket",
			S3_KEY = "s3Key",
			S3_OBJECT_VERSION = "s3ObjectVersion",
			ZIP_FILE = "zipFile", // Currently not supported
			IMAGE_URI = "imageUri",
			HANDLER = "handler",
			HANDLER_UPDATE_CONFIGURATION = "handlerUpdateConfiguration",
			ROLE = "role",
			MEMORY_SIZE_CREATE = "memorySizeCreate",
			MEMORY_SIZE_CREATE_OPTIONS_LEGACY = "memorySizeCreateOptions",
			MEMORY_SIZE_CREATE_DEFAULT = "128",
			MEMORY_SIZE_CREATE_VARIABLE_LEGACY = "memorySizeCreateVariable",
			MEMORY_SIZE_UPDATE = "memorySizeUpdate",
			MEMORY_SIZE_UPDATE_OPTIONS_LEGACY = "memorySizeUpdateOptions",
			MEMORY_SIZE_UPDATE_DEFAULT = "",
			MEMORY_SIZE_UPDATE_DEFAULT_LEGACY = "-1",
			MEMORY_SIZE_UPDATE_VARIABLE_LEGACY = "memorySizeUpdateVariable",
			MEMORY_SIZE_VARIABLE_KEY_LEGACY = "useMemorySizeVariable",
			TIMEOUT = "timeout",
			TIMEOUT_DEFAULT = "3",
			TRACING_CONFIG_JSON = "tracingConfigJson",
			VPC_CONFIG_JSON = "vpcConfigJson",
			ENVIRONMENT_JSON = "environmentJson",
			KMS_KEY_ARN = "kmsKeyArn",
			LAYERS_JSON = "layersJson",
			DEAD_LETTER_CONFIG_JSON = "deadLetterConfigJson",
			ACTION = "lambdaAction",
			PRINCIPAL = "principal",
			SOURCE_ACCOUNT = "sourceAccount",
			SOURCE_ARN = "sourceArn",
			STATEMENT_ID = "statementId",
			PAYLOAD = "payload",
			CLIENT_CONTEXT = "clientContext",
			INVOCATION_TYPE = "invocationType",
			INVOCATION_TYPE_OPTIONS = "invocationTypeOptions",
			INVOCATION_TYPE_DEFAULT = InvocationType.REQUEST_RESPONSE.toString(),
			LOG_TYPE = "logType",
			LOG_TYPE_OPTIONS = "logTypeOptions",
			LOG_TYPE_DEFAULT = LogType.NONE.toString(),
			IGNORE_HANDLED_ERRORS = "ignoreHandledErrors",
			CODE_SHA_256 = "codeSha256",
			PUBLISH = "publish",
			FUNCTION_VERSION = "functionVersion",
			ROUTING_CONFIG_JSON = "routingConfigJson",
			ALIAS_NAME = "aliasName",
			TAGS_JSON = "tagsJson",
			TAG_KEYS_JSON = "tagKeysJson",
			RESERVED_CONCURRENT_EXECUTIONS = "reservedConcurrentExecutions",
			IMAGE_CONFIG_JSON = "imageConfigJson",
			IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION = "imageConfigJsonUpdateConfiguration";
	private static final Set<String> FIELD_COLLECTION = Set.of(
			"resourceAction",
			"resourceRegion",
			FUNCTION_NAME,
			FUNCTION_ARN,
			QUALIFIER,
			DESCRIPTION,
			ARCHITECTURES,
			ARCHITECTURES_VARIABLE,
			RUNTIME,
			RUNTIME_UPDATE_CONFIGURATION,
			RUNTIME_VARIABLE,
			RUNTIME_VARIABLE_UPDATE_CONFIGURATION,
			CODE_SOURCE,
			S3_BUCKET,
			S3_KEY,
			S3_OBJECT_VERSION,
			ZIP_FILE,
			IMAGE_URI,
			HANDLER,
			HANDLER_UPDATE_CONFIGURATION,
			ROLE,
			MEMORY_SIZE_CREATE,
			MEMORY_SIZE_UPDATE,
			TIMEOUT,
			TRACING_CONFIG_JSON,
			VPC_CONFIG_JSON,
			ENVIRONMENT_JSON,
			KMS_KEY_ARN,
			LAYERS_JSON,
			DEAD_LETTER_CONFIG_JSON,
			ACTION,
			PRINCIPAL,
			SOURCE_ACCOUNT,
			SOURCE_ARN,
			STATEMENT_ID,
			PAYLOAD,
			CLIENT_CONTEXT,
			INVOCATION_TYPE,
			LOG_TYPE,
			IGNORE_HANDLED_ERRORS,
			"doNotFailIfNotExists",
			CODE_SHA_256,
			PUBLISH,
			FUNCTION_VERSION,
			ROUTING_CONFIG_JSON,
			ALIAS_NAME,
			TAGS_JSON,
			TAG_KEYS_JSON,
			RESERVED_CONCURRENT_EXECUTIONS,
			IMAGE_CONFIG_JSON,
			IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION
	);
	// Actions
	public static final String	CREATE_ACTION = "Create",
								ADD_PERMISSION_ACTION = "AddPermission",
								REMOVE_PERMISSION_ACTION = "RemovePermission",
								INVOKE_ACTION = "Invoke",
								UPDATE_CODE_ACTION = "UpdateCode",
								UPDATE_CONFIGURATION_ACTION = "UpdateConfiguration",
								DELETE_ACTION = "Delete",
								PUBLISH_ACTION = "Publish",
								CREATE_ALIAS_ACTION = "CreateAlias",
								UPDATE_ALIAS_ACTION = "UpdateAlias",
								DELETE_ALIAS_ACTION = "DeleteAlias",
								TAG_RESOURCE_ACTION = "TagResource",
								UNTAG_RESOURCE_ACTION = "UntagResource",
								PUT_FUNCTION_CONCURRENCY_ACTION = "PutFunctionConcurrency",
								DELETE_FUNCTION_CONCURRENCY_ACTION = "DeleteFunctionConcurrency";
	// Action labels
	private static final String	CREATE_ACTION_LABEL = "Create Function",
								ADD_PERMISSION_ACTION_LABEL = "Add Permission",
								REMOVE_PERMISSION_ACTION_LABEL = "Remove Permission",
								INVOKE_ACTION_LABEL = "Invoke Function",
								UPDATE_CODE_ACTION_LABEL = "Update Function Code",
								UPDATE_CONFIGURATION_ACTION_LABEL = "Update Function Configuration",
								DELETE_ACTION_LABEL = "Delete Function",
								PUBLISH_ACTION_LABEL = "Publish Version",
								CREATE_ALIAS_ACTION_LABEL = "Create Alias",
								UPDATE_ALIAS_ACTION_LABEL = "Update Alias",
								DELETE_ALIAS_ACTION_LABEL = "Delete Alias",
								TAG_RESOURCE_ACTION_LABEL = "Create Tags",
								UNTAG_RESOURCE_ACTION_LABEL = "Delete Tags",
								PUT_FUNCTION_CONCURRENCY_ACTION_LABEL = "Set Function Concurrency",
								DELETE_FUNCTION_CONCURRENCY_ACTION_LABEL = "Remove Function Concurrency";
	private static final Map<String, String> ACTION_MAP = Map.ofEntries(
			entry(CREATE_ACTION, CREATE_ACTION_LABEL),
			entry(UPDATE_CODE_ACTION, UPDATE_CODE_ACTION_LABEL),
			entry(UPDATE_CONFIGURATION_ACTION, UPDATE_CONFIGURATION_ACTION_LABEL),
			entry(DELETE_ACTION, DELETE_ACTION_LABEL),
			entry(PUBLISH_ACTION, PUBLISH_ACTION_LABEL),
			entry(CREATE_ALIAS_ACTION, CREATE_ALIAS_ACTION_LABEL),
			entry(UPDATE_ALIAS_ACTION, UPDATE_ALIAS_ACTION_LABEL),
			entry(DELETE_ALIAS_ACTION, DELETE_ALIAS_ACTION_LABEL),
			entry(ADD_PERMISSION_ACTION, ADD_PERMISSION_ACTION_LABEL),
			entry(REMOVE_PERMISSION_ACTION, REMOVE_PERMISSION_ACTION_LABEL),
			entry(TAG_RESOURCE_ACTION, TAG_RESOURCE_ACTION_LABEL),
			entry(UNTAG_RESOURCE_ACTION, UNTAG_RESOURCE_ACTION_LABEL),
			entry(PUT_FUNCTION_CONCURRENCY_ACTION, PUT_FUNCTION_CONCURRENCY_ACTION_LABEL),
			entry(DELETE_FUNCTION_CONCURRENCY_ACTION, DELETE_FUNCTION_CONCURRENCY_ACTION_LABEL),
			entry(INVOKE_ACTION, INVOKE_ACTION_LABEL)
	);
	public static final String DEFAULT_ACTION = CREATE_ACTION;


	@Override
	public void populateContextForCreate(@NotNull Map<String, Object> context) {
		super.populateContextForCreate(context);
		context.put(CODE_SOURCE, CODE_SOURCE_DEFAULT); // Default selected option
		context.put(MEMORY_SIZE_CREATE, MEMORY_SIZE_CREATE_DEFAULT); // Default option
		context.put(MEMORY_SIZE_UPDATE, MEMORY_SIZE_UPDATE_DEFAULT); // Default option
		context.put(TIMEOUT, TIMEOUT_DEFAULT); // Default option
		context.put(INVOCATION_TYPE, INVOCATION_TYPE_DEFAULT); // Default option
		context.put(LOG_TYPE, LOG_TYPE_DEFAULT); // Default option
		context.put(PUBLISH, true); // Default checked
		context.put(ARCHITECTURES, ARCHITECTURES_DEFAULT);
	}

	@Override
	public void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition) {
		super.populateContextForEdit(context, taskDefinition);
		// Fix setup of relevant properties when value comes from Bamboo variable
		final Map<String, String> taskConfig = taskDefinition.getConfiguration();
		// Memory size
		if (taskConfig.containsKey(MEMORY_SIZE_CREATE_VARIABLE_LEGACY) && MEMORY_SIZE_VARIABLE_KEY_LEGACY.equals(taskConfig.get(MEMORY_SIZE_CREATE))) {
			context.put(MEMORY_SIZE_CREATE, taskConfig.get(MEMORY_SIZE_CREATE_VARIABLE_LEGACY));
		}
		if (taskConfig.containsKey(MEMORY_SIZE_UPDATE_VARIABLE_LEGACY) && MEMORY_SIZE_VARIABLE_KEY_LEGACY.equals(taskConfig.get(MEMORY_SIZE_UPDATE))) {
			context.put(MEMORY_SIZE_UPDATE, taskConfig.get(MEMORY_SIZE_UPDATE_VARIABLE_LEGACY));
		}
		if (MEMORY_SIZE_UPDATE_DEFAULT_LEGACY.equals(taskConfig.get(MEMORY_SIZE_UPDATE))) {
			// Use empty string rather than '-1'
			context.put(MEMORY_SIZE_UPDATE, MEMORY_SIZE_UPDATE_DEFAULT);
		}
		// Ensure Update Configuration 'Runtime' and 'Handler' are taken from relevant fields
		if (UPDATE_CONFIGURATION_ACTION.equals(taskConfig.get("resourceAction"))) {
			if (!taskConfig.containsKey(RUNTIME_UPDATE_CONFIGURATION)) {
				context.put(RUNTIME_UPDATE_CONFIGURATION, taskConfig.get(RUNTIME));
			}
			if (!taskConfig.containsKey(HANDLER_UPDATE_CONFIGURATION)) {
				context.put(HANDLER_UPDATE_CONFIGURATION, taskConfig.get(HANDLER));
			}
		}
		// Ensure default Architecture is set when not set
		if (!taskConfig.containsKey(ARCHITECTURES)) {
			context.put(ARCHITECTURES, ARCHITECTURES_DEFAULT);
		}
	}

	@Override
	protected void populateContextForEditAndCreate(Map<String, Object> context) {
		super.populateContextForEditAndCreate(context);
		// Populate select options
		context.put(ARCHITECTURES_OPTIONS, createArchitecturesOptions());
		context.put(RUNTIME_OPTIONS, createRuntimeOptions());
		context.put(INVOCATION_TYPE_OPTIONS, AWSLambdaWrapper.createInvocationTypeOptionMap());
		context.put(LOG_TYPE_OPTIONS, AWSLambdaWrapper.createLogTypeOptionMap());
		context.put(CODE_SOURCE_OPTIONS, createCodeSourceOptions());
	}

	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		super.validate(params, errorCollection);
		String resourceAction = params.getString("resourceAction");
		if (null == resourceAction) {
			// Fall back to the hidden resource action field
			resourceAction = params.getString("resourceActionHidden");
		}
		if (CREATE_ACTION.equals(resourceAction)) {
			validateShortFunctionName(params, errorCollection); // Note: function name is a short name for create
			validateDescription(params, errorCollection);
			validateArchitectures(params, errorCollection);
			validateRuntimeCreate(params, errorCollection);
			validateCodeSource(params, errorCollection);
			validateHandlerCreate(params, errorCollection);
			validateRole(params, errorCollection, false);
			validateMemorySizeCreate(params, errorCollection);
			validateTimeout(params, errorCollection, false);
			validateTracingConfigJson(params, errorCollection);
			validateEnvironmentJson(params, errorCollection, false);
			validateKmsKeyArn(params, errorCollection, false);
			validateVpcConfigJson(params, errorCollection, false);
			validateDeadLetterConfigJson(params, errorCollection, false);
			validateTagsJson(params, errorCollection, true);
			validateLayersJson(params, errorCollection, true);
			validateImageConfigJsonCreate(params, errorCollection);
		} else if (ADD_PERMISSION_ACTION.equals(resourceAction)) {
			// Function name, action, principle and statement id are required
			validateFunctionName(params, errorCollection);
			validateAction(params, errorCollection);
			validatePrincipal(params, errorCollection);
			validateSourceAccount(params, errorCollection);
			validateSourceArn(params, errorCollection);
			validateStatementId(params, errorCollection);
			validateQualifier(params, errorCollection);
		} else if (REMOVE_PERMISSION_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateStatementId(params, errorCollection);
			validateQualifier(params, errorCollection);
			// No additional parameters to validate
		} else if (INVOKE_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validatePayload(params, errorCollection);
			validateClientContext(params, errorCollection);
			validateInvocationTypeAndLogType(params, errorCollection);
			validateQualifier(params, errorCollection);
		} else if (UPDATE_CODE_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateArchitectures(params, errorCollection);
			validateCodeSource(params, errorCollection);
		} else if (UPDATE_CONFIGURATION_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateDescription(params, errorCollection);
			validateRuntimeUpdateConfiguration(params, errorCollection);
			validateHandlerUpdateConfiguration(params, errorCollection);
			validateRole(params, errorCollection, true);
			validateMemorySizeUpdate(params, errorCollection);
			validateTimeout(params, errorCollection, true);
			validateTracingConfigJson(params, errorCollection);
			validateEnvironmentJson(params, errorCollection, false);
			validateKmsKeyArn(params, errorCollection, false);
			validateVpcConfigJson(params, errorCollection, false);
			validateDeadLetterConfigJson(params, errorCollection, false);
			validateLayersJson(params, errorCollection, false);
			validateImageConfigJsonUpdateConfiguration(params, errorCollection);
		} else if (DELETE_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateQualifier(params, errorCollection);
		} else if (PUBLISH_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateDescription(params, errorCollection);
		} else if (CREATE_ALIAS_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateFunctionVersion(params, errorCollection, false);
			validateAliasName(params, errorCollection);
			validateDescription(params, errorCollection);
			// In case we have routing configuration JSON, validate configuration too
			validateRoutingConfig(params, errorCollection);
		} else if (UPDATE_ALIAS_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateFunctionVersion(params, errorCollection, true);
			validateAliasName(params, errorCollection);
			validateDescription(params, errorCollection);
			// In case we have routing configuration JSON, validate configuration too
			validateRoutingConfig(params, errorCollection);
		} else if (DELETE_ALIAS_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateAliasName(params, errorCollection);
		} else if (TAG_RESOURCE_ACTION.equals(resourceAction)) {
			validateFunctionArn(params, errorCollection);
			validateTagsJson(params, errorCollection, false);
		} else if (UNTAG_RESOURCE_ACTION.equals(resourceAction)) {
			validateFunctionArn(params, errorCollection);
			validateTagKeysJson(params, errorCollection);
		} else if (PUT_FUNCTION_CONCURRENCY_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
			validateReservedConcurrentExecutions(params, errorCollection);
		} else if (DELETE_FUNCTION_CONCURRENCY_ACTION.equals(resourceAction)) {
			validateFunctionName(params, errorCollection);
		}
	}

	/**
	 * Validates that contextual (panel) short function name (as entered by user) is valid.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateShortFunctionName(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String functionName = params.getString(FUNCTION_NAME);

		if (!containsBambooVariables(functionName) && !AWSLambdaWrapper.isValidShortFunctionName(functionName)) {
			errorCollection.addError(
					FUNCTION_NAME,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.functionName.errorShortNameValidation")
			);
		}
	}

	/**
	 * Validates that contextual (panel) function name (as entered by user) is valid.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateFunctionName(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String functionName = params.getString(FUNCTION_NAME);

		if (!containsBambooVariables(functionName) && !AWSLambdaWrapper.isValidFunctionName(functionName)) {
			errorCollection.addError(
					FUNCTION_NAME,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.functionName.errorNameValidation")
			);
		}
	}

	private void validateFunctionArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String functionArn = params.getString(FUNCTION_ARN);

		if (!containsBambooVariables(functionArn) && !AWSLambdaWrapper.isValidFunctionArn(functionArn)) {
			errorCollection.addError(
					FUNCTION_ARN,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.functionArn.error")
			);
		}
	}


	/**
	 * Validates that contextual (panel) Function Version (as entered by user) is valid.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateFunctionVersion(final ActionParametersMap params,
										 final ErrorCollection errorCollection,
										 final boolean isOptional) {
		final String functionVersion = params.getString(FUNCTION_VERSION);

		// Function version for 'Update Alias will be empty if one wants to remove existing version from configuration' and we need to take that into account
		if (isOptional && StringUtils.isBlank(functionVersion)) {
			return;
		}
		if (!containsBambooVariables(functionVersion) && !AWSLambdaWrapper.isValidFunctionVersion(functionVersion)) {
			errorCollection.addError(
					FUNCTION_VERSION,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.functionVersion.error")
			);
		}
	}

	/**
	 * Validates that contextual (panel) Alias Name (as entered by user) is valid.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateAliasName(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String aliasName = params.getString(ALIAS_NAME);

		if (!containsBambooVariables(aliasName) && !AWSLambdaWrapper.isValidAliasName(aliasName)) {
			errorCollection.addError(
					ALIAS_NAME,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.aliasName.error")
			);
		}
	}

	/**
	 * Validates that contextual (panel) Qualifier (as entered by user) is valid.
	 * <b>Note!</b>
	 * Qualifier is optional and validation is needed only if relevant parameter has some value.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateQualifier(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String qualifier = params.getString(QUALIFIER);
		if (StringUtils.isBlank(qualifier)) {
			return;
		}
		if (!containsBambooVariables(qualifier) && !AWSLambdaWrapper.isValidFunctionQualifier(qualifier)) {
			errorCollection.addError(
					QUALIFIER,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.qualifier.error")
			);
		}
	}

	/**
	 * Validates that contextual (panel) Description (as entered by user) is valid.
	 * @param params     parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateDescription(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String description = params.getString(DESCRIPTION);
		if (StringUtils.isBlank(description)) {
			return; // Optional for any action
		}
		if (!containsBambooVariables(description) && !AWSLambdaWrapper.isValidDescription(description)) {
			errorCollection.addError(
					DESCRIPTION,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.description.error")
			);
		}
	}

	private void validateRoutingConfig(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String routingConfigJson = params.getString(ROUTING_CONFIG_JSON);
		// Routing config is optional
		if (StringUtils.isBlank(routingConfigJson)) {
			return;
		}

		// Variable defined. We will validate value at runtime
		if (containsBambooVariables(routingConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(routingConfigJson, ROUTING_CONFIG_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidRoutingConfigJson(routingConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.routingConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(ROUTING_CONFIG_JSON, errorMessage);
		}
	}

	/**
	 * Validates if we have correct architectures selected and if variable is selected, corresponding variable
	 * is defined.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateArchitectures(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String architecture = params.getString(ARCHITECTURES);
		// Check if we are using variable
		if (ARCHITECTURES_VARIABLE_KEY.equals(architecture)) {
			final String architecturesVariable = params.getString(ARCHITECTURES_VARIABLE);
			if (StringUtils.isBlank(architecturesVariable) || !isVariable(architecturesVariable)) {
				errorCollection.addError(
						ARCHITECTURES_VARIABLE,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.architecturesVariable.error")
				);
			}
		} else {
			if (!AWSLambdaWrapper.isValidArchitecture(architecture)) {
				errorCollection.addError(
						ARCHITECTURES,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.architectures.error")
				);
			}
		}
	}

	/**
	 * Validates if we have correct runtime selected and if variable is set select, corresponding variable
	 * is defined.
	 * <b>Note:</b>
	 * <em>Validations is not performed if we are dealing with image URI.</em>
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateRuntimeCreate(final ActionParametersMap params, final ErrorCollection errorCollection) {
		// do not perform validation is we are dealing with image
		final PackageType packageType = getPackageTypeFromActionParameterMap(params);
		if (PackageType.ZIP != packageType) {
			return;
		}

		// Check if we are using variable
		final String runtime = params.getString(RUNTIME);
		if (RUNTIME_VARIABLE_KEY.equals(runtime)) {
			final String runtimeVariable = params.getString(RUNTIME_VARIABLE);
			if (StringUtils.isBlank(runtimeVariable) || !isVariable(runtimeVariable)) {
				errorCollection.addError(
						RUNTIME_VARIABLE,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtimeVariable.error")
				);
			}
		} else {
			if (!AWSLambdaWrapper.isValidRuntime(runtime)) {
				errorCollection.addError(
						RUNTIME,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtime.error")
				);
			}
		}
	}

	/**
	 * Validates if we have correct runtime selected for {@literal Update Configuration} and if variable is set select, corresponding variable
	 * is defined.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateRuntimeUpdateConfiguration(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String runtime = params.getString(RUNTIME_UPDATE_CONFIGURATION);
		// If 'Select' option is chosen, we have nothing to validate
		if (RUNTIME_OPTIONS_NO_SELECTION.equals(runtime)) {
			return;
		}

		// Check if we are using variable
		if (RUNTIME_VARIABLE_KEY.equals(runtime)) {
			final String runtimeVariable = params.getString(RUNTIME_VARIABLE_UPDATE_CONFIGURATION);
			if (StringUtils.isBlank(runtimeVariable) || !isVariable(runtimeVariable)) {
				errorCollection.addError(
						RUNTIME_VARIABLE_UPDATE_CONFIGURATION,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtimeVariable.error")
				);
			}
		} else {
			if (!AWSLambdaWrapper.isValidRuntime(runtime)) {
				errorCollection.addError(
						RUNTIME_UPDATE_CONFIGURATION,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtime.error")
				);
			}
		}
	}

	private PackageType getPackageTypeFromActionParameterMap(ActionParametersMap params) {
		final String codeSource = params.getString(CODE_SOURCE);
		PackageType result = PackageType.ZIP;

		if (CODE_SOURCE_IMAGE_URI.equals(codeSource)) {
			result = PackageType.IMAGE;
		}

		return result;
	}

	/**
	 * Validates code source.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateCodeSource(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String codeSource = params.getString(CODE_SOURCE);

		if (CODE_SOURCE_S3_OBJECT.equals(codeSource)) {
			validateCodeSourceS3(params, errorCollection);
		} else if (CODE_SOURCE_IMAGE_URI.equals(codeSource)) {
			// Validate Image URI
			validateCodeSourceImageUri(params, errorCollection);
		} else if (CODE_SOURCE_ZIP_FILE.equals(codeSource)) {
			// Validate Zip File
			validateCodeSourceZipFile(params, errorCollection);
		}
	}

	private void validateCodeSourceS3(final ActionParametersMap params, final ErrorCollection errorCollection) {
		// S3 Bucket name, S3 Key and S3 Object version are optional fields
		final String s3Bucket = params.getString(S3_BUCKET);
		// Optional field. Invalid value is only if not empty string. Moreover, allow to feed in a variable too
		if (StringUtils.isNotBlank(s3Bucket) && !containsBambooVariables(s3Bucket) && !S3.isValidBucketName(s3Bucket)) {
			errorCollection.addError(
					S3_BUCKET,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.s3Bucket.error")
			);
		}

		final String s3Key = params.getString(S3_KEY);
		// Optional field. Invalid value is only if not empty string. Moreover, allow to feed in a variable too
		if (StringUtils.isNotBlank(s3Key) && !containsBambooVariables(s3Key) && !S3.isValidObjectKey(s3Key)) {
			errorCollection.addError(
					S3_KEY,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.s3Key.error")
			);
		}

		final String s3ObjectVersion = params.getString(S3_OBJECT_VERSION);
		// Optional field. Invalid value is only if not empty string. Moreover, allow to feed in a variable too
		if (StringUtils.isNotBlank(s3ObjectVersion) && !containsBambooVariables(s3ObjectVersion) && !S3.isValidObjectVersion(s3ObjectVersion)) {
			errorCollection.addError(
					S3_OBJECT_VERSION,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.s3ObjectVersion.error")
			);
		}
	}

	private void validateCodeSourceImageUri(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String imageUri = params.getString(IMAGE_URI);
		// Optional field. Invalid value is only if not empty string. Moreover, allow to feed in a variable too
		if (StringUtils.isNotBlank(imageUri) && !containsBambooVariables(imageUri) && !AWSLambdaWrapper.isValidImageUri(imageUri)) {
			errorCollection.addError(
					IMAGE_URI,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.imageUri.error")
			);
		}

	}


	private void validateCodeSourceZipFile(ActionParametersMap params, ErrorCollection errorCollection) {
		// TODO Implement Zip file validation
		throw new NotImplementedException("validateCodeSourceZipFile() is not yet implemented");
	}

	/**
	 * Validates if we have correct handler entered.
	 * <b>Note:</b>
	 * <em>Validations is not performed if we are dealing with image URI as code source.</em>
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateHandlerCreate(final ActionParametersMap params, final ErrorCollection errorCollection) {
		// do not perform validation is we are dealing with image
		final PackageType packageType = getPackageTypeFromActionParameterMap(params);
		if (PackageType.ZIP != packageType) {
			return;
		}

		// now continue with validation
		final String handler = params.getString(HANDLER);
		if (!containsBambooVariables(handler) && !AWSLambdaWrapper.isValidHandler(handler)) {
			errorCollection.addError(
					HANDLER,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.handler.error")
			);
		}
	}

	/**
	 * Validates if we have correct handler for {@literal Update Configuration} entered if we entered any value.
	 * <b>Note:</b>
	 * <em>As in this case user can remove existing handler value, this check is executed only if parameter
	 * has non-blank string value.</em>
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateHandlerUpdateConfiguration(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String handler = params.getString(HANDLER_UPDATE_CONFIGURATION);
		if (StringUtils.isBlank(handler)) {
			return;
		}
		if (!containsBambooVariables(handler) && !AWSLambdaWrapper.isValidHandler(handler)) {
			errorCollection.addError(
					HANDLER_UPDATE_CONFIGURATION,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.handler.error")
			);
		}
	}

	/**
	 * Validates Lambda execution ARN role.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateRole(final ActionParametersMap params, final ErrorCollection errorCollection, final boolean isOptional) {
		final String role = params.getString(ROLE);
		// Optional and value is empty string - just return
		if (isOptional && StringUtils.isBlank(role)) {
			return;
		}
		if (!containsBambooVariables(role) && !AWSLambdaWrapper.isValidRole(role)) {
			errorCollection.addError(
					ROLE,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.role.error")
			);
		}
	}

	/**
	 * Validates Memory Size (for Create Function).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateMemorySizeCreate(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String memorySize = params.getString(MEMORY_SIZE_CREATE);
		if (!containsBambooVariables(memorySize) && !AWSLambdaWrapper.isValidMemorySizeString(memorySize)) {
			errorCollection.addError(
					MEMORY_SIZE_CREATE,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.memorySizeCreate.error")
			);
		}
	}
	
	/**
	 * Validates Memory Size (for Update Function Configuration).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateMemorySizeUpdate(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String memorySize = params.getString(MEMORY_SIZE_UPDATE);
		// Empty is allowed when updating configuration
		if (StringUtils.isBlank(memorySize)) {
			return;
		}
		if (!containsBambooVariables(memorySize) && !AWSLambdaWrapper.isValidMemorySizeString(memorySize)) {
			errorCollection.addError(
					MEMORY_SIZE_UPDATE,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.memorySizeUpdate.error")
			);
		}
	}

	/**
	 * Validates timeout.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateTimeout(final ActionParametersMap params, final ErrorCollection errorCollection, boolean isOptional) {
		final String timeout = params.getString(TIMEOUT);
		// Ignore empty or blank string when optional
		if (isOptional && StringUtils.isBlank(timeout)) {
			return;
		}

		if (!containsBambooVariables(timeout) && !AWSLambdaWrapper.isValidTimeoutString(timeout)) {
			errorCollection.addError(
					TIMEOUT,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.timeout.error")
			);
		}
	}

	private void validateEnvironmentJson(final ActionParametersMap params,
										 final ErrorCollection errorCollection,
										 final boolean isRequired) {
		final String environmentJson = params.getString(ENVIRONMENT_JSON);
		// Environment is optional
		if (StringUtils.isBlank(environmentJson) || containsBambooVariables(environmentJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(environmentJson, ENVIRONMENT_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidEnvironmentJson(environmentJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
				"net.brataro.atlassian.bamboo.taws.lambda.function.environmentJson.errorInvalidJson",
				"Invalid JSON: {0}",
				validationResultWrapper.getMessage()
			);
			errorCollection.addError(ENVIRONMENT_JSON, errorMessage);
		}
	}

	private void validateKmsKeyArn(final ActionParametersMap params,
								   final ErrorCollection errorCollection,
								   final boolean isRequired) {
		final String kmsKeyArn = params.getString(KMS_KEY_ARN);
		// KMS Key ARN is optional
		if (StringUtils.isBlank(kmsKeyArn) || containsBambooVariables(kmsKeyArn)) {
			return;
		}

		if (!AWSLambdaWrapper.isValidKmsKeyArn(kmsKeyArn)) {
			errorCollection.addError(
					KMS_KEY_ARN,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.kmsKeyArn.error")
			);
		}
	}

	private void validateDeadLetterConfigJson(final ActionParametersMap params,
									 final ErrorCollection errorCollection,
									 final boolean isRequired) {
		final String deadLetterConfigJson = params.getString(DEAD_LETTER_CONFIG_JSON);
		// DeadLetter configuration is optional
		if (StringUtils.isBlank(deadLetterConfigJson) || containsBambooVariables(deadLetterConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(deadLetterConfigJson, DEAD_LETTER_CONFIG_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidDeadLetterConfigJson(deadLetterConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.deadLetterConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(DEAD_LETTER_CONFIG_JSON, errorMessage);
		}
	}

	private void validateTracingConfigJson(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String tracingConfigJson = params.getString(TRACING_CONFIG_JSON);
		// Tracing configuration is optional
		if (StringUtils.isBlank(tracingConfigJson) || containsBambooVariables(tracingConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(tracingConfigJson, TRACING_CONFIG_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidTracingConfigJson(tracingConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.tracingConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(TRACING_CONFIG_JSON, errorMessage);
		}
	}

	private void validateImageConfigJsonCreate(final ActionParametersMap params, final ErrorCollection errorCollection) {
		// Only validate when we are dealing with image
		final PackageType packageType = getPackageTypeFromActionParameterMap(params);
		if (PackageType.IMAGE != packageType) {
			return;
		}
		final String imageConfigJson = params.getString(IMAGE_CONFIG_JSON);
		// Image configuration is optional
		if (StringUtils.isBlank(imageConfigJson) || containsBambooVariables(imageConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(imageConfigJson, IMAGE_CONFIG_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidImageConfigJson(imageConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.imageConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(IMAGE_CONFIG_JSON, errorMessage);
		}
	}

	private void validateImageConfigJsonUpdateConfiguration(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String imageConfigJson = params.getString(IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION);
		// Image configuration is optional
		if (StringUtils.isBlank(imageConfigJson) || containsBambooVariables(imageConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(imageConfigJson, IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidImageConfigJson(imageConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.imageConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION, errorMessage);
		}
	}

	private void validateLayersJson(final ActionParametersMap params,
									 final ErrorCollection errorCollection,
									 final boolean dependsOnCodeSource) {
		// In case code source is image and not ZIP, do not use this field
		PackageType packageType;
		if (dependsOnCodeSource) {
			packageType = getPackageTypeFromActionParameterMap(params);
			if (PackageType.ZIP != packageType) {
				return;
			}
		}

		final String layersJson = params.getString(LAYERS_JSON);
		// Layers configuration is optional
		if (StringUtils.isBlank(layersJson) || containsBambooVariables(layersJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(layersJson, LAYERS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidLayersJson(layersJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.layersJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(LAYERS_JSON, errorMessage);
		}
	}

	private void validateVpcConfigJson(final ActionParametersMap params,
									  final ErrorCollection errorCollection,
									  final boolean isRequired) {
		final String vpcConfigJson = params.getString(VPC_CONFIG_JSON);
		// VPC configuration is optional
		if (StringUtils.isBlank(vpcConfigJson) || containsBambooVariables(vpcConfigJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(vpcConfigJson, VPC_CONFIG_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidVpcConfigJson(vpcConfigJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.vpcConfigJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(VPC_CONFIG_JSON, errorMessage);
		}
	}

	/**
	 * Validates action (in context of configuring function permission).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateAction(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String action = params.getString(ACTION);
		if (!containsBambooVariables(action) && !AWSLambdaWrapper.isValidAction(action)) {
			errorCollection.addError(
					ACTION,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.action.error")
			);
		}
	}

	/**
	 * Validates principal (in context of configuring function permission).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validatePrincipal(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String principal = params.getString(PRINCIPAL);
		if (!containsBambooVariables(principal) && !AWSLambdaWrapper.isValidPrincipal(principal)) {
			errorCollection.addError(
					PRINCIPAL,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.principal.error")
			);
		}
	}

	/**
	 * Validates source account (in context of configuring function permission).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateSourceAccount(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String sourceAccount = params.getString(SOURCE_ACCOUNT);
		// Source account is optional
		if (StringUtils.isBlank(sourceAccount) || containsBambooVariables(sourceAccount)) {
			return;
		}
		if (!AWSLambdaWrapper.isValidSourceAccount(sourceAccount)) {
			errorCollection.addError(
					SOURCE_ACCOUNT,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.sourceAccount.error")
			);
		}
	}

	/**
	 * Validates source ARN (in context of configuring function permission).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection
	 */
	private void validateSourceArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String sourceArn = params.getString(SOURCE_ARN);
		// Source ARN is optional
		if (StringUtils.isBlank(sourceArn) || containsBambooVariables(sourceArn)) {
			return;
		}
		if (!AWSLambdaWrapper.isValidSourceArn(sourceArn)) {
			errorCollection.addError(
					SOURCE_ARN,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.sourceArn.error")
			);
		}
	}

	/**
	 * Validates statement id (in context of configuring function permission).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateStatementId(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String statementId = params.getString(STATEMENT_ID);
		if (!containsBambooVariables(statementId) && !AWSLambdaWrapper.isValidStatementId(statementId)) {
			errorCollection.addError(
					STATEMENT_ID,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.statementId.error")
			);
		}
	}

	/**
	 * Validates payload (in context of {@literal Invoke Function}).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validatePayload(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String payload = params.getString(PAYLOAD);
		// Payload is optional
		if (StringUtils.isBlank(payload) || containsBambooVariables(payload)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(payload, PAYLOAD, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWS.isValidJson(payload);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.payload.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(PAYLOAD, errorMessage);
		}
	}

	/**
	 * Validates client context (in context of {@literal Invoke Function}).
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateClientContext(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String clientContext = params.getString(CLIENT_CONTEXT);
		// Client context is optional
		if (StringUtils.isBlank(clientContext) || containsBambooVariables(clientContext)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(clientContext, CLIENT_CONTEXT, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWS.isValidJson(clientContext);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.clientContext.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(CLIENT_CONTEXT, errorMessage);
		}
	}

	/**
	 * Validate invocation type and log type.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateInvocationTypeAndLogType(final ActionParametersMap params, final ErrorCollection errorCollection) {
		final String invocationType = params.getString(INVOCATION_TYPE);
		if (!AWSLambdaWrapper.isValidInvocationType(invocationType)) {
			errorCollection.addError(
					INVOCATION_TYPE,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.invocationType.error")
			);
		} else {
			// If we have REQUEST_RESPONSE, then LogType matters
			if (InvocationType.REQUEST_RESPONSE.toString().equals(invocationType)) {
				final String logType = params.getString(LOG_TYPE);
				if (!AWSLambdaWrapper.isValidLogType(logType)) {
					errorCollection.addError(
							LOG_TYPE,
							getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.logType.error")
					);
				}
			}
		}
	}

	/**
	 * Validates tags JSON.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 * @param isOptional whether tags are required or optional.
	 */
	private void validateTagsJson(final ActionParametersMap params,
								  final ErrorCollection errorCollection,
								  final boolean isOptional) {
		final String tagsJson = params.getString(TAGS_JSON);
		// Blank tags JSON is accepted only when optional
		if (isOptional && StringUtils.isBlank(tagsJson)) {
			return;
		} else {
			if (!isOptional && StringUtils.isBlank(tagsJson)) {
				errorCollection.addError(
						TAGS_JSON,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.tagsJson.errorRequired")
				);
				return;
			}
		}
		if (containsBambooVariables(tagsJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(tagsJson, TAGS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidTagsJson(tagsJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.tagsJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(TAGS_JSON, errorMessage);
		}
	}

	/**
	 * Validates tag keys JSON.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateTagKeysJson(final ActionParametersMap params,
								  final ErrorCollection errorCollection) {
		final String tagKeysJson = params.getString(TAG_KEYS_JSON);
		// Tag keys JSON is required
		if (StringUtils.isBlank(tagKeysJson)) {
			errorCollection.addError(
					TAG_KEYS_JSON,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.tagKeysJson.errorRequired")
			);
			return;
		}
		if (containsBambooVariables(tagKeysJson)) {
			return;
		}

		// Handle config source
		final boolean isConfigSourceUrl = validateConfigSourceGeneric(tagKeysJson, TAG_KEYS_JSON, errorCollection);
		if (isConfigSourceUrl) {
			return;
		}

		final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidTagKeysJson(tagKeysJson);
		if (!validationResultWrapper.isValid()) {
			final String errorMessage = getI18nBean().getText(
					"net.brataro.atlassian.bamboo.taws.lambda.function.tagKeysJson.errorInvalidJson",
					"Invalid JSON: {0}",
					validationResultWrapper.getMessage()
			);
			errorCollection.addError(TAG_KEYS_JSON, errorMessage);
		}
	}

	/**
	 * Validates reserved concurrent executions.
	 * @param params parameters we are validating.
	 * @param errorCollection error collection.
	 */
	private void validateReservedConcurrentExecutions(final ActionParametersMap params,
								  final ErrorCollection errorCollection) {
		final String reservedConcurrentExecutions = params.getString(RESERVED_CONCURRENT_EXECUTIONS);
		// Reserved concurrent execution is optional
		if (StringUtils.isBlank(reservedConcurrentExecutions)) {
			return;
		}
		if (containsBambooVariables(reservedConcurrentExecutions)) {
			return;
		}

		try {
			tryParsePositiveIntegerAllowingZero(reservedConcurrentExecutions);
		} catch (Exception e) {
			errorCollection.addError(
					RESERVED_CONCURRENT_EXECUTIONS,
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.reservedConcurrentExecutions.error")
			);
		}
	}

	@Override
	protected Set<String> getFieldCollection() {
		final Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);
		return fieldCollection;
	}

	/**
	 * Overrides specific implementation to return action map.
	 * @return action map.
	 */
	@Override
	protected Map<String, String> getActionMap() {
		return ACTION_MAP;
	}

	/**
	 * Overrides specific implementation and returns map of regions in scope of {@literal lambda:function} task
	 */
	@Override
	protected Map<String, String> getRegionMap() {
		return AWS.getRegionMap("lambda");
	}

	/**
	 * Override abstract method and returns default action.
	 * @return default action.
	 */
	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	/**
	 * Overrides abstract method and returns pattern used to perform matching for resource ID.
	 * @return resource identifier pattern.
	 */
	@Override
	protected String getResourceIdPattern() {
		return "(arn:(aws[a-zA-Z-]*)?:lambda:)?([a-z]{2}(-gov)?-[a-z]+-\\d{1}:)?(\\d{12}:)?(function:)?([a-zA-Z0-9-_\\.]+)(:(\\$LATEST|[a-zA-Z0-9-_]+))?";
	}

	@Override
	@NotNull
	public Map<String, String> generateTaskConfigMap(final @NotNull ActionParametersMap params, final @Nullable TaskDefinition previousTaskDefinition)
	{
		final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

		// Clear parameters not used by the selected code source
		final String codeSource = config.get(CODE_SOURCE);
		// If we have S3 object is the code source, set Image URI and Zip File to empty string
		if (CODE_SOURCE_S3_OBJECT.equals(codeSource)) {
			config.put(IMAGE_URI, "");
			config.put(ZIP_FILE, "");

		} else if (CODE_SOURCE_IMAGE_URI.equals(codeSource)) {
			config.put(S3_BUCKET, "");
			config.put(S3_KEY, "");
			config.put(S3_OBJECT_VERSION, "");
			config.put(ZIP_FILE, "");
		} else if (CODE_SOURCE_ZIP_FILE.equals(codeSource)) {
			config.put(S3_BUCKET, "");
			config.put(S3_KEY, "");
			config.put(S3_OBJECT_VERSION, "");
			config.put(IMAGE_URI, "");
		}
		// Handle helper parameters
		if (CODE_SOURCE_IMAGE_URI.equals(codeSource)) {
			config.put(RUNTIME, RUNTIME_OPTIONS_NO_SELECTION);
			config.put(RUNTIME_VARIABLE, "");
			config.put(HANDLER, "");
			config.put(LAYERS_JSON, "");
			config.put(IMAGE_CONFIG_JSON_UPDATE_CONFIGURATION, "");
		} else {
			config.put(IMAGE_CONFIG_JSON, "");
		}

		return config;
	}

	/**
	 * Extracts memory size from configuration map for {@literal Create Function} action.
	 * @param configurationMap       task configuration map
	 * @return memory size
	 */
	public static String extractMemorySizeForCreateFromConfigurationMap(final ConfigurationMap configurationMap) {
		String memorySize = configurationMap.get(MEMORY_SIZE_CREATE);
		if (MEMORY_SIZE_VARIABLE_KEY_LEGACY.equals(memorySize)) {
			memorySize = configurationMap.get(MEMORY_SIZE_CREATE_VARIABLE_LEGACY);
		}
		return memorySize;
	}

	/**
	 * Extracts memory size from configuration map for {@literal Update Configuration} action.
	 * <b>Note!</b><br>
	 * Returns <em>null</em> when the legacy default value is set.
	 * @param configurationMap       task configuration map
	 * @return memory size
	 */
	public static String extractMemorySizeForUpdateFromConfigurationMap(final ConfigurationMap configurationMap) {
		String memorySize = configurationMap.get(MEMORY_SIZE_UPDATE);
		if (MEMORY_SIZE_UPDATE_DEFAULT_LEGACY.equals(memorySize)) {
			memorySize = null;
		} else {
			if (MEMORY_SIZE_VARIABLE_KEY_LEGACY.equals(memorySize)) {
				memorySize = configurationMap.get(MEMORY_SIZE_UPDATE_VARIABLE_LEGACY);
			}
		}
		return memorySize;
	}

	private Map<String, String> createArchitecturesOptions() {
		final Map<String, String> architecturesOptions = new LinkedHashMap<>();
		architecturesOptions.put(ARCHITECTURES_OPTIONS_X86_64, ARCHITECTURES_OPTIONS_X86_64);
		architecturesOptions.put(ARCHITECTURES_OPTIONS_ARM64, ARCHITECTURES_OPTIONS_ARM64);
		architecturesOptions.put(
				ARCHITECTURES_VARIABLE_KEY,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.architectures.variableOption")
		);

		return architecturesOptions;
	}

	private Map<String, String> createRuntimeOptions() {
		final Map<String, String> runtimeOptions = new LinkedHashMap<>();
		runtimeOptions.put(
				RUNTIME_OPTIONS_NO_SELECTION,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtime.selectRequest")
		);
		runtimeOptions.putAll(AWSLambdaWrapper.getRuntimeSelectMap());
		runtimeOptions.put(
				RUNTIME_VARIABLE_KEY,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.runtime.variableOption")
		);

		return runtimeOptions;
	}

	private Map<String, String> createCodeSourceOptions() {
		final Map<String, String> codeSourceOptions = new LinkedHashMap<>();

		codeSourceOptions.put(
				CODE_SOURCE_S3_OBJECT,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.codeSource.options.s3object")
		);
		codeSourceOptions.put(
				CODE_SOURCE_IMAGE_URI,
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.function.codeSource.options.imageUri")
		);

		return codeSourceOptions;
	}

	/**
	 * Extracts runtime from configuration map, resolving the 'Select' option and the variable option.
	 * @param configurationMap task configuration map
	 * @return runtime value or variable if resolved
	 */
	public static String extractRuntimeFromConfigurationMapCreate(final ConfigurationMap configurationMap) {
		String runtime = configurationMap.get(RUNTIME);
		if (RUNTIME_OPTIONS_NO_SELECTION.equals(runtime)) {
			runtime = null;
		} else if (RUNTIME_VARIABLE_KEY.equals(runtime)) {
			runtime = configurationMap.get(RUNTIME_VARIABLE);
		}
		return runtime;
	}

	/**
	 * Extracts runtime variable with intent to perform {@literal Update Configuration}.
	 * <b>Note:</b>
	 * <em>If the 'Select' option is chosen, null is returned.</em>
	 * @param configurationMap task configuration map
	 * @return runtime value or variable if resolved
	 */
	public static String extractRuntimeFromConfigurationMapUpdateConfiguration(final ConfigurationMap configurationMap) {
		if (configurationMap.containsKey(RUNTIME_UPDATE_CONFIGURATION)) {
			String runtime = configurationMap.get(RUNTIME_UPDATE_CONFIGURATION);
			if (RUNTIME_OPTIONS_NO_SELECTION.equals(runtime)) {
				runtime = null;
			} else if (RUNTIME_VARIABLE_KEY.equals(runtime)) {
				runtime = configurationMap.get(RUNTIME_VARIABLE_UPDATE_CONFIGURATION);
			}
			return runtime;
		} else {
			// Fall back to the create runtime fields
			return extractRuntimeFromConfigurationMapCreate(configurationMap);
		}

	}
}
