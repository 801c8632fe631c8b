/*
 * Runs one CodeDeploy action for a Bamboo task. It builds a CodeDeploy client from the supplied
 * credentials, client configuration and region, then picks a branch by the resource action: create
 * a deployment, register an application revision ("Prepare"), or stop a deployment. Create and
 * Prepare both first build a revision location (S3 or GitHub) from the configuration map. Create
 * and Stop then block on a status monitor until the deployment reaches a target status, and
 * publish the deployment's details as build variables through helpers inherited from AWSTask.
 * Exceptions are logged and mark the result failed, and a client that was built is closed before
 * the result is returned.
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

import net.brataro.atlassian.bamboo.taws.aws.CodeDeploy;
import net.brataro.atlassian.bamboo.taws.aws.CodeDeployDeploymentStatusMonitor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codedeploy.CodeDeployClient;
import software.amazon.awssdk.services.codedeploy.CodeDeployClientBuilder;
import software.amazon.awssdk.services.codedeploy.model.CreateDeploymentRequest;
import software.amazon.awssdk.services.codedeploy.model.CreateDeploymentResponse;
import software.amazon.awssdk.services.codedeploy.model.DeploymentInfo;
import software.amazon.awssdk.services.codedeploy.model.DeploymentStatus;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentRequest;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentResponse;
import software.amazon.awssdk.services.codedeploy.model.GitHubLocation;
import software.amazon.awssdk.services.codedeploy.model.RegisterApplicationRevisionRequest;
import software.amazon.awssdk.services.codedeploy.model.RevisionLocation;
import software.amazon.awssdk.services.codedeploy.model.RevisionLocationType;
import software.amazon.awssdk.services.codedeploy.model.S3Location;
import software.amazon.awssdk.services.codedeploy.model.StopDeploymentRequest;
import software.amazon.awssdk.services.codedeploy.model.StopDeploymentResponse;

/**
 * Task body invoked by AWSTask with the credentials, client settings, region and action already
 * resolved; this class only adds the CodeDeploy-specific calls and the variable names they
 * publish.
 */
public class CodeDeployDeploymentTask extends AWSTask {

    /**
     * All published variable names share this prefix, so with the constants below the names look
     * like "codedeploy.deployment.resources", "codedeploy.deployment.first.Status" or
     * "codedeploy.deployment.resources.<deploymentId>.Status".
     */
    private static final String VARIABLE_PREFIX_TASK = "codedeploy.deployment.";
    /**
     * Prefix for the copy of the deployment details that describeSingleResource writes when
     * isFirstResource is true.
     */
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Single variable holding the id of the deployment the task acted on, written by
     * describeResources.
     */
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Per-deployment prefix; describeSingleResource appends the deployment id and a dot, so each
     * deployment's keys stay apart.
     */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";

