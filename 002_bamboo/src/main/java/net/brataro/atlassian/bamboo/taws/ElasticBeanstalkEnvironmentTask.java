/*
 * Runs one Elastic Beanstalk environment action (create, rebuild, restart, update, swap CNAMEs or
 * terminate), chosen by the action string, against values read from the task configuration map.
 * execute opens a client and dispatches to one execute* method. That method sends a single
 * request, keeps the response's request id, and polls until the environment or environments reach
 * Ready or Terminated, logging new events for that request as they appear. Create, rebuild,
 * restart and update then hand over to a health monitor that must report Green, or the result is
 * marked failed. One set of already-logged event keys is threaded through each wait, and completed
 * environments are published as variables under the elasticbeanstalk.environment. prefix.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalk;
import net.brataro.atlassian.bamboo.taws.aws.ElasticBeanstalkEnvironmentHealthMonitor;
import net.brataro.atlassian.bamboo.taws.dry.aws.ConfigurationOptionSettingCollection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import software.amazon.awssdk.services.elasticbeanstalk.model.ConfigurationOptionSetting;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.CreateEnvironmentResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEnvironmentsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEventsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEventsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentHealth;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentStatus;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentTier;
import software.amazon.awssdk.services.elasticbeanstalk.model.EventDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.EventSeverity;
import software.amazon.awssdk.services.elasticbeanstalk.model.RebuildEnvironmentRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.RebuildEnvironmentResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.RestartAppServerRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.RestartAppServerResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.SwapEnvironmentCnamEsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.SwapEnvironmentCnamEsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.Tag;
import software.amazon.awssdk.services.elasticbeanstalk.model.TerminateEnvironmentRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.TerminateEnvironmentResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateEnvironmentRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.UpdateEnvironmentResponse;

/**
 * Task plug-in that drives environment lifecycle calls and waits for them. Its only shared state
 * is static constants plus the inherited transition interval, so each execute call works on its
 * own client and its own event-key set.
 */
public class ElasticBeanstalkEnvironmentTask extends AWSTask {
    /**
     * Passed as the severity filter on every DescribeEvents call, so events below INFO are never
     * fetched or logged.
     */
    private static final EventSeverity MIN_EVENT_SEVERITY_LEVEL_TO_LOG = EventSeverity.INFO;

    /**
     * Root for every variable this task creates. The others are derived from it by concatenation,
     * for example "elasticbeanstalk.environment.first.".
     */
    private static final String VARIABLE_PREFIX_TASK = "elasticbeanstalk.environment."; //$NON-NLS-1$
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK.concat("first."); //$NON-NLS-1$
    private static final String VARIABLE_SOURCE_RESOURCE = VARIABLE_PREFIX_TASK.concat("source."); //$NON-NLS-1$
    private static final String VARIABLE_DESTINATION_RESOURCE = VARIABLE_PREFIX_TASK.concat("destination."); //$NON-NLS-1$
    /**
     * Holds the ';'-joined ids of all completed environments, for example "e-1;e-2" for a swap.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK.concat("resources"); //$NON-NLS-1$
    /**
     * Per-environment variables are written as this prefix plus the environment id plus a dot, so
     * e-1 gets "elasticbeanstalk.environment.resources.e-1.CNAME" and similar keys.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES.concat("."); //$NON-NLS-1$

    /**
     * Single %s placeholder. Create and update fill it with whichever of template name, platform
     * ARN or solution stack name they sent, and update can pass null when none was sent.
     */
    private static final String USING_CONFIGURATION_SOURCE_LOG_ENTRY = "... using configuration source '%s'";

