/*
 * Fetches Amazon ECR registry credentials with the task's AWS credentials and exposes them as
 * build variables. execute reads the region and optional registry id from the task configuration,
 * calls ECR.getECRCredentials, and hands the first returned DTO to createCredentialVariables. That
 * method publishes each DTO field plus a JSON dump through createAndLogVariable. Every failure,
 * whether an empty answer or an exception, is logged and marks the result builder failed instead
 * of propagating, so the task always returns a built result.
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

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;
import net.brataro.atlassian.ifaws.aws.ECR;

import org.apache.commons.lang.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;

public class ECRCredentialsVariablesTask extends BaseTask
{

    /**
     * All ECR variable names share this ".ecr" prefix; the authorization token, the password and
     * the JSON bundle names all end in ".password".
     */
    private static final String ECR_NAMESPACE = ".ecr";

    private static final String VARIABLE_NAME_ECR_AUTHORIZATION_TOKEN_PASSWORD = ".ecr.authorizationToken.password";
    private static final String VARIABLE_NAME_ECR_EXPIRATION_DATE              = ".ecr.expirationDate";
    private static final String VARIABLE_NAME_ECR_PROXY_ENDPOINT               = ".ecr.proxyEndpoint";
    private static final String VARIABLE_NAME_ECR_PROXY_ENDPOINT_DOMAIN        = ".ecr.proxyEndpointDomain";
    private static final String VARIABLE_NAME_ECR_USERNAME                     = ".ecr.username";
    private static final String VARIABLE_NAME_ECR_PASSWORD                     = ".ecr.password";

    private static final String VARIABLE_NAME_ECR_CREDENTIALS_JSON_PASSWORD = ".ecr.credentials.json.password";

    public ECRCredentialsVariablesTask(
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
        // A blank region is not logged but is still passed on to the ECR call unchanged.
        String region = BaseTaskConfigurator.extractRegionFromConfigurationMap(configurationMap);
        if (StringUtils.isNotBlank(region))
        {
            buildLogger.addBuildLogEntry("Selecting region " + region);
        }

        String registryId = configurationMap.get(ECRCredentialsVariablesTaskConfigurator.REGISTRY_ID);

        // Only a non-blank id is added, so the list passed to ECR holds either nothing or exactly
        // that one id.
        List<String> registryIds = new ArrayList<>();
        if (StringUtils.isNotBlank(registryId))
        {
            registryIds.add(registryId);
        }

        try
        {
            List<ECRCredentialsDTO> credentialsList =
                    ECR.getECRCredentials(awsCredentialsProvider, registryIds, region, clientConfiguration);
            // An empty list is treated as a failure, since there is no DTO to read variables from.
            if (credentialsList.isEmpty())
            {
                buildLogger.addBuildLogEntry("Failed to get ECR credentials, AWS unexpectedly returned an empty result.");
                taskResultBuilder.failedWithError();
            }
            else
            {
                // Only the first DTO is used; any further entries are ignored.
                ECRCredentialsDTO ecrCredentialsDTO = credentialsList.get(0);

                createCredentialVariables(commonTaskContext, ecrCredentialsDTO);
            }
        }
        catch (AwsServiceException ase)
        {
            // AwsServiceException is a subclass of SdkException in the AWS SDK, so
            // this narrower catch must come first; it covers requests AWS answered with an error,
            // while the next catch covers failures to reach or read from AWS.
            buildLogger.addErrorLogEntry("ECR request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (SdkException ace)
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (Exception e)
        {
            // Catches anything else, including exceptions thrown inside createCredentialVariables,
            // so variables created before such a failure remain while the task is marked failed.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        // The single build call returns whatever state the failure branches set on the builder.
        return taskResultBuilder.build();
    }

    private void createCredentialVariables(
        final CommonTaskContext commonTaskContext,
        final ECRCredentialsDTO ecrCredentialsDTO)
    {
        final BuildLogger buildLogger = commonTaskContext.getBuildLogger();

        buildLogger.addBuildLogEntry("Creating variables for retrieved ECR credentials:");

        {
            String variableName = VARIABLE_NAME_ECR_AUTHORIZATION_TOKEN_PASSWORD;
            String variableValue = ecrCredentialsDTO.getAuthorizationToken();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_EXPIRATION_DATE;
            String variableValue = ecrCredentialsDTO.getExpirationDate();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_PROXY_ENDPOINT;
            String variableValue = ecrCredentialsDTO.getProxyEndpoint();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_PROXY_ENDPOINT_DOMAIN;
            String variableValue = ecrCredentialsDTO.getProxyEndpointDomain();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_USERNAME;
            String variableValue = ecrCredentialsDTO.getUsername();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_PASSWORD;
            String variableValue = ecrCredentialsDTO.getPassword();

            createAndLogVariable(buildLogger, variableName, variableValue);
        }

        {
            String variableName = VARIABLE_NAME_ECR_CREDENTIALS_JSON_PASSWORD;
            // Serializes the whole DTO with Gson, so every field, the token and password included,
            // lands in one JSON variable.
            String variableValue = new Gson().toJson(ecrCredentialsDTO);

            createAndLogVariable(buildLogger, variableName, variableValue);
        }
    }

}
