/*
 * Runs one AWS Systems Manager Parameter Store action per task execution: getting, putting or
 * deleting a parameter, or labelling a parameter version. execute builds an SsmClient from the
 * supplied credentials, client configuration and region, then dispatches on the resourceAction
 * string to one helper. Each helper reads its inputs from the task's ConfigurationMap and sends a
 * single request. The get and put paths then hand result fields to the inherited variable helpers
 * under the "systemsmanager.parameter." prefixes. Every exception raised along the way is caught
 * in execute, logged and turned into a failed result, so execute always returns a built
 * TaskResult.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.dry.SystemsManagerWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.DeleteParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.LabelParameterVersionRequest;
import software.amazon.awssdk.services.ssm.model.LabelParameterVersionResponse;
import software.amazon.awssdk.services.ssm.model.Parameter;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import software.amazon.awssdk.services.ssm.model.ParameterType;
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;
import software.amazon.awssdk.services.ssm.model.PutParameterResponse;

public class SystemsManagerParameterTask extends AWSTask
{
    /**
     * Variable-name prefixes shared by the get and put paths. For a parameter "/app/db",
     * per-parameter keys look like "systemsmanager.parameter.resources./app/db.Version" and
     * first-resource keys like "systemsmanager.parameter.first.Version".
     * VARIABLE_RESOURCES_PARAMETER has no trailing dot because it is a complete key, while the two
     * prefixes get a field name appended.
     */
    private static final String VARIABLE_PREFIX_TASK = "systemsmanager.";
    private static final String VARIABLE_PREFIX_TASK_PARAMETER = VARIABLE_PREFIX_TASK + "parameter.";
    private static final String VARIABLE_FIRST_RESOURCE_PARAMETER = VARIABLE_PREFIX_TASK_PARAMETER + "first.";
    private static final String VARIABLE_RESOURCES_PARAMETER = VARIABLE_PREFIX_TASK_PARAMETER + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES_PARAMETER = VARIABLE_PREFIX_TASK_PARAMETER + "resources.";

    public SystemsManagerParameterTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Matches resourceAction by exact, case-sensitive comparison. A null or unknown action falls
     * through to the final else, because a literal's equals(null) is false. The helpers may let
     * SDK exceptions escape; they are handled by the catch blocks below.
     */
    @NotNull
    @java.lang.Override
    public TaskResult execute(
            final TaskResultBuilder taskResultBuilder,
            final ConfigurationMap configurationMap,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration,
            final Region region,
            final String resourceAction) throws TaskException, AwsServiceException, SdkException
    {
        // The client lives only for this one call. The try-with-resources block closes it whether
        // the action succeeds or throws.
        try (final SsmClient simpleSystemsManagement =
                    SsmClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration)
                    .region(region)
                    .build())
        {
            if ("GetParameter".equals(resourceAction))
            {
                executeGetParameter(
                        taskResultBuilder,
                        buildLogger,
                        taskContext,
                        simpleSystemsManagement,
                        configurationMap);
            }
            else if ("PutParameter".equals(resourceAction))
            {
                executePutParameter(
                        taskResultBuilder,
                        buildLogger,
                        taskContext,
                        simpleSystemsManagement,
                        configurationMap);
            }
            else if ("DeleteParameter".equals(resourceAction))
            {
                executeDeleteParameter(
                        taskResultBuilder,
                        buildLogger,
                        taskContext,
                        simpleSystemsManagement,
                        configurationMap);
            }
            else if ("LabelParameterVersion".equals(resourceAction))
            {
                executeLabelParameterVersion(
                        taskResultBuilder,
                        buildLogger,
                        taskContext,
                        simpleSystemsManagement,
                        configurationMap);
            }
            else
            {
                // An unrecognized action still returns normally, but with the builder marked as
                // failed.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        }
        catch (AwsServiceException ase)
        {
            buildLogger.addErrorLogEntry("Systems manager request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (SdkException ace)
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        // The result counts as a success unless some branch, including the invalid-labels check in
        // the label path, called failedWithError on the shared builder.
        return taskResultBuilder.build();
    }

    private void executeGetParameter(
            final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final SsmClient simpleSystemsManagement,
            final ConfigurationMap configurationMap)
    {
        // With decryption enabled, SecureString values are returned in plain text, which is why
        // the describe step later stores them under a ".password" key.
        final String parameterName = configurationMap.get("parameterName");
        final boolean parameterWithDecryption = configurationMap.getAsBoolean("parameterWithDecryption");
        final GetParameterRequest getParameterRequest =
                GetParameterRequest.builder()
                .name(parameterName)
                .withDecryption(parameterWithDecryption)
                .build();
        buildLogger.addBuildLogEntry(String.format("Getting parameter %s:", parameterName));
        // A missing parameter raises ParameterNotFoundException here. Nothing catches it in this
        // method, so the task fails through execute's AwsServiceException handler.
        final GetParameterResponse getParameterResult = simpleSystemsManagement.getParameter(getParameterRequest);
        describeResourcesGetParameter(buildLogger, getParameterResult);
    }

    private void executePutParameter(
            final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final SsmClient simpleSystemsManagement,
            final ConfigurationMap configurationMap)
    {
        // Name, value, type and overwrite are always sent. The type is passed as a raw string, so
        // the configured text reaches AWS unchanged and AWS validates it.
        final String parameterName = configurationMap.get("parameterName");
        final String parameterValue = configurationMap.get("parameterValue");
        final String parameterType = configurationMap.get("parameterType");
        final boolean parameterOverwrite = configurationMap.getAsBoolean("parameterOverwrite");
        PutParameterRequest.Builder putParameterRequestBuilder =
                PutParameterRequest.builder()
                .name(parameterName)
                .value(parameterValue)
                .type(parameterType)
                .overwrite(parameterOverwrite);
        // Each optional field is set only when StringUtils.isNotBlank holds. Null, empty and
        // whitespace-only values are left off the request, so AWS applies its own defaults for
        // them.
        final String parameterAllowedPattern = configurationMap.get("parameterAllowedPattern");
        if (StringUtils.isNotBlank(parameterAllowedPattern)) {
            // The builder setters return the builder, so reassigning it keeps each optional
            // setting in the chain.
            putParameterRequestBuilder = putParameterRequestBuilder.allowedPattern(parameterAllowedPattern);
        }
        final String parameterDescription = configurationMap.get("parameterDescription");
        if (StringUtils.isNotBlank(parameterDescription)) {
            putParameterRequestBuilder = putParameterRequestBuilder.description(parameterDescription);
        }
        final String parameterKeyId = configurationMap.get("parameterKeyId");
        if (StringUtils.isNotBlank(parameterKeyId)) {
            putParameterRequestBuilder = putParameterRequestBuilder.keyId(parameterKeyId);
        }
        final String parameterTier = configurationMap.get("parameterTier");
        if (StringUtils.isNotBlank(parameterTier)) {
            putParameterRequestBuilder = putParameterRequestBuilder.tier(parameterTier);
        }
        buildLogger.addBuildLogEntry(String.format("Putting parameter %s:", parameterName));
        final PutParameterResponse putParameterResult = simpleSystemsManagement.putParameter(putParameterRequestBuilder.build());
        // The parameter name is passed on separately because PutParameterResponse carries only the
        // resulting version and tier, not the name.
        describeResourcesPutParameter(buildLogger, putParameterResult, parameterName);
    }

    private void executeDeleteParameter(
            final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final SsmClient simpleSystemsManagement,
            final ConfigurationMap configurationMap)
    {
        final String parameterName = configurationMap.get("parameterName");
        final DeleteParameterRequest deleteParameterRequest =
                DeleteParameterRequest.builder()
                .name(parameterName)
                .build();
        buildLogger.addBuildLogEntry(String.format("Deleting parameter %s:", parameterName));
        // When this flag is set, deleting a parameter that does not exist is logged and treated as
        // success. Otherwise the ParameterNotFoundException is rethrown to execute and the task
        // fails.
        final boolean doNotFailIfNotExists = configurationMap.getAsBoolean("doNotFailIfNotExists");
        try
        {
            simpleSystemsManagement.deleteParameter(deleteParameterRequest);
        }
        catch (ParameterNotFoundException pnfe)
        {
            if (!doNotFailIfNotExists)
            {
                throw pnfe;
            }
            buildLogger.addBuildLogEntry(String.format("Parameter '%s' does not exist, ignoring error to prevent task failure.", parameterName));
        }
        // This line is logged on both paths, including when a missing parameter was ignored.
        buildLogger.addBuildLogEntry(String.format("Deleted parameter %s:", parameterName));
    }

    private void executeLabelParameterVersion(
            final TaskResultBuilder taskResultBuilder,
            final BuildLogger buildLogger,
            final CommonTaskContext taskContext,
            final SsmClient simpleSystemsManagement,
            final ConfigurationMap configurationMap)
    {
        final String parameterName = configurationMap.get("parameterName");
        final String parameterLabelsJson = configurationMap.get("parameterLabelsJson");
        // The configured JSON text is turned into the list of label strings sent in the request
        // and echoed in the log below.
        final List<String> parameterLabels = SystemsManagerWrapper.parseParameterLabelsJson(parameterLabelsJson);
        LabelParameterVersionRequest.Builder labelParameterVersionRequestBuilder =
                LabelParameterVersionRequest.builder()
                .name(parameterName)
                .labels(parameterLabels);
        // A blank version leaves parameterVersion unset, so AWS labels the latest version. The
        // variable is then overwritten with "null [latest]" purely for the log message.
        String parameterVersionString = configurationMap.get("parameterVersion");
        if (StringUtils.isNotBlank(parameterVersionString)) {
            // The parsed Long is passed straight to the request builder.
            final Long parameterVersion = AWSTaskConfigurator.tryParseLong(parameterVersionString);
            labelParameterVersionRequestBuilder = labelParameterVersionRequestBuilder.parameterVersion(parameterVersion);
        } else {
            parameterVersionString = "null [latest]";
        }
        buildLogger.addBuildLogEntry(
                String.format(
                        "Labelling parameter %s, version %s, with labels: %s",
                        parameterName,
                        parameterVersionString,
                        String.join(", ", parameterLabels)));
        final LabelParameterVersionResponse labelParameterVersionResult =
                simpleSystemsManagement.labelParameterVersion(labelParameterVersionRequestBuilder.build());
        // The SDK returns an empty list, not null, when the response carries no invalid labels, so
        // the isEmpty check below is safe.
        final List<String> invalidLabels = labelParameterVersionResult.invalidLabels();
        // Logs the version number reported by AWS. When no version was configured, this is the
        // version that "latest" resolved to.
        buildLogger.addBuildLogEntry(
                String.format(
                        "Labelled parameter %s, version %s",
                        parameterName,
                        labelParameterVersionResult.parameterVersion().toString()));
        // The request has already been sent, so this check only changes the task result. The step
        // is marked failed and the rejected labels are logged.
        if (!invalidLabels.isEmpty())
        {
            String message = String.format("The call returned invalid labels: %s", String.join(", ", invalidLabels));
            buildLogger.addErrorLogEntry(message);
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * GetParameter always concerns exactly one parameter, hence the fixed count of 1. The
     * resources variable holds just that parameter's name.
     */
    private void describeResourcesGetParameter(BuildLogger buildLogger, GetParameterResponse getParameterResult)
    {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_PARAMETER, getParameterResult.parameter().name());
        // The same parameter is described twice: first under its name-specific prefix, then under
        // the fixed "first." prefix. For "/app/db" this yields both
        // "systemsmanager.parameter.resources./app/db.Name" and
        // "systemsmanager.parameter.first.Name".
        describeSingleResourceGetParameter(buildLogger, getParameterResult.parameter(), false);
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResourceGetParameter(buildLogger, getParameterResult.parameter(), true);
    }

    private void describeSingleResourceGetParameter(BuildLogger buildLogger, Parameter parameter, boolean isFirstResource)
    {
        final String parameterName = parameter.name();
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for parameter '%s':", parameterName));
        // The flag only selects the key prefix. The set of fields written is the same either way.
        final String variablePrefixParameter = isFirstResource
                ? VARIABLE_FIRST_RESOURCE_PARAMETER
                : VARIABLE_PREFIX_RESOURCES_PARAMETER.concat(parameterName).concat(".");
        // A LinkedHashMap keeps insertion order, so the variables are passed to
        // createAndLogVariables in the order listed here.
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixParameter.concat("ARN"), parameter.arn());
        entries.put(variablePrefixParameter.concat("Name"), parameter.name());
        entries.put(variablePrefixParameter.concat("Selector"), parameter.selector());
        entries.put(variablePrefixParameter.concat("SourceResult"), parameter.sourceResult());
        entries.put(variablePrefixParameter.concat("Type"), parameter.typeAsString());
        // SecureString values go into a ".password" variable so Bamboo masks them
        if (ParameterType.SECURE_STRING.equals(parameter.type()))
        {
            entries.put(variablePrefixParameter.concat("Value.password"), parameter.value());
        }
        else
        {
            entries.put(variablePrefixParameter.concat("Value"), parameter.value());
        }
        // The parameter version is a Long in the response and is stored as its decimal string.
        entries.put(variablePrefixParameter.concat("Version"), parameter.version().toString());
        // The last-modified timestamp goes through the inherited formatISODateTime helper before
        // it is stored.
        entries.put(variablePrefixParameter.concat("LastModifiedDate"), formatISODateTime(parameter.lastModifiedDate()));
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Mirrors the get path for a single parameter. It takes the name from the configuration,
     * because the put response does not include it.
     */
    private void describeResourcesPutParameter(BuildLogger buildLogger, PutParameterResponse putParameterResult, final String parameterName)
    {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(1)));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES_PARAMETER, parameterName);
        describeSingleResourcePutParameter(buildLogger, putParameterResult, parameterName, false);
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResourcePutParameter(buildLogger, putParameterResult, parameterName, true);
    }

    /**
     * Only Name, Tier and Version are written here, since those are all the put response and the
     * caller's name supply.
     */
    private void describeSingleResourcePutParameter(BuildLogger buildLogger, PutParameterResponse putParameterResult, final String parameterName, boolean isFirstResource)
    {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for parameter '%s':", parameterName));
        final String variablePrefixStateMachine = isFirstResource
                ? VARIABLE_FIRST_RESOURCE_PARAMETER
                : VARIABLE_PREFIX_RESOURCES_PARAMETER.concat(parameterName).concat(".");
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixStateMachine.concat("Name"), parameterName);
        // tierAsString gives the tier exactly as AWS returned it, so even a value the SDK's enum
        // does not know is stored.
        entries.put(variablePrefixStateMachine.concat("Tier"), putParameterResult.tierAsString());
        entries.put(variablePrefixStateMachine.concat("Version"), putParameterResult.version().toString());
        createAndLogVariables(buildLogger, entries);
    }
}