    /**
     * Both collaborators are handed straight to the superclass. This class keeps no per-instance
     * state of its own.
     */
    public ElasticBeanstalkEnvironmentTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Always returns the builder's result. Any Exception thrown inside the try only marks the
     * builder failed and is logged, so a failed AWS call never escapes to the caller as an
     * exception.
     */
    @Override
    @NotNull
    public TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final CommonTaskContext taskContext, final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration, final Region region, final String resourceAction)
            throws TaskException, AwsServiceException, SdkException {

        // The try-with-resources closes the client after the chosen action and all of its polling
        // have finished, including when a catch branch runs.
        try (ElasticBeanstalkClient elasticBeanstalk = ElasticBeanstalkClient.builder().credentialsProvider(credentialsProvider)
                .overrideConfiguration(clientConfiguration).region(region).build()) {

            // Both timing values are parsed once here, before the branch, and are only used by the
            // actions that end with a Green health check: create, update, rebuild and restart.
            Integer waitForGreenHealthTimeout = AWSTaskConfigurator
                    .tryParsePositiveIntegerAllowingZero(configurationMap.get("waitForGreenHealthTimeout"));
            Integer verifyGreenHealthPeriod = AWSTaskConfigurator
                    .tryParsePositiveIntegerAllowingZero(configurationMap.get("verifyGreenHealthPeriod"));

            // Action names are compared exactly and are case sensitive. Any value that matches
            // none of the six branches falls through to the final else and fails the task.
            if ("Create".equals(resourceAction)) {
                String environmentName = configurationMap.get("environmentName");
                String environmentTier = configurationMap.get("environmentTier");
                String environmentTags = configurationMap.get("environmentTags");
                String applicationName = configurationMap.get("applicationName");
                String environmentDescription = configurationMap.get("environmentDescription");
                String cnamePrefix = configurationMap.get("cnamePrefix");
                String applicationVersionLabel = configurationMap.get("applicationVersionLabel");
                String solutionStackName = configurationMap.get("solutionStackName");
                String platformArn = configurationMap.get("platformArn");
                String templateName = configurationMap.get("templateName");
                String configurationSource = configurationMap.get("configurationSource");
                if (null == configurationSource) {
                    // Without an explicit source, a solution stack of "-1" selects the named template
                    if ("-1".equals(solutionStackName)) {
                        configurationSource = "configurationSourceNamedTemplate";
                    } else {
                        configurationSource = "configurationSourceSolutionStack";
                    }
                }
                // Option settings are read as raw text here. They are only extracted and parsed as
                // JSON inside executeCreate or executeUpdate, and only when non-empty.
                String optionSettingsJson = configurationMap.get("optionSettingsJson");

                // With updateIfExists set, an existing environment of this name takes the update
                // path. That path uses only the description, version, configuration source and
                // option settings; the tier, tags, CNAME prefix and application name are not
                // applied.
                Boolean updateIfExists = configurationMap.getAsBoolean("updateIfExists");

                // The existence check only runs when updateIfExists is true, thanks to
                // short-circuit evaluation. It ignores deleted environments, so a terminated
                // environment with the same name leads to a create.
                if (updateIfExists && environmentExists(elasticBeanstalk, environmentName)) {
                    buildLogger.addBuildLogEntry(String.format("Environment '%s' already exists, updating instead ...", environmentName)); //$NON-NLS-1$
                    executeUpdate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, environmentName, environmentDescription,
                            applicationVersionLabel, configurationSource, solutionStackName, platformArn, templateName, optionSettingsJson,
                            waitForGreenHealthTimeout, verifyGreenHealthPeriod);
                } else {
                    // Used when updateIfExists is false or the name is not found among live
                    // environments.
                    executeCreate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, applicationName, environmentName,
                            environmentTier, environmentTags, environmentDescription, cnamePrefix, applicationVersionLabel, configurationSource,
                            solutionStackName, platformArn, templateName, optionSettingsJson, waitForGreenHealthTimeout, verifyGreenHealthPeriod);
                }
            } else if ("Rebuild".equals(resourceAction)) {
                // This field may hold an environment name, an environment id or a CNAME. The CNAME
                // lookup below turns a CNAME into an id and leaves the other two as they are.
                String environmentNameOrId = configurationMap.get("environmentNameOrId");

                // On a failed CNAME lookup this returns null and has already marked the task
                // failed. The blank check below then skips the rebuild, so no request is sent.
                environmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, environmentNameOrId);

                if (StringUtils.isNotBlank(environmentNameOrId)) {
                    executeRebuild(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, environmentNameOrId, waitForGreenHealthTimeout,
                            verifyGreenHealthPeriod);
                }
            } else if ("Restart".equals(resourceAction)) {
                String environmentNameOrId = configurationMap.get("environmentNameOrId");

                environmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, environmentNameOrId);

                if (StringUtils.isNotBlank(environmentNameOrId)) {
                    executeRestart(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, environmentNameOrId, waitForGreenHealthTimeout,
                            verifyGreenHealthPeriod);
                }
            } else if ("Update".equals(resourceAction)) {
                String environmentNameOrId = configurationMap.get("environmentNameOrId");

                environmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, environmentNameOrId);

                if (StringUtils.isNotBlank(environmentNameOrId)) {
                    String environmentDescription = configurationMap.get("environmentDescription");
                    String applicationVersionLabel = configurationMap.get("applicationVersionLabel");
                    String optionSettingsJson = configurationMap.get("optionSettingsJson");
                    String solutionStackName = configurationMap.get("solutionStackName");
                    String platformArn = configurationMap.get("platformArn");
                    String templateName = configurationMap.get("templateName");
                    String configurationSource = configurationMap.get("configurationSource");
                    // Unlike create, update has no "-1" template rule. A missing source defaults
                    // straight to the solution stack, and executeUpdate then only sends it if
                    // solutionStackName is not blank.
                    if (null == configurationSource) {
                        configurationSource = "configurationSourceSolutionStack";
                    }

                    executeUpdate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, environmentNameOrId, environmentDescription,
                            applicationVersionLabel, configurationSource, solutionStackName, platformArn, templateName, optionSettingsJson,
                            waitForGreenHealthTimeout, verifyGreenHealthPeriod);
                }
            } else if ("Swap".equals(resourceAction)) {
                // Either side may be a name, an id or a CNAME. Each is resolved on its own, so one
                // failed lookup already marks the task failed even if the other one succeeds.
                String sourceEnvironmentNameOrId = configurationMap.get("sourceEnvironmentNameOrId");
                String destinationEnvironmentNameOrId = configurationMap.get("destinationEnvironmentNameOrId");

                sourceEnvironmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, sourceEnvironmentNameOrId);
                destinationEnvironmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, destinationEnvironmentNameOrId);

                // The swap is only sent when both sides resolved. If either side is blank, nothing
                // is sent to the service at all.
                if (StringUtils.isNotBlank(sourceEnvironmentNameOrId) && StringUtils.isNotBlank(destinationEnvironmentNameOrId)) {
                    executeSwap(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, sourceEnvironmentNameOrId, destinationEnvironmentNameOrId);
                }
            } else if ("Terminate".equals(resourceAction)) {
                String environmentNameOrId = configurationMap.get("environmentNameOrId");

                environmentNameOrId = tryLookupByCNAME(taskResultBuilder, buildLogger, elasticBeanstalk, environmentNameOrId);

                if (StringUtils.isNotBlank(environmentNameOrId)) {
                    // With this flag set, a missing environment is logged and skipped and the task
                    // stays successful. Without it, terminate is called anyway and any service
                    // error reaches the AwsServiceException handler.
                    boolean doNotFailIfNotExists = configurationMap.getAsBoolean("doNotFailIfNotExists");

                    // The existence check ignores deleted environments, so an environment that has
                    // already been terminated also counts as missing and is skipped.
                    if (doNotFailIfNotExists && !environmentExists(elasticBeanstalk, environmentNameOrId)) {
                        buildLogger.addBuildLogEntry(
                                String.format("Environment '%s' does not exist, skipping terminate to prevent task failure.", environmentNameOrId)); //$NON-NLS-1$
                    } else {
                        boolean terminateResources = configurationMap.getAsBoolean("terminateResources");
                        executeTerminate(taskResultBuilder, buildLogger, taskContext, elasticBeanstalk, environmentNameOrId, terminateResources);
                    }
                }
            } else {
                // An unknown action sends no request to the service. It only logs the value and
                // fails the result.
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction)); //$NON-NLS-1$
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // AwsServiceException must be caught before SdkException because it is a subclass. In
            // the reverse order the service-rejection branch could never be reached and the code
            // would not compile.
            buildLogger.addErrorLogEntry("ElasticBeanstalk request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared when Thread.sleep threw, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Catches everything else, including TaskException, parse errors from the
            // option-settings JSON and the IllegalArgumentException that Set.of throws for
            // duplicate swap environments.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        return taskResultBuilder.build();
    }

    /**
     * Returns true when one DescribeEnvironments call, filtered by either id or name, returns at
     * least one environment that has not been deleted.
     */
    private boolean environmentExists(ElasticBeanstalkClient elasticBeanstalk, String environmentNameOrId) {
        DescribeEnvironmentsRequest.Builder describeEnvironmentsRequestBuilder = DescribeEnvironmentsRequest.builder().includeDeleted(Boolean.FALSE);
        // The same string is sent as an id or as a name, depending on the helper's format check;
        // the same dispatch appears in every request builder below.
        if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
            describeEnvironmentsRequestBuilder.environmentIds(environmentNameOrId);
        } else {
            describeEnvironmentsRequestBuilder.environmentNames(environmentNameOrId);
        }
        DescribeEnvironmentsResponse describeEnvironmentsResult = elasticBeanstalk.describeEnvironments(describeEnvironmentsRequestBuilder.build());

        return !describeEnvironmentsResult.environments().isEmpty();
    }

    /**
     * Builds and sends CreateEnvironment and then blocks twice: first until the new environment
     * reports Ready, then until the health monitor accepts Green for the requested version label.
     * Only the final health check can mark the result failed; problems before it surface as
     * exceptions for execute to handle.
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String applicationName, String environmentName, String environmentTier, String environmentTags,
            String description, String cnamePrefix, String applicationVersionLabel, String configurationSource, String solutionStackName,
            String platformArn, String templateName, String optionSettingsJson, Integer waitForGreenHealthTimeout, Integer verifyGreenHealthPeriod)
            throws InterruptedException {
        buildLogger.addBuildLogEntry(String.format("Creating environment '%s' as '%s' tier for application '%s':", environmentName, environmentTier, //$NON-NLS-1$
                applicationName));

        // Application name, environment name and description are always set. Every other field is
        // only added when its input passes the check that guards it.
        CreateEnvironmentRequest.Builder createEnvironmentRequestBuilder = CreateEnvironmentRequest.builder().applicationName(applicationName)
                .environmentName(environmentName).description(description);
        if (StringUtils.isNotBlank(cnamePrefix)) {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.cnamePrefix(cnamePrefix);
        }
        // The tier key must be present in the helper's tier map. A null or unknown key sends no
        // tier at all rather than failing.
        if (null != environmentTier && ElasticBeanstalk.getEnvironmentTiers().containsKey(environmentTier)) {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.tier(ElasticBeanstalk.getEnvironmentTiers().get(environmentTier));
        }
        // The tags text goes through the same config-source extraction as the option settings
        // before it is parsed as tag JSON.
        if (StringUtils.isNotBlank(environmentTags)) {
            environmentTags = extractConfigSourceContent(environmentTags);
            List<Tag> tags = ElasticBeanstalk.parseTagsJson(environmentTags);
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.tags(tags);
        }
        // Any configurationSource other than the named-template and platform-ARN markers uses the
        // solution stack, even when that value is blank.
        String configurationSourceString = null;
        if (configurationSource.equals("configurationSourceNamedTemplate")) {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.templateName(templateName);
            configurationSourceString = templateName;
        } else if (configurationSource.equals("configurationSourcePlatformArn")) {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.platformArn(platformArn);
            configurationSourceString = platformArn;
        } else {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.solutionStackName(solutionStackName);
            configurationSourceString = solutionStackName;
        }
        buildLogger.addBuildLogEntry(String.format(USING_CONFIGURATION_SOURCE_LOG_ENTRY, configurationSourceString));

        // A blank-but-non-empty label such as " " passes this isNotEmpty check and is sent as the
        // version label.
        if (StringUtils.isNotEmpty(applicationVersionLabel)) {
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.versionLabel(applicationVersionLabel);
        }
        if (StringUtils.isNotEmpty(optionSettingsJson)) {
            optionSettingsJson = extractConfigSourceContent(optionSettingsJson);
            Collection<ConfigurationOptionSetting> optionSettings = ConfigurationOptionSettingCollection.fromJson(optionSettingsJson);
            createEnvironmentRequestBuilder = createEnvironmentRequestBuilder.optionSettings(optionSettings);
        }

        // The request id from this response is the key for every DescribeEvents poll that follows,
        // so only events caused by this create are logged.
        CreateEnvironmentResponse createEnvironmentResult = elasticBeanstalk.createEnvironment(createEnvironmentRequestBuilder.build());
        String requestId = createEnvironmentResult.responseMetadata().requestId();

        // The environment is re-read by the id the response returned, so the wait below starts
        // from a fresh status.
        EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionById(elasticBeanstalk,
                createEnvironmentResult.environmentId(), false);
        // This set is created empty for each action and shared by the transition wait and the
        // health wait, so an event logged in the first wait keeps its key in the set.
        Set<String> processedEventIds = new HashSet<>();
        environment = waitForSingleTransitionCompletion(buildLogger, elasticBeanstalk, environment, EnvironmentStatus.READY, requestId,
                processedEventIds);
        // The expected version is the label passed in, which may be null or empty when the create
        // did not set one.
        waitForSingleHealthStatus(taskResultBuilder, buildLogger, elasticBeanstalk, environment, EnvironmentHealth.GREEN, applicationVersionLabel,
                waitForGreenHealthTimeout, verifyGreenHealthPeriod, requestId, processedEventIds);
    }

    /**
     * Rebuild and restart share one shape: send the request, read the environment's current
     * version label, wait for Ready, then require Green for that same label.
     */
    private void executeRebuild(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String environmentNameOrId, Integer waitForGreenHealthTimeout, Integer verifyGreenHealthPeriod)
            throws InterruptedException {
        buildLogger.addBuildLogEntry(String.format("Rebuilding environment '%s':", environmentNameOrId)); //$NON-NLS-1$

        RebuildEnvironmentRequest.Builder rebuildEnvironmentRequestBuilder = RebuildEnvironmentRequest.builder();
        if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
            rebuildEnvironmentRequestBuilder = rebuildEnvironmentRequestBuilder.environmentId(environmentNameOrId);
        } else {
            rebuildEnvironmentRequestBuilder = rebuildEnvironmentRequestBuilder.environmentName(environmentNameOrId);
        }

        RebuildEnvironmentResponse rebuildEnvironmentResponse = elasticBeanstalk.rebuildEnvironment(rebuildEnvironmentRequestBuilder.build());
        String requestId = rebuildEnvironmentResponse.responseMetadata().requestId();

        // The description is fetched after the request has been sent. Its version label is taken
        // as the one that must still be running after the rebuild.
        EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionByNameOrId(elasticBeanstalk, environmentNameOrId, false);
        String versionLabel = environment.versionLabel();

        // The transition wait returns the re-read description, which replaces the earlier one
        // before the health check.
        Set<String> processedEventIds = new HashSet<>();
        environment = waitForSingleTransitionCompletion(buildLogger, elasticBeanstalk, environment, EnvironmentStatus.READY, requestId,
                processedEventIds);
        waitForSingleHealthStatus(taskResultBuilder, buildLogger, elasticBeanstalk, environment, EnvironmentHealth.GREEN, versionLabel,
                waitForGreenHealthTimeout, verifyGreenHealthPeriod, requestId, processedEventIds);
    }

    /**
     * Works like executeRebuild, except the request is RestartAppServer.
     */
    private void executeRestart(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String environmentNameOrId, Integer waitForGreenHealthTimeout, Integer verifyGreenHealthPeriod)
            throws InterruptedException {
        buildLogger.addBuildLogEntry(String.format("Restarting AppServer of environment '%s':", environmentNameOrId)); //$NON-NLS-1$

        RestartAppServerRequest.Builder restartAppServerRequestBuilder = RestartAppServerRequest.builder();
        if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
            restartAppServerRequestBuilder = restartAppServerRequestBuilder.environmentId(environmentNameOrId);
        } else {
            restartAppServerRequestBuilder = restartAppServerRequestBuilder.environmentName(environmentNameOrId);
        }

        // The request id is kept before the environment is read, because event polling is filtered
        // by it.
        RestartAppServerResponse restartAppServerResponse = elasticBeanstalk.restartAppServer(restartAppServerRequestBuilder.build());
        String requestId = restartAppServerResponse.responseMetadata().requestId();

        EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionByNameOrId(elasticBeanstalk, environmentNameOrId, false);
        String versionLabel = environment.versionLabel();

        Set<String> processedEventIds = new HashSet<>();
        environment = waitForSingleTransitionCompletion(buildLogger, elasticBeanstalk, environment, EnvironmentStatus.READY, requestId,
                processedEventIds);
        waitForSingleHealthStatus(taskResultBuilder, buildLogger, elasticBeanstalk, environment, EnvironmentHealth.GREEN, versionLabel,
                waitForGreenHealthTimeout, verifyGreenHealthPeriod, requestId, processedEventIds);
    }

    /**
     * Reads the current environment first so the update can carry the tier the environment already
     * has. Only fields with non-empty input are sent, and the wait then expects the new version
     * label, or the current one if none was given.
     */
    private void executeUpdate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String environmentNameOrId, String description, String versionLabel, String configurationSource,
            String solutionStackName, String platformArn, String templateName, String optionSettingsJson, Integer waitForGreenHealthTimeout,
            Integer verifyGreenHealthPeriod) throws InterruptedException {
        EnvironmentDescription environmentDescription = ElasticBeanstalk.getSingleEnvironmentDescriptionByNameOrId(elasticBeanstalk,
                environmentNameOrId, false);
        // The existing tier is sent back unchanged. Update never changes the tier, even when it is
        // called from the create path.
        EnvironmentTier environmentTier = environmentDescription.tier();
        String environmentTierDisplayName = ElasticBeanstalk.createEnvironmentTierDisplayName(environmentTier);

        buildLogger.addBuildLogEntry(String.format("Updating environment '%s' as '%s' tier:", environmentNameOrId, environmentTierDisplayName)); //$NON-NLS-1$

        UpdateEnvironmentRequest.Builder updateEnvironmentRequestBuilder = UpdateEnvironmentRequest.builder();
        if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.environmentId(environmentNameOrId);
        } else {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.environmentName(environmentNameOrId);
        }
        // The tier is skipped when the description carries none, so a null never reaches the
        // builder.
        if (null != environmentTier) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.tier(environmentTier);
        }

        // Empty description and empty version label are simply left out, so the environment keeps
        // its current values for them.
        if (StringUtils.isNotEmpty(description)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.description(description);
        }
        if (StringUtils.isNotEmpty(versionLabel)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.versionLabel(versionLabel);
        }

        // Each branch needs both the matching source marker and a non-blank value. If none of them
        // matches, no source is sent and the log line below shows "null".
        String configurationSourceString = null;
        if (configurationSource.equals("configurationSourceNamedTemplate") && StringUtils.isNotBlank(templateName)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.templateName(templateName);
            configurationSourceString = templateName;
        } else if (configurationSource.equals("configurationSourcePlatformArn") && StringUtils.isNotBlank(platformArn)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.platformArn(platformArn);
            configurationSourceString = platformArn;
        } else if (configurationSource.equals("configurationSourceSolutionStack")
                && StringUtils.isNotBlank(solutionStackName)) {
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.solutionStackName(solutionStackName);
            configurationSourceString = solutionStackName;
        }
        buildLogger.addBuildLogEntry(String.format(USING_CONFIGURATION_SOURCE_LOG_ENTRY, configurationSourceString));

        // The settings text is extracted and parsed here. A JSON error thrown at this point
        // reaches execute's generic catch before any update request is sent.
        if (StringUtils.isNotEmpty(optionSettingsJson)) {
            optionSettingsJson = extractConfigSourceContent(optionSettingsJson);
            Collection<ConfigurationOptionSetting> optionSettings = ConfigurationOptionSettingCollection.fromJson(optionSettingsJson);
            updateEnvironmentRequestBuilder = updateEnvironmentRequestBuilder.optionSettings(optionSettings);
        }

        // The response's environment id, not the name the caller passed in, is used to re-read the
        // environment below.
        UpdateEnvironmentResponse updateEnvironmentResult = elasticBeanstalk.updateEnvironment(updateEnvironmentRequestBuilder.build());

        String requestId = updateEnvironmentResult.responseMetadata().requestId();

        EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionById(elasticBeanstalk,
                updateEnvironmentResult.environmentId(), false);
        // Example: with no label given and the environment on "v7", the health check expects "v7";
        // with "v8" given it expects "v8".
        String expectedVersionLabel = environment.versionLabel();
        if (StringUtils.isNotEmpty(versionLabel)) {
            expectedVersionLabel = versionLabel;
        }
        Set<String> processedEventIds = new HashSet<>();
        environment = waitForSingleTransitionCompletion(buildLogger, elasticBeanstalk, environment, EnvironmentStatus.READY, requestId,
                processedEventIds);
        waitForSingleHealthStatus(taskResultBuilder, buildLogger, elasticBeanstalk, environment, EnvironmentHealth.GREEN, expectedVersionLabel,
                waitForGreenHealthTimeout, verifyGreenHealthPeriod, requestId, processedEventIds);
    }

    /**
     * Sends one SwapEnvironmentCNAMEs request and then waits until both environments report Ready.
     * No health check follows, so after a successful call the result is not marked failed by this
     * method.
     */
    private void executeSwap(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String sourceEnvironmentNameOrId, String destinationEnvironmentNameOrId)
            throws InterruptedException {
        buildLogger.addBuildLogEntry(
                String.format("Swapping environment CNAMES for source '%s' and destination '%s':", sourceEnvironmentNameOrId, //$NON-NLS-1$
                        destinationEnvironmentNameOrId));

        // Source and destination are each checked separately, so an id on one side and a name on
        // the other are both accepted.
        SwapEnvironmentCnamEsRequest.Builder swapEnvironmentCNAMEsRequestBuilder = SwapEnvironmentCnamEsRequest.builder();
        if (ElasticBeanstalk.isEnvironmentId(sourceEnvironmentNameOrId)) {
            swapEnvironmentCNAMEsRequestBuilder = swapEnvironmentCNAMEsRequestBuilder.sourceEnvironmentId(sourceEnvironmentNameOrId);
        } else {
            swapEnvironmentCNAMEsRequestBuilder = swapEnvironmentCNAMEsRequestBuilder.sourceEnvironmentName(sourceEnvironmentNameOrId);
        }
        if (ElasticBeanstalk.isEnvironmentId(destinationEnvironmentNameOrId)) {
            swapEnvironmentCNAMEsRequestBuilder = swapEnvironmentCNAMEsRequestBuilder.destinationEnvironmentId(destinationEnvironmentNameOrId);
        } else {
            swapEnvironmentCNAMEsRequestBuilder = swapEnvironmentCNAMEsRequestBuilder.destinationEnvironmentName(destinationEnvironmentNameOrId);
        }

        SwapEnvironmentCnamEsResponse swapEnvironmentCNAMEsResponse = elasticBeanstalk
                .swapEnvironmentCNAMEs(swapEnvironmentCNAMEsRequestBuilder.build());

        String requestId = swapEnvironmentCNAMEsResponse.responseMetadata().requestId();

        // Both descriptions are read after the swap call, so the wait starts from the post-request
        // statuses.
        EnvironmentDescription sourceEnvironment = ElasticBeanstalk.getSingleEnvironmentDescriptionByNameOrId(elasticBeanstalk,
                sourceEnvironmentNameOrId, false);
        EnvironmentDescription destinationEnvironment = ElasticBeanstalk.getSingleEnvironmentDescriptionByNameOrId(elasticBeanstalk,
                destinationEnvironmentNameOrId, false);

        // The wait's result is not used here. Variables for the two environments are written
        // inside waitForSwapTransitionCompletion.
        Set<String> processedEventIds = new HashSet<>();
        waitForSwapTransitionCompletion(buildLogger, elasticBeanstalk, sourceEnvironment, destinationEnvironment, EnvironmentStatus.READY, requestId,
                processedEventIds);
    }

    /**
     * Sends TerminateEnvironment and waits for the Terminated status. There is no health step, and
     * the environment returned by the wait is not used further.
     */
    private void executeTerminate(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext,
            ElasticBeanstalkClient elasticBeanstalk, String environmentNameOrId, boolean terminateResources) throws InterruptedException {
        buildLogger.addBuildLogEntry(String.format("Terminating environment '%s':", environmentNameOrId));

        // terminateResources is passed through as given from the configuration map.
        TerminateEnvironmentRequest.Builder terminateEnvironmentRequestBuilder = TerminateEnvironmentRequest.builder()
                .terminateResources(terminateResources);
        if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
            terminateEnvironmentRequestBuilder = terminateEnvironmentRequestBuilder.environmentId(environmentNameOrId);
        } else {
            terminateEnvironmentRequestBuilder = terminateEnvironmentRequestBuilder.environmentName(environmentNameOrId);
        }
        TerminateEnvironmentResponse terminateEnvironmentResult = elasticBeanstalk.terminateEnvironment(terminateEnvironmentRequestBuilder.build());

        String requestId = terminateEnvironmentResult.responseMetadata().requestId();

        // The environment is read by the id from the terminate response. The wait below then
        // switches to including deleted environments, because the target is TERMINATED.
        EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionById(elasticBeanstalk,
                terminateEnvironmentResult.environmentId(), false);
        Set<String> processedEventIds = new HashSet<>();
        environment = waitForSingleTransitionCompletion(buildLogger, elasticBeanstalk, environment, EnvironmentStatus.TERMINATED, requestId,
                processedEventIds);
    }

    /**
     * Wraps one environment in a one-element collection for the general wait and returns its
     * refreshed description. With a single element, the order loss in Set.copyOf does not matter.
     */
    public EnvironmentDescription waitForSingleTransitionCompletion(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            final EnvironmentDescription environment, final EnvironmentStatus targetStatus, final String requestId,
            Set<String> processedEventIds) throws InterruptedException {
        Collection<EnvironmentDescription> environments = new LinkedHashSet<>();
        environments.add(environment);

        environments = waitForTransitionCompletion(buildLogger, elasticBeanstalk, environments, targetStatus, requestId, processedEventIds);

        // Safe to call next() here: the general wait only returns once every environment passed in
        // has completed, so the set has exactly one entry.
        return environments.iterator().next();
    }

    /**
     * Waits for both swap environments without the generic variable output. It then writes the
     * resource variables plus separate source and destination prefixes.
     */
    public Set<EnvironmentDescription> waitForSwapTransitionCompletion(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            final EnvironmentDescription sourceEnvironment, final EnvironmentDescription destinationEnvironment, final EnvironmentStatus targetStatus,
            final String requestId, Set<String> processedEventIds) throws InterruptedException {
        // Set.of throws IllegalArgumentException if the two descriptions are equal, and its
        // iteration order is unspecified. That is why the results are matched back by id below
        // instead of by position.
        Collection<EnvironmentDescription> transitionEnvironments = Set.of(sourceEnvironment, destinationEnvironment);

        Set<EnvironmentDescription> completedEnvironments = waitForTransitionCompletion(buildLogger, elasticBeanstalk, transitionEnvironments,
                targetStatus, requestId, processedEventIds, true);

        Map<String, EnvironmentDescription> completedById = new HashMap<>();
        completedEnvironments.forEach(environment -> completedById.put(environment.environmentId(), environment));
        // Looks up each refreshed description by the id of the original source and destination, so
        // each side keeps its role whatever order the set returned.
        describeSwapResources(buildLogger, completedById.get(sourceEnvironment.environmentId()), completedById.get(destinationEnvironment.environmentId()));

        return completedEnvironments;
    }

    /**
     * Convenience overload that also writes the generic resource variables when the wait ends.
     */
    public Set<EnvironmentDescription> waitForTransitionCompletion(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            final Collection<EnvironmentDescription> transitionEnvironments, final EnvironmentStatus targetStatus, final String requestId,
            Set<String> processedEventIds) throws InterruptedException {
        return waitForTransitionCompletion(buildLogger, elasticBeanstalk, transitionEnvironments, targetStatus, requestId, processedEventIds, false);
    }

    /**
     * Polls until every environment in the collection reports the target status. Each round first
     * logs new events for the request, then re-describes only the environments not yet completed,
     * then sleeps for the inherited interval. The loop has no upper bound of its own; it ends when
     * all environments match or a call throws.
     */
    public Set<EnvironmentDescription> waitForTransitionCompletion(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            final Collection<EnvironmentDescription> transitionEnvironments, final EnvironmentStatus targetStatus, final String requestId,
            Set<String> processedEventIds, boolean skipDescribeResources) throws InterruptedException {
        // Deleted environments are only included when waiting for TERMINATED. Otherwise a
        // terminated environment could no longer be found by the describe call.
        boolean includeDeleted = targetStatus.equals(EnvironmentStatus.TERMINATED);
        Map<String, String> currentStatuses = extractEnvironmentStatuses(transitionEnvironments);
        // Keeps the order in which environments reached the target. That order decides which one
        // describeResources later treats as "first".
        Map<String, EnvironmentDescription> completedEnvironments = new LinkedHashMap<>();

        logTransitionWaitStart(buildLogger, transitionEnvironments, targetStatus);

        boolean allTransitionsCompleted = false;
        while (!allTransitionsCompleted) {
            // Events are logged before the status check, so the last event of a transition is
            // printed before its completion line.
            logNewEvents(buildLogger, elasticBeanstalk, requestId, processedEventIds);
            allTransitionsCompleted = checkTransitionCompletion(buildLogger, elasticBeanstalk, transitionEnvironments, completedEnvironments,
                    currentStatuses, targetStatus, includeDeleted);
            // No sleep after the last check, so the method returns as soon as everything has
            // completed.
            if (!allTransitionsCompleted) {
                Thread.sleep(awaitTransitionInterval);
            }
        }

        if (!skipDescribeResources) {
            describeResources(buildLogger, completedEnvironments);
        }

        // Returns an unmodifiable copy without the completion order. Callers that need the order
        // already received it through describeResources.
        return Set.copyOf(completedEnvironments.values());
    }

    /**
     * Blocks on the health monitor for this environment id, passing the same interval, request id
     * and event-key set used during the transition wait. A false answer marks the task failed; the
     * method itself does not throw for it.
     */
    private void waitForSingleHealthStatus(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, ElasticBeanstalkClient elasticBeanstalk,
            EnvironmentDescription environment, EnvironmentHealth targetHealth, String versionLabel, Integer waitForGreenHealthTimeout,
            Integer verifyGreenHealthPeriod, String requestId, Set<String> processedEventIds) throws InterruptedException {
        ElasticBeanstalkEnvironmentHealthMonitor healthMonitor = new ElasticBeanstalkEnvironmentHealthMonitor(elasticBeanstalk,
                environment.environmentId(), awaitTransitionInterval);
        boolean sufficientTargetHealth = healthMonitor.awaitHealthStatus(targetHealth, versionLabel, waitForGreenHealthTimeout,
                verifyGreenHealthPeriod, buildLogger, requestId, processedEventIds);
        if (!sufficientTargetHealth) {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Maps each environment id to its status string as last known. A later duplicate id overwrites
     * the earlier one.
     */
    private Map<String, String> extractEnvironmentStatuses(Collection<EnvironmentDescription> environments) {
        Map<String, String> statuses = new HashMap<>(environments.size());
        for (EnvironmentDescription environment : environments) {
            statuses.put(environment.environmentId(), environment.statusAsString());
        }
        return statuses;
    }

    /**
     * Returns the input unchanged unless the helper classifies it as a CNAME. In that case it
     * returns the id of the first live environment whose CNAME matches, ignoring case, or null
     * after logging an error and marking the task failed.
     */
    private String tryLookupByCNAME(TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            String environmentNameOrId) {
        if (ElasticBeanstalk.isEnvironmentCNAME(environmentNameOrId)) {
            String cname = environmentNameOrId;
            // Cleared first so that "no match found" can be detected by a null check after the
            // loop.
            environmentNameOrId = null;

            buildLogger.addBuildLogEntry(String.format("Looking up environment id by CNAME '%s'", cname)); //$NON-NLS-1$

            // A single unfiltered describe call lists all live environments, because the lookup
            // needs the CNAME of each one to compare.
            DescribeEnvironmentsRequest describeEnvironmentsRequest = DescribeEnvironmentsRequest.builder().includeDeleted(Boolean.FALSE).build();
            DescribeEnvironmentsResponse describeEnvironmentsResult = elasticBeanstalk.describeEnvironments(describeEnvironmentsRequest);

            for (EnvironmentDescription environment : describeEnvironmentsResult.environments()) {
                // Environments without a CNAME are skipped. The first match wins and the loop
                // stops there.
                if (null != environment.cname() && environment.cname().equalsIgnoreCase(cname)) {
                    environmentNameOrId = environment.environmentId();

                    buildLogger.addBuildLogEntry(String.format("... found environment id '%s' for CNAME '%s'", environmentNameOrId, cname)); //$NON-NLS-1$
                    break;
                }
            }

            // Callers test the returned value with isNotBlank, so this null stops the action; the
            // failure is already recorded at this point.
            if (null == environmentNameOrId) {
                buildLogger.addErrorLogEntry(String.format("Failed looking up environment id by CNAME '%s'", cname)); //$NON-NLS-1$
                taskResultBuilder.failedWithError();
            }
            return environmentNameOrId;
        }

        return environmentNameOrId;
    }

    /**
     * Writes one start line per environment, with id, name, the status held in the description and
     * the target, before any polling happens.
     */
    private void logTransitionWaitStart(final BuildLogger buildLogger, final Collection<EnvironmentDescription> environments,
            final EnvironmentStatus targetStatus) {
        for (EnvironmentDescription environment : environments) {
            buildLogger.addBuildLogEntry(String.format("... waiting for status transition of environment '%s' ('%s') from '%s' to '%s'", //$NON-NLS-1$
                    environment.environmentId(), environment.environmentName(), environment.status(), targetStatus));
        }
    }

    /**
     * Pages through DescribeEvents for one request id, using nextToken until the service returns
     * none. Each page is reversed, so events listed newest first print in time order. An event is
     * printed only if its key is new to the shared set.
     */
    public static void logNewEvents(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk, final String requestId,
            final Set<String> processedEventIds) {
        String nextToken = null;
        do {
            DescribeEventsRequest describeEventsRequest = DescribeEventsRequest.builder().requestId(requestId)
                    .severity(MIN_EVENT_SEVERITY_LEVEL_TO_LOG).nextToken(nextToken).build();
            DescribeEventsResponse describeEventsResult = elasticBeanstalk.describeEvents(describeEventsRequest);
            nextToken = describeEventsResult.nextToken();

            // Copied into an ArrayList because the response list may not be modifiable, and
            // Collections.reverse needs to modify the list.
            List<EventDescription> events = new ArrayList<>(describeEventsResult.events());
            Collections.reverse(events);

            for (EventDescription event : events) {
                // The key joins environment name, event timestamp and message. Two events from the
                // same environment at the same instant with the same text are treated as one.
                String pseudoEventId = event.environmentName() + event.eventDate().toString() + event.message();
                // Set.add returns false for a key already present, so events repeated in later
                // polls are skipped.
                if (processedEventIds.add(pseudoEventId)) {
                    logSingleEvent(buildLogger, event);
                }
            }

        } while (null != nextToken);
    }

    /**
     * Line format, for example: "... 'env-a': <ISO time> [INFO] message text".
     */
    public static void logSingleEvent(final BuildLogger buildLogger, final EventDescription event) {
        buildLogger.addBuildLogEntry(
                "... '" + event.environmentName() + "': " + formatISODateTime(event.eventDate()) + " [" + event.severity() + "] " + event.message());
    }

    /**
     * Runs one polling round. Each environment not yet completed is re-described by application,
     * name and id; it counts as completed when its status string matches the target. Returns true
     * only once the completed map holds as many entries as the input collection.
     */
    private boolean checkTransitionCompletion(final BuildLogger buildLogger, final ElasticBeanstalkClient elasticBeanstalk,
            final Collection<EnvironmentDescription> environments, final Map<String, EnvironmentDescription> completedEnvironments,
            final Map<String, String> lastStatuses, final EnvironmentStatus targetStatus, final boolean includeDeleted) {
        for (EnvironmentDescription environment : environments) {
            String environmentId = environment.environmentId();
            // Completed environments are not described again, so later rounds make fewer calls.
            boolean isCompleted = completedEnvironments.containsKey(environmentId);

            if (!isCompleted) {
                String lastStatus = lastStatuses.get(environment.environmentId());

                // Passes includeDeleted through, so only the TERMINATED wait can find environments
                // that are already deleted.
                EnvironmentDescription currentEnvironment = ElasticBeanstalk.getSingleEnvironmentDescription(elasticBeanstalk,
                        environment.applicationName(), environment.environmentName(), environment.environmentId(), null, includeDeleted);

                String currentStatus = currentEnvironment.statusAsString();
                // The status map is kept up to date here, but completion is decided only by the
                // comparison below.
                if (!currentStatus.equals(lastStatus)) {
                    lastStatuses.put(environmentId, currentStatus);
                }

                // For example, READY completes on the status "Ready", and TERMINATED completes on
                // "Terminated".
                isCompleted = isTransitionCompleted(targetStatus, currentStatus);
                if (isCompleted) {
                    // Stored under the id of the fresh description. Because the map keeps
                    // insertion order, this records the order in which environments completed.
                    completedEnvironments.put(currentEnvironment.environmentId(), currentEnvironment);
                    buildLogger.addBuildLogEntry(String.format("Transition of environment '%s' ('%s') completed with status '%s'", //$NON-NLS-1$
                            environment.environmentId(), environment.environmentName(), currentStatus));
                }
            }
        }
        // Size equality assumes distinct ids; the map is keyed by id, and each input environment
        // adds at most one entry.
        return environments.size() == completedEnvironments.size();
    }

    /**
     * Compares the SDK enum's string form with the raw status string from the service. The match
     * is exact and case sensitive.
     */
    private boolean isTransitionCompleted(final EnvironmentStatus targetStatus, final String currentStatus) {
        return targetStatus.toString().equals(currentStatus);
    }

    /**
     * Non-swap path: writes the list variable, the per-id variables and the first-resource
     * variables.
     */
    private void describeResources(final BuildLogger buildLogger, Map<String, EnvironmentDescription> completedEnvironments) {
        describeResources(buildLogger, completedEnvironments, false);
    }

    /**
     * Writes the ';'-joined id list and one block of variables per environment id. Unless told to
     * skip, it also copies the first completed environment's values under the "first." prefix.
     */
    private void describeResources(final BuildLogger buildLogger, Map<String, EnvironmentDescription> completedEnvironments,
            boolean skipFirstResourceDescription) {
        buildLogger.addBuildLogEntry(
                String.format("Creating common variables for %s resources affected by task:", String.valueOf(completedEnvironments.size()))); //$NON-NLS-1$
        // Joined in completion order, for example "e-2;e-1" if e-2 reached the target first.
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(completedEnvironments.keySet(), ";")); //$NON-NLS-1$

        for (EnvironmentDescription environment : completedEnvironments.values()) {
            String variablePrefixEnvironment = VARIABLE_PREFIX_RESOURCES.concat(environment.environmentId()).concat("."); //$NON-NLS-1$
            describeSingleResource(buildLogger, environment, variablePrefixEnvironment);
        }

        // Skipped when the map is empty, so next() below is never called on an empty map.
        if (!completedEnvironments.isEmpty() && !skipFirstResourceDescription) {
            EnvironmentDescription firstEnvironment = completedEnvironments.values().iterator().next();

            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:")); //$NON-NLS-1$
            describeSingleResource(buildLogger, firstEnvironment, VARIABLE_FIRST_RESOURCE);
        }
    }

    /**
     * Orders the map source first, then destination, and suppresses "first." because the swap
     * publishes explicit source. and destination. variables instead.
     */
    private void describeSwapResources(final BuildLogger buildLogger, EnvironmentDescription sourceEnvironment,
            EnvironmentDescription destinationEnvironment) {
        Map<String, EnvironmentDescription> completedEnvironments = new LinkedHashMap<>();
        completedEnvironments.put(sourceEnvironment.environmentId(), sourceEnvironment);
        completedEnvironments.put(destinationEnvironment.environmentId(), destinationEnvironment);

        describeResources(buildLogger, completedEnvironments, true);

        buildLogger.addBuildLogEntry(String.format("Creating common variables for source and destination resources affected by task:")); //$NON-NLS-1$
        // The same values are written a second time under the role prefixes, so later tasks can
        // address them by role instead of by id.
        describeSingleResource(buildLogger, sourceEnvironment, VARIABLE_SOURCE_RESOURCE);
        describeSingleResource(buildLogger, destinationEnvironment, VARIABLE_DESTINATION_RESOURCE);
    }

    /**
     * Builds a map of fifteen fields from the description, each keyed by the given prefix plus a
     * fixed suffix, and passes it to createAndLogVariables in insertion order. Fields the
     * description lacks go in as null values.
     */
    private void describeSingleResource(final BuildLogger buildLogger, EnvironmentDescription environment, String variablePrefixEnvironment) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for environment '%s' with environmentId '%s':", //$NON-NLS-1$
                environment.environmentName(), environment.environmentId()));

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefixEnvironment.concat("ApplicationName"), environment.applicationName()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("CNAME"), environment.cname()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("DateCreated"), formatISODateTime(environment.dateCreated())); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("DateUpdated"), formatISODateTime(environment.dateUpdated())); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("Description"), environment.description()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("EndpointURL"), environment.endpointURL()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("EnvironmentId"), environment.environmentId()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("EnvironmentName"), environment.environmentName()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("Health"), environment.healthAsString()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("HealthStatus"), environment.healthStatusAsString()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("PlatformArn"), environment.platformArn()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("SolutionStackName"), environment.solutionStackName()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("Status"), environment.statusAsString()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("TemplateName"), environment.templateName()); //$NON-NLS-1$
        entries.put(variablePrefixEnvironment.concat("VersionLabel"), environment.versionLabel()); //$NON-NLS-1$

        createAndLogVariables(buildLogger, entries);
    }
}
