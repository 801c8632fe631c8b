/*
 * Runs one Bamboo build step against AWS Elastic Beanstalk applications. execute builds a client
 * from the given credentials, override configuration and region, then dispatches on the resource
 * action to create, update, delete, or change the resource lifecycle configuration of one named
 * application. Create and update can swap for each other after a describeApplications existence
 * check, depending on the updateIfExists and createIfNotExists flags. After a create or update,
 * the application description AWS returns becomes build variables under the
 * elasticbeanstalk.application. prefix, once per resource and once more under first. for the first
 * one. AWS and other exceptions are caught and logged, and the result is marked failed instead of
 * the exception propagating.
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
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalk;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationResourceLifecycleConfig;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateApplicationRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateApplicationResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.DeleteApplicationRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeApplicationsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeApplicationsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateApplicationRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateApplicationResourceLifecycleRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateApplicationResponse;

public class ElasticBeanstalkApplicationTask extends AWSTask {

    /**
     * Every variable key is built by concatenating onto this prefix, and the three constants below
     * derive from it, so changing it renames every variable the task publishes.
     */
    private static final String VARIABLE_PREFIX_TASK = "elasticbeanstalk.application.";
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Holds the semicolon-joined names of all applications affected; a single create or update of
     * 'web' yields just 'web'.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Per-application keys take the form resources.<sanitized name>.<Field>, so two names that
     * sanitize to the same string would write the same keys.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    public ElasticBeanstalkApplicationTask(final CustomVariableContext customVariableContext,
                                           final I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * The name and description are read up front because the branches share them; the lifecycle
     * JSON is read only inside the branches that use it. The builder's result is always returned,
     * so a failure in any branch shows up as a failed result rather than an exception escaping.
     */
    @Override
    public @NotNull TaskResult execute(final TaskResultBuilder taskResultBuilder,
                                       final ConfigurationMap configurationMap,
                                       final BuildLogger buildLogger,
                                       final CommonTaskContext taskContext,
                                       final AwsCredentialsProvider credentialsProvider,
                                       final ClientOverrideConfiguration clientOverrideConfiguration,
                                       final Region region,
                                       final String resourceAction) throws TaskException, AwsServiceException, SdkException {
        String applicationName = configurationMap.get(ElasticBeanstalkApplicationTaskConfigurator.APPLICATION_NAME);
        String applicationDescription = configurationMap.get(ElasticBeanstalkApplicationTaskConfigurator.APPLICATION_DESCRIPTION);
        // The client is built before the action is checked, so even the unrecognized-action
        // branch constructs one.
        try (final ElasticBeanstalkClient elasticBeanstalkClient = ElasticBeanstalkClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientOverrideConfiguration)
                    .region(region)
                    .build()) {
            if (ElasticBeanstalkApplicationTaskConfigurator.CREATE_ACTION.equals(resourceAction)) {
                String applicationResourceLifecycleConfigJson = configurationMap.get(ElasticBeanstalkApplicationTaskConfigurator.APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON);

                // Only read for the create action; when true and the name already exists, a second
                // run with the same name goes to updateApplication instead of createApplication.
                Boolean updateIfExists = configurationMap.getAsBoolean("updateIfExists");

                // Short-circuit && means the describe call is made only when the flag is set.
                if (updateIfExists && applicationExists(elasticBeanstalkClient, applicationName)) {
                    buildLogger.addBuildLogEntry(String.format("Application '%s' already exists, updating instead ...", applicationName));
                    // The fallback update carries only name and description, so lifecycle JSON
                    // configured for create is not applied on this path.
                    executeUpdate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName, applicationDescription);
                }
                else {
                    executeCreate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName, applicationDescription, applicationResourceLifecycleConfigJson);
                }
            }
            else if (ElasticBeanstalkApplicationTaskConfigurator.UPDATE_ACTION.equals(resourceAction)) {
                // Mirror of updateIfExists: when set and the application is missing, it is created
                // instead of updated.
                final Boolean createIfNotExists = configurationMap.getAsBoolean("createIfNotExists");
                if (createIfNotExists && !applicationExists(elasticBeanstalkClient, applicationName)) {
                    buildLogger.addBuildLogEntry(String.format("Application '%s' does not exist yet, creating instead ...", applicationName));
                    // Null lifecycle config because the update action has no lifecycle field;
                    // executeCreate then skips its lifecycle block.
                    executeCreate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName, applicationDescription, null);
                }
                else {
                    executeUpdate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName, applicationDescription);
                }
            }
            else if (ElasticBeanstalkApplicationTaskConfigurator.DELETE_ACTION.equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName);
            }
            else if (ElasticBeanstalkApplicationTaskConfigurator.UPDATE_RESOURCE_LIFECYCLE_ACTION.equals(resourceAction)) {
                String applicationResourceLifecycleConfigJson = configurationMap.get(ElasticBeanstalkApplicationTaskConfigurator.APPLICATION_RESCOURCE_LIFECYCLE_CONFIG_JSON);
                executeUpdateResourceLifecycle(taskResultBuilder, buildLogger, taskContext, elasticBeanstalkClient, applicationName, applicationResourceLifecycleConfigJson);
            }
            else {
                // Reached for any action string outside the four configurator constants, including
                // null.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        }
        catch (AwsServiceException ase) {
            buildLogger.addErrorLogEntry("ElasticBeanstalk request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        return taskResultBuilder.build();
    }

    /**
     * Asks for exactly this name; a non-empty list means it exists. Errors from the call propagate
     * to execute's handlers.
     */
    private boolean applicationExists(ElasticBeanstalkClient elasticBeanstalkClient, String applicationName) {
        final DescribeApplicationsRequest describeApplicationsRequest = DescribeApplicationsRequest.builder()
                .applicationNames(applicationName)
                .build();
        final DescribeApplicationsResponse describeApplicationsResult = elasticBeanstalkClient.describeApplications(describeApplicationsRequest);
        return !describeApplicationsResult.applications().isEmpty();
    }

    /**
     * Success is signalled simply by returning; any failure throws to execute, which marks the
     * result failed.
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, ElasticBeanstalkClient elasticBeanstalkClient, final String applicationName, final String applicationDescription, String applicationResourceLifecycleConfigJson) {
        buildLogger.addBuildLogEntry(String.format("Creating application '%s' with description '%s':", applicationName, applicationDescription));

        CreateApplicationRequest createApplicationRequest = CreateApplicationRequest.builder()
                .applicationName(applicationName)
                .description(applicationDescription)
                .build();

        // Blank JSON leaves the request without a lifecycle config. Otherwise the value is first
        // passed through extractConfigSourceContent, since the field may hold a config source
        // reference as well as inline JSON, and then parsed.
        if (StringUtils.isNotBlank(applicationResourceLifecycleConfigJson)) {
            applicationResourceLifecycleConfigJson = extractConfigSourceContent(applicationResourceLifecycleConfigJson);
            ApplicationResourceLifecycleConfig resourceLifecycleConfig = ElasticBeanstalk.parseApplicationResourceLifecycleConfigJson(applicationResourceLifecycleConfigJson);
            // The built request is immutable, so toBuilder makes a copy with the lifecycle config
            // added.
            createApplicationRequest = createApplicationRequest.toBuilder()
                    .resourceLifecycleConfig(resourceLifecycleConfig)
                    .build();
        }

        final CreateApplicationResponse createApplicationResult = elasticBeanstalkClient.createApplication(createApplicationRequest);
        buildLogger.addBuildLogEntry(String.format("Created application"));
        // The single-entry map makes this application both the only resource and the first
        // resource in describeResources.
        describeResources(buildLogger, Map.of(applicationName, createApplicationResult.application()));
    }

    private void executeUpdate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, ElasticBeanstalkClient elasticBeanstalkClient, final String applicationName, final String applicationDescription) {
        buildLogger.addBuildLogEntry(String.format("Updating application '%s' with description '%s':", applicationName, applicationDescription));

        final UpdateApplicationRequest updateApplicationRequest = UpdateApplicationRequest.builder()
                .applicationName(applicationName)
                .description(applicationDescription)
                .build();
        final UpdateApplicationResponse updateApplicationResult = elasticBeanstalkClient.updateApplication(updateApplicationRequest);
        buildLogger.addBuildLogEntry(String.format("Updated application"));
        // Variables come from the description AWS returns after the update, so the dates reflect
        // the service's record.
        describeResources(buildLogger, Map.of(applicationName, updateApplicationResult.application()));
    }

    private void executeDelete(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, ElasticBeanstalkClient elasticBeanstalkClient, final String applicationName) {
        buildLogger.addBuildLogEntry(String.format("Deleting application '%s':", applicationName));

        final DeleteApplicationRequest deleteApplicationRequest = DeleteApplicationRequest.builder()
                .applicationName(applicationName)
                .build();
        // Nothing is described afterwards, so a delete publishes no build variables.
        elasticBeanstalkClient.deleteApplication(deleteApplicationRequest);
        buildLogger.addBuildLogEntry(String.format("Deleted application"));
    }

    private void executeUpdateResourceLifecycle(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, ElasticBeanstalkClient elasticBeanstalkClient, final String applicationName, String applicationResourceLifecycleConfigJson) {
        buildLogger.addBuildLogEntry(String.format("Updating resource lifecycle configuration for application '%s':", applicationName));

        // Only non-blank input is run through extractConfigSourceContent; the parse below runs
        // either way, and the configurator requires this field for this action.
        if (StringUtils.isNotBlank(applicationResourceLifecycleConfigJson)) {
            applicationResourceLifecycleConfigJson = extractConfigSourceContent(applicationResourceLifecycleConfigJson);
        }
        final ApplicationResourceLifecycleConfig resourceLifecycleConfig = ElasticBeanstalk.parseApplicationResourceLifecycleConfigJson(applicationResourceLifecycleConfigJson);

        final UpdateApplicationResourceLifecycleRequest updateApplicationResourceLifecycleRequest = UpdateApplicationResourceLifecycleRequest.builder()
                .applicationName(applicationName)
                .resourceLifecycleConfig(resourceLifecycleConfig)
                .build();
        elasticBeanstalkClient.updateApplicationResourceLifecycle(updateApplicationResourceLifecycleRequest);
        buildLogger.addBuildLogEntry(String.format("Updated resource lifecycle configuration"));
    }

    /**
     * Publishes one list variable, then per-application variables, then repeats the first
     * application's values under the first. prefix.
     */
    private void describeResources(final BuildLogger buildLogger, final Map<String, ApplicationDescription> applications) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(applications.size())));

        // global variables
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(applications.keySet(), ";"));

        // each resource
        for (ApplicationDescription application : applications.values()) {
            // false selects the resources.<name>. prefix rather than first.
            describeSingleResource(buildLogger, application, false);
        }

        // first resource
        if (!applications.isEmpty()) {
            // 'First' is whatever the map's iterator yields first; for a multi-entry Map.of that
            // order is unspecified.
            ApplicationDescription firstApplication = applications.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstApplication, true);
        }
    }

    private void describeSingleResource(final BuildLogger buildLogger, final ApplicationDescription application, final boolean isFirstResource) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for application '%s':", application.applicationName()));
        // The name is sanitized only for the key; the ApplicationName value below keeps the raw
        // name.
        final String variablePrefixResource = AWS.sanitizeStringForVariableKeyUsage(application.applicationName());
        // Example: for application 'web', if sanitizing leaves it unchanged, keys look like
        // elasticbeanstalk.application.resources.web.ApplicationName; for the first resource they
        // are elasticbeanstalk.application.first.ApplicationName.
        final String variablePrefixEnvironment = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(variablePrefixResource).concat(".");
        // LinkedHashMap keeps insertion order, so variables are created and logged in the order
        // listed below.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixEnvironment.concat("ApplicationName"), application.applicationName());
        entries.put(variablePrefixEnvironment.concat("Description"), application.description());
        entries.put(variablePrefixEnvironment.concat("DateCreated"), formatISODateTime(application.dateCreated()));
        entries.put(variablePrefixEnvironment.concat("DateUpdated"), formatISODateTime(application.dateUpdated()));
        // Version labels are joined with ';', giving an empty string when the application has
        // none.
        entries.put(variablePrefixEnvironment.concat("Versions"), StringUtils.join(application.versions(), ";"));
        createAndLogVariables(buildLogger, entries);
    }

}
