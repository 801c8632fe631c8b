/*
 * Creates, updates or deletes an AWS OpsWorks app as a Bamboo task, then publishes the app's
 * current properties as build variables. execute builds an OpsWorks client, sets its region, and
 * dispatches on the action string to one of three private methods. It turns AWS and other
 * exceptions into a failed task result and shuts the client down in a finally block whenever one
 * was created. Create and update build their requests from the task configuration, parsing JSON
 * fields through AWSOpsWorksWrapper, and then both pass the app id to describeResources. That
 * method reads the app back once and writes it out as two sets of variables; delete publishes
 * nothing.
 */
package net.brataro.atlassian.bamboo.taws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.opsworks.AWSOpsWorks;
import com.amazonaws.services.opsworks.AWSOpsWorksClient;
import com.amazonaws.services.opsworks.model.App;
import com.amazonaws.services.opsworks.model.CreateAppRequest;
import com.amazonaws.services.opsworks.model.CreateAppResult;
import com.amazonaws.services.opsworks.model.DeleteAppRequest;
import com.amazonaws.services.opsworks.model.UpdateAppRequest;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSOpsWorksWrapper;
import net.brataro.atlassian.bamboo.taws.dry.AmazonWebServiceClientFactory;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class OpsWorksAppTask extends AWSTaskSdkV1 {
    /**
     * These constants build the variable names: for app id "abc" the per-app names look like
     * "opsworks.app.resources.abc.Name", the first-resource names like "opsworks.app.first.Name",
     * and "opsworks.app.resources" holds the app id itself.
     */
    private static final String VARIABLE_PREFIX_TASK = "opsworks.app.";
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES + ".";

    public OpsWorksAppTask(@NotNull final CustomVariableContext customVariableContext, @NotNull final I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    @NotNull
    public TaskResult execute(@NotNull final TaskResultBuilder taskResultBuilder, @NotNull final ConfigurationMap configurationMap, @NotNull final BuildLogger buildLogger,
                              @NotNull final CommonTaskContext taskContext, @NotNull final AWSCredentialsProvider credentialsProvider,
                              @NotNull final ClientConfiguration clientConfiguration, @NotNull final Region region, @NotNull final String resourceAction)
            throws TaskException, AmazonServiceException, AmazonClientException {
        // Starts as null so the finally block can tell whether client creation got far enough to
        // need a shutdown.
        AWSOpsWorks awsOpsWorks = null;
        try {
            final AmazonWebServiceClientFactory clientFactory = new AmazonWebServiceClientFactory();
            // The factory is given the concrete client class, and its result is cast to the
            // AWSOpsWorks interface used by every helper below.
            awsOpsWorks = (AWSOpsWorks) clientFactory.createClient(AWSOpsWorksClient.class, credentialsProvider, clientConfiguration);
            // The region must be set before any request is made, because every call below goes
            // through this client.
            awsOpsWorks.setRegion(region);

            // The match is exact and case-sensitive, so a value such as "create" or "DELETE" falls
            // through to the unrecognized-action branch and fails the task.
            if ("Create".equals(resourceAction)) {
                executeCreate(taskResultBuilder, buildLogger, taskContext, awsOpsWorks, configurationMap);
            } else if ("Update".equals(resourceAction)) {
                executeUpdate(taskResultBuilder, buildLogger, taskContext, awsOpsWorks, configurationMap);
            } else if ("Delete".equals(resourceAction)) {
                executeDelete(taskResultBuilder, buildLogger, taskContext, awsOpsWorks, configurationMap);
            } else {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AmazonServiceException ase) {
            buildLogger.addErrorLogEntry("OpsWorks request rejected by AWS!", ase);

            taskResultBuilder.failedWithError();
        } catch (AmazonClientException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);

            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);

            taskResultBuilder.failedWithError();
        } finally {
            // This stays null if the factory threw, in which case there is no client to shut down.
            if (awsOpsWorks != null) {
                awsOpsWorks.shutdown();
            }
        }

        // Every failure path above has already marked the builder as failed; on success the
        // builder is returned in whatever state it had when it was passed in.
        return taskResultBuilder.build();
    }

    /**
     * Stack id, name and type are always put on the request as read, even when blank. Every
     * optional field is added only when its configuration value is non-blank.
     */
    private void executeCreate(@NotNull final TaskResultBuilder taskResultBuilder, @NotNull final BuildLogger buildLogger, @NotNull final CommonTaskContext taskContext,
                               @NotNull final AWSOpsWorks awsOpsWorks, @NotNull final ConfigurationMap configurationMap) {
        String stackId = configurationMap.get("stackId");
        String name = configurationMap.get("name");
        String type = configurationMap.get("type");

        CreateAppRequest createAppRequest =
                new CreateAppRequest().withStackId(stackId)
                        .withName(name)
                        .withType(type);

        String appSourceJson = configurationMap.get("appSourceJson");
        // isNotBlank treats null, empty and whitespace-only values the same, so any of them leaves
        // the app source unset.
        if (StringUtils.isNotBlank(appSourceJson)) {
            // Check to see if appSourceJson is actually a task parameter variable
            appSourceJson = extractConfigSourceContent(appSourceJson);

            createAppRequest.setAppSource(AWSOpsWorksWrapper.parseAppSourceJson(appSourceJson));
        }

        String attributesJson = configurationMap.get("attributesJson");
        if (StringUtils.isNotBlank(attributesJson)) {
            // Check to see if attributesJson is actually a task parameter variable
            attributesJson = extractConfigSourceContent(attributesJson);

            createAppRequest.setAttributes(AWSOpsWorksWrapper.parseAttributesJson(attributesJson));
        }

        String dataSourcesJson = configurationMap.get("dataSourcesJson");
        if (StringUtils.isNotBlank(dataSourcesJson)) {
            // Check to see if dataSourcesJson is actually a task parameter variable
            dataSourcesJson = extractConfigSourceContent(dataSourcesJson);

            createAppRequest.setDataSources(AWSOpsWorksWrapper.parseDataSourcesJson(dataSourcesJson));
        }

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            createAppRequest.setDescription(description);
        }

        String domainsCsv = configurationMap.get("domains");
        if (StringUtils.isNotBlank(domainsCsv)) {
            // Domains are split on semicolons, not commas: "a.com;b.com" gives [a.com, b.com],
            // "a.com;;b.com" keeps an empty middle entry, and a trailing ";" is dropped by split.
            List<String> domainList = Arrays.asList(domainsCsv.split(";"));
            createAppRequest.setDomains(domainList);
        }

        // The flag is always sent, even when the option is unchecked, so the request explicitly
        // carries false in that case.
        boolean enableSsl = configurationMap.getAsBoolean("enableSsl");
        createAppRequest.setEnableSsl(enableSsl);
        if (enableSsl) {
            // Only bother parsing the SslConfigurationJson parameter if we're enabling SSL
            String sslConfigurationJson = configurationMap.get("sslConfigurationJson");
            if (StringUtils.isNotBlank(sslConfigurationJson)) {
                // Check to see if sslConfigurationJson is actually a task parameter variable
                sslConfigurationJson = extractConfigSourceContent(sslConfigurationJson);

                // With SSL enabled but no SSL configuration given, the request sets the flag
                // without any certificate settings.
                createAppRequest.setSslConfiguration(AWSOpsWorksWrapper.parseSslConfigurationJson(sslConfigurationJson));
            }
        }

        String environmentJson = configurationMap.get("environmentJson");
        if (StringUtils.isNotBlank(environmentJson)) {
            // Check to see if environmentJson is actually a task parameter variable
            environmentJson = extractConfigSourceContent(environmentJson);

            createAppRequest.setEnvironment(AWSOpsWorksWrapper.parseEnvironmentJson(environmentJson));
        }

        String shortname = configurationMap.get("shortName");
        if (StringUtils.isNotBlank(shortname)) {
            createAppRequest.setShortname(shortname);
        }

        buildLogger.addBuildLogEntry(String.format("Creating app %s for stack %s:", name, stackId));
        // The returned app id is the only part of the result used; it is how the new app is read
        // back for the variables.
        CreateAppResult createAppResult = awsOpsWorks.createApp(createAppRequest);
        buildLogger.addBuildLogEntry(String.format("Created app"));

        String appId = createAppResult.getAppId();
        describeResources(buildLogger, awsOpsWorks, appId);
    }

    /**
     * Only the app id is taken as given; every other field, including name and type, is added only
     * when non-blank, so blank settings are left out of the request.
     */
    private void executeUpdate(@NotNull final TaskResultBuilder taskResultBuilder, @NotNull final BuildLogger buildLogger, @NotNull final CommonTaskContext taskContext,
                               @NotNull final AWSOpsWorks awsOpsWorks, @NotNull final ConfigurationMap configurationMap) {
        String appId = configurationMap.get("appId");
        UpdateAppRequest updateAppRequest = new UpdateAppRequest().withAppId(appId);

        String appSourceJson = configurationMap.get("appSourceJson");
        if (StringUtils.isNotBlank(appSourceJson)) {
            // Check to see if appSourceJson is actually a task parameter variable
            appSourceJson = extractConfigSourceContent(appSourceJson);

            updateAppRequest.setAppSource(AWSOpsWorksWrapper.parseAppSourceJson(appSourceJson));
        }

        String attributesJson = configurationMap.get("attributesJson");
        if (StringUtils.isNotBlank(attributesJson)) {
            // Check to see if attributesJson is actually a task parameter variable
            attributesJson = extractConfigSourceContent(attributesJson);

            updateAppRequest.setAttributes(AWSOpsWorksWrapper.parseAttributesJson(attributesJson));
        }

        String dataSourcesJson = configurationMap.get("dataSourcesJson");
        if (StringUtils.isNotBlank(dataSourcesJson)) {
            // Check to see if dataSourcesJson is actually a task parameter variable
            dataSourcesJson = extractConfigSourceContent(dataSourcesJson);

            updateAppRequest.setDataSources(AWSOpsWorksWrapper.parseDataSourcesJson(dataSourcesJson));
        }

        String description = configurationMap.get("description");
        if (StringUtils.isNotBlank(description)) {
            updateAppRequest.setDescription(description);
        }

        String domainsCsv = configurationMap.get("domains");
        if (StringUtils.isNotBlank(domainsCsv)) {
            List<String> domainList = Arrays.asList(domainsCsv.split(";"));
            updateAppRequest.setDomains(domainList);
        }

        boolean enableSsl = configurationMap.getAsBoolean("enableSsl");
        // Unlike the other optional fields, the SSL flag is always included, so an unchecked
        // option sends false on every update.
        updateAppRequest.setEnableSsl(enableSsl);
        if (enableSsl) {
            // Only bother parsing the SslConfigurationJson parameter if we're enabling SSL
            String sslConfigurationJson = configurationMap.get("sslConfigurationJson");
            if (StringUtils.isNotBlank(sslConfigurationJson)) {
                // Check to see if sslConfigurationJson is actually a task parameter variable
                sslConfigurationJson = extractConfigSourceContent(sslConfigurationJson);

                updateAppRequest.setSslConfiguration(AWSOpsWorksWrapper.parseSslConfigurationJson(sslConfigurationJson));
            }
        }

        String environmentJson = configurationMap.get("environmentJson");
        if (StringUtils.isNotBlank(environmentJson)) {
            // Check to see if environmentJson is actually a task parameter variable
            environmentJson = extractConfigSourceContent(environmentJson);

            updateAppRequest.setEnvironment(AWSOpsWorksWrapper.parseEnvironmentJson(environmentJson));
        }

        String name = configurationMap.get("name");
        if (StringUtils.isNotBlank(name)) {
            updateAppRequest.setName(name);
        }

        String type = configurationMap.get("type");
        if (StringUtils.isNotBlank(type)) {
            updateAppRequest.setType(type);
        }

        buildLogger.addBuildLogEntry(String.format("Updating app %s:", appId));
        awsOpsWorks.updateApp(updateAppRequest);
        buildLogger.addBuildLogEntry(String.format("Updated app"));

        // The app is read back after the update, so the published variables show the values AWS
        // now holds, not only the fields this request set.
        describeResources(buildLogger, awsOpsWorks, appId);
    }

    /**
     * Only the app id is read from the configuration. No variables are published afterwards,
     * because there is no app left to read back.
     */
    private void executeDelete(@NotNull final TaskResultBuilder taskResultBuilder, @NotNull final BuildLogger buildLogger, @NotNull final CommonTaskContext taskContext,
                               @NotNull final AWSOpsWorks awsOpsWorks, @NotNull final ConfigurationMap configurationMap) {
        String appId = configurationMap.get("appId");
        DeleteAppRequest deleteAppRequest = new DeleteAppRequest().withAppId(appId);

        buildLogger.addBuildLogEntry(String.format("Deleting app %s:", appId));
        awsOpsWorks.deleteApp(deleteAppRequest);
        buildLogger.addBuildLogEntry(String.format("Deleted app"));
    }

    /**
     * The same App object fetched here feeds both variable sets, so the id-keyed variables and the
     * "first" variables always carry identical values for one run.
     */
    private void describeResources(@NotNull final BuildLogger buildLogger, @NotNull final AWSOpsWorks awsOpsWorks, @NotNull final String appId) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for app '%s':", appId));
        // The bare resources variable holds just the app id, which is what a later step needs to
        // build the per-app variable names.
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, appId);

        App app = AWSOpsWorksWrapper.getSingleAppById(awsOpsWorks, appId);
        describeSingleResource(buildLogger, awsOpsWorks, app, false);

        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResource(buildLogger, awsOpsWorks, app, true);
    }

    private void describeSingleResource(@NotNull final BuildLogger buildLogger, @NotNull final AWSOpsWorks awsOpsWorks, @NotNull final App app, boolean isFirstResource) {
        // For app id "abc" the prefix is "opsworks.app.resources.abc." when not first, and
        // "opsworks.app.first." when first.
        String variablePrefixApp = isFirstResource
                ? VARIABLE_FIRST_RESOURCE
                : VARIABLE_PREFIX_RESOURCES.concat(app.getAppId()).concat(".");

        // Insertion order is kept, so variables are created and logged in the order written below.
        final Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put(variablePrefixApp.concat("AppId"),app.getAppId());
        entries.put(variablePrefixApp.concat("CreatedAt"), app.getCreatedAt());
        entries.put(variablePrefixApp.concat("Description"), app.getDescription());
        entries.put(variablePrefixApp.concat("Name"), app.getName());
        entries.put(variablePrefixApp.concat("Shortname"), app.getShortname());
        entries.put(variablePrefixApp.concat("StackId"), app.getStackId());
        entries.put(variablePrefixApp.concat("Type"), app.getType());

        // A missing app source is stored as a null value instead of calling toString on a null
        // object; SslConfiguration below is handled the same way.
        entries.put(variablePrefixApp.concat("AppSource"), app.getAppSource() != null ? app.getAppSource().toString() : null);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // The attributes map is written as a JSON object, for example {"DocumentRoot":"web"}.
        entries.put(variablePrefixApp.concat("Attributes"), gson.toJson(app.getAttributes()));
        entries.put(variablePrefixApp.concat("DataSources"), app.getDataSources().toString());
        entries.put(variablePrefixApp.concat("Domains"), app.getDomains().toString());
        entries.put(variablePrefixApp.concat("EnableSsl"), app.getEnableSsl().toString());
        entries.put(variablePrefixApp.concat("SslConfiguration"), app.getSslConfiguration() != null ? app.getSslConfiguration().toString() : null);
        entries.put(variablePrefixApp.concat("Environment"), app.getEnvironment().toString());

        // The whole ordered map is handed over in one call, after every entry has been filled in.
        createAndLogVariables(buildLogger, entries);
    }
}
