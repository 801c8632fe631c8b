/*
 * Runs a Bamboo build step that creates, renames or deletes a CodeDeploy application. execute
 * builds a CodeDeployClient from the credentials, client overrides and region passed in, reads the
 * application name from the task configuration, and dispatches on the action string to one
 * handler. Create and update then call describeResources. It reads the application back from AWS
 * and publishes its fields as build variables twice: once under a prefix keyed by the application
 * id, and once under a fixed "first" prefix. Every exception is logged and marks the result failed
 * instead of propagating, so execute always returns the builder's result.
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

import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codedeploy.CodeDeployClient;
import software.amazon.awssdk.services.codedeploy.model.ApplicationInfo;
import software.amazon.awssdk.services.codedeploy.model.CreateApplicationRequest;
import software.amazon.awssdk.services.codedeploy.model.CreateApplicationResponse;
import software.amazon.awssdk.services.codedeploy.model.DeleteApplicationRequest;
import software.amazon.awssdk.services.codedeploy.model.GetApplicationRequest;
import software.amazon.awssdk.services.codedeploy.model.GetApplicationResponse;
import software.amazon.awssdk.services.codedeploy.model.UpdateApplicationRequest;

/**
 * Task for creating, updating and deleting AWS CodeDeploy applications.
 */
public class CodeDeployApplicationTask extends AWSTask {


    /**
     * Used for providing the common variables.
     */
    private static final String VARIABLE_PREFIX_TASK = "codedeploy.application.";
    /**
     * Prefix for the copy of the variables written for the first affected application. Example:
     * codedeploy.application.first.ApplicationId.
     */
    private static final String VARIABLE_FIRST_RESOURCE = "codedeploy.application.first.";
    /**
     * Holds the id list of affected applications. Only one application is ever handled per run, so
     * it holds a single id.
     */
    private static final String VARIABLE_RESOURCES = "codedeploy.application.resources";
    /**
     * Per-application prefix, completed with the application id and a dot. For id "abc" the keys
     * become codedeploy.application.resources.abc.ApplicationName and so on.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = "codedeploy.application.resources.";


    /**
     * Constructor for injecting dependencies.
     *
     * @param  customVariableContext  the custom variable context
     * @param  i18nBeanFactory        the i18n bean factory
     */
    public CodeDeployApplicationTask(final CustomVariableContext customVariableContext, final I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }


