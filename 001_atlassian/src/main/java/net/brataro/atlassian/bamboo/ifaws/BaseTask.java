/*
 * Base for Bamboo tasks that run AWS work under credentials picked by the task configuration. The
 * base execute first fails the task on a license error or a server/agent app version mismatch. It
 * then reads the retry count and the variable settings and builds a credentials provider and a
 * cloud provider, both chosen by the configured credentials source. Only if no step marked the
 * task as failed does it hand everything to the subclass hook. The fields maxErrorRetry,
 * variableScope, variableNamespace, variableContext and stsClient hold per-run state set during
 * execute, so createAndLogVariable works only after that setup. Any STS client opened for role
 * assumption is closed once the hook returns.
 */
package net.brataro.atlassian.bamboo.ifaws;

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

import java.util.Map;

import net.brataro.atlassian.dry.AWSStaticSessionCredentialsProvider;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

public abstract class BaseTask implements CommonTaskType {
    /**
     * The literal placeholder is both the input to substitution and the sentinel for "not
     * resolved": if substitution returns it unchanged, no agent id was available.
     */
    private static final String BAMBOO_AGENT_ID_VARIABLE = "${bamboo.agentId}";
    private static final Logger log = LoggerFactory.getLogger(BaseTask.class);
    /**
     * Retries after the first attempt, so the default gives 8 attempts in all.
     */
    private static final int DEFAULT_MAX_ERROR_RETRY = 7;
    private static final String MAX_ERROR_RETRY_VARIABLE_KEY = "custom.aws.maxErrorRetry";

    /**
     * Requested lifetime of an assumed-role session: 3600 seconds, one hour.
     */
    private static final int DEFAULT_ROLE_SESSION_DURATION_SECONDS = 3600;

    /**
     * Used only to show the full key in the build log; variables are stored under the namespaced
     * key without this prefix.
     */
    protected static final String VARIABLE_PREFIX_BAMBOO = "bamboo.";

    protected final CustomVariableContext customVariableContext;
    protected final I18nBeanFactory i18nBeanFactory;
    
    /**
     * Reset at the start of every execute, so an override from one run does not carry into the
     * next run on the same instance.
     */
    protected int maxErrorRetry = DEFAULT_MAX_ERROR_RETRY;
    
