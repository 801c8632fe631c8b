/*
 * Base class for Bamboo tasks that call AWS. Its final execute entry point checks license and
 * version markers from the runtime task context, loads variable and retry settings, builds a
 * credentials provider from one of three sources and a retry-configured client override, resolves
 * the region, then hands all of it to the subclass's abstract execute. Credential setup reports
 * failure by marking the shared TaskResultBuilder as error instead of throwing, so execute checks
 * the builder's state before it goes further. The assume-role path keeps an StsClient in a field,
 * and the finally block closes and clears it after each run. Helpers turn resource data into
 * namespaced Bamboo variables in local or result scope, and format dates, tags and client tokens
 * for subclasses.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.utils.i18n.I18nBean;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSStaticSessionCredentialsProvider;
import net.brataro.atlassian.bamboo.taws.dry.VariableScope;
import net.brataro.atlassian.bamboo.taws.dry.config.ConfigSource;
import net.brataro.atlassian.bamboo.taws.dry.config.ConfigSourceFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

public abstract class AWSTask implements CommonTaskType {
    private static final Logger log = LoggerFactory.getLogger(AWSTask.class);

    /**
     * Literal placeholder handed to the substitutor in getAgentId; if substitution returns it
     * unchanged, the agent is reported as unknown.
     */
    private static final String BAMBOO_AGENT_ID_VARIABLE = "${bamboo.agentId}";

    /**
     * Number of retries after the first attempt. createDefaultClientConfiguration adds one, so the
     * default 7 gives 8 attempts. initializeAWSInteractionParams overwrites it on every run from
     * custom.aws.maxErrorRetry.
     */
    protected int maxErrorRetry = 7;

    /**
     * Session duration, in seconds, requested when assuming a role; 3600 is one hour. It is the
     * fallback when the override flag variable is absent.
     */
    private static final int ROLE_SESSION_DURATION_SECONDS_DEFAULT = 3600;

    /**
     * Passed as durationSeconds in the AssumeRoleRequest. It is reset on each run from the
     * variable named by ROLE_SESSION_DURATION_SECONDS_DEFAULT_OVERRIDE_KEY.
     */
    protected int roleSessionDurationSecondsDefault = ROLE_SESSION_DURATION_SECONDS_DEFAULT;

    protected static final String VARIABLE_PREFIX_ELEMENT_FIRST = "first.";

    protected static final String VARIABLE_PREFIX_BAMBOO = "bamboo.";

    public static final String VARIABLE_PREFIX_BRATARO = "brataro.";

    /**
     * Every key built in createIso8601VariableSubstitutionMap starts with this, for example
     * brataro.iso8601.basicDate.
     */
    private static final String VARIABLE_PREFIX_BRATARO_ISO8601 = VARIABLE_PREFIX_BRATARO + "iso8601.";

    public static final String VARIABLE_PREFIX_BRATARO_AWS = VARIABLE_PREFIX_BRATARO + "aws.";

    /**
     * Takes one %s argument when formatted.
     */
    protected static final String ALL_RESOURCES_VARIABLE_CREATION_LOG_MESSAGE = "Creating common variables for %s resources affected by task:";

    protected static final String FIRST_RESOURCE_VARIABLE_CREATION_LOG_MESSAGE = "Creating common variables for first resource affected by task:";

    protected static final String UNRECOGNIZED_TASK_ACTION_MESSAGE = "Unable to execute task, unrecognized task action: %s";

    protected static final String UNRECOGNIZED_ACTION_RESULT_MESSAGE = "Unable to determine task success, unrecognized action result(s): %s";

    /**
     * The %s receives the localized option label supplied by
     * getEmptyResourceFilterResultSucceedMessage.
     */
    private static final String IGNORE_EMPTY_RESOURCE_FILTER_RESULT_SUCCEED_MESSAGE = "No resources to work upon, succeeding anyway (you can change this behavior via the \"%s\" option)";

    /**
     * Filled the same way by getEmptyResourceFilterResultFailMessage.
     */
    private static final String IGNORE_EMPTY_RESOURCE_FILTER_RESULT_FAIL_MESSAGE = "No resources to work upon, failing task (you can change this behavior via the \"%s\" option)";

    protected static final String NEITHER_RESOURCE_ID_NOR_FILTER_ERROR_MESSAGE = "Unexpected error: Neither resource ID nor resource filter found. Please recheck your task configuration and contact support if the error persists.";

    protected final CustomVariableContext customVariableContext;

    protected final I18nBeanFactory i18nBeanFactory;

    protected final I18nBean getI18nBean() {
        return i18nBeanFactory.getI18nBean();
    }

    /**
     * Defaults to 15000. initializeAWSInteractionParams replaces it on each run from
     * custom.aws.awaitTransitionInterval and logs it.
     */
    protected long awaitTransitionInterval = 15000L;

    /**
     * Read by createAndLogSingleVariable to choose between local and result variables.
     * initializeVariableScope sets it on each run.
     */
    private VariableScope variableScope = AWSTaskConfigurator.VARIABLE_SCOPE_DEFAULT;

    /**
     * Prepended to every variable key by prefixVariableNamespace. The default is custom.aws, and
     * the variableNamespace configuration entry can replace it.
     */
    private String variableNamespace = "custom.aws";

    /**
     * Stays null until execute runs initializeVariablesParams. While it is null,
     * createAndLogSingleVariable logs an error and writes nothing.
     */
    private VariableContext variableContext = null;

    /**
     * Set only on the assume-role path. The finally block in execute closes it and sets it back to
     * null, so the next run does not find a stale client.
     */
    private StsClient stsClient = null;

    public static final String BRATARO_FLAGS_VARIABLE_KEY_PREFIX = VARIABLE_PREFIX_BRATARO + "flags.";

    /**
     * The full key is brataro.flags.roleSessionDurationSecondsDefault. It is looked up among the
     * build's variables, not in the task configuration.
     */
    public static final String ROLE_SESSION_DURATION_SECONDS_DEFAULT_OVERRIDE_KEY = BRATARO_FLAGS_VARIABLE_KEY_PREFIX + "roleSessionDurationSecondsDefault";

    public AWSTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        this.customVariableContext = customVariableContext;

        this.i18nBeanFactory = i18nBeanFactory;
    }

    /**
     * Runs the checks and setup in a fixed order and stops at the first failure, returning an
     * error result without calling the subclass. License, then version, then variables and
     * settings, then credentials, then region.
     */
    public final TaskResult execute(@NotNull CommonTaskContext commonTaskContext) throws TaskException {
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(commonTaskContext);

        final ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        final BuildLogger buildLogger = commonTaskContext.getBuildLogger();

        // Markers in the runtime task context are compared as strings. Only the exact value
        // "false" stops the run here, and the accompanying message is logged.
        String validLicenseMarker = (String) commonTaskContext.getRuntimeTaskContext().get("isValidLicense");

        if (validLicenseMarker.equals("false")) {

            String licenseErrormessage = (String) commonTaskContext.getRuntimeTaskContext().get("licenseErrorMessage");

            buildLogger.addErrorLogEntry("License error for 'Tasks for AWS' plugin: " + licenseErrormessage);

            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }

        final String pluginVersionOnServer = (String) commonTaskContext.getRuntimeTaskContext().get("pluginVersion");

        log.debug("App version on server: " + pluginVersionOnServer);

        final String pluginVersionOnAgent = AWSTask.class.getPackage().getImplementationVersion();

        log.debug("App version on agent: " + pluginVersionOnAgent);
        
        // A null server version skips this check. Otherwise any difference fails the task,
        // including a null agent version, which getImplementationVersion returns when the package
        // manifest carries none.
        if (null != pluginVersionOnServer && !(pluginVersionOnServer.equals(pluginVersionOnAgent))) {
            String pluginVersionErrorMessage = "App version mismatch: agent reports '%s', server reports '%s'";

            buildLogger.addErrorLogEntry(String.format(pluginVersionErrorMessage, pluginVersionOnAgent, pluginVersionOnServer));

            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }

        log.debug("PluginVersionOnSave was: {}", configurationMap.get("pluginVersionOnSave"));
        log.debug("PluginConfigVersionOnSave was: {}", configurationMap.get("pluginConfigVersionOnSave"));

        // Context, scope and namespace must be set before the subclass runs, or
        // createAndLogSingleVariable would write nothing.
        initializeVariablesParams(commonTaskContext, buildLogger);

        // Must precede createCredentialsProvider, because the assume-role path reads maxErrorRetry
        // and roleSessionDurationSecondsDefault when it builds its STS client and request.
        initializeAWSInteractionParams(commonTaskContext, buildLogger);

        // Returns null after marking the builder as error when credentials cannot be obtained. An
        // unknown source throws here, before the try block, so the finally block does not run in
        // that case.
        AwsCredentialsProvider credentialsProvider = createCredentialsProvider(commonTaskContext, configurationMap, buildLogger, taskResultBuilder);
        
        try {
            // The state check sits inside the try, so an StsClient created on the assume-role path
            // is still closed when the run stops at this point.
            if (TaskState.ERROR == taskResultBuilder.getTaskState()) {
                return taskResultBuilder.build();
            }

            // Built from the maxErrorRetry value just loaded, so every client the subclass creates
            // shares the per-run retry count.
            ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();

            // The region name comes from the task configuration through AWSTaskConfigurator and is
            // logged before it is resolved.
            final String regionName = AWSTaskConfigurator.extractRegionFromConfigurationMap(configurationMap);

            buildLogger.addBuildLogEntry("Selecting region " + regionName);

            final Region region = Region.of(regionName);

            if (null == region) {
                buildLogger.addErrorLogEntry("Failed to retrieve region for specified region name: " + regionName);

                taskResultBuilder.failedWithError();
                return taskResultBuilder.build();
            }

            // Passed through unchanged; interpreting the action is left to the subclass.
            final String resourceAction = configurationMap.get("resourceAction");

            return AWSTask.this.execute(taskResultBuilder, configurationMap, buildLogger, commonTaskContext, 
                        credentialsProvider, clientConfiguration, region, resourceAction);
        } finally {
            // Runs after the subclass returns or throws. The assume-role provider is closed first,
            // then the STS client it was built with.
            if (credentialsProvider instanceof StsAssumeRoleCredentialsProvider) {
                ((StsAssumeRoleCredentialsProvider) credentialsProvider).close();
            }

            if (null != this.stsClient) {
                this.stsClient.close();
                this.stsClient = null;
            }
        }
    }

    private ClientOverrideConfiguration createDefaultClientConfiguration() {
        // maxAttempts counts the first try, so one is added: maxErrorRetry 7 gives 8 attempts, and
        // 0 gives a single attempt.
        final StandardRetryStrategy retryStrategy = StandardRetryStrategy.builder().maxAttempts(this.maxErrorRetry + 1).build();

        ClientOverrideConfiguration clientConfiguration =  ClientOverrideConfiguration.builder().retryStrategy(retryStrategy).build();

        return clientConfiguration;
    }

    private AwsCredentialsProvider createCredentialsProvider(CommonTaskContext commonTaskContext, 
                    final ConfigurationMap configurationMap, final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        // A configuration without this key falls back to INLINE. Any value other than the three
        // handled below throws a RuntimeException instead of marking the task as error.
        String awsCredentialsSource = configurationMap.get("awsCredentialsSource");

        if (null == awsCredentialsSource) {
            awsCredentialsSource = "INLINE";
        }

        if (awsCredentialsSource.equals("INLINE")) {
            return createInlineCredentialsProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else if (awsCredentialsSource.equals("IFAWS_CONNECTOR")) {
            return createIFAWSCredentialsProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else if (awsCredentialsSource.equals("IAM_ROLE_AGENTS")) {
            return createIamRoleAgentsCredentialsProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else {
            throw new RuntimeException("Unknown AWS Credentials Source: " + awsCredentialsSource);
        }
    }

    /**
     * Key material comes from the runtime task context, not the configuration map, and each value
     * goes through Bamboo variable substitution so it can refer to build variables. Any non-null
     * credentialsError selects the error path, which marks the task as error and returns null.
     * Credential warnings are logged in either case.
     */
    private AwsCredentialsProvider createInlineCredentialsProvider(CommonTaskContext commonTaskContext,
                    final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        AwsCredentialsProvider credentialsProvider = null;

        Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();

        if (StringUtils.isNotBlank(runtimeTaskContext.get("credentialsWarnings"))) {
            buildLogger.addBuildLogEntry(runtimeTaskContext.get("credentialsWarnings"));
        }

        if (null == runtimeTaskContext.get("credentialsError")) {
            VariableSubstitutor substitutor = createVariableSubstitutor(commonTaskContext);
            
            final String accessKeyId = substitutor.substituteString(runtimeTaskContext.get("accessKeyId"));

            final String secretKey = substitutor.substituteString(runtimeTaskContext.get("secretKey"));
            final String sessionToken = substitutor.substituteString(runtimeTaskContext.get("sessionToken"));

            AwsCredentials credentials = null;

            // The choice is made after substitution: a non-blank token gives session credentials,
            // and a blank or missing one gives plain key-pair credentials.
            if (StringUtils.isNotBlank(sessionToken)) {
                log.debug("Found session token, creating BasicSessionCredentials ...");

                buildLogger.addBuildLogEntry("Using basic session credentials entered directly in task configuration");

                credentials = AwsSessionCredentials.create(accessKeyId, secretKey, sessionToken);
            } else {
                log.debug("Found no session token, creating BasicAWSCredentials ...");

                buildLogger.addBuildLogEntry("Using basic credentials entered directly in task configuration");

                credentials = AwsBasicCredentials.create(accessKeyId, secretKey);
            }

            credentialsProvider = StaticCredentialsProvider.create(credentials);
        } else {
            buildLogger.addErrorLogEntry("Failed to retrieve inline credentials: " + runtimeTaskContext.get("credentialsError"));

            taskResultBuilder.failedWithError();
        }

        return credentialsProvider;
    }

    /**
     * Both isIfawsAvailable must parse as true and credentialsError must be absent.
     * Boolean.parseBoolean yields false for null or anything other than "true" in any case. Unlike
     * the inline path, the values are used without variable substitution, and each failure marks
     * the task as error and returns null.
     */
    private AwsCredentialsProvider createIFAWSCredentialsProvider(CommonTaskContext commonTaskContext,
                    final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        String awsConnectorId = configurationMap.get("awsConnectorId");

        // This sentinel means the connector is picked through a variable, so the log names that
        // variable instead of an ID.
        if ("AWS_CONNECTOR_VARIABLE_KEY".equals(awsConnectorId)) {
            buildLogger.addBuildLogEntry("Using session credentials provided by Identity Federation for AWS app (connector variable: " +
                                        configurationMap.get("awsConnectorIdVariable") + ").");
        } else {
            buildLogger.addBuildLogEntry("Using session credentials provided by Identity Federation for AWS app (connector ID: " +
                                            awsConnectorId + ").");            
        }

        AwsCredentialsProvider credentialsProvider = null;

        Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();

        boolean isIfawsAvailable = Boolean.parseBoolean(runtimeTaskContext.get("isIfawsAvailable"));

        if (isIfawsAvailable) {
            if (null == runtimeTaskContext.get("credentialsError")) {
                String secretKeyDecrypted = runtimeTaskContext.get("secretKey");

                String sessionTokenDecrypted = runtimeTaskContext.get("sessionToken");

                AwsSessionCredentials sessionCredentials = AwsSessionCredentials.create(runtimeTaskContext.get("accessKeyId"),
                                                                                            secretKeyDecrypted, sessionTokenDecrypted);
                
                credentialsProvider = new AWSStaticSessionCredentialsProvider(sessionCredentials);
            } else {
                buildLogger.addErrorLogEntry("Failed to retrieve session credentials due to Identity Federation for AWS error: " +
                                                runtimeTaskContext.get("credentialsError"));                
    
                taskResultBuilder.failedWithError();
            }
        } else {
            buildLogger.addErrorLogEntry("Failed to retrieve session credentials due to Identity Federation for AWS app not being available.");                
            taskResultBuilder.failedWithError();
        }

        return credentialsProvider;
    }

    /**
     * Without a role ARN, the agent's instance profile credentials are used directly. With one,
     * the instance profile authenticates an STS client that assumes the role, with the session
     * name from getRoleSessionName and the duration from roleSessionDurationSecondsDefault. An
     * SdkException raised during setup marks the task as error and returns null.
     */
    private AwsCredentialsProvider createIamRoleAgentsCredentialsProvider(CommonTaskContext commonTaskContext,
                                final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        AwsCredentialsProvider credentialsProvider = null;

        String awsIamRoleAgentsRoleArn = configurationMap.get("awsIamRoleAgentsArn");


        boolean useRoleArn = StringUtils.isNotBlank(awsIamRoleAgentsRoleArn);

        // Created outside the try so that both branches share it: it is either the final provider
        // or the STS client's own credentials.
        InstanceProfileCredentialsProvider instanceProfileCredentialsProvider = InstanceProfileCredentialsProvider.create();
       try {
            if (useRoleArn) {
                final String roleSessionName = getRoleSessionName(commonTaskContext);

                buildLogger.addBuildLogEntry("Using session credentials provided by IAM Role EC2 (Agent) (role session name: " + roleSessionName + ").");

                ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();

                // Uses the same retry strategy as the service clients, so STS calls get
                // maxErrorRetry plus one attempts.
                StsClient sts = StsClient.builder()
                                    .credentialsProvider(instanceProfileCredentialsProvider)
                                    .overrideConfiguration(clientConfiguration)
                                    .build();

                // Kept in the field so that the finally block in execute closes it after the
                // subclass has finished with the credentials.
                this.stsClient = sts;
                
                StsAssumeRoleCredentialsProvider stsAssumeRoleSessionCredentialsProvider = StsAssumeRoleCredentialsProvider.builder()
                                    .stsClient(sts)
                                    .refreshRequest(AssumeRoleRequest.builder().roleArn(awsIamRoleAgentsRoleArn)
                                                                .roleSessionName(roleSessionName)
                                                                .durationSeconds(this.roleSessionDurationSecondsDefault)
                                                                .build())
                                    .build();

                credentialsProvider = stsAssumeRoleSessionCredentialsProvider;
            } else {
                buildLogger.addBuildLogEntry("Using session credentials provided by IAM Role EC2 (Agent).");

                credentialsProvider = instanceProfileCredentialsProvider;
            }
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to retrieve session credentials by IAM Role for EC2.", ace);

            taskResultBuilder.failedWithError();
        }

        return credentialsProvider;
    }

    /**
     * Joins the agent ID and the EC2 instance ID with "@". For example, agent 42 on instance
     * i-0abc gives "42@i-0abc", and the fallbacks give "unknownAgent@unknownInstanceId".
     */
    private String getRoleSessionName(CommonTaskContext commonTaskContext) {
        return getAgentId(commonTaskContext) + "@" + getInstanceId();
    }

    private String getInstanceId() {
        String sessionName = "unknownInstanceId";

        // Read from the EC2 instance metadata; a blank result keeps the "unknownInstanceId"
        // fallback.
        String instanceId = EC2MetadataUtils.getInstanceId();

        log.debug("Found instanceId from matadata: " + instanceId);

        if (StringUtils.isNotBlank(instanceId)) {
            sessionName = instanceId;
        }

        return sessionName;
    }

    private String getAgentId(CommonTaskContext commonTaskContext) {
        String agentId = "unknownAgent";

        VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonTaskContext);

        // Substitution failures are logged at debug level and swallowed, which keeps the
        // "unknownAgent" fallback instead of failing the task.
        try {
            String replacedAgentId = variableSubstitutor.substituteString(BAMBOO_AGENT_ID_VARIABLE);

            log.debug("Replaced agentId from variable: " + replacedAgentId);

            // An unchanged placeholder means no agentId variable exists in this context.
            if (! BAMBOO_AGENT_ID_VARIABLE.equals(replacedAgentId)) {
                agentId = replacedAgentId;
            }
        } catch(Exception e) {
            log.debug("Could not replace agentId variable: " + e.getMessage());
        }

        return agentId;
    }

    /**
     * Reads from the build's variable contexts, not the task configuration, using
     * AWSTaskConfigurator.getAsInt and getAsLong with defaults of 7, 15000 and 3600. Each call
     * overwrites all three fields.
     */
    protected void initializeAWSInteractionParams(CommonTaskContext commonTaskContext, BuildLogger buildLogger) {
        VariableSubstitutor substitutor = createVariableSubstitutor(commonTaskContext);

        Map<String, VariableDefinitionContext> variablesMap = substitutor.getVariableContexts();

        this.maxErrorRetry = AWSTaskConfigurator.getAsInt(variablesMap, "custom.aws.maxErrorRetry", 7);
        this.awaitTransitionInterval = AWSTaskConfigurator.getAsLong(variablesMap, "custom.aws.awaitTransitionInterval", 
                                                                    15000L);

        buildLogger.addBuildLogEntry("Setting maxErrorRetry=" + this.maxErrorRetry +
                                                        " and awaitTransitionInterval=" + this.awaitTransitionInterval);

        // Unlike the two values above, the role session duration is not written to the build log.
        this.roleSessionDurationSecondsDefault = AWSTaskConfigurator.getAsInt(variablesMap, ROLE_SESSION_DURATION_SECONDS_DEFAULT_OVERRIDE_KEY, ROLE_SESSION_DURATION_SECONDS_DEFAULT);
    }

    /**
     * Subclass hook, reached only after the license, version, credential and region checks pass,
     * so the credentials provider is non-null. The caller closes assume-role resources once this
     * returns, so clients built from the provider should be finished with before returning.
     */
    protected abstract TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap, final BuildLogger buildLogger, 
                final CommonTaskContext commonTaskContext, AwsCredentialsProvider credentialsProvider, 
                ClientOverrideConfiguration clientConfiguration, final Region region,
                final String resourceAction) 
                    throws TaskException;

    /**
     * Builds a fresh substitutor bound to the task's common context on each call, so it sees the
     * variables present at that moment.
     */
    private VariableSubstitutor createVariableSubstitutor(CommonTaskContext commonTaskContext) {
        final VariableSubstitutor variableSubstitutor = customVariableContext.getVariableSubstitutorFactory().newSubstitutorForCommonContext(commonTaskContext.getCommonContext());

        return variableSubstitutor;
    }

    /**
     * Each entry is created and logged in the key-set iteration order of the supplied map.
     */
    protected void createAndLogVariables(BuildLogger buildLogger, Map<String, String> entries) {
        for (String variableKey : entries.keySet()) {
            createAndLogSingleVariable(buildLogger, variableKey, entries.get(variableKey));
        }
    }
    
    /**
     * With the default namespace, the key "instanceId" is stored as "custom.aws.instanceId" and
     * logged as "bamboo.custom.aws.instanceId", along with its value and scope. Any scope other
     * than LOCAL or RESULT logs an error and falls back to a local variable.
     */
    protected void createAndLogSingleVariable(BuildLogger buildLogger, final String variableKey, final String variableValue) {
        if (null == variableContext) {
            log.error("Can't create variables, variableContext is not initialized.");
            return;
        }

        final String namespacedVariableKey = prefixVariableNamespace(variableKey);
        final String fullVariableKey = VARIABLE_PREFIX_BAMBOO.concat(namespacedVariableKey);
        
        switch (variableScope) {
            case LOCAL:
                log.trace("Creating local variable: " + namespacedVariableKey);

                variableContext.addLocalVariable(namespacedVariableKey, variableValue);

                break;
            case RESULT:
                log.trace("Creating result variable: " + namespacedVariableKey);

                variableContext.addResultVariable(namespacedVariableKey, variableValue);

                break;
            default:
                log.error("Unknown variableScope: {}", variableScope.name());

                variableContext.addLocalVariable(namespacedVariableKey, variableValue);

                break;
        }

        buildLogger.addBuildLogEntry(String.format("... %s: %s (%s)", fullVariableKey, variableValue, variableScope));
    }

    /**
     * For example, ["a", "b"] becomes "a|b"; StringUtils.join returns null for a null list.
     */
    protected static String formatStringList(List<String> stringList) {
        return StringUtils.join(stringList, "|");
    }

    /**
     * Uses Joda's compact basic format in UTC, with no separators or milliseconds, in the shape
     * yyyyMMdd'T'HHmmss'Z'. Returns null for a null date.
     */
    protected static String formatISODateTime(Date date) {
        if (null == date) {
            return null;
        }

        return new DateTime(date).toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(
                DateTimeZone.UTC));
    }

    /**
     * The Instant overload gives extended ISO text with separators instead. Truncating to seconds
     * makes ISO_INSTANT print no fraction. Returns null for a null instant.
     */
    protected static String formatISODateTime(Instant instant) {
        if (null == instant) {
            return null;
        }

        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Collects the tags into a map under the key parent prefix plus "tags". When two tags share a
     * key, the later one wins.
     */
    protected void addEC2TagVariables(Map<String, String> existingEntries, String variablePrefixParent, List<Tag> tags) {
        String variableTags = variablePrefixParent.concat("tags");

        Map<String, String> keyValuePairs = new HashMap<>();
        for (Tag tag : tags) {
            keyValuePairs.put(tag.key(), tag.value());
        }

        addKeyValueVariables(existingEntries, variableTags, keyValuePairs);
    }

    /**
     * For example, variableKey "x.tags" with {Name=web} adds "x.tags" = "Name" and "x.tags.Name" =
     * "web". Several keys are joined with ";" in the map's iteration order, and existing entries
     * with the same keys are overwritten.
     */
    protected void addKeyValueVariables(Map<String, String> existingEntries, 
                                        String variableKey, Map<String,String> keyValuePairs) {
        final String variablePrefixKeys = variableKey.concat(".");

        existingEntries.put(variableKey, StringUtils.join(keyValuePairs.keySet(), ";"));

        for (String key : keyValuePairs.keySet()) {
            existingEntries.put(variablePrefixKeys.concat(key), keyValuePairs.get(key));
        }
    }

    /**
     * The option label is looked up through the i18n bean so that the message names the option as
     * the user sees it.
     */
    protected String getEmptyResourceFilterResultSucceedMessage() {
        final String optionLabel = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ignoreEmptyResourceFilterResult");

        return String.format(IGNORE_EMPTY_RESOURCE_FILTER_RESULT_SUCCEED_MESSAGE, optionLabel);
    }

    protected String getEmptyResourceFilterResultFailMessage() {
        final String optionLabel = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.ignoreEmptyResourceFilterResult");

        return String.format(IGNORE_EMPTY_RESOURCE_FILTER_RESULT_FAIL_MESSAGE, optionLabel);
    }

    /**
     * Formats the current time. All ten entries come from the same instant, so they agree with one
     * another.
     */
    public static Map<String,String> createIso8601VariableSubstitutionMap() {
        DateTime now = new DateTime();

        return createIso8601VariableSubstitutionMap(now);
    }

    /**
     * Every value is rendered in UTC whatever the zone of the input. Basic variants omit
     * separators, extended variants include them, and only the "Milliseconds" variants carry
     * fractional seconds.
     */
    public static Map<String,String> createIso8601VariableSubstitutionMap(DateTime dateTime) {
        Map<String,String> variableSubstitutionMap = new HashMap<String,String>();

        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDate",
                            dateTime.toString(ISODateTimeFormat.basicDate().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDateTimeMilliseconds",
                            dateTime.toString(ISODateTimeFormat.basicDateTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDateTime",
                            dateTime.toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicTimeMilliseconds",
                            dateTime.toString(ISODateTimeFormat.basicTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicTime",
                            dateTime.toString(ISODateTimeFormat.basicTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDate",
                            dateTime.toString(ISODateTimeFormat.date().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDateTimeMilliseconds",
                            dateTime.toString(ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDateTime",
                            dateTime.toString(ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedTimeMilliseconds",
                            dateTime.toString(ISODateTimeFormat.time().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedTime",
                            dateTime.toString(ISODateTimeFormat.timeNoMillis().withZone(DateTimeZone.UTC)));

        return variableSubstitutionMap;
    }

    /**
     * A UUID string of 36 characters loses its four hyphens, leaving 32 hex characters.
     */
    protected String createRandomUuidClientToken32() {
        String clientToken = createRandomUuidClientToken36().replace("-","");

        return clientToken;
    }

    protected String createRandomUuidClientToken36() {
        String clientToken = UUID.randomUUID().toString();

        return clientToken;
    }

    /**
     * ConfigSourceFactory parses the raw entry into a typed source, and the source's type decides
     * how getConfig obtains the text. The first substitution applies to every type.
     */
    protected String extractConfigSourceContent(String rawConfigEntry) {
        final ConfigSource configSource = ConfigSourceFactory.createConfigSource(rawConfigEntry);

        String content = customVariableContext.substituteString(configSource.getConfig());

        // Inline content has been substituted once already; other sources are substituted a second time
        switch (configSource.getType()) {
            case INLINE:
                return content;
            default:
                return customVariableContext.substituteString(content);
        }
    }

    /**
     * The variable context comes first; the scope and namespace only read the configuration map.
     */
    private void initializeVariablesParams(CommonTaskContext commonTaskContext, BuildLogger buildLogger) {
        initializeVariableContext(commonTaskContext);
        initializeVariableScope(commonTaskContext);
        initializeVariableNamespace(commonTaskContext);
    }

    private void initializeVariableContext(CommonTaskContext commonTaskContext) {
        variableContext = commonTaskContext.getCommonContext().getVariableContext();
    }

    /**
     * A blank or unparsable value keeps VARIABLE_SCOPE_DEFAULT. valueOf is case-sensitive, so
     * "local" fails, logs an error and also keeps the default.
     */
    protected void initializeVariableScope(CommonTaskContext commonTaskContext)
    {
        VariableScope scope = AWSTaskConfigurator.VARIABLE_SCOPE_DEFAULT;

        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        String variableScopeString = configurationMap.get("variableScope");

        if (StringUtils.isNotBlank(variableScopeString)) {
            try {
                scope = VariableScope.valueOf(variableScopeString);
            } catch (Exception e) {
                log.error("Failed to parse scope string to VariableScope enum value: " + variableScopeString, e);
            }
        }

        variableScope = scope;
    }

    /**
     * A blank override keeps "custom.aws". The value is taken as written and only normalized when
     * prefixVariableNamespace joins it with a key.
     */
    protected void initializeVariableNamespace(CommonTaskContext commonTaskContext)
    {
        String namespace = "custom.aws";

        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        String prefixOverride = configurationMap.get("variableNamespace");

        if (StringUtils.isNotBlank(prefixOverride)) {
            namespace = prefixOverride;
        }

        variableNamespace = namespace;
    }

    /**
     * Makes sure exactly one dot sits at the join for the common cases: "custom.aws" with ".id"
     * gives "custom.aws.id", and "ns." with "id" gives "ns.id". Only one leading dot is removed,
     * so "..id" gives "ns..id".
     */
    protected String prefixVariableNamespace(String postfix) {
        String namespace = variableNamespace;

        if (! StringUtils.endsWith(namespace, ".")) {
            namespace = namespace.concat(".");
        }

        if (postfix.startsWith(".")) {
            postfix = StringUtils.removeStart(postfix, ".");
        }

        return namespace.concat(postfix);
    }
}
