/*
 * Turns the AWS credentials resolved for a Bamboo task into build variables. execute reads the
 * credentials once from the provider and passes that same object to createCredentialVariables.
 * When the task's addCallerIdentityVariables option is on, it also passes them to
 * createCallerIdentityVariables, which asks STS whom the credentials belong to.
 * createConnectorVariables then reads connector details from the runtime task context. Every value
 * goes through createAndLogVariable from BaseTask, and each JSON variable is built with Gson, from
 * a LinkedHashMap where a map is used so keys keep insertion order.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;

public class CredentialsVariablesTask extends BaseTask
{

    /**
     * The access key id is exposed under its bare name, while the secret key, session token and
     * JSON bundle variables carry a ".password" suffix; the JSON keys reuse the names without that
     * suffix.
     */
    private static final String VARIABLE_NAME_AWS_CREDENTIALS_JSON_PASSWORD = "credentials.json.password";
    private static final String VARIABLE_NAME_AWS_SESSION_TOKEN             = "sessionToken";
    private static final String VARIABLE_NAME_AWS_SESSION_TOKEN_PASSWORD    = "sessionToken.password";
    private static final String VARIABLE_NAME_AWS_SECRET_ACCESS_KEY    = "secretAccessKey";
    private static final String VARIABLE_NAME_AWS_SECRET_ACCESS_KEY_PASSWORD = "secretAccessKey.password";
    private static final String VARIABLE_NAME_AWS_ACCESS_KEY_ID              = "accessKeyId";

    /**
     * Public prefix shared by the three caller identity names and the caller identity JSON name
     * below.
     */
    public static final String CALLER_IDENTITY_NAMESPACE = ".callerIdentity";
    private static final String VARIABLE_NAME_CALLER_IDENTITY_ACCOUNT = ".callerIdentity.account";
    private static final String VARIABLE_NAME_CALLER_IDENTITY_ARN     = ".callerIdentity.arn";
    private static final String VARIABLE_NAME_CALLER_IDENTITY_USER_ID = ".callerIdentity.userId";

    private static final String VARIABLE_NAME_CALLER_IDENTITY_JSON = ".callerIdentity.json";

    private static final String CONNECTOR_NAMESPACE = ".connector";
    private static final String VARIABLE_NAME_CONNECTOR_ID   = ".connector.id";
    private static final String VARIABLE_NAME_CONNECTOR_NAME = ".connector.name";
    private static final String VARIABLE_NAME_CONNECTOR_JSON = ".connector.json";

    private static final Logger log = LoggerFactory.getLogger(CredentialsVariablesTask.class);

    public CredentialsVariablesTask(
        final CustomVariableContext customVariableContext,
        final I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    protected TaskResult execute(
        TaskResultBuilder taskResultBuilder,
        ConfigurationMap configurationMap,
        BuildLogger buildLogger,
        CommonTaskContext commonTaskContext,
        AwsCredentialsProvider awsCredentialsProvider,
        DefaultCloudProvider cloudProvider,
        ClientOverrideConfiguration clientConfiguration) throws TaskException
    {
        // Fetched once and reused, so the plain variables, the JSON bundle and the STS caller
        // identity lookup all describe the same credential set even if the provider would return
        // different values on a later call.
        AwsCredentials awsCredentials = awsCredentialsProvider.resolveCredentials();

        // Runs first, so the credential variables already exist if the later STS call throws; such
        // an unchecked exception is not caught in this class and ends execute.
        createCredentialVariables(commonTaskContext, awsCredentials);

        boolean addCallerIdentityVariables =
            configurationMap.getAsBoolean("addCallerIdentityVariables");
        if (addCallerIdentityVariables)
        {
            createCallerIdentityVariables(commonTaskContext, awsCredentials, cloudProvider);
        }

        // Runs regardless of the caller identity option; it decides from the runtime task context
        // alone whether anything is created.
        createConnectorVariables(commonTaskContext);

        // No step in this method marks the builder failed, so the result reflects only what the
        // builder already held.
        return taskResultBuilder.build();
    }

    private void createCredentialVariables(
        final CommonTaskContext commonTaskContext,
        final AwsCredentials awsCredentials)
    {
        final BuildLogger buildLogger = commonTaskContext.getBuildLogger();

        buildLogger.addBuildLogEntry("Creating variables for retrieved AWS credentials:");

        // Collects the same values under their JSON key names in insertion order, giving e.g.
        // {"accessKeyId":a,"secretAccessKey":s,"sessionToken":t} for temporary credentials.
        final Map<String,String> jsonRepresentationBase = new LinkedHashMap<>();

        {
            String variableName = VARIABLE_NAME_AWS_ACCESS_KEY_ID;
            String variableValue = awsCredentials.accessKeyId();

            jsonRepresentationBase.put(VARIABLE_NAME_AWS_ACCESS_KEY_ID, variableValue);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            // The variable name carries the ".password" suffix, while the JSON entry put below
            // uses plain secretAccessKey.
            String variableName = VARIABLE_NAME_AWS_SECRET_ACCESS_KEY_PASSWORD;
            String variableValue = awsCredentials.secretAccessKey();

            jsonRepresentationBase.put(VARIABLE_NAME_AWS_SECRET_ACCESS_KEY, variableValue);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        // Only session credentials carry a token; for long-term keys neither the token variable
        // nor the sessionToken JSON key is produced, so the JSON then has just two entries.
        if (awsCredentials instanceof AwsSessionCredentials)
        {
            String variableName = VARIABLE_NAME_AWS_SESSION_TOKEN_PASSWORD;
            String variableValue = ((AwsSessionCredentials) awsCredentials).sessionToken();

            jsonRepresentationBase.put(VARIABLE_NAME_AWS_SESSION_TOKEN, variableValue);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_AWS_CREDENTIALS_JSON_PASSWORD;
            // Built last so the map already holds every value added above.
            String variableValue = new Gson().toJson(jsonRepresentationBase);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }
    }

    private void createCallerIdentityVariables(
        final CommonTaskContext commonTaskContext,
        final AwsCredentials awsCredentials,
        final DefaultCloudProvider cloudProvider)
    {
        final BuildLogger buildLogger = commonTaskContext.getBuildLogger();
        buildLogger.addBuildLogEntry("Creating caller identity variables for retrieved AWS credentials:");

        // A new client factory and STS proxy are created on every call; nothing here is kept
        // between task runs.
        AmazonWebServiceClientFactory clientFactory = new AmazonWebServiceClientFactory();
        AWSSecurityTokenClientProxy awsSecurityTokenClientProxy = new AWSSecurityTokenClientProxy(clientFactory);

        // The lookup uses the same credentials object as the credential variables together with
        // the task's cloud provider; the returned DTO is then read for account, ARN and user id.
        STSCallerIdentityDTO stsCallerIdentityDTO =
                awsSecurityTokenClientProxy.getCallerIdentity(awsCredentials, cloudProvider);
        {
            String variableName = VARIABLE_NAME_CALLER_IDENTITY_ACCOUNT;
            String variableValue = stsCallerIdentityDTO.getAccount();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_CALLER_IDENTITY_ARN;
            String variableValue = stsCallerIdentityDTO.getArn();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_CALLER_IDENTITY_USER_ID;
            String variableValue = stsCallerIdentityDTO.getUserId();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_CALLER_IDENTITY_JSON;
            // Serializes the whole DTO through Gson reflection, so the DTO's fields decide the
            // JSON keys.
            String variableValue = new Gson().toJson(stsCallerIdentityDTO);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }
    }

    private void createConnectorVariables(final CommonTaskContext commonTaskContext)
    {
        Map<String,String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();

        // Boolean.parseBoolean yields false for a missing entry or any text other than "true"
        // (case ignored), so without the flag no connector variables are written.
        boolean isConnectorServiceAvailable =
            Boolean.parseBoolean(
                runtimeTaskContext.get("isConnectorServiceAvailable"));
        if (isConnectorServiceAvailable)
        {
            String connectorId =
                runtimeTaskContext.get("connectorId");
            // A null, empty or whitespace-only id skips the whole block, including the log line.
            if (StringUtils.isNotBlank(connectorId))
            {
                final BuildLogger buildLogger = commonTaskContext.getBuildLogger();
                buildLogger.addBuildLogEntry("Creating variables for underlying AWS connector:");

                // variable: connector id
                {
                    String variableName = VARIABLE_NAME_CONNECTOR_ID;
                    String variableValue = connectorId;

                    createAndLogVariable(buildLogger, variableName, variableValue);
                }

                // variable: connector name
                String connectorName =
                    runtimeTaskContext.get("connectorName");
                {
                    // The name is not checked, so it is passed on exactly as the runtime context
                    // holds it, null included when the entry is missing.
                    String variableName = VARIABLE_NAME_CONNECTOR_NAME;
                    String variableValue = connectorName;

                    createAndLogVariable(buildLogger, variableName, variableValue);
                }

                // variable: connector json (id & name)
                {
                    String variableName = VARIABLE_NAME_CONNECTOR_JSON;

                    Map<String,String> jsonRepresentationBase = new LinkedHashMap<>();
                    // Keys are the last dotted segment of the variable names: ".connector.id"
                    // gives "id" and ".connector.name" gives "name", so the value reads
                    // {"id":…,"name":…}.
                    jsonRepresentationBase.put(StringUtils.substringAfterLast(VARIABLE_NAME_CONNECTOR_ID, "."), connectorId);
                    jsonRepresentationBase.put(StringUtils.substringAfterLast(VARIABLE_NAME_CONNECTOR_NAME, "."), connectorName);

                    String variableValue = new Gson().toJson(jsonRepresentationBase);

                    createAndLogVariable(buildLogger, variableName, variableValue);
                }
            }
        }
    }

}
