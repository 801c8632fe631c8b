/*
 * Provides shared EC2 backup steps for task subclasses: tagging resources, deriving backup names
 * and pruning old snapshots. Every EC2 call uses the Ec2Client and BuildLogger passed in by the
 * caller, so the class keeps no per-run state of its own. Tag creation and snapshot deletion go
 * through a retry handler wrapped around a request-specific handler and bounded by maxErrorRetry,
 * while describe calls go straight to the client. Snapshot pruning sorts by start time and deletes
 * from the oldest until only the retention count remains.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.brataro.atlassian.bamboo.taws.dry.aws.CreateTagsRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.DeleteSnapshotRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.ExponentialRetryRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfiguration;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfigurationImpl;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestHandler;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeTagsResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Snapshot;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagDescription;

public abstract class AWSBackupTask extends AWSTask {

	/**
	 * Tag keys written by createBackupTags; deriveName reads TAG_NAME back to name the next
	 * backup.
	 */
	public static final String TAG_NAME = "Name";
	public static final String TAG_BACKUP_POLICY = "Backup Policy";

	public AWSBackupTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
		super(customVariableContext, i18nBeanFactory);
	}

	/**
	 * Gives the resource two tags, Name set to name and Backup Policy set to backupSet, in one
	 * CreateTags request via createTags.
	 */
	protected void createBackupTags(String resourceId, String name, String backupSet, Ec2Client ec2, BuildLogger buildLogger) throws AwsServiceException, SdkException, InterruptedException {
		List<Tag> tags = new ArrayList<Tag>();
		tags.add(
				Tag.builder()
					.key(TAG_NAME)
					.value(name)
					.build()
		);
		tags.add(
				Tag.builder()
					.key(TAG_BACKUP_POLICY)
					.value(backupSet)
					.build()
		);
		createTags(resourceId, tags, ec2, buildLogger);
	}

	protected void createTags(String resourceId, List<Tag> tags, Ec2Client ec2, BuildLogger buildLogger) throws AwsServiceException, SdkException, InterruptedException {
		// create tags
		CreateTagsRequest createTagsRequest = CreateTagsRequest.builder()
				.resources(resourceId)
				.build();
		// The tag list is attached through toBuilder, which yields a new request. The loop then
		// logs the tags of that final request, one line each.
		createTagsRequest = createTagsRequest.toBuilder().tags(tags).build();

		for (Tag tag : createTagsRequest.tags()) {
			buildLogger.addBuildLogEntry("... tagging resource '" + resourceId + "' with key '" + tag.key() + "' and value '"+ tag.value() + "' ..." );
		}
		// retry the 'CreateTags' request on the given error codes
		RequestConfiguration requestConfiguration = new RequestConfigurationImpl(ec2, createTagsRequest);
		// Only these two not-found codes lead to retries, limited by maxErrorRetry, instead of an
		// immediate failure.
		List<String> errorCodesToRetry = new ArrayList<>();
		errorCodesToRetry.add("InvalidAMIID.NotFound");
		errorCodesToRetry.add("InvalidSnapshot.NotFound");
		RequestHandler createTagsRequestHandler = new CreateTagsRequestHandler();
		RequestHandler retryHandler = new ExponentialRetryRequestHandler(createTagsRequestHandler, errorCodesToRetry, maxErrorRetry);
		retryHandler.handleAWSRequest(requestConfiguration);
	}

	protected void deleteFilteredSnapshots(long backupRetention, Ec2Client ec2, BuildLogger buildLogger, String resourceDescription, Filter filterResource, Filter filterBackupSet, boolean isDependentDelete) throws AwsServiceException, SdkException {
		// get list of snapshots with filter for resource and backup set
		DescribeSnapshotsRequest describeSnapshotsRequest = DescribeSnapshotsRequest.builder()
				.ownerIds("self")
				.filters(filterResource, filterBackupSet)
				.build();
		// Only snapshots owned by this account ("self") and matching both filters are listed,
		// because EC2 combines separate filters with AND.
		DescribeSnapshotsResponse describeSnapshotsResult = ec2.describeSnapshots(describeSnapshotsRequest);
		// Copied into an ArrayList because the SDK's response list cannot be sorted in place.
		List<Snapshot> snapshots = new ArrayList<>(describeSnapshotsResult.snapshots());

		// sort snapshots by start time (oldest first)
		Collections.sort(snapshots,
			new Comparator<Snapshot>() {
				public int compare(Snapshot s1, Snapshot s2) {
					return s1.startTime().compareTo(s2.startTime());
				}
			}
		);

		int numSnapshots = snapshots.size();
		String logMessageFormat = "Deleting snapshots of '%s' (%d available, retaining %d):";
		// A dependent delete logs in the indented '...' style instead of as a heading line.
		if (isDependentDelete)
			logMessageFormat = "... deleting snapshots of '%s' (%d available, retaining %d) ...";
		String  logMessage = String.format(logMessageFormat, resourceDescription, numSnapshots, backupRetention);
		buildLogger.addBuildLogEntry(logMessage);

		// numSnapshots is decremented first, so it then counts the snapshots newer than this one,
		// and deletion continues while at least backupRetention newer ones remain. Example: 5
		// snapshots with retention 2 deletes the three oldest (remaining counts 4, 3, 2) and stops
		// when the count reaches 1. With retention 0 all snapshots are deleted and no retaining
		// line is logged; with retention at or above the count, nothing is deleted.
		for (Snapshot snapshot : snapshots) {
			numSnapshots--;
			if (numSnapshots < backupRetention) {
				buildLogger.addBuildLogEntry("... retaining last " + String.valueOf(backupRetention) + " snapshots ..." );
				break;
			} else {
				// delete snapshot
				deleteSingleSnapshot(snapshot, ec2, buildLogger);
			}
		}
	}

	protected void deleteSingleSnapshot(Snapshot snapshot, Ec2Client ec2, BuildLogger buildLogger) {
		// delete snapshot
		String snapshotId = snapshot.snapshotId();
		DeleteSnapshotRequest deleteSnapshotRequest = DeleteSnapshotRequest.builder()
				.snapshotId(snapshotId)
				.build();
		buildLogger.addBuildLogEntry("... deleting snapshot '" + snapshotId + "' ..." );

		// InvalidSnapshot.InUse is the only code retried here, up to maxErrorRetry. Unlike
		// createTags, this method declares no checked exceptions.
		RequestConfiguration requestConfiguration = new RequestConfigurationImpl(ec2, deleteSnapshotRequest);
		List<String> errorCodesToRetry = new ArrayList<>();
		errorCodesToRetry.add("InvalidSnapshot.InUse");
		RequestHandler deleteSnapshotRequestHandler = new DeleteSnapshotRequestHandler();
		RequestHandler retryHandler = new ExponentialRetryRequestHandler(deleteSnapshotRequestHandler, errorCodesToRetry, maxErrorRetry);
		retryHandler.handleAWSRequest(requestConfiguration);
	}

	protected String deriveName(String resourceId, String isoDateTime, Ec2Client ec2) throws AwsServiceException, SdkException {
		// determine name
		DescribeTagsRequest describeTagsRequest = DescribeTagsRequest.builder()
				.filters(Filter.builder().name("resource-id").values(resourceId).build())
				.build();
		DescribeTagsResponse describeTagsResult = ec2.describeTags(describeTagsRequest);
		// Falls back to the resource id when no Name tag exists; if several Name entries come
		// back, the loop keeps the last. Example: resource 'i-1' with no Name tag and time 'T'
		// gives 'i-1.T'.
		String name = resourceId;
		for (TagDescription tagDescription : describeTagsResult.tags()) {
			if (tagDescription.key().equals(TAG_NAME))
				name = tagDescription.value();
		}
		name = name + "." + isoDateTime;

		return name;
	}

	protected boolean getIgnoreEmptyResourceFilterResult(ConfigurationMap configurationMap) {
		// A present, non-null value decides the result, and an absent or null key yields true.
		// This matches the edit-screen default in AWSBackupTaskConfigurator, whereas newly created
		// tasks start with false.
		boolean ignoreEmptyResourceFilterResult = configurationMap.getAsBoolean("ignoreEmptyResourceFilterResult");
		// provide blanket protection against any empty "old" configurations being loaded
		if (!configurationMap.containsKey("ignoreEmptyResourceFilterResult") || null==configurationMap.get("ignoreEmptyResourceFilterResult"))
			ignoreEmptyResourceFilterResult = true;

		return ignoreEmptyResourceFilterResult;
	}

}
