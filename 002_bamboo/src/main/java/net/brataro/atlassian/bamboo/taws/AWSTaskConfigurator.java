package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ResourceTag;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;
import net.brataro.atlassian.bamboo.taws.dry.BambooEncryptionServiceFacade;
import net.brataro.atlassian.bamboo.taws.dry.LicenseException;
import net.brataro.atlassian.bamboo.taws.dry.LicenseHelper;
import net.brataro.atlassian.bamboo.taws.dry.PluginInfo;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.VariableScope;
import net.brataro.atlassian.bamboo.taws.dry.config.ConfigSource;
import net.brataro.atlassian.bamboo.taws.dry.config.ConfigSourceFactory;
import net.brataro.atlassian.bamboo.taws.dry.config.ConfigSourceType;
import net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityRequest;

public abstract class AWSTaskConfigurator extends AbstractTaskConfigurator {
  
  protected int maxErrorRetry = 7;

  protected static final String MESSAGES_KEY = "messages";
  /** {@code Logger} for this class */
  private static final Logger log = LoggerFactory.getLogger(AWSTaskConfigurator.class);

  public static final String ARN_IDENTIFIER_PREFIX = "arn:";

  public static final String UUID_PATTERN = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
  public static final String UUID_PATTERN_SHORT = "[0-9a-fA-F]{32}";
  private static final String VARIABLE_KEY_PATTERN = "[a-zA-Z0-9_\\.]+";

  public static final String TAWS_PLUGIN = "net.brataro.atlassian.bamboo.tasks-for-aws";
  public static final String PLUGIN_VERSION_ON_SAVE = "pluginVersionOnSave";
  public static final String PLUGIN_CONFIG_VERSION_ON_SAVE = "pluginConfigVersionOnSave";
  public static final String CURRENT_PLUGIN_CONFIG_VERSION = "11";
  public static final String ACCESS_KEY = "accessKey";
  public static final String SECRET_KEY = "secretKey";
  public static final String CHANGE_KEY = "changeKey";
  public static final String NEW_KEY = "newKey";
  public static final String PROVIDE_SESSION_TOKEN = "provideSessionToken";
  public static final String SESSION_TOKEN = "sessionToken";
  public static final String SKIP_CREDENTIALS_VALIDATION_INLINE = "skipCredentialsValidationInline";
  public static final String SKIP_CREDENTIALS_VALIDATION_IFAWS = "skipCredentialsValidationIfaws";
  public static final String IS_CREDENTIALS_SECTION_COLLAPSED_KEY = "IS_CREDENTIALS_SECTION_COLLAPSED";
  public static final String IS_VARIABLES_SECTION_COLLAPSED_KEY = "IS_VARIABLES_SECTION_COLLAPSED";
  public static final String AWS_CREDENTIALS_SOURCE = "awsCredentialsSource";
  public static final String AWS_CREDENTIALS_SOURCE_OPTIONS = "awsCredentialsSourceOptions";
  public static final String AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR = "IFAWS_CONNECTOR";
  public static final String AWS_CREDENTIALS_SOURCE_INLINE = "INLINE";
  public static final String AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS = "IAM_ROLE_AGENTS";
  public static final String AWS_IAM_ROLE_AGENTS_ROLE_ARN = "awsIamRoleAgentsArn";
  public static final String AWS_CONNECTOR_VARIABLE_KEY = "AWS_CONNECTOR_VARIABLE_KEY";
  public static final String IAM_ROLE_AGENTS_AVAILABILITY_VERSION_MIN = "5.6";
  public static final String AWS_CONNECTOR_ID = "awsConnectorId";
  public static final String AWS_CONNECTOR_ID_VARIABLE = "awsConnectorIdVariable";
  public static final String MAX_ERROR_RETRY = "custom.aws.maxErrorRetry";
  public static final String AWAIT_TRANSITION_INTERVAL = "custom.aws.awaitTransitionInterval";
  public static final String RESOURCE_TAGS_JSON = "resourceTagsJson";

