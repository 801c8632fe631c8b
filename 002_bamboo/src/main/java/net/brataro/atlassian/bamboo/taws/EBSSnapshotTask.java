package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.aws.DescribeSnapshotsResultHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.ExponentialRetryRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfiguration;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfigurationImpl;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.CreateSnapshotResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Snapshot;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.Volume;

/**
 * Bamboo task to back up Amazon EBS volumes via snapshots.
 */
public class EBSSnapshotTask extends AWSBackupTask
{
    /** Prefix for task-variables. */
    private static final String VARIABLE_PREFIX_TASK      = "ec2.snapshot.";
    /** Variable to access first affected resource. */
    private static final String VARIABLE_FIRST_RESOURCE   = VARIABLE_PREFIX_TASK + "first.";
    /** Variable to access affected resources. */
    private static final String VARIABLE_RESOURCES        = VARIABLE_PREFIX_TASK + "resources";
    /** Prefix for resource-variables. */
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_PREFIX_TASK + "resources.";
    /** Prefix for legacy task-variables. */
    @Deprecated
    private static final String VARIABLE_PREFIX_LEGACY    = "custom.aws." + "ec2" + ".snapshots.";
    /** Variable to access affected resources (legacy). */
    @Deprecated
    private static final String VARIABLE_RESOURCES_LEGACY = VARIABLE_PREFIX_LEGACY + "resources";
    /** Fixed descriptions prefix for backup snapshot creation. */
    private static final String CREATED_BY_BAMBOO_EBS_SNAPSHOT_TASK_SIGNATURE = "Created by Bamboo EBS Snapshot Task from ";
    /** A set containing the state which indicates snapshot, transitioned to in-progress. */
    private static final Set<String> SNAPSHOT_STATE_IN_PROGRESS_SET =
        ImmutableSet.<String>builder()
                    .add("pending")
                    .build();

    /** A set containing the states which indicate snapshot, transitioned to complete. */
    private static final Set<String> SNAPSHOT_STATE_COMPLETE_SET =
        ImmutableSet.<String>builder()
                    .add("completed", "error")
                    .build();

    /** A set containing the states which indicate successful build task completion. */
    private static final Set<String> BAMBOO_SUCCESS_SET =
        ImmutableSet.<String>builder()
                    .add("completed")
                    .build();

    /** A set containing the states which indicate failed build task completion. */
    private static final Set<String> BAMBOO_FAILED_SET =
        ImmutableSet.<String>builder()
                    .addAll(SNAPSHOT_STATE_IN_PROGRESS_SET)
                    .add("error")
                    .build();