    /**
     * Execute the CodeDeploy application task.
     *
     * @param  taskResultBuilder  used to create and build task result
     * @param  configurationMap   configuration values configured on the Bamboo server (via task admin UI)
     * @param  buildLogger        build logger for tracking events in the build log
     * @param  taskContext        context information for the task
     * @param  credentialsProvider configured provider for providing credentials to the AWS service
     * @param  clientConfiguration configured client overrides for thing like proxy
     * @param  region             configured AWS region
     * @param  resourceAction     configured CodeDeploy application action to perform (e.g. 'Create')
     *
     * @return    result of executing the task
     */
    @NotNull @Override public TaskResult execute(final TaskResultBuilder taskResultBuilder,
                                                 final ConfigurationMap configurationMap,
                                                 final BuildLogger buildLogger,
                                                 final CommonTaskContext taskContext,
                                                 final AwsCredentialsProvider credentialsProvider,
                                                 final ClientOverrideConfiguration clientConfiguration,
                                                 final Region region,
                                                 final String resourceAction) throws TaskException, AwsServiceException, SdkException {

        // instantiate the appropriate AWS client
        // A new client is built on every run, configured only from the arguments. This way the
        // task's own credentials, proxy overrides and region apply to every request below.
        try (final CodeDeployClient amazonCodeDeploy = CodeDeployClient.builder()
                                                                      .credentialsProvider(credentialsProvider)
                                                                      .overrideConfiguration(clientConfiguration)
                                                                      .region(region)
                                                                      .build()) {

            // read common task configuration fields
            final String applicationName = configurationMap.get(CodeDeployApplicationTaskConfigurator.APPLICATION_NAME);

            // The action strings are the configurator's constants, so a value stored by the form
            // matches exactly one branch here.
            if (CodeDeployApplicationTaskConfigurator.CREATE_ACTION.equals(resourceAction)) {
                executeCreate(taskResultBuilder, buildLogger, taskContext, amazonCodeDeploy, applicationName);
            } else if (CodeDeployApplicationTaskConfigurator.UPDATE_ACTION.equals(resourceAction)) {
                // read operation-specific task configuration fields
                final String newApplicationName = configurationMap.get(CodeDeployApplicationTaskConfigurator.NEW_APPLICATION_NAME);
                // The new name is read only for Update; other actions ignore that field even if it
                // is filled in.
                executeUpdate(taskResultBuilder, buildLogger, taskContext, amazonCodeDeploy, applicationName, newApplicationName);
            } else if (CodeDeployApplicationTaskConfigurator.DELETE_ACTION.equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext, amazonCodeDeploy, applicationName);
            } else {
                // An unrecognised action fails the task without sending any CodeDeploy request.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // AwsServiceException is a subclass of SdkException, so it has to be caught first.
            // Swapping the two catch blocks would not compile.
            buildLogger.addErrorLogEntry("CodeDeploy request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Covers anything else thrown by the handlers, for example while reading fields for
            // variables, so the build gets a failed result instead of an exception.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        // Reached on every path, because all exceptions are caught above and only recorded on the
        // builder.
        return taskResultBuilder.build();
    }


    /**
     * Sends CreateApplication and logs the id from the response. It then looks the application up
     * again by name through describeResources to get the full details needed for the variables.
     */
    private void executeCreate(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName) {

        // create the application
        buildLogger.addBuildLogEntry(String.format("Creating application '%s':", applicationName));
        final CreateApplicationRequest createApplicationRequest = CreateApplicationRequest.builder()
                                                                                          .applicationName(applicationName)
                                                                                          .build();
        final CreateApplicationResponse createApplicationResult = amazonCodeDeploy.createApplication(createApplicationRequest);
        // The id returned by AWS is only logged here. The variables take the id from the later
        // GetApplication call.
        final String applicationId = createApplicationResult.applicationId();
        buildLogger.addBuildLogEntry(String.format("... application created with id '%s'", applicationId));

        // describe the application and write the variables
        describeResources(buildLogger, amazonCodeDeploy, applicationName);
    }


    /**
     * Renames the application, then describes it by the new name, because the old name no longer
     * resolves after a successful rename.
     */
    private void executeUpdate(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName,
                               final String newApplicationName) {

        // modify the application
        buildLogger.addBuildLogEntry(String.format("Updating application '%s' to use new name '%s':", applicationName, newApplicationName));
        final UpdateApplicationRequest updateApplicationRequest = UpdateApplicationRequest.builder()
                                                                                          .applicationName(applicationName)
                                                                                          .newApplicationName(newApplicationName)
                                                                                          .build();
        // The response is not used; reaching the next line means AWS accepted the rename.
        amazonCodeDeploy.updateApplication(updateApplicationRequest);
        buildLogger.addBuildLogEntry(String.format("... application updated to new name '%s'", newApplicationName));

        // describe the resources and write the variables
        describeResources(buildLogger, amazonCodeDeploy, newApplicationName);
    }


    /**
     * Deletes the application by name. No variables are written afterwards, so later steps have
     * nothing to read for a deleted application.
     */
    private void executeDelete(final TaskResultBuilder taskResultBuilder,
                               final BuildLogger buildLogger,
                               final CommonTaskContext taskContext,
                               final CodeDeployClient amazonCodeDeploy,
                               final String applicationName) {

        // delete the application
        buildLogger.addBuildLogEntry(String.format("Deleting application '%s':", applicationName));
        final DeleteApplicationRequest deleteApplicationRequest = DeleteApplicationRequest.builder()
                                                                                          .applicationName(applicationName)
                                                                                          .build();
        amazonCodeDeploy.deleteApplication(deleteApplicationRequest);
        buildLogger.addBuildLogEntry(String.format("... deleted application '%s'", applicationName));
    }


    /**
     * Describe the application and create common variables.
     */
    private void describeResources(final BuildLogger buildLogger,
                                   final CodeDeployClient amazonCodeDeploy,
                                   final String applicationName) {

        // describe the application
        final GetApplicationRequest getApplicationRequest = GetApplicationRequest.builder()
                                                                                  .applicationName(applicationName)
                                                                                  .build();
        // If this lookup fails, the exception reaches execute's catch blocks and fails the task.
        // The create or rename has already taken effect in AWS at that point.
        final GetApplicationResponse getApplicationResult = amazonCodeDeploy.getApplication(getApplicationRequest);
        final ApplicationInfo applicationInfo = getApplicationResult.application();
        final String applicationId = applicationInfo.applicationId();

        // persist information associated with the application as build variables
        buildLogger.addBuildLogEntry(String.format("Creating common variables for application '%s' with id '%s':", applicationName, applicationId));

        // collection of application identifiers
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, applicationId);

        // single application (first and only application affected by this task)
        describeSingleResource(buildLogger, amazonCodeDeploy, applicationInfo, false);
        // The same ApplicationInfo is written a second time, now under the "first" prefix, so
        // later tasks can read it without knowing the id.
        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResource(buildLogger, amazonCodeDeploy, applicationInfo, true);
    }

    /**
     * Works out the variable prefix from isFirstResource and passes four name-to-value entries to
     * createAndLogVariables. With false and id "abc", the first key is
     * codedeploy.application.resources.abc.ApplicationId.
     */
    private void describeSingleResource(final BuildLogger buildLogger, final CodeDeployClient amazonCodeDeploy, final ApplicationInfo applicationInfo, final boolean isFirstResource) {

        // define the identifier prefix for the application
        final String variablePrefixApplication = isFirstResource
                                           ? VARIABLE_FIRST_RESOURCE
                                           : VARIABLE_PREFIX_RESOURCES.concat(applicationInfo.applicationId()).concat(".");

        // create variables for the application
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixApplication.concat("ApplicationId"), applicationInfo.applicationId());
        entries.put(variablePrefixApplication.concat("ApplicationName"), applicationInfo.applicationName());
        // createTime is an Instant, and its toString gives an ISO-8601 UTC timestamp.
        entries.put(variablePrefixApplication.concat("CreateTime"), applicationInfo.createTime().toString());
        // The Boolean becomes the text "true" or "false".
        entries.put(variablePrefixApplication.concat("IsLinkedToGitHub"), applicationInfo.linkedToGitHub().toString());

        // create and log the build variables
        createAndLogVariables(buildLogger, entries);
    }


}