  protected static final String OPTION_TRUE = String.valueOf(true);
  protected static final String OPTION_FALSE = String.valueOf(false);
  private static final Set<String> FIELD_COLLECTION = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList(
          ACCESS_KEY,
          SECRET_KEY,
          SESSION_TOKEN,
          AWS_CONNECTOR_ID,
          AWS_CONNECTOR_ID_VARIABLE,
          AWS_CREDENTIALS_SOURCE,
          AWS_IAM_ROLE_AGENTS_ROLE_ARN
      ))
  );

  public static final String RESOURCE_ACTIONS = "resourceActions";
  public static final String RESOURCE_ACTION = "resourceAction";
  public static final String RESOURCE_ACTION_LABEL = "resourceActionLabel";
  public static final String RESOURCE_ACTION_HIDDEN = "resourceActionHidden";
  public static final String UPDATE_IF_EXISTS = "updateIfExists";
  public static final String CREATE_IF_NOT_EXISTS = "createIfNotExists";
  public static final String DO_NOT_FAIL_IF_NOT_EXISTS = "doNotFailIfNotExists";
  public static final String DO_NOT_FAIL_IF_ALREADY_EXISTS = "doNotFailIfAlreadyExists";
  public static final String IGNORE_EMPTY_RESOURCE_FILTER_RESULT = "ignoreEmptyResourceFilterResult";
  public static final String RESOURCE_REGIONS = "resourceRegions";
  public static final String RESOURCE_REGION = "resourceRegion";
  public static final String RESOURCE_REGION_VARIABLE_KEY = "resourceRegionVariable";
  public static final String RESOURCE_REGION_VARIABLE_PLACEHOLDER = "useResourceRegionVariable";
  public static final String DEFAULT_REGION = "us-east-1";
  public static final int DEFAULT_AWAIT_TRANSITION_INTERVAL = 15000;

  public static final String CONTACT_SUPPORT = "Unfortunately you encountered an internal plugin error. You need to contact support for assistance.";

  public static final String COLLAPSE_ADVANCED_SECTION_KEY = "collapseAdvancedSection";
  public static final String COLLAPSE_VARIABLES_SECTION_KEY = "collapseVariablesSection";

  public static final String VARIABLE_SCOPE = "variableScope";
  public static final VariableScope VARIABLE_SCOPE_DEFAULT = VariableScope.LOCAL;
  public static final String VARIABLE_SCOPE_OPTIONS_KEY = "variableScopeOptions";
  private static final List<String> VARIABLE_SCOPE_OPTIONS = Arrays.asList(
      VariableScope.LOCAL.name(),
      VariableScope.RESULT.name()
  );
  public static final String VARIABLE_NAMESPACE = "variableNamespace";
  public static final String VARIABLE_NAMESPACE_DEFAULT = "custom.aws";

  private static final String IFAWS_CONNECTOR_CONFIG_PATH = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
  private static String VARIABLE_PATTERN = "\\$\\{\\S+?}";
  private static final Set<String> UNSUPPORTED_IFAWS_CONNECTOR_TYPES = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList(
          "RAW"
      ))
  );
  private static final String UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR = " [not supported in this app version]";

  private static final String TAWS_STATIC_RESOURCE_PATH = "/download/resources/" + TAWS_PLUGIN + "/taws-resources";

  private LicenseHelper licenseHelper;
  protected AWSConnectorServiceAccessor awsConnectorServiceAccessor;
  private ApplicationProperties applicationProperties;
  private BambooEncryptionServiceFacade bambooEncryptionServiceFacade;
  private PluginInfo pluginInfo;
  private PluginConfiguration pluginConfiguration;

  private class AWSConnectorDTO2Comparator implements Comparator<AWSConnectorDTO2> {
    @Override
    public int compare(AWSConnectorDTO2 c1, AWSConnectorDTO2 c2) {
      return Collator.getInstance().compare(c1.getName(), c2.getName());
    }
  }
  /**
   * Throws {@code NumberFormatException} if {@code text} is non-blank and does not represent a positive integer.
   *
   * @param text the text to be parsed
   * @return {@code Integer} representation of {@code text}; {@code null} if {@code text} is blank
   * @throws NumberFormatException if {@code text} is non-blank and does not represent a positive integer
   * @see org.apache.commons.lang3.StringUtils#isBlank
   */
  public static Integer tryParsePositiveInteger(String text) {
    if (StringUtils.isBlank(text)) {
      return null;
    }
    final String exceptionMessage = String.format("Parsed string is not a positive integer: \"%s\"", text);
    try {
      final Integer result = Integer.parseInt(text);
      if (0 >= result) {
        throw new NumberFormatException(exceptionMessage);
      }
      return result;
    } catch (NumberFormatException nfe) {
      throw new NumberFormatException(exceptionMessage);
    }
  }

  /**
   * Throws {@code NumberFormatException} if {@code text} is non-blank and does not represent a long integer.
   *
   * @param text the text to be parsed
   * @return {@code Long} representation of {@code text}; {@code null} if {@code text} is blank
   * @throws NumberFormatException if {@code text} is non-blank and does not represent a long integer
   * @see org.apache.commons.lang3.StringUtils#isBlank
   */
  public static Long tryParseLong(String text) {
    if (StringUtils.isBlank(text)) {
      return null;
    }
    final String exceptionMessage = String.format("Parsed string is not a long integer: \"%s\"", text);
    try {
      final Long result = Long.parseLong(text);
      return result;
    } catch (NumberFormatException nfe) {
      throw new NumberFormatException(exceptionMessage);
    }
  }

  /**
   * Throws {@code NumberFormatException} if {@code text} is non-blank and does not represent a positive integer or zero.
   *
   * @param text the text to be parsed
   * @return {@code Integer} representation of {@code text}; {@code null} if {@code text} is blank
   * @throws NumberFormatException if {@code text} is non-blank and does not represent a positive integer or zero
   * @see org.apache.commons.lang3.StringUtils#isBlank
   */
  public static Integer tryParsePositiveIntegerAllowingZero(String text) {
    if (StringUtils.isBlank(text)) {
      return null;
    }
    final String exceptionMessage = String.format("Parsed string is not a positive integer or zero: \"%s\"", text);
    try {
      final Integer result = Integer.parseInt(text);
      if (0 > result) {
        throw new NumberFormatException(exceptionMessage);
      }
      return result;
    } catch (NumberFormatException nfe) {
      throw new NumberFormatException(exceptionMessage);
    }
  }

  /**
   * Falls back to {@code defaultValue} (with a warning) if the variable for {@code key} cannot be parsed as long.
   */
  public static long getAsLong(Map<String, VariableDefinitionContext> variablesMap, String key, long defaultValue) throws NumberFormatException {
    long result = defaultValue; // default value to use if the requested variable has not been set

    if (variablesMap.containsKey(key)) {
      final String value = variablesMap.get(key).getValue();
      try {
        result = Long.parseLong(value);
      } catch (NumberFormatException e) {
        log.warn("Could not parse value '{}' of variable '{}' as long, using default value of '{}'", value, key, defaultValue);
      }
    }

    return result;
  }

  /**
   * Falls back to {@code defaultValue} (with a warning) if the variable for {@code key} cannot be parsed as int.
   */
  public static int getAsInt(Map<String, VariableDefinitionContext> variablesMap, String key, int defaultValue) throws NumberFormatException {
    int result = defaultValue; // default value to use if the requested variable has not been set

    if (variablesMap.containsKey(key)) {
      final String value = variablesMap.get(key).getValue();
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        log.warn("Could not parse value '{}' of variable '{}' as int, using default value of '{}'", value, key, defaultValue);
      }
    }

    return result;
  }

  public void setLicenseHelper(LicenseHelper licenseHelper) {
    this.licenseHelper = licenseHelper;
  }

  public void setAWSConnectorServiceAccessor(AWSConnectorServiceAccessor awsConnectorServiceAccessor) {
    this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
  }

  public void setApplicationProperties(ApplicationProperties applicationProperties) {
    this.applicationProperties = applicationProperties;
  }

  public void setBambooEncryptionServiceFacade(BambooEncryptionServiceFacade bambooEncryptionServiceFacade) {
    this.bambooEncryptionServiceFacade = bambooEncryptionServiceFacade;
  }

  public void setPluginAccessor(PluginInfo pluginInfo) {
    this.pluginInfo = pluginInfo;
  }

  public void setPluginConfiguration(PluginConfiguration pluginConfiguration) {
    this.pluginConfiguration = pluginConfiguration;
  }

  public AWSTaskConfigurator() {
    log.info("AWSTaskConfigurator called");
  }

  @Override
  @NotNull
  public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
    final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition); // task name, description, and Bamboo variable substitution enabled, and the like...
    taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(config, params, () -> Stream.concat(FIELD_COLLECTION.stream(), getFieldCollection().stream()).iterator());
    config.put(PLUGIN_VERSION_ON_SAVE, pluginInfo.getPluginVersion());
    config.put(PLUGIN_CONFIG_VERSION_ON_SAVE, CURRENT_PLUGIN_CONFIG_VERSION);
    final String changeKey = params.getString(CHANGE_KEY);
    if ("true".equals(changeKey)) {
      String newKey = params.getString(NEW_KEY);
      config.put(SECRET_KEY, bambooEncryptionServiceFacade.encrypt(newKey));
    } else if (previousTaskDefinition != null) {
      final String existingSecretKey = previousTaskDefinition.getConfiguration().get(SECRET_KEY);
      String previousPluginVersionOnSave = previousTaskDefinition.getConfiguration().get(PLUGIN_VERSION_ON_SAVE);
      if (bambooEncryptionServiceFacade.needsReencryption(previousPluginVersionOnSave)) {
        String decryptedExistingSecretkey = bambooEncryptionServiceFacade.decrypt(existingSecretKey, previousPluginVersionOnSave);
        config.put(SECRET_KEY, bambooEncryptionServiceFacade.encrypt(decryptedExistingSecretkey));
      } else {
        config.put(SECRET_KEY, existingSecretKey);
      }
    } else {
      final String secretKey = params.getString(SECRET_KEY);
      config.put(SECRET_KEY, bambooEncryptionServiceFacade.encrypt(secretKey));
    }

    if (previousTaskDefinition != null) {
      // keep the previously saved action between edits
      config.put(RESOURCE_ACTION, previousTaskDefinition.getConfiguration().get(RESOURCE_ACTION));
    }

    final String region = config.get(RESOURCE_REGION);
    if (!RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region)) {
      config.put(RESOURCE_REGION_VARIABLE_KEY, null);
    }

    final boolean provideSessionToken = params.getBoolean(PROVIDE_SESSION_TOKEN);
    if (!provideSessionToken) {
      config.put(SESSION_TOKEN, null);
    }

    return config;
  }

  @Override
  public void populateContextForCreate(@NotNull final Map<String, Object> context) {
    super.populateContextForCreate(context);

    initializeIfawsInteractionData(); // is IFAWS available & licensed, and are there any connectors configured?
    context.put(RESOURCE_REGION, AWSTaskConfigurator.DEFAULT_REGION);
    context.put(RESOURCE_ACTION, getDefaultAction());
    context.put("mode", "create");
    context.put(PROVIDE_SESSION_TOKEN, false);
    context.put(IS_CREDENTIALS_SECTION_COLLAPSED_KEY, false);
    context.put(IS_VARIABLES_SECTION_COLLAPSED_KEY, true);
    context.put(VARIABLE_SCOPE, VARIABLE_SCOPE_DEFAULT.name());
    context.put(VARIABLE_NAMESPACE, VARIABLE_NAMESPACE_DEFAULT);
    populateCredentialSourceForCreate(context);
    populateContextForEditAndCreate(context);
  }

  @Override
  public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
    super.populateContextForEdit(context, taskDefinition);

    initializeIfawsInteractionData(); // is IFAWS available & licensed, and are there any connectors configured?
    taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition, () -> Stream.concat(FIELD_COLLECTION.stream(), getFieldCollection().stream()).iterator());
    populateCredentialSourceForEdit(context);
    context.put("mode", "edit");

    final String sessionToken = (String)context.get(SESSION_TOKEN);
    final boolean provideSessionToken = StringUtils.isNotBlank(sessionToken);
    context.put(PROVIDE_SESSION_TOKEN, provideSessionToken);

    context.put(IS_CREDENTIALS_SECTION_COLLAPSED_KEY, true);
    context.put(IS_VARIABLES_SECTION_COLLAPSED_KEY, isVariablesSectionCollapsed(context));

    final String resourceAction = (String)context.get(RESOURCE_ACTION);
    context.put(RESOURCE_ACTION_HIDDEN, resourceAction);
    context.put(RESOURCE_ACTION_LABEL, getActionMap().get(resourceAction));

    if (!context.containsKey(VARIABLE_SCOPE) || null == context.get(VARIABLE_SCOPE)) {
      context.put(VARIABLE_SCOPE, VARIABLE_SCOPE_DEFAULT.name());
    }

    if (!context.containsKey(VARIABLE_NAMESPACE) || null == context.get(VARIABLE_NAMESPACE)) {
      context.put(VARIABLE_NAMESPACE, VARIABLE_NAMESPACE_DEFAULT);
    }

    populateContextForEditAndCreate(context);
  }

  private boolean isVariablesSectionCollapsed(final Map<String, Object> context) {
    final boolean isNonDefaultScope = context.containsKey(VARIABLE_SCOPE) && !VARIABLE_SCOPE_DEFAULT.name().equals(context.get(VARIABLE_SCOPE));
    final boolean isNonDefaultNamespace = context.containsKey(VARIABLE_NAMESPACE) && !VARIABLE_NAMESPACE_DEFAULT.equals(context.get(VARIABLE_NAMESPACE));

    final boolean collapsed = !isNonDefaultScope && !isNonDefaultNamespace;
    return collapsed;
  }

  private void populateCredentialSourceForCreate(final Map<String, Object> context) {
    if (isIfawsAvailable() && isIfawsLicensed()) {
      if (hasIfawsConnectors()) { // IFAWS is installed & licensed, we can connect and there are connectors present
        context.put(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR); // show the IFAWS connector option
      } else { // IFAWS connection failed or there are no connectors present
        context.put(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_INLINE); // show the inline option
        createMissingConnectorsWarning(context);
      }
    } else { // IFAWS not available or unlicensed
      context.put(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_INLINE); // show the inline option
      AUIMessage.Type messageType = AUIMessage.Type.HINT;
      String messageParagraph = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsMissingGeneric");
      if (!isIfawsAvailable()) {
        messageParagraph = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsMissingNotInstalled");
      }
      context.put("ifawsMissingMessage", new AUIMessage(messageType).addMessageParagraphHtml(messageParagraph).asHtml());
    }
  }

  private void populateCredentialSourceForEdit(final Map<String, Object> context) {
    if (null == context.get(AWS_CREDENTIALS_SOURCE)) { // configurations without a credentials source default to inline
      context.put(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_INLINE);
    }

    if (isIfawsAvailable() && isIfawsLicensed()) {
      if (!hasIfawsConnectors()) { // IFAWS is installed & licensed, we can connect but there are no connectors present
        createMissingConnectorsWarning(context);
      }
    } else { // IFAWS not available or unlicensed
      final AUIMessage.Type messageType = (context.get(AWS_CREDENTIALS_SOURCE).equals(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR)) ? AUIMessage.Type.WARNING : AUIMessage.Type.HINT;
      String messageParagraph = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsMissingGeneric");
      if (!isIfawsAvailable()) {
        messageParagraph = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsMissingNotInstalled");
      }
      context.put("ifawsMissingMessage", new AUIMessage(messageType).addMessageParagraphHtml(messageParagraph).asHtml());
    }
  }

  private void createMissingConnectorsWarning(final Map<String, Object> context) {
    final String connectorConfigUrl = createConnectorConfigUrl();
    final String messageParagraph = MessageFormat.format(getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsNoConnectorsWarn"), connectorConfigUrl);
    context.put("ifawsNotConfiguredMessageWarn", new AUIMessage(AUIMessage.Type.WARNING).addMessageParagraphHtml(messageParagraph).asHtml());
  }

  /**
   * Populates the context entries shared by the create and edit views.
   */
  protected void populateContextForEditAndCreate(final Map<String, Object> context) {
    context.put(RESOURCE_ACTIONS, getActionMap());
    context.put(RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());
    context.put(MESSAGES_KEY, createMessages().toString());
    context.put("isIfawsAvailable", isIfawsAvailable());
    context.put("isIfawsLicensed", isIfawsLicensed());
    context.put("showIfawsMissingMessage", (!isIfawsAvailable() || !isIfawsLicensed()));
    context.put("showIfawsNotConfiguredMessage", (!hasIfawsConnectors()));
    final String connectorConfigUrl = createConnectorConfigUrl();
    final String pseudoDescription = MessageFormat.format(getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSourceDescriptionKludge"), connectorConfigUrl);
    context.put("awsCredentialsSourceDescriptionKludge", pseudoDescription);
    context.put(AWS_CREDENTIALS_SOURCE_OPTIONS, getCredentialsSourcesMap());
    if (isIfawsAvailable() && isIfawsLicensed()) {
      context.put("awsConnectorOptions", getAWSConnectorMap());
    }
    context.put("issueCollectorTriggerText", getI18nBean().getText("net.brataro.atlassian.bamboo.taws.issueCollector.trigger.text"));
    context.put("issueCollectorTriggerTitle", getI18nBean().getText("net.brataro.atlassian.bamboo.taws.issueCollector.trigger.title"));
    context.put("UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR", UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR);
    context.put("pathToStaticResources", createPathToStaticResources());

    context.put("variableScopeOptions", VARIABLE_SCOPE_OPTIONS);
  }

  private String createConnectorConfigUrl() {
    final String baseUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    final String connectorConfigUrl = baseUrl + IFAWS_CONNECTOR_CONFIG_PATH;
    return connectorConfigUrl;
  }

  private String createPathToStaticResources() {
    final String baseUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    final String pathToStaticResources = baseUrl + TAWS_STATIC_RESOURCE_PATH;
    return pathToStaticResources;
  }

  @Override
  public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
    super.validate(params, errorCollection);
    validateRegion(params, errorCollection);

    validateVariableScope(params, errorCollection);
    validateVariableNamespace(params, errorCollection);

    final String awsCredentialsSource = params.getString(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_INLINE);
    if (awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_INLINE)) {
      validateAWSCredentialsSourceInline(params, errorCollection);
    } else if (awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR)) {
      validateAWSCredentialsSourceIfaws(params, errorCollection);
    } else if (awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS)) {
      validateIamRoleAgentsRoleArn(params, errorCollection);
    } else {
      errorCollection.addError(AWS_CREDENTIALS_SOURCE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSource.error"));
    }
  }

  private void validateAWSCredentialsSourceInline(final ActionParametersMap params, final ErrorCollection errorCollection) {
    boolean skipValidation = params.getBoolean(SKIP_CREDENTIALS_VALIDATION_INLINE);

    final String accessKey = params.getString(ACCESS_KEY);
    if (StringUtils.isEmpty(accessKey)) {
      errorCollection.addError(ACCESS_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.accessKey.error"));
      skipValidation = true;
    }

    final boolean provideSessionToken = params.getBoolean(PROVIDE_SESSION_TOKEN);
    String sessionToken = params.getString(SESSION_TOKEN);
    if (provideSessionToken) { // a session token must be given as a Bamboo variable
      // skip validation for variables, because of course we do not know their value
      skipValidation = true;
      if (StringUtils.isEmpty(sessionToken) || !isVariable(sessionToken)) {
        errorCollection.addError(SESSION_TOKEN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.sessionToken.error"));
      }
    } else { // we must not keep an existing session token, no matter what (a user may change the checkbox before having entered an actual token)
      sessionToken = null;
    }

    final String secretKey = params.getString(SECRET_KEY);
    final String changeKey = params.getString(CHANGE_KEY);
    final String newKey = params.getString(NEW_KEY);
    final String region = params.getString(RESOURCE_REGION);
    if ("true".equals(changeKey)) {
      if (StringUtils.isEmpty(newKey)) {
        errorCollection.addError(NEW_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.newKey.error"));
        skipValidation = true;
      }
      if (!skipValidation) {
        attemptOnlineCredentialsValidationInline(errorCollection, region, accessKey, newKey, sessionToken);
      }
    } else if (null == changeKey && null != secretKey) {
      if (StringUtils.isEmpty(secretKey)) {
        errorCollection.addError(SECRET_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.secretKey.error"));
        skipValidation = true;
      }
      if (!skipValidation) {
        attemptOnlineCredentialsValidationInline(errorCollection, region, accessKey, secretKey, sessionToken);
      }
    }
  }

  private void validateAWSCredentialsSourceIfaws(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String awsConnectorId = params.getString(AWS_CONNECTOR_ID, "-1");
    if (awsConnectorId.equals("-1")) { // "Please select" is chosen, i.e. no AWS connector selected
      errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsConnector.error"));
      return; // can not do more validation without an AWS connector id
    } else if (awsConnectorId.equals(AWS_CONNECTOR_VARIABLE_KEY)) {
      validateAWSCredentialsSourceIfawsVariable(params, errorCollection);
      return;
    }

    // validate requested details (as opposed to trusted/known configuration)
    final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
    final AWSConnectorDTO2 selectedConnector = awsConnectorService2.getConnector(awsConnectorId);
    if (null == selectedConnector) { // not blank but not found: maybe it got deleted between starting the configuration and clicking "Save" :)
      errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsConnector.errorUnknown"));
    } else if (UNSUPPORTED_IFAWS_CONNECTOR_TYPES.contains(selectedConnector.getType())) { // connector of unsupported type
      errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsConnector.errorUnsupported"));
    } else { // known and supported connector selected
      final boolean skipValidation = params.getBoolean(SKIP_CREDENTIALS_VALIDATION_IFAWS);
      if (!skipValidation) {
        final String region = params.getString(RESOURCE_REGION);
        attemptOnlineCredentialsValidationIfaws(errorCollection, region, awsConnectorId);
      }
    }
  }

  private void attemptOnlineCredentialsValidationInline(final ErrorCollection errorCollection, String region, final String accessKey, final String secretKey, final String sessionToken) {
    region = determineCredentialsValidationRegion(region);
    final boolean haveRegion = StringUtils.isNotBlank(region) && !containsBambooVariables(region) && !RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region);
    final boolean haveAccessKeyId = StringUtils.isNotBlank(accessKey) && !containsBambooVariables(accessKey);
    final boolean haveSecretKey = StringUtils.isNotBlank(secretKey) && !containsBambooVariables(secretKey);
    final boolean isSessionCredentials = StringUtils.isNotBlank(sessionToken);
    final boolean haveNoOrNonVariableSessionCredentials = !isSessionCredentials || !containsBambooVariables(secretKey);
    // if we cannot properly validate, e.g. because of variables, we fall through and allow for saving the task definition
    if (haveRegion && haveAccessKeyId && haveSecretKey && haveNoOrNonVariableSessionCredentials) {
      try {
        AwsCredentials credentials = null;
        if (isSessionCredentials) {
          credentials = AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
        } else {
          credentials = AwsBasicCredentials.create(accessKey, secretKey);
        }
        this.attemptOnlineCredentialsValidation(region, credentials);
      } catch (AwsServiceException ase) {
        logCredentialsValidationFailureInline(ase);
        String format = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorInvalid");
        final String message = MessageFormat.format(format, ase.awsErrorDetails().errorCode());
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_INLINE, message);
      } catch (SdkException ace) {
        logCredentialsValidationFailureInline(ace);
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_INLINE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorFailed"));
      } catch (Exception e) {
        logCredentialsValidationFailureInline(e);
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_INLINE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorFailed"));
      }
    }
  }

  private void attemptOnlineCredentialsValidationIfaws(final ErrorCollection errorCollection, String region, final String awsConnectorId) {
    region = determineCredentialsValidationRegion(region);
    final boolean haveRegion = StringUtils.isNotBlank(region) && !containsBambooVariables(region) && !RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region);
    final boolean haveConnectorId = StringUtils.isNotBlank(awsConnectorId) && !containsBambooVariables(awsConnectorId);
    // if we cannot properly validate, e.g. because of variables, we fall through and allow for saving the task definition
    if (haveRegion && haveConnectorId) {
      try {
        final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
        final STSCredentialsDTO stsCredentialsDTO = awsConnectorService2.getCredentials(awsConnectorId);
        AwsSessionCredentials awsSessionCredentials = AwsSessionCredentials.create(stsCredentialsDTO.getAccessKeyId(), stsCredentialsDTO.getSecretAccessKey(), stsCredentialsDTO.getSessionToken());
        this.attemptOnlineCredentialsValidation(region, awsSessionCredentials);
      } catch (AwsServiceException ase) {
        logCredentialsValidationFailureIfaws(ase);
        String format = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorInvalid");
        final String message = MessageFormat.format(format, ase.awsErrorDetails().errorCode());
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_IFAWS, message);
      } catch (SdkException ace) {
        logCredentialsValidationFailureIfaws(ace);
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_IFAWS, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorFailed"));
      } catch (RuntimeException re) {
        logCredentialsValidationFailureIfaws(re);
        if (null != re.getCause() && re.getCause() instanceof AwsServiceException) {
          AwsServiceException ase = (AwsServiceException) re.getCause();
          String format = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorInvalid");
          final String message = MessageFormat.format(format, ase.awsErrorDetails().errorCode());
          errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_IFAWS, message);
        } else {
          errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_IFAWS, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorFailed"));
        }
      } catch (Exception e) {
        logCredentialsValidationFailureIfaws(e);
        errorCollection.addError(SKIP_CREDENTIALS_VALIDATION_IFAWS, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onlineCredentialsValidation.errorFailed"));
      }
    }
  }

  /**
   * Since region may be a Bamboo variable or the none region value, or blank, we provide a region where we know for
   * sure the credentials should be valid also.
   */
  private String determineCredentialsValidationRegion(String region) {
    if (StringUtils.isBlank(region) || containsBambooVariables(region) || RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region)) {
      final boolean canUseDefaultRegion = !pluginConfiguration.isChinaPartitionEnabled() && !pluginConfiguration.isGovCloudEnabled();
      if (canUseDefaultRegion) {
        region = Region.US_EAST_1.id(); // infer standard region; should always have working credentials
      }
    }
    return region;
  }

  private void logCredentialsValidationFailureInline(final Throwable t) {
    final String logMessage = "Exception while validating inline credentials: ";
    log.debug(logMessage, t);
  }

  private void logCredentialsValidationFailureIfaws(final Throwable t) {
    final String logMessage = "Exception while validating IFAWS connector credentials: ";
    log.debug(logMessage, t);
  }

  private ClientOverrideConfiguration createDefaultClientConfiguration() {
    // retry failed requests up to maxErrorRetry times after the first attempt
    final StandardRetryStrategy retryStrategy = StandardRetryStrategy.builder().maxAttempts(this.maxErrorRetry + 1).build();
    return ClientOverrideConfiguration.builder().retryStrategy(retryStrategy).build();
  }

  private void attemptOnlineCredentialsValidation(final String regionName, final AwsCredentials awsCredentials) {
    final StaticCredentialsProvider staticCredentialsProvider = StaticCredentialsProvider.create(awsCredentials);
    final ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();
    final Region region = Region.of(regionName);
    try (final StsClient stsClient = StsClient.builder().region(region).credentialsProvider(staticCredentialsProvider).overrideConfiguration(clientConfiguration).build()) {
      final GetCallerIdentityRequest getCallerIdentityRequest = GetCallerIdentityRequest.builder().build();
      // fails with an exception if the credentials are not valid
      stsClient.getCallerIdentity(getCallerIdentityRequest);
    }
  }

  private void validateIamRoleAgentsRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String iamRoleAgentsRoleArn = params.getString(AWS_IAM_ROLE_AGENTS_ROLE_ARN);
    if (StringUtils.isBlank(iamRoleAgentsRoleArn)) {
      return;
    }
    if (!isVariable(iamRoleAgentsRoleArn) && !isValidRoleArn(iamRoleAgentsRoleArn)) { // we only check for the ARN prefix and ignore the partition or service name
      errorCollection.addError(AWS_IAM_ROLE_AGENTS_ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsIamRoleAgentsRoleArn.error"));
    }
  }

  private boolean isValidRoleArn(final String iamRoleAgentsRoleArn) {
    return StringUtils.isNotBlank(iamRoleAgentsRoleArn) && iamRoleAgentsRoleArn.startsWith(ARN_IDENTIFIER_PREFIX);
  }

  private void validateAWSCredentialsSourceIfawsVariable(final ActionParametersMap params, final ErrorCollection errorCollection) {
    final String awsConnectorIdVariable = params.getString(AWS_CONNECTOR_ID_VARIABLE);
    if (StringUtils.isBlank(awsConnectorIdVariable) || (!isVariable(awsConnectorIdVariable))) {
      errorCollection.addError(AWS_CONNECTOR_ID_VARIABLE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsConnectorVariable.error"));
    }
  }
  
  /**
  * @param singleMatchPattern the pattern for a single match
  * @return a pattern for multiple {@code singleMatchPattern}s separated by {@code ;} without any prefixes or suffixes
   */
  protected String createMultipleMatchPattern(final String singleMatchPattern) {
    return "^" + singleMatchPattern + "(;" + singleMatchPattern + ")*$";
  }
  
  /**
   * @return the default set of additional fields that will be handled (persisted and prefilled)
   */
  protected Set<String> getFieldCollection() {
    final Set<String> fieldCollection = new LinkedHashSet<String>();
    fieldCollection.add(RESOURCE_REGION_VARIABLE_KEY);
    fieldCollection.add(VARIABLE_SCOPE);
    fieldCollection.add(VARIABLE_NAMESPACE);
    return fieldCollection;
  }

  /**
   * @return the pattern for resource id validations, e.g. for a volume ARN, subnet id or load balancer name
   */
  protected abstract String getResourceIdPattern();
      
  /**
   * @return the default action for the Bamboo UI
   */
  protected abstract String getDefaultAction();
  
  /**
   * @return a map containing the available Bamboo UI actions
   */
  protected abstract Map<String, String> getActionMap();

  /**
   * @return a map containing the available Bamboo UI regions
   */
  protected abstract Map<String, String> getRegionMap();

  private Map<String, String> getRegionMapWithVariablePlaceholder() {
    final Map<String, String> regionMap = new LinkedHashMap<String, String>();
    regionMap.putAll(getRegionMap());
    regionMap.put(RESOURCE_REGION_VARIABLE_PLACEHOLDER, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.resourceRegion.variablePlaceholder.value"));
    return regionMap;
  }

  private Map<String, String> getCredentialsSourcesMap() {
    final Map<String, String> sourcesMap = new LinkedHashMap<>();
    // the order of options will be the one we use here
    sourcesMap.put(AWS_CREDENTIALS_SOURCE_INLINE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSourceOptionInline"));
    sourcesMap.put(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSourceOptionIfawsConnector"));
    sourcesMap.put(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSourceOptionIamRoleAgents"));
    return sourcesMap;
  }

  public static boolean isVariable(final String candidate) {
    final String pattern = "^" + VARIABLE_PATTERN + "$";
    return candidate.matches(pattern);
  }

  /**
   * @see #containsBambooVariables(String)
   */
  protected boolean matchesPatternIgnoringVariables(final String entry, final String pattern) {
    if (containsBambooVariables(entry)) { // entries with Bamboo variables cannot be validated before their values are known
      return true;
    }
    return entry.matches(pattern);
  }

  /**
   * Determine whether the given entry contains any Bamboo variable. We do not care where in the entry the variable is;
   * this method simply exists to determine whether we can validate its content at this point in time or not.
   * 
   * @param entry the field to inspect
   * @return {@code true} if it contains one or more Bamboo variables, {@code false} otherwise
   */
  public static boolean containsBambooVariables(final String entry) {
    final String entryWithoutVariables = entry.replaceAll(VARIABLE_PATTERN, "");
    return !entry.equals(entryWithoutVariables); // if both strings are exactly the same, there were no variables
  }
  
  /**
   * Determine whether the given entry contains only Bamboo variables.
   * 
   * @param entry the field to inspect
   * @return {@code true} if it contains only Bamboo variable(s), {@code false} otherwise
   */
  public static boolean containsBambooVariablesOnly(final String entry) {
    final String entryWithoutVariables = entry.replaceAll(VARIABLE_PATTERN, "");
    return StringUtils.isBlank(entryWithoutVariables); // if there's stuff left there was something else too...
  }
  
  /**
   * The region can either be chosen from the dropdown list, in which case it can be retrieved directly from the task
   * parameters, or it can be specified with a Bamboo variable, in which case the actual region can be only determined
   * from considering both the task configurations region and region variable key fields. This method encapsulates that
   * logic.
   */
  public static String extractRegionFromConfigurationMap(final ConfigurationMap configurationMap) {
    String region = configurationMap.get(RESOURCE_REGION);
    if (region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)) {
      region = configurationMap.get(RESOURCE_REGION_VARIABLE_KEY);
    }
    return region;
    
  }

  private void validateRegion(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
    // if the user chose the variable placeholder it must be a Bamboo variable
    final String region = params.getString(RESOURCE_REGION);
    if (region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)) {
      final String regionVariable = params.getString(RESOURCE_REGION_VARIABLE_KEY);
      if (!isVariable(regionVariable)) {
        errorCollection.addError(RESOURCE_REGION_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.resourceRegionVariable.error"));
      }
    }
  }

  private void validateVariableScope(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
    final String variableScopeString = params.getString(VARIABLE_SCOPE);
    if (StringUtils.isBlank(variableScopeString)) {
      return;
    }
    try {
      VariableScope.valueOf(variableScopeString);
    } catch (Exception e) {
      errorCollection.addError(VARIABLE_SCOPE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.variables.scope.error"));
      return;
    }
  }

  private void validateVariableNamespace(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
    final String variableNamespace = params.getString(VARIABLE_NAMESPACE);
    if (StringUtils.isBlank(variableNamespace)) {
      return;
    }
    if (!isValidVariableNamespace(variableNamespace)) {
      errorCollection.addError(VARIABLE_NAMESPACE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.variables.namespace.error"));
      return;
    }
  }

  public static boolean isValidVariableNamespace(final String candidate) {
    return null != candidate && candidate.matches(VARIABLE_KEY_PATTERN);
  }

  protected void addMessage(@NotNull final Map<String, Object> context, final AUIMessage auiMessage) {
    String existingMessages = (String)context.get(MESSAGES_KEY);
    if (StringUtils.isNotBlank(existingMessages)) {
      existingMessages = existingMessages.concat(auiMessage.asHtml());
    } else {
      existingMessages = auiMessage.asHtml();
    }
    context.put(MESSAGES_KEY, existingMessages);
  }

  protected StringBuilder createMessages() {
    final StringBuilder messages = new StringBuilder();
    try {
      licenseHelper.ensureValidLicense();
    } catch (LicenseException le) {
      AUIMessage message = licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING, true);
      messages.append(message.asHtml());
    }
    return messages;
  }
  
  // configuration properties
  private boolean isIfawsAvailable = false;
  private boolean hasIfawsConnectors = false;
  private boolean isIfawsLicensed = true;
  private Map<String, String> awsConnectorMap = new LinkedHashMap<String, String>();
  
  private boolean isIfawsAvailable() {
    return this.isIfawsAvailable;
  }

  private boolean isIfawsLicensed() {
    return this.isIfawsLicensed;
  }

  private boolean hasIfawsConnectors() {
    return this.hasIfawsConnectors;
  }
  
  private Map<String, String> getAWSConnectorMap() {
    return this.awsConnectorMap;
  }

  private void initializeIfawsInteractionData() {
    this.awsConnectorMap = new LinkedHashMap<String, String>();
    
    final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService(); // the service is exported, but is it available?
    if (null != awsConnectorService2) { // IFAWS is available
      this.isIfawsAvailable = true;
      try {
        final List<AWSConnectorDTO2> connectors = awsConnectorService2.getConnectors(AWSConnectorScope.SYSTEM); // a RuntimeException here marks IFAWS as unlicensed
        this.isIfawsLicensed = true;
        Collections.sort(connectors, new AWSConnectorDTO2Comparator()); // get our own `Collator` and compare names
        this.awsConnectorMap.put(String.valueOf(-1), getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsConnectorSelectRequest")); // -1 allows us to catch "no selection" (and -1 is not a valid connector id)
        final Map<String, String> unsupportedConnectors = new LinkedHashMap<String, String>();
        for (AWSConnectorDTO2 awsConnectorEntity : connectors) { // unsupported connectors are listed after the supported ones
          if (UNSUPPORTED_IFAWS_CONNECTOR_TYPES.contains(awsConnectorEntity.getType())) {
            unsupportedConnectors.put(awsConnectorEntity.getId(), awsConnectorEntity.getName() + UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR);
          } else {
            this.awsConnectorMap.put(awsConnectorEntity.getId(), awsConnectorEntity.getName());
          }
        }
        this.awsConnectorMap.putAll(unsupportedConnectors);
        final String variablePlaceholder = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.awsCredentialsSourceOptionIfawsConnectorVariable");
        // note that this is also the last entry if there are no real connectors configured
        this.awsConnectorMap.put(AWS_CONNECTOR_VARIABLE_KEY, variablePlaceholder);
      } catch (RuntimeException le) {
        this.awsConnectorMap.put(String.valueOf(-1), getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ifawsMissingGeneric"));
        this.isIfawsLicensed = false;
      }
    } else { // IFAWS not available
      this.isIfawsAvailable = false;
    }
    this.hasIfawsConnectors = (awsConnectorMap.size() > 1); // IFAWS may be available but fail to return information or there may be no connectors
  }

  /**
   * If the task config has no saved config version, return true. If the saved config version is lower than
   * {@code cutoffVersion}, return true; otherwise, return false. A {@code null} {@code cutoffVersion} always yields false.
   *
   * @param configurationMap the task configuration
   * @param cutoffVersion the version that determines when the change in behavior occurred
   * @return whether the saved config version is prior to {@code cutoffVersion}
   * @throws NumberFormatException if there is an existing config version key, but its value cannot be parsed as an int
   */
  public static boolean configVersionIsPriorTo(final Map<String, String> configurationMap, final Integer cutoffVersion) throws NumberFormatException {
    final String configVersionOnSave = configurationMap.get(PLUGIN_CONFIG_VERSION_ON_SAVE);
    return configVersionIsPriorTo(configVersionOnSave, cutoffVersion);
  }
  private static boolean configVersionIsPriorTo(final String configVersionOnSave, final Integer cutoffVersion) throws NumberFormatException {
    int parsedConfigVersionOnSave = -1;
    if (null != configVersionOnSave) {
      parsedConfigVersionOnSave = Integer.parseInt(configVersionOnSave);
    }
    if (null == cutoffVersion) {
      return false;
    }
    if (null == configVersionOnSave) { // configs saved without a config version count as older
      return true;
    }
    return ((parsedConfigVersionOnSave != -1) && (cutoffVersion > parsedConfigVersionOnSave));
  }

  /**
   * Parse a task config version. If the config version cannot be parsed into an integer, return null;
   *
   * @param configVersion The config version from the task config map
   * @return an Integer version if `configVersion` can be parsed; otherwise null.
   */
  public static Integer parseConfigVersion(String configVersion) {
    Integer parsedInteger = null;
    try {
      parsedInteger = Integer.parseInt(configVersion);
    } catch(NumberFormatException nfe) {}
    return parsedInteger;
  }

  /**
   * Trivial validation of a JSON/config string for Resource Tags.
   *
   * @param params Task parameters
   * @param errorCollection Validation error collection
   * @param tagsFieldName The name of the JSON/config source field
   * @param errorInvalidJsonI18nKey Error message I18N key
   */
  protected void validateResourceTags(final ActionParametersMap params, final ErrorCollection errorCollection, final String tagsFieldName, final String errorInvalidJsonI18nKey) {
    final String tagsJson = params.getString(tagsFieldName);
    if (StringUtils.isBlank(tagsJson)) {
      return;
    }
    if (containsBambooVariables(tagsJson)) {
      return;
    }
    final boolean isConfigSourceUrl = validateConfigSourceGeneric(tagsJson, tagsFieldName, errorCollection);
    if (isConfigSourceUrl) {
      return;
    }

    ValidationResultWrapper validationResultWrapper = AWS.isValidJson2(tagsJson);
    if (validationResultWrapper.isValid()) {
      validationResultWrapper = ResourceTag.isValidTagsJson(tagsJson);
    }
    if (!validationResultWrapper.isValid()) {
      String errorMessage = getI18nBean().getText(errorInvalidJsonI18nKey, "Invalid JSON: {0}", validationResultWrapper.getMessage());
      errorCollection.addError(tagsFieldName, errorMessage);
      return;
    }

    validationResultWrapper = ResourceTag.isValidTagsNumber(tagsJson);
    if (!validationResultWrapper.isValid()) {
      String errorMessage = getI18nBean().getText(errorInvalidJsonI18nKey, "Invalid JSON: {0}", validationResultWrapper.getMessage());
      errorCollection.addError(tagsFieldName, errorMessage);
      return;
    }
  }

  /**
   * Validate a Config Source.
   *
   * @param rawConfigEntry The config string/url
   * @param fieldname The name of the field under validation
   * @param errorCollection Validation error collection
   * @return true if the rawConfigEntry is an External URL; false if not.
   */
  protected boolean validateConfigSourceGeneric(final String rawConfigEntry, final String fieldname, final ErrorCollection errorCollection) {
    boolean isConfigSourceUrl = false;
    try {
      final ConfigSource configSource = ConfigSourceFactory.createConfigSource(rawConfigEntry);
      if (ConfigSourceType.INLINE != configSource.getType()) {
        isConfigSourceUrl = true;
      }
    } catch (RuntimeException e) {
      final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.configSource.errorGeneric", "Can not parse entry: {0}.", e.getMessage());
      errorCollection.addError(fieldname, errorMessage);
    }
    return isConfigSourceUrl;
  }

}