    /**
     * Constructs the {@link EBSSnapshotTask}.
     * 
     * @param customVariableContext
     *            custom variable context
     * @param i18nBeanFactory
     *            i18n bean factory
     */
    public EBSSnapshotTask(final CustomVariableContext customVariableContext, final I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    public @NotNull TaskResult execute(
            final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final CommonTaskContext taskContext, final AwsCredentialsProvider credentialsProvider, final ClientOverrideConfiguration clientConfiguration, final Region region,
            final String resourceAction)
                    throws TaskException, AwsServiceException, SdkException {

        try (final Ec2Client ec2 = Ec2Client.builder().credentialsProvider(credentialsProvider).overrideConfiguration(clientConfiguration).region(region).build())
        {

            List<Volume> extractedVolumes = null;
            List<Snapshot> extractedSnapshots = null;
            boolean resourceListIsEmpty = false;

            //
            // Attempt to extract volumes or snapshots
            //
            if ("DeleteStandard".equals(resourceAction)) {
                if (!hasSnapshotIdOrFilter(configurationMap)) {
                    buildLogger.addErrorLogEntry("Unexpected error: Neither resource ID nor resource filter found. "
                            + "Please recheck your task configuration and contact support if the error persists.");
                    taskResultBuilder.failedWithError();
                    return taskResultBuilder.build();
                }
                extractedSnapshots = getFilteredSnapshots(configurationMap, buildLogger, ec2);
                resourceListIsEmpty = extractedSnapshots.isEmpty();
            }
            else {
                if (!hasVolumeIdOrFilter(configurationMap)) {
                    buildLogger.addErrorLogEntry("Unexpected error: Neither resource ID nor resource filter found. "
                            + "Please recheck your task configuration and contact support if the error persists.");
                    taskResultBuilder.failedWithError();
                    return taskResultBuilder.build();
                }
                extractedVolumes = getFilteredVolumes(configurationMap, buildLogger, ec2);
                resourceListIsEmpty = extractedVolumes.isEmpty();
            }

            //
            // Perform action if extracted volumes/snapshots list is not empty
            //
            if (resourceListIsEmpty) {
                final boolean ignoreEmptyResourceFilterResult = getIgnoreEmptyResourceFilterResult(configurationMap);
                if (ignoreEmptyResourceFilterResult) {
                    buildLogger.addBuildLogEntry(getEmptyResourceFilterResultSucceedMessage());
                }
                else {
                    buildLogger.addErrorLogEntry(getEmptyResourceFilterResultFailMessage());
                    taskResultBuilder.failedWithError();
                }
            }
            else {
                final String backupSet =
                    configurationMap.get("backupSet");
                final long backupRetention = configurationMap
                        .getAsLong("backupRetention");


                if ("CreateStandard".equals(resourceAction)) {
                    final String description =
                        configurationMap.get("snapshotDescription");
                    final String snapshotTags =
                        configurationMap.get("snapshotTags");
                    final Multiset<String> actionResult = createStandardSnapshots(extractedVolumes, description,
                            snapshotTags, ec2,
                            buildLogger);
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);
                }
                else if ("DeleteStandard".equals(resourceAction)) {
                    deleteStandardSnapshots(extractedSnapshots, ec2, buildLogger);
                    taskResultBuilder.success();
                }
                else if ("Create".equals(resourceAction)) {
                    final Multiset<String> actionResult =
                        createBackupSnapshots(extractedVolumes, backupSet, ec2, buildLogger);
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);
                }
                else if ("Delete".equals(resourceAction)) {
                    deleteBackupSnapshots(extractedVolumes, backupSet, backupRetention, ec2, buildLogger);
                    taskResultBuilder.success();
                }
                else if ("Backup".equals(resourceAction)) {
                    final Multiset<String> actionResult =
                        createBackupSnapshots(extractedVolumes, backupSet, ec2, buildLogger);
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);
                    if (TaskState.SUCCESS == taskResultBuilder.getTaskState()) {
                        deleteBackupSnapshots(extractedVolumes, backupSet, backupRetention, ec2, buildLogger);
                        taskResultBuilder.success();
                    }
                }
                else {
                    buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s",
                            resourceAction));
                    taskResultBuilder.failedWithError();
                }
            }

        }
        catch (final AwsServiceException ase)
        {
            buildLogger.addErrorLogEntry("Snapshot request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch (final SdkException ace)
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch (final InterruptedException ie)
        {
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        }
        catch (final Exception e)
        {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        return taskResultBuilder.build();
    } // execute(...)

    /**
     * Returns a list of volumes, as specified in the Bamboo task configuration.
     * @param configurationMap Bamboo task configuration map.
     * @param buildLogger Bamboo logger for build and error log messages.
     * @param ec2 Amazon EC2 client instance to perform volume description.
     * @return a list of volumes.
     * @throws AwsServiceException thrown if AWS rejects a request.
     * @throws SdkException thrown if communication between client and AWS fails.
     */
    private List<Volume> getFilteredVolumes(
            final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final Ec2Client ec2)
                    throws AwsServiceException, SdkException {
        // Create filter for volume-matching
        final List<Filter> volumeFilters = createVolumeFilters(configurationMap);
        final List<String> volumeIds = extractVolumeIds(configurationMap);

        final List<Volume> extractedVolumes = EC2.describeFilteredVolumes(volumeFilters, volumeIds, ec2);

        buildLogger.addBuildLogEntry(String.format("Found '%s' volumes matching the filter criteria",
                String.valueOf(extractedVolumes.size())));

        return extractedVolumes;
    }

    /**
     * Creates a list of filters for locating volumes.
     * @param configurationMap Bamboo task configuration map.
     * @return A list of filters, parsed from the provided task configuration.
     */
    private List<Filter> createVolumeFilters(final ConfigurationMap configurationMap) {
        final List<Filter> volumeFilters = new ArrayList<Filter>();

        String filterJson = configurationMap.get("filterJson");
        if (!StringUtils.isBlank(filterJson)) {
            filterJson = extractConfigSourceContent(filterJson);
            final List<Filter> parsedFilter = EC2.parseFilterJson(filterJson);
            volumeFilters.addAll(parsedFilter);
        }

        return volumeFilters;
    }

    /**
     * Extracts volume IDs from the task configuration.
     * @return A list of volume IDs.
     */
    private List<String> extractVolumeIds(final ConfigurationMap configurationMap) {
        final String volumeIdCsv = configurationMap.get("resourceId");
        return EC2.extractResourceIdsFromCsv(volumeIdCsv);
    }

    /**
     * Returns a list of snapshots, as specified in the Bamboo task configuration.
     * @param configurationMap Bamboo task configuration map.
     * @param buildLogger Bamboo logger for build and error log messages.
     * @param ec2 Amazon EC2 client instance to perform snapshot description.
     * @return A list of snapshots.
     * @throws AwsServiceException thrown if AWS rejects a request.
     * @throws SdkException thrown if communication between client and AWS fails.
     */
    private List<Snapshot> getFilteredSnapshots(
            final ConfigurationMap configurationMap,
            final BuildLogger buildLogger, final Ec2Client ec2)
            throws AwsServiceException, SdkException {
        // Create filter for snapshot-matching
        final List<Filter> snapshotFilters = createSnapshotFilters(configurationMap);
        final List<String> snapshotIds = extractSnapshotIds(configurationMap);

        final List<Snapshot> extractedSnapshots = EC2.describeFilteredSnapshots(snapshotFilters, snapshotIds, ec2);

        buildLogger.addBuildLogEntry(String.format("Found '%s' snapshots matching the filter criteria",
                String.valueOf(extractedSnapshots.size())));

        return extractedSnapshots;
    }

    /**
     * Creates a list of filters for locating snapshots.
     * @param configurationMap Bamboo task configuration map.
     * @return A list of filters, parsed from the provided task configuration.
     */
    private List<Filter> createSnapshotFilters(final ConfigurationMap configurationMap) {
        final List<Filter> snapshotFilters = new ArrayList<Filter>();

        String filterJson = configurationMap.get("snapshotFilterJson");
        if (!StringUtils.isBlank(filterJson)) {
            filterJson = extractConfigSourceContent(filterJson);
            final List<Filter> parsedFilter = EC2.parseFilterJson(filterJson);
            snapshotFilters.addAll(parsedFilter);
        }

        return snapshotFilters;
    }

    /**
     * Extracts snapshot IDs from the task configuration.
     * @return A list of snapshot IDs.
     */
    private List<String> extractSnapshotIds(final ConfigurationMap configurationMap) {
        final String snapshotIdCsv = configurationMap.get("snapshotId");
        return EC2.extractResourceIdsFromCsv(snapshotIdCsv);
    }

    /**
     * Determines whether or not volume IDs or filter are available in config.
     * @param configurationMap Bamboo configuration
     * @return true if volume IDs or a filter are configured, otherwise false.
     */
    private boolean hasVolumeIdOrFilter(final ConfigurationMap configurationMap)
    {
        final String volumeIdCsv = configurationMap.get("resourceId");
        final String filterJson = configurationMap.get("filterJson");

        return StringUtils.isNotBlank(volumeIdCsv) || StringUtils.isNotBlank(filterJson);
    }

    /**
     * Determines whether or not snapshot IDs or snapshot filter are available in config.
     * @param configurationMap Bamboo configuration
     * @return true if snapshot IDs or a filter are configured, otherwise false.
     */
    private boolean hasSnapshotIdOrFilter(final ConfigurationMap configurationMap)
    {
        final String snapshotIdCsv = configurationMap.get("snapshotId");
        final String filterJson = configurationMap.get("snapshotFilterJson");

        return StringUtils.isNotBlank(snapshotIdCsv) || StringUtils.isNotBlank(filterJson);
    }

    /**
     * Creates snapshots of volumes, with optional description and tags.
     * @param volumes List of Amazon volumes.
     * @param snapshotDescription The snapshot description to use, if not null or empty.
     * @param snapshotTags The snapshot tags, formatted as JSON string. If null or empty, no tags are applied.
     * @param ec2 Amazon EC2 client.
     * @param buildLogger Build logger for build and error log messages.
     * @return Number of snapshot states
     * @throws AwsServiceException thrown if AWS rejects a request.
     * @throws SdkException thrown if communication between client and AWS fails.
     * @throws InterruptedException if a thread is interrupted.
     */
    private Multiset<String> createStandardSnapshots(
            final List<Volume> volumes,
            final String snapshotDescription,
            String snapshotTags,
            final Ec2Client ec2,
            final BuildLogger buildLogger)
                    throws AwsServiceException, SdkException, InterruptedException {
        String snapshotId;
        CreateSnapshotRequest createSnapshotRequest;
        CreateSnapshotResponse createSnapshotResult;
        final Multimap<String, String> snapshotResources =
            HashMultimap.<String, String>create();

        for (final Volume volume : volumes) {
            final Map<String, String> variableSubstitutionMap =
                createVolumeVariableSubstitutionMap(volume);

            final String resourceId = volume.volumeId();
            createSnapshotRequest = CreateSnapshotRequest.builder().volumeId(resourceId).build();

            if (StringUtils.isNotBlank(snapshotDescription)) {
                final String description = StrSubstitutor.replace(snapshotDescription, variableSubstitutionMap);
                createSnapshotRequest = createSnapshotRequest.toBuilder().description(description).build();
            }

            createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
            snapshotId = createSnapshotResult.snapshotId();

            buildLogger.addBuildLogEntry("Creating snapshot '" + snapshotId + "' of '" + resourceId + "':");

            if (StringUtils.isNotBlank(snapshotTags))
            {
                snapshotTags= extractConfigSourceContent(snapshotTags);
                final String replacedTags = StrSubstitutor.replace(snapshotTags, variableSubstitutionMap);

                final List<Tag> tags = EC2.parseEC2TagsJson(replacedTags);
                if (null != tags) {
                    createTags(snapshotId, tags, ec2, buildLogger);
                }
            }

            snapshotResources.put(snapshotId, resourceId);
        }

        return waitForTransitionCompletion(snapshotResources, ec2, buildLogger);
    }

    /**
     * Deletes a list of snapshots.
     * @param snapshots List of snapshots.
     * @param ec2 Amazon EC2 client.
     * @param buildLogger Build logger for build and error log messages.
     * @throws AwsServiceException thrown if AWS rejects a request.
     * @throws SdkException thrown if communication between client and AWS fails.
     * @throws InterruptedException if a thread is interrupted.
     */
    private void deleteStandardSnapshots(
            final List<Snapshot> snapshots,
            final Ec2Client ec2,
            final BuildLogger buildLogger)
                    throws AwsServiceException, SdkException, InterruptedException {
        final int numSnapshots = snapshots.size();
        buildLogger.addBuildLogEntry(String.format("Deleting %d snapshots:", Integer.valueOf(numSnapshots)));

        for (final Snapshot snapshot : snapshots) {
            deleteSingleSnapshot(snapshot, ec2, buildLogger);
        }
    }

    /**
     * Creates snapshots of volumes, and sets backup descriptor and tags.
     * @param volumes List of Amazon volumes.
     * @param backupSet backup policy set name to use
     * @param ec2 Amazon EC2 client.
     * @param buildLogger Build logger for build and error log messages.
     * @return Number of snapshot states
     * @throws AwsServiceException thrown if AWS rejects a request.
     * @throws SdkException thrown if communication between client and AWS fails.
     * @throws InterruptedException if a thread is interrupted.
     */
    private Multiset<String> createBackupSnapshots(
            final List<Volume> volumes,
            final String backupSet,
            final Ec2Client ec2,
            final BuildLogger buildLogger)
                    throws AwsServiceException, SdkException, InterruptedException {
        final Multimap<String, String> snapshotResources =
            HashMultimap.<String, String>create();
        for (final Volume volume : volumes) {
            final String resourceId = volume.volumeId();

            final String isoDateTime =
                new DateTime().toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC));
            final String name = deriveName(resourceId, isoDateTime, ec2);
            final String description = CREATED_BY_BAMBOO_EBS_SNAPSHOT_TASK_SIGNATURE + resourceId;

            final CreateSnapshotRequest createSnapshotRequest =
                CreateSnapshotRequest.builder().volumeId(resourceId).description(description).build();
            final CreateSnapshotResponse createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
            final String snapshotId = createSnapshotResult.snapshotId();

            buildLogger.addBuildLogEntry("Creating snapshot '" + snapshotId + "' of '" + resourceId + "':");

            createBackupTags(snapshotId, name, backupSet, ec2, buildLogger);

            snapshotResources.put(snapshotId, resourceId);
        }

        return waitForTransitionCompletion(snapshotResources, ec2, buildLogger);
    }

    /**
     * Deletes snapshots identified by backup descriptor, maintaining old backups.
     * @param volumes List of Amazon volumes.
     * @param backupSet backup policy set name to use
     * @param backupRetention number of backups to maintain
     * @param ec2 Amazon EC2 client.
     * @param buildLogger Build logger for build and error log messages.
     * @throws InterruptedException if a thread is interrupted.
     */
    private void deleteBackupSnapshots(
            final List<Volume> volumes,
            final String backupSet,
            final long backupRetention,
            final Ec2Client ec2,
            final BuildLogger buildLogger)
                    throws AwsServiceException, SdkException, InterruptedException {
        for (final Volume volume : volumes) {
            final String resourceId = volume.volumeId();
            final Filter filterResource = Filter.builder().name("description").values(CREATED_BY_BAMBOO_EBS_SNAPSHOT_TASK_SIGNATURE + resourceId).build();
            final Filter filterBackupSet = Filter.builder().name("tag:Backup Policy").values(backupSet).build();

            deleteFilteredSnapshots(backupRetention, ec2, buildLogger, resourceId, filterResource, filterBackupSet, false);
        }
    }

    // Action helper methods
    //
    /**
     * Determines Bamboo success, failed or generates an error.
     * @param actionResult Results of the action.
     * @param taskResultBuilder Sets the Bamboo build success or failed indicator.
     * @param buildLogger Build logger for build and error log messages.
     */
    private void determineTaskResult(
            final Multiset<String> actionResult,
            final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger) {
        if (BAMBOO_SUCCESS_SET.containsAll(actionResult)) {
            taskResultBuilder.success();
        }
        else {
            actionResult.removeAll(BAMBOO_SUCCESS_SET);
            if (BAMBOO_FAILED_SET.containsAll(actionResult)) {
                taskResultBuilder.failed();
            }
            else {
                final String actionResultsJoined = StringUtils.join(actionResult, ", ");
                buildLogger.addErrorLogEntry(String.format("Unable to determine task success, unrecognized action result(s): %s",
                        actionResultsJoined));
                taskResultBuilder.failedWithError();
            }
        }
    }

    /**
     * Waits until all requested transitions have been performed.
     * @param transitions resources, to check for completed transitions.
     * @param ec2 Amazon EC2 client instance to describe snapshots
     * @param buildLogger Build logger for build and error log messages.
     * @return Number of snapshot states
     * @throws InterruptedException if a thread is interrupted.
     */
    public final Multiset<String> waitForTransitionCompletion(final Multimap<String, String> transitions,
            final Ec2Client ec2, final BuildLogger buildLogger)
            throws InterruptedException{
        DescribeSnapshotsRequest describeSnapshotsRequest = DescribeSnapshotsRequest.builder().ownerIds("self").snapshotIds(transitions.keySet()).build();

        final Multiset<String> stateCounts = TreeMultiset.create();
        final Multiset<String> progressCounts = TreeMultiset.create();
        final Map<String, String> resourceStates = new HashMap<String, String>();
        final Map<String, Snapshot> snapshots = new LinkedHashMap<String, Snapshot>();
        Boolean transitionCompleted = Integer.valueOf(0).equals(transitions.keySet().size());
        while (!transitionCompleted) {
            stateCounts.clear();
            progressCounts.clear();

            String nextToken = null;

            try {
                do {
                    if (null != nextToken) {
                        describeSnapshotsRequest = describeSnapshotsRequest.toBuilder().nextToken(nextToken).build();
                    }
                    RequestConfiguration requestConfiguration = new RequestConfigurationImpl(ec2, describeSnapshotsRequest);

                    List<String> errorCodesToRetry = new ArrayList<>();
                    errorCodesToRetry.add("InvalidSnapshot.NotFound");

                    RequestHandler describeSnapshotsResultHandler = new DescribeSnapshotsResultHandler();
                    RequestHandler retryHandler = new ExponentialRetryRequestHandler(describeSnapshotsResultHandler,
                            errorCodesToRetry, maxErrorRetry);

                    final DescribeSnapshotsResponse describeSnapshotsResult =
                            (DescribeSnapshotsResponse) retryHandler.handleAWSRequest(requestConfiguration);

                    nextToken = describeSnapshotsResult.nextToken();
                    snapshots.putAll(EC2.extractSnapshotMap(describeSnapshotsResult));
                } while (null != nextToken);

                for (final Snapshot snapshot : snapshots.values()) {
                    stateCounts.add(snapshot.stateAsString());
                    resourceStates.put(snapshot.snapshotId(), snapshot.stateAsString());
                    progressCounts.add(snapshot.progress());
                }
            }
            catch (final AwsServiceException ase) {
                buildLogger.addErrorLogEntry("Failed to describe snapshots!", ase);
                throw ase;
            }

            transitionCompleted = SNAPSHOT_STATE_COMPLETE_SET.containsAll(stateCounts);
            if (!transitionCompleted) {
                final String entryStatus = EC2.formatActionResult(stateCounts);
                buildLogger.addBuildLogEntry("... snapshots still transitioning (" + entryStatus + ") ...");

                Thread.sleep(awaitTransitionInterval);
            }
        }

        final String entryStatus = EC2.formatActionResult(stateCounts);
        buildLogger.addBuildLogEntry("... snapshots transitioned (" + entryStatus + ").");

        describeResourcesLegacy(resourceStates, buildLogger);
        describeResources(buildLogger, snapshots);

        return stateCounts;
    }

    /**
     * Provides information about affected resources and common variables.
     * @param buildLogger Build logger for build and error log messages.
     * @param snapshots Snapshot objects for which information should be retrieved.
     */
    private void describeResources(final BuildLogger buildLogger, final Map<String, Snapshot> snapshots) {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:",
                String.valueOf(snapshots.size())));

        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(snapshots.keySet(), ";"));

        // Create all snapshot variables
        for (final Snapshot snapshot : snapshots.values()) {
            describeSingleResource(buildLogger, snapshot, false);
        }

        // Create first snapshot variables, if any snapshots exist
        if (!snapshots.isEmpty()) {
            final Snapshot firstSnapshot = snapshots.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstSnapshot, true);
        }
    }

    /**
     * Provides information about an affected resource and common variables.
     * @param buildLogger Build logger for build and error log messages.
     * @param snapshot Snapshot object for which information should be retrieved.
     * @param isFirstResource True if this is the first snapshot, otherwise false.
     */
    private void describeSingleResource(
            final BuildLogger buildLogger, final Snapshot snapshot,
            final boolean isFirstResource) {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for snapshot '%s':",
                snapshot.snapshotId()));

        // Add all resource variables
        final String variablePrefixSnapshot = isFirstResource ? VARIABLE_FIRST_RESOURCE :
            VARIABLE_PREFIX_RESOURCES.concat(snapshot.snapshotId()).concat(".");

        final Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put(variablePrefixSnapshot.concat("Description"), snapshot.description());
        entries.put(variablePrefixSnapshot.concat("Encrypted"), String.valueOf(snapshot.encrypted()));
        entries.put(variablePrefixSnapshot.concat("OwnerAlias"), snapshot.ownerAlias());
        entries.put(variablePrefixSnapshot.concat("OwnerId"), snapshot.ownerId());
        entries.put(variablePrefixSnapshot.concat("Progress"), snapshot.progress());
        entries.put(variablePrefixSnapshot.concat("SnapshotId"), snapshot.snapshotId());
        entries.put(variablePrefixSnapshot.concat("State"), snapshot.stateAsString());
        entries.put(variablePrefixSnapshot.concat("StartTime"), formatISODateTime(snapshot.startTime()));
        entries.put(variablePrefixSnapshot.concat("StateMessage"), snapshot.stateMessage());
        entries.put(variablePrefixSnapshot.concat("VolumeId"), snapshot.volumeId());
        entries.put(variablePrefixSnapshot.concat("VolumeSize"), String.valueOf(snapshot.volumeSize()));

        addEC2TagVariables(entries, variablePrefixSnapshot, snapshot.tags());

        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Provides information about affected resources and common variables.
     * @param resourceStates Transitions to be observed and logged.
     * @param buildLogger Build logger for build and error log messages.
     */
    @Deprecated
    protected void describeResourcesLegacy(final Map<String, String> resourceStates, final BuildLogger buildLogger) {
        buildLogger.addBuildLogEntry("Task affects " + Integer.valueOf(resourceStates.size()).toString()
            + " resources:");

        for (final Map.Entry<String, String> entry : resourceStates.entrySet()) {
            buildLogger.addBuildLogEntry("... Id: " + entry.getKey() + " | Status: " + entry.getValue());

            // Add resource to global variable context.
            customVariableContext.addCustomData(VARIABLE_PREFIX_LEGACY + entry.getKey(),
                entry.getValue());
        }

        customVariableContext.addCustomData(VARIABLE_RESOURCES_LEGACY,
            StringUtils.join(resourceStates.keySet(), ";"));
    }

    private Map<String, String> createVolumeVariableSubstitutionMap(final Volume volume) {
        final Map<String, String> variableSubstitutionMap = createIso8601VariableSubstitutionMap();
        variableSubstitutionMap.put("brataro.aws.volumeId", volume.volumeId());

        return variableSubstitutionMap;
    }
}
