/*
 * Configures a Bamboo task that runs AWS Step Functions actions (creating, updating and deleting
 * state machines, and starting or stopping executions), extending the shared AWS task configurator
 * with Step Functions specific fields and checks. The form context gets defaults on create, a type
 * fallback on edit and the state machine type options for both. On save, validate reads the chosen
 * action and runs only the field checks that action needs, adding per-field messages to the
 * ErrorCollection. Any field whose value contains Bamboo variables is not checked, except the
 * state machine type, since its final value is only known once the variables are substituted.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSStepFunctionsWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.sfn.model.StateMachineType;

public class StepFunctionsTaskConfigurator extends AWSTaskConfigurator {

  public static final String STATE_MACHINE_ARN = "stateMachineArn";

  public static final String STATE_MACHINE_DEFINITION_JSON = "stateMachineDefinitionJson";

  public static final String STATE_MACHINE_LOGGING_CONFIGURATION_JSON = "stateMachineLoggingConfigurationJson";

  public static final String STATE_MACHINE_NAME = "stateMachineName";

  public static final String STATE_MACHINE_ROLE_ARN = "stateMachineRoleArn";

  public static final String STATE_MACHINE_TYPE = "stateMachineType";

  /**
   * String form of the SDK enum constant, used both as the create default and as the edit fallback
   * so both paths put the same value into the type field.
   */
  public static final String STATE_MACHINE_TYPE_DEFAULT = StateMachineType.STANDARD.toString();

  public static final String STATE_MACHINE_TYPE_OPTIONS = "stateMachineTypeOptions";

  public static final String EXECUTION_NAME = "executionName";

  public static final String EXECUTION_ARN = "executionArn";

  public static final String START_EXECUTION_INPUT_JSON = "startExecutionInputJson";

  /**
   * Config key for the number, as text, used only by StartExecution;
   * validateWaitForExecutionResultTimeout is the only check applied to it.
   */
  public static final String WAIT_FOR_EXECUTION_RESULT_TIMEOUT = "waitForExecutionResultTimeout";

  public static final int DEFAULT_WAIT_FOR_EXECUTION_RESULT_TIMEOUT = 10;

  public static final String STOP_EXECUTION_CAUSE = "stopExecutionCause";

  public static final String STOP_EXECUTION_ERROR = "stopExecutionError";

  /**
   * Extra keys this task adds to the parent's field set; the two literal keys belong to the shared
   * action and region selectors. Set.of makes this set immutable and rejects duplicate elements at
   * class load, so each key may appear only once.
   */
  private static final Set<String> FIELD_COLLECTION = Set.of(
    "resourceAction",
    "resourceRegion",
    STATE_MACHINE_ARN,
    STATE_MACHINE_DEFINITION_JSON,
    STATE_MACHINE_LOGGING_CONFIGURATION_JSON,
    STATE_MACHINE_NAME,
    STATE_MACHINE_ROLE_ARN,
    STATE_MACHINE_TYPE,
    EXECUTION_NAME,
    EXECUTION_ARN,
    START_EXECUTION_INPUT_JSON,
    WAIT_FOR_EXECUTION_RESULT_TIMEOUT,
    STOP_EXECUTION_CAUSE,
    STOP_EXECUTION_ERROR
  );

  public static final String CREATE_STATE_MACHINE_ACTION = "CreateStateMachine";

  private static final String CREATE_STATE_MACHINE_ACTION_LABEL = "Create State Machine";

  public static final String UPDATE_STATE_MACHINE_ACTION = "UpdateStateMachine";

  private static final String UPDATE_STATE_MACHINE_ACTION_LABEL = "Update State Machine";

  public static final String DELETE_STATE_MACHINE_ACTION = "DeleteStateMachine";

  private static final String DELETE_STATE_MACHINE_ACTION_LABEL = "Delete State Machine";

  public static final String START_EXECUTION_ACTION = "StartExecution";

  private static final String START_EXECUTION_ACTION_LABEL = "Start Execution";

  public static final String START_SYNC_EXECUTION_ACTION = "StartSyncExecution";

  private static final String START_SYNC_EXECUTION_ACTION_LABEL = "Start Synchronous Execution";

  public static final String STOP_EXECUTION_ACTION = "StopExecution";

  private static final String STOP_EXECUTION_ACTION_LABEL = "Stop Execution";

  /**
   * Action id to display label; the ids are what validate compares against. Map.of gives an
   * immutable map with no defined iteration order, so any ordering of the action list has to come
   * from elsewhere.
   */
  private static final Map<String, String> ACTION_MAP =
    Map.of(
      CREATE_STATE_MACHINE_ACTION, CREATE_STATE_MACHINE_ACTION_LABEL,
      UPDATE_STATE_MACHINE_ACTION, UPDATE_STATE_MACHINE_ACTION_LABEL,
      DELETE_STATE_MACHINE_ACTION, DELETE_STATE_MACHINE_ACTION_LABEL,
      START_EXECUTION_ACTION, START_EXECUTION_ACTION_LABEL,
      START_SYNC_EXECUTION_ACTION, START_SYNC_EXECUTION_ACTION_LABEL,
      STOP_EXECUTION_ACTION, STOP_EXECUTION_ACTION_LABEL
    );

  /**
   * Same value that getDefaultAction returns; the two must be kept equal if the default changes.
   */
  public static final String DEFAULT_ACTION = CREATE_STATE_MACHINE_ACTION;

  /** {@inheritDoc} */
  @Override
  public void populateContextForCreate(@NotNull final Map<String, Object> context) {
    // Parent defaults go in first, and the two puts after it then set the timeout and type keys to
    // this task's own defaults.
    super.populateContextForCreate(context);
    // Numeric default of 10 seconds-free count as stored, matching what
    // validateWaitForExecutionResultTimeout accepts as a non-negative integer.
    context.put(WAIT_FOR_EXECUTION_RESULT_TIMEOUT, DEFAULT_WAIT_FOR_EXECUTION_RESULT_TIMEOUT);
    context.put(STATE_MACHINE_TYPE, STATE_MACHINE_TYPE_DEFAULT);
  }

  /** {@inheritDoc} */
  @Override
  public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
    // The parent fills the context first, so the type check below only fills a gap and never
    // replaces a value the parent put.
    super.populateContextForEdit(context, taskDefinition);
    // A missing key and a key mapped to null are both treated as unset, so a task saved without a
    // type shows the default type on edit.
    if (!context.containsKey(STATE_MACHINE_TYPE) || null == context.get(STATE_MACHINE_TYPE)) {
      context.put(STATE_MACHINE_TYPE, STATE_MACHINE_TYPE_DEFAULT);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void populateContextForEditAndCreate(final Map<String, Object> context) {
    super.populateContextForEditAndCreate(context);
    // Built on each call from the wrapper, so the options offered on create and edit match what
    // validateStateMachineType accepts only if both use the same wrapper rules.
    context.put(STATE_MACHINE_TYPE_OPTIONS, getStateMachineTypeOptions());
  }

  /** {@inheritDoc} */
  @Override
  public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
    // Parent checks run first; the branches below only add further errors to the same collection.
    super.validate(params, errorCollection);
    String resourceAction = params.getString("resourceAction");
    if (null == resourceAction) {
      // Falls back to the hidden action field when the visible one is absent from the request, so
      // the per-action checks still run.
      resourceAction = params.getString("resourceActionHidden");
    }
    // An action not matched by any branch gets no Step Functions checks, only the parent's.
    if (CREATE_STATE_MACHINE_ACTION.equals(resourceAction)) {
      validateStateMachineName(params, errorCollection);
      // On create the definition and role are required (true), while on update they are optional
      // (false) and the combined check below requires at least one.
      validateStateMachineDefinition(params, errorCollection, true);
      validateStateMachineRoleArn(params, errorCollection, true);
      validateStateMachineType(params, errorCollection);
      validateStateMachineLoggingConfiguration(params, errorCollection);
    } else if (UPDATE_STATE_MACHINE_ACTION.equals(resourceAction)) {
      validateStateMachineArn(params, errorCollection);
      validateStateMachineDefinition(params, errorCollection, false);
      validateStateMachineRoleArn(params, errorCollection, false);
      // Runs after the two single-field checks, so with both fields blank each field gets only
      // this combined message, because the optional checks return early on blank.
      validateStateMachineRoleArnOrDefinition(params, errorCollection);
      validateStateMachineLoggingConfiguration(params, errorCollection);
    } else if (DELETE_STATE_MACHINE_ACTION.equals(resourceAction)) {
      validateStateMachineArn(params, errorCollection);
    } else if (START_EXECUTION_ACTION.equals(resourceAction)) {
      validateExecutionName(params, errorCollection);
      validateStartExecutionInput(params, errorCollection);
      validateStateMachineArn(params, errorCollection);
      // Only the asynchronous start is given a timeout check; the synchronous start has no timeout
      // field to check.
      validateWaitForExecutionResultTimeout(params, errorCollection);
    } else if (START_SYNC_EXECUTION_ACTION.equals(resourceAction)) {
      validateExecutionName(params, errorCollection);
      validateStartExecutionInput(params, errorCollection);
      validateStateMachineArn(params, errorCollection);
    } else if (STOP_EXECUTION_ACTION.equals(resourceAction)) {
      validateExecutionArn(params, errorCollection);
      validateStopExecutionCause(params, errorCollection);
      validateStopExecutionError(params, errorCollection);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected Set<String> getFieldCollection() {
    // Adds into the parent's set instead of returning FIELD_COLLECTION, which is immutable; addAll
    // therefore relies on the parent handing back a modifiable set.
    final Set<String> fieldCollection = super.getFieldCollection();
    fieldCollection.addAll(FIELD_COLLECTION);
    return fieldCollection;
  }

  /** {@inheritDoc} */
  @Override
  protected Map<String, String> getActionMap() {
    return ACTION_MAP;
  }

  /** {@inheritDoc} */
  @Override
  protected Map<String, String> getRegionMap() {
    // Limits the region selector to the regions known for the Step Functions service abbreviation.
    return AWS.getRegionMap(AWSStepFunctionsWrapper.getServiceAbbreviation());
  }

  /** {@inheritDoc} */
  @Override
  protected String getDefaultAction() {
    return CREATE_STATE_MACHINE_ACTION;
  }

  /** {@inheritDoc} */
  @Override
  protected String getResourceIdPattern() {
    // Accepts 1 to 80 characters, none of which may be a space, angle bracket, brace, square
    // bracket, ?, *, double quote, #, %, backslash, ^, |, ~, backtick, $, &, comma, semicolon,
    // colon or slash; for example "order-flow_2" matches while "a/b" and an empty string do not.
    return "[^ <>{}\\[\\]?*\"#%\\\\^|~`$&,;:/]{1,80}";
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
    // Returns the parent's map unchanged; this class adds no config entries of its own here.
    final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
    return config;
  }

  private void validateStateMachineName(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String stateMachineName = params.getString(STATE_MACHINE_NAME);
    // A name with Bamboo variables is accepted as is. Without variables a blank name is not
    // skipped and is passed to the wrapper check, so requiredness depends on that check.
    if (containsBambooVariables(stateMachineName)) {
      return;
    }
    if (!AWSStepFunctionsWrapper.isValidStateMachineName(stateMachineName)) {
      // @formatter:off
      errorCollection.addError(
        STATE_MACHINE_NAME,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineName.error")
      );
      // @formatter:on
    }
  }

  /**
   * With isRequired false a blank definition is accepted; with true it gets a missing-value error.
   * Either way, non-blank input is checked first as a config source and then as inline JSON.
   */
  private void validateStateMachineDefinition(
    final ActionParametersMap params,
    final ErrorCollection errorCollection,
    boolean isRequired
  ) {
    final String stateMachineDefinitionJson = params.getString(STATE_MACHINE_DEFINITION_JSON);
    if (!isRequired && StringUtils.isBlank(stateMachineDefinitionJson)) {
      return;
    }
    // This skip comes after the optional-blank test, so an optional blank value returns before any
    // variable check.
    if (containsBambooVariables(stateMachineDefinitionJson)) {
      return;
    }
    if (StringUtils.isBlank(stateMachineDefinitionJson)) {
      errorCollection.addError(STATE_MACHINE_DEFINITION_JSON,
        // @formatter:off
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineDefinitionJson.errorMissing")
        // @formatter:on
      );
      // Stops here so a blank required value gets only the missing message, not a second
      // invalid-JSON message.
      return;
    }
    // The helper receives the field key and the error collection, so it can add its own errors;
    // when it returns true the value is not parsed as inline JSON.
    boolean isConfigSourceUrl = validateConfigSourceGeneric(
      stateMachineDefinitionJson,
      STATE_MACHINE_DEFINITION_JSON,
      errorCollection
    );
    if (isConfigSourceUrl) {
      return;
    }
    // Only reached for non-blank, variable-free input that the config source helper did not claim.
    ValidationResultWrapper validationResultWrapper = AWSStepFunctionsWrapper.isValidStateMachineDefinitionJson(stateMachineDefinitionJson);
    if (!validationResultWrapper.isValid()) {
      // @formatter:off
      String errorMessage = getI18nBean().getText(
        "net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineDefinitionJson.errorInvalidJson",
        "Invalid JSON: {0}",
        validationResultWrapper.getMessage()
      );
      // @formatter:on
      errorCollection.addError(STATE_MACHINE_DEFINITION_JSON, errorMessage);
    }
  }

  /**
   * Follows the same order as the definition check: optional blank returns, variables skip, then
   * the wrapper check. A required blank role is left to the wrapper check, as there is no separate
   * missing message here.
   */
  private void validateStateMachineRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection, boolean isRequired) {
    final String stateMachineRoleArn = params.getString(STATE_MACHINE_ROLE_ARN);
    if (!isRequired && StringUtils.isBlank(stateMachineRoleArn)) {
      return;
    }
    if (containsBambooVariables(stateMachineRoleArn)) {
      return;
    }
    if (!AWSStepFunctionsWrapper.isValidStateMachineRoleArn(stateMachineRoleArn)) {
      // @formatter:off
      errorCollection.addError(
        STATE_MACHINE_ROLE_ARN,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineRoleArn.error")
      );
      // @formatter:on
    }
  }

  /**
   * Used for update, where either field alone is enough; the same message is attached to both
   * fields so each one is marked on the form.
   */
  private void validateStateMachineRoleArnOrDefinition(
    final ActionParametersMap params,
    final ErrorCollection errorCollection
  ) {
    final String stateMachineRoleArn = params.getString(STATE_MACHINE_ROLE_ARN);
    final String stateMachineDefinitionJson = params.getString(STATE_MACHINE_DEFINITION_JSON);
    if (StringUtils.isBlank(stateMachineRoleArn) && StringUtils.isBlank(stateMachineDefinitionJson)) {
      // @formatter:off
      errorCollection.addError(
        STATE_MACHINE_ROLE_ARN,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineRoleArnOrDefinitionJson.errorMissing")
      );
      errorCollection.addError(
        STATE_MACHINE_DEFINITION_JSON,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineRoleArnOrDefinitionJson.errorMissing")
      );
      // @formatter:on
      return;
    }
  }

  /**
   * Used by update, delete and both starts. There is no blank skip, so a blank ARN is decided by
   * the wrapper check.
   */
  private void validateStateMachineArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String stateMachineArn = params.getString(STATE_MACHINE_ARN);
    if (containsBambooVariables(stateMachineArn)) {
      return;
    }
    if (!AWSStepFunctionsWrapper.isValidStateMachineArn(stateMachineArn)) {
      // @formatter:off
      errorCollection.addError(
        STATE_MACHINE_ARN,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineArn.error")
      );
      // @formatter:on
    }
  }

  /**
   * Always optional: a blank value adds no error. Otherwise it runs the same config source step
   * and then inline JSON step as the definition check.
   */
  private void validateStateMachineLoggingConfiguration(
    final ActionParametersMap params,
    final ErrorCollection errorCollection
  ) {
    final String stateMachineLoggingConfigurationJson = params.getString(STATE_MACHINE_LOGGING_CONFIGURATION_JSON);
    if (StringUtils.isBlank(stateMachineLoggingConfigurationJson)) {
      return;
    }
    if (containsBambooVariables(stateMachineLoggingConfigurationJson)) {
      return;
    }
    boolean isConfigSourceUrl = validateConfigSourceGeneric(
      stateMachineLoggingConfigurationJson,
      STATE_MACHINE_LOGGING_CONFIGURATION_JSON,
      errorCollection
    );
    if (isConfigSourceUrl) {
      return;
    }
    ValidationResultWrapper validationResultWrapper = AWSStepFunctionsWrapper
      .isValidStateMachineLoggingConfigurationJson(stateMachineLoggingConfigurationJson);
    if (!validationResultWrapper.isValid()) {
      // @formatter:off
      String errorMessage = getI18nBean().getText(
        "net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineLoggingConfigurationJson.errorInvalidJson",
        "Invalid JSON: {0}",
        validationResultWrapper.getMessage()
      );
      // @formatter:on
      errorCollection.addError(STATE_MACHINE_LOGGING_CONFIGURATION_JSON, errorMessage);
    }
  }

  /**
   * Checked on create only, without a blank or variable skip, so the submitted value must itself
   * pass the wrapper check; the default set on create and edit is the enum's string form.
   */
  private void validateStateMachineType(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String type = params.getString(STATE_MACHINE_TYPE);
    if (!AWSStepFunctionsWrapper.isValidStateMachineType(type)) {
      // @formatter:off
      errorCollection.addError(
        STATE_MACHINE_TYPE,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stateMachineType.error")
      );
      // @formatter:on
    }
  }

  /**
   * A blank name is accepted here, so starting an execution without a name passes validation.
   */
  private void validateExecutionName(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String executionName = params.getString(EXECUTION_NAME);
    if (StringUtils.isBlank(executionName)) {
      return;
    }
    if (containsBambooVariables(executionName)) {
      return;
    }
    if (!containsBambooVariables(executionName) && !AWSStepFunctionsWrapper.isValidExecutionName(executionName)) {
      // @formatter:off
      errorCollection.addError(
        EXECUTION_NAME,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.executionName.error")
      );
      // @formatter:on
    }
  }

  /**
   * Optional input; non-blank values go through the config source step and then the JSON check,
   * with the parser message put into the error text.
   */
  private void validateStartExecutionInput(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String startExecutionInputJson = params.getString(START_EXECUTION_INPUT_JSON);
    if (StringUtils.isBlank(startExecutionInputJson)) {
      return;
    }
    if (containsBambooVariables(startExecutionInputJson)) {
      return;
    }
    boolean isConfigSourceUrl = validateConfigSourceGeneric(
      startExecutionInputJson,
      START_EXECUTION_INPUT_JSON,
      errorCollection
    );
    if (isConfigSourceUrl) {
      return;
    }
    ValidationResultWrapper validationResultWrapper = AWSStepFunctionsWrapper.isValidStartExecutionInputJson(startExecutionInputJson);
    if (!validationResultWrapper.isValid()) {
      // @formatter:off
      String errorMessage = getI18nBean().getText(
        "net.brataro.atlassian.bamboo.taws.stepfunctions.startExecutionInputJson.errorInvalidJson",
        "Invalid JSON: {0}",
        validationResultWrapper.getMessage()
      );
      // @formatter:on
      errorCollection.addError(START_EXECUTION_INPUT_JSON, errorMessage);
    }
  }

  /**
   * A missing or unparsable value is reported under one message. Values with Bamboo variables are
   * not parsed at all, since they can only be checked after substitution.
   */
  private void validateWaitForExecutionResultTimeout(
    final ActionParametersMap params,
    final ErrorCollection errorCollection
  ) {
    // @formatter:off
    final String waitForExecutionResultTimeout = params.getString(WAIT_FOR_EXECUTION_RESULT_TIMEOUT);
    if (containsBambooVariables(waitForExecutionResultTimeout)) {
      return;
    }
    try {
      Integer parsedInteger = tryParsePositiveIntegerAllowingZero(waitForExecutionResultTimeout);
      if (null == parsedInteger) {
        // A null result is turned into an exception so that it lands in the same catch as a parse
        // failure, which gives both cases the same error.
        throw new NumberFormatException("Parsed String is null or empty");
      }
    } catch (Exception e) {
      errorCollection.addError(
        WAIT_FOR_EXECUTION_RESULT_TIMEOUT,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.waitForExecutionResultTimeout.errorInvalidInteger")
      );
    }
    // @formatter:on
  }

  /**
   * Used only by StopExecution. There is no blank skip, so an empty ARN is decided by the wrapper
   * check.
   */
  private void validateExecutionArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
    // @formatter:off
    final String executionArn = params.getString(EXECUTION_ARN);
    if (containsBambooVariables(executionArn)) {
      return;
    }
    if (!containsBambooVariables(executionArn) && !AWSStepFunctionsWrapper.isValidExecutionArn(executionArn)) {
      errorCollection.addError(
        EXECUTION_ARN,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.executionArn.error")
      );
    }
    // @formatter:on
  }

  /**
   * Optional text for the stop request: a blank value or one with variables is accepted, and
   * anything else must pass the wrapper's cause check.
   */
  private void validateStopExecutionCause(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String stopExecutionCause = params.getString(STOP_EXECUTION_CAUSE);
    if (StringUtils.isBlank(stopExecutionCause)) {
      return;
    }
    if (containsBambooVariables(stopExecutionCause)) {
      return;
    }
    if (!AWSStepFunctionsWrapper.isValidStopExecutionCause(stopExecutionCause)) {
      // @formatter:off
      errorCollection.addError(
        STOP_EXECUTION_CAUSE,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stopExecutionCause.error")
      );
      // @formatter:on
    }
  }

  /**
   * Same rules as the cause check, applied to the error field with the wrapper's error check.
   */
  private void validateStopExecutionError(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String stopExecutionError = params.getString(STOP_EXECUTION_ERROR);
    if (StringUtils.isBlank(stopExecutionError)) {
      return;
    }
    if (containsBambooVariables(stopExecutionError)) {
      return;
    }
    if (!AWSStepFunctionsWrapper.isValidStopExecutionError(stopExecutionError)) {
      // @formatter:off
      errorCollection.addError(
        STOP_EXECUTION_ERROR,
        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stepfunctions.stopExecutionError.error")
      );
      // @formatter:on
    }
  }

  /**
   * Delegates to the wrapper so the form's choices come from the same class that validates the
   * type.
   */
  private Map<String, String> getStateMachineTypeOptions() {
    return AWSStepFunctionsWrapper.createStateMachineTypeOptionsMap();
  }
}