    public BaseTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        this.customVariableContext = customVariableContext;
        this.i18nBeanFactory = i18nBeanFactory;
    }
    
    protected final I18nBean getI18nBean() {
        return i18nBeanFactory.getI18nBean();
    }
    
    /**
     * Per-run settings filled by initializeVariablesParams; these start values apply only until
     * the first execute.
     */
    private VariableScope variableScope = BaseTaskConfigurator.VARIABLE_SCOPE_DEFAULT;
    private String variableNamespace = "custom.aws";
    private VariableContext variableContext = null;
    /**
     * Set only when a role ARN is configured for agent credentials, and closed and cleared in
     * execute's finally block.
     */
    private StsClient stsClient = null;

    
    @Override
    public TaskResult execute(@NotNull final CommonTaskContext commonTaskContext) throws TaskException {
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(commonTaskContext);
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        BuildLogger buildLogger = commonTaskContext.getBuildLogger();
        
        // The runtime task context carries values computed on the server for this run, such as
        // license state, app version and connector credentials.
        String validLicenseMarker = commonTaskContext.getRuntimeTaskContext().get("isValidLicense");
        if (validLicenseMarker.equals("false")) {
            String licenseErrormessage = commonTaskContext.getRuntimeTaskContext().get("licenseErrorMessage");
            buildLogger.addErrorLogEntry("License error for 'Identity Federation for AWS' plugin: " + licenseErrormessage);
            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }
        
        String pluginVersionOnServer = commonTaskContext.getRuntimeTaskContext().get("pluginVersion");
        log.debug("App version on server: " + pluginVersionOnServer);
        
        // Version of the agent's own app package, or null when the package has no implementation
        // version.
        String pluginVersionOnAgent = BaseTask.class.getPackage().getImplementationVersion();
        log.debug("App version on agent: " + pluginVersionOnAgent);
        // The check is skipped when the server sends no version; otherwise any difference,
        // including a null agent version, fails the task.
        if (null != pluginVersionOnServer && !pluginVersionOnServer.equals(pluginVersionOnAgent)) {
            String pluginVersionErrorMessage = "App version mismatch: agent reports '%s', server reports '%s'";
            buildLogger.addErrorLogEntry(String.format(pluginVersionErrorMessage, pluginVersionOnAgent, pluginVersionOnServer));
            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }

        // Must run before the credentials are built, because the role-assumption path builds its
        // STS client with the retry count set here.
        initializeAWSInteractionParams(commonTaskContext, buildLogger);
        // Must run before the hook so that createAndLogVariable finds an initialized
        // variableContext.
        initializeVariablesParams(commonTaskContext, buildLogger);
        
        log.debug("PluginVersionOnSave was: {}", configurationMap.get("pluginVersionOnSave"));
        log.debug("PluginConfigVersionOnSave was: {}", configurationMap.get("pluginConfigVersionOnSave"));
        
        try {
            // Both providers are always built before the state check, so a connector failure logs
            // two error entries, one from each builder.
            AwsCredentialsProvider awsCredentialsProvider = createCredentialsProvider(
                    commonTaskContext, configurationMap, buildLogger, taskResultBuilder);

            DefaultCloudProvider cloudProvider = createCloudProvider(commonTaskContext, configurationMap, buildLogger, taskResultBuilder);

            // Every path that returns a null credentials provider also calls failedWithError, so
            // past this check the hook gets a non-null credentials provider.
            if (TaskState.ERROR == taskResultBuilder.getTaskState()) {
                // Errors must have been logged inside called methods
                return taskResultBuilder.build();
            }

            // Built after initializeAWSInteractionParams, so the attempt limit reflects this run's
            // maxErrorRetry.
            ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();

            return execute(
                    taskResultBuilder, configurationMap, buildLogger, commonTaskContext, 
                    awsCredentialsProvider, cloudProvider, clientConfiguration);
        } finally {
            // Runs even when the hook or a provider builder throws. The STS client is closed after
            // the hook returns, so subclasses must finish using the assume-role provider inside
            // their execute. Clearing the field keeps a later run from closing it twice.
            if (null != stsClient) {
                stsClient.close();
                stsClient = null;
            }
        }
    }
    
    private ClientOverrideConfiguration createDefaultClientConfiguration() {
        // maxAttempts counts the first call too, hence the +1: a maxErrorRetry of 3 gives 4
        // attempts.
        StandardRetryStrategy retryStrategy = StandardRetryStrategy.builder().maxAttempts(this.maxErrorRetry + 1).build();
        ClientOverrideConfiguration clientConfiguration = ClientOverrideConfiguration.builder()
                .retryStrategy(retryStrategy)
                .build();
        return clientConfiguration;
    }

    /**
     * Subclass work for one run. It is called only when the task state is not ERROR, and it
     * receives a client configuration whose retry limit is already set.
     */
    protected abstract TaskResult execute(
            TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger, 
            CommonTaskContext commonTaskContext,
            AwsCredentialsProvider awsCredentialsProvider, DefaultCloudProvider cloudProvider, 
            ClientOverrideConfiguration clientConfiguration) throws TaskException;

    
    /**
     * Chooses by the configured source string; an unknown value throws a RuntimeException that
     * escapes execute instead of marking the task failed.
     */
    private AwsCredentialsProvider createCredentialsProvider(
            CommonTaskContext commonTaskContext, ConfigurationMap configurationMap, 
            BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        String awsCredentialsSource = configurationMap.get("awsCredentialsSource");

        if (awsCredentialsSource.equals("IFAWS_CONNECTOR")) {
            return createIFAWSCredentialsProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else if (awsCredentialsSource.equals("IAM_ROLE_AGENTS")) {
            return createIamRoleAgentsCredentialsProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else {
            throw new RuntimeException("Unknown AWS Credentials Source: " + awsCredentialsSource);
        }
    }
    
    /**
     * Uses temporary credentials that the server placed in the runtime task context. On failure it
     * logs, marks the task failed and returns null.
     */
    private AwsCredentialsProvider createIFAWSCredentialsProvider(
            CommonTaskContext commonTaskContext, BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        String awsConnectorId = configurationMap.get("awsConnectorId");
        // This sentinel value means the connector was chosen through a build variable, so the log
        // names that variable instead of a connector ID.
        if ("AWS_CONNECTOR_VARIABLE_KEY".equals(awsConnectorId)) {
            buildLogger.addBuildLogEntry("Using session credentials provided by " +
                    "Identity Federation for AWS app (connector variable: " + 
                        configurationMap.get("awsConnectorIdVariable") + ").");
        } else {
            buildLogger.addBuildLogEntry("Using session credentials provided by " +
                    "Identity Federation for AWS app (connector ID: " + awsConnectorId + ").");
        }
        
        AwsCredentialsProvider credentialsProvider = null;
        Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();
        // parseBoolean yields false for a missing value, so an absent flag is treated as an
        // unavailable connector service.
        boolean isConnectorServiceAvailable = Boolean.parseBoolean(
                runtimeTaskContext.get("isConnectorServiceAvailable"));
        if (!isConnectorServiceAvailable) {
            buildLogger.addErrorLogEntry("Failed to retrieve temporary AWS credentials: " +
                    "AWSConnectorService is not available.");
            taskResultBuilder.failedWithError();
        } else if (null != runtimeTaskContext.get("credentialsError")) {
            buildLogger.addErrorLogEntry("Failed to retrieve temporary AWS credentials: " + 
                    runtimeTaskContext.get("credentialsError"));
            taskResultBuilder.failedWithError();
        } else {
            String accessKeyId = runtimeTaskContext.get("accessKeyId");

            String secretKey = runtimeTaskContext.get("secretKey");
            String secretKeyDecrypted = secretKey;

            String sessionToken = runtimeTaskContext.get("sessionToken");
            String sessionTokenDecrypted = sessionToken;

            // Static session credentials: the provider returns these same values for the whole run
            // and does not refresh them.
            AwsSessionCredentials sessionCredentials = AwsSessionCredentials.create(
                    accessKeyId, secretKeyDecrypted, sessionTokenDecrypted);
            credentialsProvider = new AWSStaticSessionCredentialsProvider(sessionCredentials);
        }
        return credentialsProvider;
    }
    
    /**
     * Uses the EC2 instance profile directly, or, when a role ARN is configured, uses it to call
     * STS and assume that role.
     */
    private AwsCredentialsProvider createIamRoleAgentsCredentialsProvider(
            CommonTaskContext commonTaskContext, 
            BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        AwsCredentialsProvider credentialsProvider = null;
        String awsIamRoleAgentsRoleArn = configurationMap.get("awsIamRoleAgentsArn");
        // A blank or missing ARN selects the plain instance-profile path.
        boolean useRoleArn = StringUtils.isNotBlank(awsIamRoleAgentsRoleArn);

        boolean refreshCredentialsAsync = false;

        // Built for both paths: it is either the returned provider or the credentials source for
        // the STS client. Async update is off, so no background refresh thread is started.
        InstanceProfileCredentialsProvider instanceProfileCredentialsProvider =
                InstanceProfileCredentialsProvider.builder()
                .asyncCredentialUpdateEnabled(refreshCredentialsAsync)
                .build();
        
        try {
            if (useRoleArn) {
                // Example: agent id 12345 on instance i-0abc gives "12345@i-0abc". When neither
                // can be found the name is "unknownAgent@unknownInstanceId".
                String roleSessionName = getRoleSessionName(commonTaskContext);
                buildLogger.addBuildLogEntry("Using assume role session credentials provided by " +
                        "IAM Role EC2 (Agent), with role session name: " + roleSessionName);

                ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();

                StsClient sts = StsClient.builder()
                        .credentialsProvider(instanceProfileCredentialsProvider)
                        .overrideConfiguration(clientConfiguration)
                        .build();
                // Kept in a field so execute can close the client after the hook finishes.
                stsClient = sts;
                StsAssumeRoleCredentialsProvider stsAssumeRoleSessionCredentialsProvider = 
                        StsAssumeRoleCredentialsProvider
                            .builder()
                            .stsClient(sts)
                            .refreshRequest(AssumeRoleRequest.builder()
                                .roleArn(awsIamRoleAgentsRoleArn)
                                .roleSessionName(roleSessionName)
                                .durationSeconds(DEFAULT_ROLE_SESSION_DURATION_SECONDS)
                            .build())
                        .build();
                credentialsProvider = stsAssumeRoleSessionCredentialsProvider;
            } else {
                buildLogger.addBuildLogEntry("Using session credentials provided by " +
                        "IAM Role EC2 (Agent).");
                credentialsProvider = instanceProfileCredentialsProvider;
            }
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry(
                        "Failed to retrieve session credentials by IAM Role for EC2.", ace);
            taskResultBuilder.failedWithError();
        }
        
        return credentialsProvider;
    }

    /**
     * Unlike createCredentialsProvider, this method checks for a missing source explicitly, but
     * execute has already called that method on the same value first.
     */
    private DefaultCloudProvider createCloudProvider(
            CommonTaskContext commonTaskContext, ConfigurationMap configurationMap, 
            BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        String awsCredentialsSource = configurationMap.get("awsCredentialsSource");
        if (null == awsCredentialsSource) {
            throw new RuntimeException("Missing AWS Credentials Source: " + awsCredentialsSource);
        }

        if (awsCredentialsSource.equals("IFAWS_CONNECTOR")) {
            return createIFAWSCloudProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else if (awsCredentialsSource.equals("IAM_ROLE_AGENTS")) {
            return createIamRoleAgentsCloudProvider(commonTaskContext, buildLogger, taskResultBuilder);
        } else {
            throw new RuntimeException("Unknown AWS Credentials Source: " + awsCredentialsSource);
        }
    }

    /**
     * Repeats the connector-service and credentials-error checks from
     * createIFAWSCredentialsProvider, so one cause produces a separate error entry here.
     */
    private DefaultCloudProvider createIFAWSCloudProvider(
            CommonTaskContext commonTaskContext, BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        DefaultCloudProvider cloudProvider = null;
        Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();
        boolean isConnectorServiceAvailable = Boolean.parseBoolean(
                runtimeTaskContext.get("isConnectorServiceAvailable"));
        if (!isConnectorServiceAvailable) {
            buildLogger.addErrorLogEntry("Failed to retrieve partition key: " +
                    "AWSConnectorService is not available.");
            taskResultBuilder.failedWithError();
        } else if (null != runtimeTaskContext.get("credentialsError")) {
            buildLogger.addErrorLogEntry("Failed to retrieve partition key: " + 
                    runtimeTaskContext.get("credentialsError"));
            taskResultBuilder.failedWithError();
        } else {
            String partitionKey = runtimeTaskContext.get("partitionKey");
            cloudProvider = DefaultCloudProvider.getByPartitionKey(partitionKey);
        }
        return cloudProvider;
    }
    
    /**
     * Never fails the task: any problem finding the partition is logged and the standard AWS
     * provider is used.
     */
    private DefaultCloudProvider createIamRoleAgentsCloudProvider(
            CommonTaskContext commonTaskContext, 
            BuildLogger buildLogger, TaskResultBuilder taskResultBuilder) {
        
        DefaultCloudProvider cloudProvider = null;
        
        log.debug("Trying to retrieve partition key from EC2 metadata ...");
        // Reads the partition from the instance metadata service; a null result, such as off EC2,
        // falls to the default below.
        String partitionKey = EC2MetadataUtils.getData("/latest/meta-data/services/partition");
        log.debug("... got partition key: " + partitionKey);
        
        if (null != partitionKey) {
            try {
                // Exceptions from the mapping are caught, so an unrecognized partition value also
                // ends in the AWS default.
                cloudProvider = DefaultCloudProvider.getByPartitionKey(partitionKey);
            } catch (Exception e) {
                buildLogger.addErrorLogEntry("Failed to map instance partition key to cloudProvider: " + partitionKey);
            }
        } else {
            buildLogger.addErrorLogEntry("Failed to retrieve partition key from instance metadata");
        }
        
        // Reached both when metadata gave nothing and when mapping failed. Either way the earlier
        // error entry stays in the log even though the task goes on.
        if (null == cloudProvider) {
            buildLogger.addBuildLogEntry("Could not determine explicit instance partition, using default 'aws' instead");
            cloudProvider = DefaultCloudProvider.AWS;
        }

        return cloudProvider;
    }


    private String getRoleSessionName(CommonTaskContext commonTaskContext) {
        return getAgentId(commonTaskContext) + "@" + getInstanceId();
    }

    /**
     * Returns the metadata instance id, or "unknownInstanceId" when it is null or blank.
     */
    private String getInstanceId() {
        String sessionName = "unknownInstanceId";
        String instanceId = EC2MetadataUtils.getInstanceId();
        log.debug("Found instanceId from matadata: " + instanceId);
        if (StringUtils.isNotBlank(instanceId)) {
            sessionName = instanceId;
        }
        return sessionName;
    }

    /**
     * Returns "unknownAgent" when substitution throws or leaves the placeholder untouched; such
     * failures are logged only at debug level.
     */
    private String getAgentId(CommonTaskContext commonTaskContext) {
        String agentId = "unknownAgent";
        VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonTaskContext);
        try {
            String replacedAgentId = variableSubstitutor.substituteString(BAMBOO_AGENT_ID_VARIABLE);
            log.debug("Replaced agentId from variable: " + replacedAgentId);
            if (!BAMBOO_AGENT_ID_VARIABLE.equals(replacedAgentId)) {
                agentId = replacedAgentId;
            }
        } catch (Exception e) {
            log.debug("Could not replace agentId variable: " + e.getMessage());
        }
        return agentId;
    }

    /**
     * Reads the retry override from the build variables. For example "3" gives maxErrorRetry 3,
     * while "abc" logs a note and keeps 7. Any int that parses is accepted without a range check.
     */
    private void initializeAWSInteractionParams(CommonTaskContext commonTaskContext, BuildLogger buildLogger) {
        VariableSubstitutor substitutor = createVariableSubstitutor(commonTaskContext);
        Map<String, VariableDefinitionContext> variablesMap = substitutor.getVariableContexts();

        // Reset before the lookup so a value from an earlier run cannot remain when the variable
        // is now absent.
        maxErrorRetry = DEFAULT_MAX_ERROR_RETRY;
        if (variablesMap.containsKey(MAX_ERROR_RETRY_VARIABLE_KEY)) {
            String value = variablesMap.get(MAX_ERROR_RETRY_VARIABLE_KEY).getValue();
            try {
                int maxErrorRetryOverride = Integer.parseInt(value);
                maxErrorRetry = maxErrorRetryOverride;
            } catch (NumberFormatException e) {
                buildLogger.addBuildLogEntry("Found non parseable variable value for '" 
                        + MAX_ERROR_RETRY_VARIABLE_KEY + "':" + value
                        +", using default instead.");
            }
        }
        
        buildLogger.addBuildLogEntry("Setting maxErrorRetry=" + maxErrorRetry);
    }

    /**
     * A new substitutor is made on each call; it resolves variables for this task's common
     * context.
     */
    private VariableSubstitutor createVariableSubstitutor(CommonTaskContext commonTaskContext) {
        VariableSubstitutor variableSubstitutor = customVariableContext
                .getVariableSubstitutorFactory().newSubstitutorForCommonContext(commonTaskContext.getCommonContext());
        return variableSubstitutor;
    }
    
    /**
     * Stores a value under the configured namespace and scope, then writes the full key and value
     * to the build log. If called before execute has set up the context, it logs an error and does
     * nothing.
     */
    protected void createAndLogVariable(BuildLogger buildLogger, String variableKey, String variableValue) {
        if (null == this.variableContext) {
            log.error("Can't create variables, variableContext is not initialized.");
            return;
        }
        String namespacedVariableKey = prefixVariableNamespace(variableKey);
        // Example: key "accessKeyId" with the default namespace gives "custom.aws.accessKeyId",
        // shown as "bamboo.custom.aws.accessKeyId".
        String fullVariableKey = VARIABLE_PREFIX_BAMBOO.concat(namespacedVariableKey);
        
        // LOCAL and RESULT map to the matching variable context calls; any other value is logged
        // as an error and stored as local.
        switch (this.variableScope) {
        case LOCAL:
            log.trace("Creating local variable: " + namespacedVariableKey);
            this.variableContext.addLocalVariable(namespacedVariableKey, variableValue);
            break;
        case RESULT:
            log.trace("Creating result variable: " + namespacedVariableKey);
            this.variableContext.addResultVariable(namespacedVariableKey, variableValue);
            break;
        default:
            log.error("Unknown variableScope: {}", this.variableScope.name());
            // default to local
            this.variableContext.addLocalVariable(namespacedVariableKey, variableValue);
        }

        buildLogger.addBuildLogEntry(String.format("... %s: %s (%s)", 
                fullVariableKey, variableValue, variableScope));
    }

    /**
     * The order of these three calls does not matter; each reads its own configuration entry.
     */
    private void initializeVariablesParams(CommonTaskContext commonTaskContext, BuildLogger buildLogger) {
        initializeVariableContext(commonTaskContext);
        initializeVariableScope(commonTaskContext);
        initializeVariableNamespace(commonTaskContext);
    }

    private void initializeVariableContext(CommonTaskContext commonTaskContext) {
        this.variableContext = commonTaskContext.getCommonContext().getVariableContext();
    }

    /**
     * A blank setting keeps the configurator's default scope. A value that does not name an enum
     * constant is logged and also falls back to that default, so the run goes on.
     */
    protected void initializeVariableScope(CommonTaskContext commonTaskContext) {
        VariableScope scope = BaseTaskConfigurator.VARIABLE_SCOPE_DEFAULT;
        
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        String variableScopeString = configurationMap.get("variableScope");
        if (StringUtils.isNotBlank(variableScopeString)) {
            try {
                scope = VariableScope.valueOf(variableScopeString);
            } catch (Exception e) {
                log.error("Failed to parse scope string to VariableScope enum value: " + variableScopeString, e);
            }
        }
        this.variableScope = scope;
    }

    /**
     * A blank setting keeps "custom.aws"; any other text is used as given, without trimming or
     * checks.
     */
    protected void initializeVariableNamespace(CommonTaskContext commonTaskContext) {
        String namespace = "custom.aws";
        
        ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        String prefixOverride = configurationMap.get("variableNamespace");
        if (StringUtils.isNotBlank(prefixOverride)) {
            namespace = prefixOverride;
        }
        this.variableNamespace = namespace;
    }
    
    /**
     * Joins namespace and key with exactly one dot between them when each side has at most one.
     * For example, "custom.aws" plus ".region" gives "custom.aws.region". Only one leading dot is
     * removed, so "..region" gives "custom.aws..region".
     */
    protected String prefixVariableNamespace(String postfix) {
        String namespace = this.variableNamespace;
        if (!StringUtils.endsWith(namespace, ".")) {
            namespace = namespace + ".";
        }
        
        if (postfix.startsWith(".")) {
            postfix = StringUtils.removeStart(postfix, ".");
        }
        
        return namespace.concat(postfix);
    }

}