    public CodeDeployDeploymentTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Fails the result instead of throwing for the SDK and other exceptions it catches, so the
     * caller always gets a built TaskResult back; a success result holds only if no step called
     * failedWithError.
     */
    @Override
    @NotNull
    public TaskResult execute(TaskResultBuilder taskResultBuilder,
                              ConfigurationMap configurationMap,
                              BuildLogger buildLogger,
                              CommonTaskContext taskContext,
                              AwsCredentialsProvider credentialsProvider,
                              ClientOverrideConfiguration clientConfiguration,
                              Region region,
                              String resourceAction) throws TaskException, AwsServiceException , SdkException {
        // Starts as null so the finally block can tell whether the builder got far enough to
        // produce a client that needs closing.
        CodeDeployClient amazonCodeDeploy = null;
        try {

            CodeDeployClientBuilder codeDeployClientBuilder =
                    CodeDeployClient.builder()
                            .credentialsProvider(credentialsProvider)
                            .overrideConfiguration(clientConfiguration)
                            .region(region);

            amazonCodeDeploy = codeDeployClientBuilder.build();

            // Create and Prepare share the application name, description and revision location, so
            // these are read once before branching. An unsupported revision type throws here,
            // before any request is sent.
            if ("Create".equals(resourceAction) || "Prepare".equals(resourceAction)) {
                String applicationName = configurationMap.get("applicationName");
                String description = configurationMap.get("description");
                RevisionLocation revisionLocation = createRevisionLocation(configurationMap);

                if ("Create".equals(resourceAction)) {
                    String deploymentConfigName = configurationMap.get("deploymentConfigName");
                    String deploymentGroupName = configurationMap.get("deploymentGroupName");
                    // Only Create reads the deployment config, group and stop-failure flag,
                    // because a revision registration request has no such fields.
                    Boolean ignoreApplicationStopFailures = configurationMap.getAsBoolean("ignoreApplicationStopFailures");

                    executeCreate(taskResultBuilder
                            , buildLogger
                            , taskContext
                            , amazonCodeDeploy
                            , applicationName
                            , deploymentConfigName
                            , deploymentGroupName
                            , description
                            , ignoreApplicationStopFailures
                            , revisionLocation);
                } else if ("Prepare".equals(resourceAction)) {
                    executeRegister(taskResultBuilder
                            , buildLogger
                            , taskContext
                            , amazonCodeDeploy
                            , applicationName
                            , description
                            , revisionLocation);
                } else {
                    buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                    taskResultBuilder.failedWithError();
                }

            } else if ("Stop".equals(resourceAction)) {
                // Stop needs only the deployment id; no revision location is built, so revision
                // settings are ignored for this action.
                String deploymentId = configurationMap.get("deploymentId");
                executeStop(taskResultBuilder, buildLogger, taskContext, amazonCodeDeploy, deploymentId);
            } else {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // Caught ahead of SdkException, which is its superclass; placing it later would route
            // service rejections to the generic communication message.
            buildLogger.addErrorLogEntry("CodeDeploy request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Catches everything else, including the IllegalArgumentException for an unsupported
            // revision type and any runtime failure from reading a missing configuration value.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        } finally {
            // Runs on success and on every caught failure, so the client's resources are released
            // even after a failed request.
            if (amazonCodeDeploy != null) {
                amazonCodeDeploy.close();
            }
        }
        // Any earlier failedWithError call has already set the builder's state, so building here
        // yields the failed or successful result.
        return taskResultBuilder.build();
    }

    /**
     * Chooses S3 or GitHub by comparing the configured string with the SDK enum's wire value, for
     * example "S3" or "GitHub". Any other value, including an empty one, throws
     * IllegalArgumentException, which execute logs as a failure.
     */
    private RevisionLocation createRevisionLocation(ConfigurationMap configurationMap) {
        RevisionLocation.Builder revisionLocationBuilder = RevisionLocation.builder();

        String revisionLocationType = configurationMap.get("revisionLocationType");
        if (revisionLocationType.equals(RevisionLocationType.S3.toString())) {
            revisionLocationBuilder = revisionLocationBuilder.s3Location(createS3Location(configurationMap));
        } else if (revisionLocationType.equals(RevisionLocationType.GIT_HUB.toString())) {
            revisionLocationBuilder = revisionLocationBuilder.gitHubLocation(createGitHubLocation(configurationMap));
        } else {
            throw new IllegalArgumentException("Unsupported revision location type: " + revisionLocationType);
        }

        // The revision type is set from the same configured string that selected the location
        // builder, so the type always matches the location that was filled in.
        revisionLocationBuilder = revisionLocationBuilder.revisionType(revisionLocationType);

        return revisionLocationBuilder.build();
    }

    /**
     * Each S3 field is set only when it is non-blank, so empty form fields are left out of the
     * request instead of being sent as empty strings.
     */
    private S3Location createS3Location(ConfigurationMap configurationMap) {
        String s3LocationBucket = configurationMap.get("s3LocationBucket");
        String s3LocationBundleType = configurationMap.get("s3LocationBundleType");
        String s3LocationBundleETag = configurationMap.get("s3LocationBundleETag");
        String s3LocationKey = configurationMap.get("s3LocationKey");
        String s3LocationVersion = configurationMap.get("s3LocationVersion");

        S3Location.Builder s3LocationBuilder = S3Location.builder();
        if (StringUtils.isNotBlank(s3LocationBucket)) {
            s3LocationBuilder = s3LocationBuilder.bucket(s3LocationBucket);
        }
        if (StringUtils.isNotBlank(s3LocationBundleType)) {
            // The stored bundle type is passed through
            // CodeDeploy.ensureS3LocationBundleTypeSdkV1NameToSdkV2ValueConversion before it is
            // set on the builder.
            s3LocationBuilder = s3LocationBuilder.bundleType(CodeDeploy.ensureS3LocationBundleTypeSdkV1NameToSdkV2ValueConversion(s3LocationBundleType));
        }
        if (StringUtils.isNotBlank(s3LocationBundleETag)) {
            s3LocationBuilder = s3LocationBuilder.eTag(s3LocationBundleETag);
        }
        if (StringUtils.isNotBlank(s3LocationKey)) {
            s3LocationBuilder = s3LocationBuilder.key(s3LocationKey);
        }
        if (StringUtils.isNotBlank(s3LocationVersion)) {
            s3LocationBuilder = s3LocationBuilder.version(s3LocationVersion);
        }

        return s3LocationBuilder.build();
    }

    /**
     * Like the S3 case, commit id and repository are each added only when non-blank.
     */
    private GitHubLocation createGitHubLocation(ConfigurationMap configurationMap) {
        String gitHubLocationCommitId = configurationMap.get("gitHubLocationCommitId");
        String gitHubLocationRepository = configurationMap.get("gitHubLocationRepository");

        GitHubLocation.Builder gitHubLocationBuilder = GitHubLocation.builder();
        if (StringUtils.isNotBlank(gitHubLocationCommitId)) {
            gitHubLocationBuilder = gitHubLocationBuilder.commitId(gitHubLocationCommitId);
        }
        if (StringUtils.isNotBlank(gitHubLocationRepository)) {
            gitHubLocationBuilder = gitHubLocationBuilder.repository(gitHubLocationRepository);
        }

        return gitHubLocationBuilder.build();
    }

    /**
     * Creates the deployment, blocks until it reaches SUCCEEDED, then publishes its details.
     * Deployment config, group and description are optional and are added only when non-blank. The
     * flag is passed through as read from the configuration.
     */
    private void executeCreate(TaskResultBuilder taskResultBuilder,
                               BuildLogger buildLogger,
                               CommonTaskContext taskContext,
                               CodeDeployClient amazonCodeDeploy,
                               String applicationName,
                               String deploymentConfigName,
                               String deploymentGroupName,
                               String description,
                               Boolean ignoreApplicationStopFailures,
                               RevisionLocation revisionLocation) {
        buildLogger.addBuildLogEntry(
                String.format("Creating '%s' deployment for application '%s':", revisionLocation.revisionType(), applicationName));

        CreateDeploymentRequest.Builder createDeploymentRequestBuilder =
                CreateDeploymentRequest.builder()
                        .applicationName(applicationName)
                        .ignoreApplicationStopFailures(ignoreApplicationStopFailures)
                        .revision(revisionLocation);

        if (StringUtils.isNotBlank(deploymentConfigName)) {
            createDeploymentRequestBuilder = createDeploymentRequestBuilder.deploymentConfigName(deploymentConfigName);
        }
        if (StringUtils.isNotBlank(deploymentGroupName)) {
            createDeploymentRequestBuilder = createDeploymentRequestBuilder.deploymentGroupName(deploymentGroupName);
        }
        if (StringUtils.isNotBlank(description)) {
            createDeploymentRequestBuilder = createDeploymentRequestBuilder.description(description);
        }

        // The deployment id from this response drives both the status wait and the variable export
        // that follow.
        CreateDeploymentResponse createDeploymentResult = amazonCodeDeploy.createDeployment(createDeploymentRequestBuilder.build());
        String deploymentId = createDeploymentResult.deploymentId();
        buildLogger.addBuildLogEntry(String.format("... deployment created with id '%s'", deploymentId));

        // A failed wait only marks the result failed and does not throw. The variables below are
        // still written, with the status the deployment actually reached.
        waitForTransitionCompletion(taskResultBuilder, buildLogger, amazonCodeDeploy, deploymentId, DeploymentStatus.SUCCEEDED);
        describeResources(buildLogger, amazonCodeDeploy, deploymentId);
    }

    /**
     * Only registers the revision with the application: no deployment is started, nothing is
     * awaited and no variables are published.
     */
    private void executeRegister(TaskResultBuilder taskResultBuilder,
                                 BuildLogger buildLogger,
                                 CommonTaskContext taskContext,
                                 CodeDeployClient amazonCodeDeploy,
                                 String applicationName,
                                 String description,
                                 RevisionLocation revisionLocation) {
        buildLogger.addBuildLogEntry(
                String.format("Registering '%s' revision for application '%s':", revisionLocation.revisionType(), applicationName));

        RegisterApplicationRevisionRequest.Builder registerApplicationRevisionRequestBuilder =
                RegisterApplicationRevisionRequest.builder()
                        .applicationName(applicationName)
                        .revision(revisionLocation);

        if (StringUtils.isNotBlank(description)) {
            registerApplicationRevisionRequestBuilder =
                    registerApplicationRevisionRequestBuilder.description(description);
        }

        amazonCodeDeploy.registerApplicationRevision(registerApplicationRevisionRequestBuilder.build());
        buildLogger.addBuildLogEntry(String.format("... revision registered"));
    }

    /**
     * Sends the stop request, logs the status it returns, then waits for STOPPED and publishes the
     * deployment's details the same way as executeCreate.
     */
    private void executeStop(TaskResultBuilder taskResultBuilder, BuildLogger buildLogger, CommonTaskContext taskContext, CodeDeployClient amazonCodeDeploy, String deploymentId) {
        buildLogger.addBuildLogEntry(String.format("Stopping deployment with id '%s':", deploymentId));

        StopDeploymentRequest stopDeploymentRequest = StopDeploymentRequest.builder().deploymentId(deploymentId).build();
        StopDeploymentResponse stopDeploymentResult = amazonCodeDeploy.stopDeployment(stopDeploymentRequest);
        // The string form is logged so that a status value the SDK enum doesn't know still prints
        // as returned.
        String status = stopDeploymentResult.statusAsString();
        buildLogger.addBuildLogEntry(String.format("... stop deployment request resulted in status '%s'", status));

        waitForTransitionCompletion(taskResultBuilder, buildLogger, amazonCodeDeploy, deploymentId, DeploymentStatus.STOPPED);
        describeResources(buildLogger, amazonCodeDeploy, deploymentId);
    }

    /**
     * Polls through CodeDeployDeploymentStatusMonitor at the inherited awaitTransitionInterval. A
     * false return marks the task failed, but control still returns normally to the caller.
     */
    private void waitForTransitionCompletion(TaskResultBuilder taskResultBuilder,
                                             BuildLogger buildLogger,
                                             CodeDeployClient amazonCodeDeploy,
                                             String deploymentId,
                                             DeploymentStatus targetStatus) {
        CodeDeployDeploymentStatusMonitor statusMonitor = new CodeDeployDeploymentStatusMonitor(amazonCodeDeploy, deploymentId, this.awaitTransitionInterval);
        boolean reachedTargetStatus = statusMonitor.awaitTargetStatus(targetStatus, buildLogger);
        if (!reachedTargetStatus) {
            taskResultBuilder.failedWithError();
        }
    }

    /**
     * Writes the resources variable, then fetches the deployment once and publishes the same
     * details twice, under the per-deployment prefix and the "first" prefix. For id d-1 this
     * gives, for example, codedeploy.deployment.resources.d-1.Status and
     * codedeploy.deployment.first.Status.
     */
    private void describeResources(BuildLogger buildLogger, CodeDeployClient amazonCodeDeploy, String deploymentId) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for deployment '%s':", deploymentId));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, deploymentId);

        GetDeploymentRequest getDeploymentRequest = GetDeploymentRequest.builder().deploymentId(deploymentId).build();
        GetDeploymentResponse getDeploymentResult = amazonCodeDeploy.getDeployment(getDeploymentRequest);
        DeploymentInfo deploymentInfo = getDeploymentResult.deploymentInfo();

        // The per-deployment set is written before the "first" set, matching the log headings
        // printed around these calls.
        describeSingleResource(buildLogger, amazonCodeDeploy, deploymentInfo, false);

        buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
        describeSingleResource(buildLogger, amazonCodeDeploy, deploymentInfo, true);
    }

    /**
     * Builds the variable map for one deployment under the chosen prefix. LinkedHashMap keeps
     * insertion order, so createAndLogVariables sees the keys in the order listed here.
     */
    private void describeSingleResource(BuildLogger buildLogger, CodeDeployClient amazonCodeDeploy, DeploymentInfo deploymentInfo, boolean isFirstResource) {
        String variablePrefixDeployment = (isFirstResource) ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(deploymentInfo.deploymentId()).concat(".");

        Map<String, String> entries = new LinkedHashMap<>();

        // These seven keys are added unconditionally; the optional values below are added only
        // when present, so their keys are missing rather than set for a deployment that lacks
        // them.
        entries.put(variablePrefixDeployment.concat("ApplicationName"), deploymentInfo.applicationName());
        entries.put(variablePrefixDeployment.concat("Creator"), deploymentInfo.creatorAsString());
        entries.put(variablePrefixDeployment.concat("DeploymentConfigName"), deploymentInfo.deploymentConfigName());
        entries.put(variablePrefixDeployment.concat("DeploymentGroupName"), deploymentInfo.deploymentGroupName());
        entries.put(variablePrefixDeployment.concat("DeploymentId"), deploymentInfo.deploymentId());
        entries.put(variablePrefixDeployment.concat("Description"), deploymentInfo.description());
        entries.put(variablePrefixDeployment.concat("Status"), deploymentInfo.statusAsString());
        if (null != deploymentInfo.deploymentOverview()) {
            // The overview object is turned into a single string by
            // CodeDeploy.formatDeploymentOverview before being stored.
            String deploymentOverview = CodeDeploy.formatDeploymentOverview(deploymentInfo.deploymentOverview());
            entries.put(variablePrefixDeployment.concat("DeploymentOverview"), deploymentOverview);
        }
        if (null != deploymentInfo.errorInformation()) {
            entries.put(variablePrefixDeployment.concat("ErrorInformation"), deploymentInfo.errorInformation().toString());
        }
        if (null != deploymentInfo.startTime()) {
            // Timestamps are SDK Instant values, so toString gives ISO-8601 text such as
            // 2020-01-02T03:04:05Z.
            entries.put(variablePrefixDeployment.concat("StartTime"), deploymentInfo.startTime().toString());
        }
        if (null != deploymentInfo.createTime()) {
            entries.put(variablePrefixDeployment.concat("CreateTime"), deploymentInfo.createTime().toString());
        }
        if (null != deploymentInfo.completeTime()) {
            entries.put(variablePrefixDeployment.concat("CompleteTime"), deploymentInfo.completeTime().toString());
        }

        // Hands the whole ordered map to the inherited helper, which creates and logs each
        // variable.
        createAndLogVariables(buildLogger, entries);
    }
}
