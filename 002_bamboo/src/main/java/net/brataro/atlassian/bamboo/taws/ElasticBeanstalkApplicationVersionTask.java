/*
 * Runs one Elastic Beanstalk application-version operation (create, update or delete), chosen by
 * the resource action string. The client is built from the supplied credentials, client
 * configuration and region. execute reads the task settings from the configuration map and
 * dispatches to one operation method. It turns any exception into a failed result, so the builder
 * is always built and returned. Create and update hand the resulting version description to
 * describeResources, which publishes Bamboo custom variables under the
 * elasticbeanstalk.applicationversion. prefix; delete publishes none. Copies of the per-version
 * variables are also written with a custom.aws. prefix through the inherited
 * customVariableContext.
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

import net.brataro.atlassian.bamboo.taws.aws.AWS;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationVersionDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateApplicationVersionRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateApplicationVersionResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.DeleteApplicationVersionRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeApplicationVersionsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeApplicationVersionsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.S3Location;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateApplicationVersionRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateApplicationVersionResponse;

public class ElasticBeanstalkApplicationVersionTask extends AWSTask {

    /**
     * Template variables for use from within a AWS task.
     */
    private static final String VARIABLE_PREFIX_TASK = "elasticbeanstalk.applicationversion.";
    // Prefixes / keys for resources that are affected by this task.
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK.concat("first.");
    /**
     * Key whose value is the semicolon-joined list of affected version labels; with the single
     * label "v1" the value is just "v1".
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK.concat("resources");
    /**
     * Per-version prefix, completed by the sanitized label and a dot, giving keys of the form
     * elasticbeanstalk.applicationversion.resources.<sanitized label>.VersionLabel.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK.concat("resources.");

    public ElasticBeanstalkApplicationVersionTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * All parameters are read before the try block, so only client construction and the chosen
     * operation are covered by the error handling below. The builder is marked failed on any
     * exception, and the result is built in every case.
     */
    @Override
    @NotNull
    public TaskResult execute(TaskResultBuilder taskResultBuilder, ConfigurationMap configurationMap, BuildLogger buildLogger, CommonTaskContext taskContext,
                              AwsCredentialsProvider credentialsProvider, ClientOverrideConfiguration clientConfiguration, Region region, String resourceAction)
            throws TaskException, AwsServiceException, SdkException {
        // Fetch all relevant parameters
        String applicationName = configurationMap.get(ElasticBeanstalkApplicationVersionTaskConfigurator.APPLICATION_NAME);
        boolean autoCreateApplication = configurationMap.getAsBoolean(ElasticBeanstalkApplicationVersionTaskConfigurator.AUTO_CREATE_APPLICATION);
        String applicationVersionLabel = configurationMap.get(ElasticBeanstalkApplicationVersionTaskConfigurator.APPLICATION_VERSION_LABEL);
        String applicationVersionDescription = configurationMap.get(ElasticBeanstalkApplicationVersionTaskConfigurator.APPLICATION_VERSION_DESCRIPTION);
        String sourceBundleBucket = configurationMap.get(ElasticBeanstalkApplicationVersionTaskConfigurator.SOURCE_BUNDLE_BUCKET);
        String sourceBundleKey = configurationMap.get(ElasticBeanstalkApplicationVersionTaskConfigurator.SOURCE_BUNDLE_KEY);
        // Read for every action but only passed on by the Delete branch.
        boolean deleteSourceBundle = configurationMap.getAsBoolean(ElasticBeanstalkApplicationVersionTaskConfigurator.DELETE_SOURCE_BUNDLE);

        // Optional parameters
        boolean doNotFailIfAlreadyExists = false;
        // This parameter may be absent from the configuration, so check for its presence
        if (configurationMap.containsKey("doNotFailIfAlreadyExists")) {
            // Only a stored value of true turns on the existence lookup in executeCreate;
            // otherwise the default false stands.
            doNotFailIfAlreadyExists = configurationMap.getAsBoolean("doNotFailIfAlreadyExists");
        }

        // Create service client
        try (ElasticBeanstalkClient elasticBeanstalk = ElasticBeanstalkClient.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration)
                    .region(region)
                    .build()) {

            // Execute desired task operation
            if (ElasticBeanstalkApplicationVersionTaskConfigurator.CREATE_ACTION.equals(resourceAction)) {
                // Each operation gets only what it uses. Create takes autoCreateApplication, the
                // source bundle and doNotFailIfAlreadyExists. Update takes name, label and
                // description. Delete takes name, label and the source-bundle flag.
                executeCreate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, applicationName, applicationVersionLabel,
                        applicationVersionDescription, autoCreateApplication, sourceBundleBucket, sourceBundleKey, doNotFailIfAlreadyExists);
            } else if (ElasticBeanstalkApplicationVersionTaskConfigurator.UPDATE_ACTION.equals(resourceAction)) {
                executeUpdate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, applicationName, applicationVersionLabel, applicationVersionDescription);
            } else if (ElasticBeanstalkApplicationVersionTaskConfigurator.DELETE_ACTION.equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, applicationName, applicationVersionLabel, deleteSourceBundle);
            } else {
                // Execute error case
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                // A null or unknown action ends here, because the equals calls are made on the
                // constants and are null-safe; the client is already built but no request is sent.
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // AwsServiceException extends SdkException in the AWS SDK, so this catch must precede
            // the SdkException one or the compiler would reject it as unreachable.
            buildLogger.addErrorLogEntry("ElasticBeanstalk request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            // Reached for SDK failures that are not service responses, such as client-side or
            // communication errors.
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Catch all other exceptions
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            // Any other exception, including runtime ones from the variable helpers, also marks
            // the task failed instead of propagating.
            taskResultBuilder.failedWithError();
        }

        // This method never marks success itself; without a failure the builder keeps whatever
        // state the caller gave it.
        final TaskResult taskResult = taskResultBuilder.build();
        return taskResult;
    }

    /**
     * With doNotFailIfAlreadyExists false no lookup is made, so a duplicate label is left to the
     * create call alone. Any exception it throws propagates to execute.
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               ElasticBeanstalkClient elasticBeanstalk, String applicationName, String applicationVersionLabel, String applicationVersionDescription,
                               boolean autoCreateApplication, String sourceBundleBucket, String sourceBundleKey, boolean doNotFailIfAlreadyExists) {
        buildLogger.addBuildLogEntry(String.format("Creating application version '%s' with description '%s' for Application '%s':", applicationVersionLabel, applicationVersionDescription, applicationName));
        ApplicationVersionDescription existingOrCreatedApplicationVersion = null;

        // Check application version exists if optional parameter is active
        if (doNotFailIfAlreadyExists) {
            // Returns null when no version matches, so with the flag on and no existing version
            // the code still falls through to the create call.
            existingOrCreatedApplicationVersion = getApplicationVersion(elasticBeanstalk, applicationVersionLabel, applicationName);
        }

        // Create the application version if it does not exist
        if (null != existingOrCreatedApplicationVersion) {
            // In this branch the variables are published from the stored version, so its
            // description and source bundle may differ from this task's settings.
            buildLogger.addBuildLogEntry(String.format("Application version '%s' already exists, skipping creation to prevent task failure.", applicationVersionLabel));
        } else {
            // The request is immutable, so it is built without a bundle first and rebuilt further
            // down only when a bundle is given.
            CreateApplicationVersionRequest createApplicationVersionRequest = CreateApplicationVersionRequest.builder()
                    .applicationName(applicationName)
                    .versionLabel(applicationVersionLabel)
                    .description(applicationVersionDescription)
                    .autoCreateApplication(autoCreateApplication)
                    .build();

            // Check if optional source bundle is specified and create request accordingly

            if (StringUtils.isEmpty(sourceBundleKey) && StringUtils.isEmpty(sourceBundleBucket)) {
                // nothing to do here
            } else {
                // Entered when at least one of bucket or key is non-empty, so a bucket with an
                // empty key still sends a bundle. The configurator checks both values whenever
                // either one is set.
                S3Location sourceBundle = S3Location.builder()
                        .s3Bucket(sourceBundleBucket)
                        .s3Key(sourceBundleKey)
                        .build();
                // toBuilder copies the fields already set, so the bundle is added on top of name,
                // label, description and auto-create.
                createApplicationVersionRequest = createApplicationVersionRequest.toBuilder().sourceBundle(sourceBundle).build();
            }

            CreateApplicationVersionResponse createApplicationVersionResult = elasticBeanstalk.createApplicationVersion(createApplicationVersionRequest);
            buildLogger.addBuildLogEntry(String.format("Created application version"));
            // The description returned by the service, not the request, is what the variables are
            // built from.
            existingOrCreatedApplicationVersion = createApplicationVersionResult.applicationVersion();
        }

        // output resource variables
        describeResources(buildLogger, Map.of(applicationVersionLabel, existingOrCreatedApplicationVersion));
    }

    /**
     * Only the description is sent, so the source bundle and label of the stored version are
     * unchanged; the response's description is then published.
     */
    private void executeUpdate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               ElasticBeanstalkClient elasticBeanstalk, String applicationName, String applicationVersionLabel, String applicationVersionDescription) {

        buildLogger.addBuildLogEntry(String.format("Updating application version '%s' with description '%s' for Application '%s':", applicationVersionLabel, applicationVersionDescription, applicationName));
        UpdateApplicationVersionRequest updateApplicationVersionRequest = UpdateApplicationVersionRequest.builder()
                .applicationName(applicationName)
                .versionLabel(applicationVersionLabel)
                .description(applicationVersionDescription)
                .build();

        // Any service or client exception propagates to execute, which marks the task failed.
        UpdateApplicationVersionResponse updateApplicationVersionResult = elasticBeanstalk.updateApplicationVersion(updateApplicationVersionRequest);
        buildLogger.addBuildLogEntry(String.format("Updated application"));

        // output resource variables
        describeResources(buildLogger, Map.of(applicationVersionLabel, updateApplicationVersionResult.applicationVersion()));
    }

    private void executeDelete(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
                               ElasticBeanstalkClient elasticBeanstalk, String applicationName, String applicationVersionLabel, boolean deleteSourceBundle) {

        buildLogger.addBuildLogEntry(String.format("Deleting application version '%s' from Application '%s':", applicationVersionLabel, applicationName));
        // The flag is logged here and also sent in the request, which then carries the S3 deletion
        // along with the version deletion.
        if (deleteSourceBundle) {
            buildLogger.addBuildLogEntry("... task is configured to delete the associated source bundle from Amazon S3 as well.");
        }
        DeleteApplicationVersionRequest deleteApplicationVersionRequest = DeleteApplicationVersionRequest.builder()
                .applicationName(applicationName)
                .versionLabel(applicationVersionLabel)
                .deleteSourceBundle(deleteSourceBundle)
                .build();
        // The response is discarded; success is signalled only by the absence of an exception, and
        // no variables are published for a delete.
        elasticBeanstalk.deleteApplicationVersion(deleteApplicationVersionRequest);
        buildLogger.addBuildLogEntry(String.format("Deleted application version"));
    }

    /**
     * Both callers pass a single-entry map, so the resources variable holds one label. The version
     * is described twice: once under resources.<label>. and once under first.
     */
    private void describeResources(BuildLogger buildLogger, Map<String, ApplicationVersionDescription> applicationVersions) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(applicationVersions.size())));
        // Create _RESOURCES lookup variables
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(applicationVersions.keySet(), ";"));

        // legacy variable
        createSingleVariableLegacy(buildLogger, VARIABLE_RESOURCES, StringUtils.join(applicationVersions.keySet(), ";"));

        // cycle through resources and describe each one
        for (ApplicationVersionDescription applicationVersion : applicationVersions.values()) {
            // false selects the label-specific prefix and also writes the legacy custom.aws.
            // copies.
            describeSingleResource(buildLogger, applicationVersion, false);
        }

        // Add resource variables for first resource in map
        if (!applicationVersions.isEmpty()) {
            // For the single-entry maps used here this is that entry; Map.of gives no defined
            // iteration order for larger maps.
            ApplicationVersionDescription firstApplicationVersion = applicationVersions.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            // true selects the fixed first. prefix, so these keys do not contain the label and no
            // legacy copies are written.
            describeSingleResource(buildLogger, firstApplicationVersion, true);
        }
    }

    /**
     * Builds one variable map for a version and hands it to the inherited create-and-log helper;
     * dates go through the inherited formatISODateTime helper.
     */
    private void describeSingleResource(BuildLogger buildLogger, ApplicationVersionDescription applicationVersion, boolean isFirstResource) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for applicationVersion '%s':", applicationVersion.versionLabel()));

        // Create a key safe for use in variable names
        String variablePrefixResource = AWS.sanitizeStringForVariableKeyUsage(applicationVersion.versionLabel());
        // For a non-first version with label L the prefix is
        // elasticbeanstalk.applicationversion.resources. plus the sanitized L plus a dot; for the
        // first it is elasticbeanstalk.applicationversion.first.
        String variablePrefixEnvironment = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(variablePrefixResource).concat(".");

        // LinkedHashMap keeps insertion order, so variables are created, logged and copied in the
        // order they are put below.
        Map<String/*key*/, String/*value*/> entries = new LinkedHashMap<>();
        // Define variables
        entries.put(variablePrefixEnvironment.concat("VersionLabel"), applicationVersion.versionLabel());
        entries.put(variablePrefixEnvironment.concat("ApplicationName"), applicationVersion.applicationName());
        entries.put(variablePrefixEnvironment.concat("Description"), applicationVersion.description());
        entries.put(variablePrefixEnvironment.concat("DateCreated"), formatISODateTime(applicationVersion.dateCreated()));
        entries.put(variablePrefixEnvironment.concat("DateUpdated"), formatISODateTime(applicationVersion.dateUpdated()));
        // Bundle values sit one level deeper, e.g.
        // elasticbeanstalk.applicationversion.first.SourceBundle.S3Bucket.
        String variablePrefixSourceBundle = variablePrefixEnvironment.concat("SourceBundle").concat(".");
        entries.put(variablePrefixSourceBundle.concat("S3Bucket"), applicationVersion.sourceBundle().s3Bucket());
        entries.put(variablePrefixSourceBundle.concat("S3Key"), applicationVersion.sourceBundle().s3Key());

        // add task specific variables
        createAndLogVariables(buildLogger, entries);

        // legacy variables, not created for the first resource
        if (!isFirstResource) {
            // As a result custom.aws.elasticbeanstalk.applicationversion.first.* keys are never
            // created.
            createVariablesLegacy(buildLogger, entries);
        }
    }


    /**
     * Get an ApplicationVersionDescription if it exists.
     *
     * @param elasticBeanstalk
     * @param applicationVersionLabel
     * @param applicationName
     * @return null if the application version does not exist
     */
    private ApplicationVersionDescription getApplicationVersion(ElasticBeanstalkClient elasticBeanstalk, String applicationVersionLabel, String applicationName) {
        ApplicationVersionDescription foundApplicationVersion = null;

        // Filtering by both label and application name limits the result to that label within the
        // named application.
        DescribeApplicationVersionsRequest describeApplicationVersionsRequest = DescribeApplicationVersionsRequest.builder()
                .versionLabels(applicationVersionLabel)
                .applicationName(applicationName)
                .build();
        // Exceptions from this lookup are not caught here; they reach execute and fail the task
        // before any create is tried.
        DescribeApplicationVersionsResponse describeApplicationVersionsResult = elasticBeanstalk.describeApplicationVersions(describeApplicationVersionsRequest);
        List<ApplicationVersionDescription> foundApplicationVersionDescriptions = describeApplicationVersionsResult.applicationVersions();
        // AWS returns a list of application versions; only the first one is used
        if (!foundApplicationVersionDescriptions.isEmpty()) {
            foundApplicationVersion = foundApplicationVersionDescriptions.iterator().next();
        }

        return foundApplicationVersion;
    }

    /**
     * @deprecated Creates the legacy <code>custom.aws.</code> prefixed variables for all given entries.
     */
    @Deprecated
    private void createVariablesLegacy(BuildLogger buildLogger, Map<String, String> entries) {
        // Copies every entry in the map's own order, looking each value up by its key.
        for (String variableKey : entries.keySet()) {
            createSingleVariableLegacy(buildLogger, variableKey, entries.get(variableKey));
        }
    }

    /**
     * @deprecated Creates a single legacy <code>custom.aws.</code> prefixed variable.
     */
    @Deprecated
    private void createSingleVariableLegacy(BuildLogger buildLogger, String variableKey, String variableValue) {
        // Prepends the legacy prefix, e.g. elasticbeanstalk.applicationversion.resources becomes
        // custom.aws.elasticbeanstalk.applicationversion.resources.
        String variableKeyLegacy = "custom.aws.".concat(variableKey);
        // Written straight to the shared variable context with no build-log entry.
        customVariableContext.addCustomData(variableKeyLegacy, variableValue);
    }

}
