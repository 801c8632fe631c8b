/*
 * Runs one S3 action per task execution, chosen by the configured action name: upload local files
 * or a Bamboo artifact (optionally packed into one ZIP archive), download or copy the objects
 * S3.getObjectSummaries lists for a key, delete those objects in bulk, or create a pre-signed GET
 * URL. execute opens a synchronous client for listing and deletion and a CRT-based asynchronous
 * client that backs an S3TransferManager for uploads, downloads and copies; both clients close
 * when execute leaves its try block. Transfers are all started first, then polled with progress
 * lines written to the build log, and their futures are joined so a failed transfer surfaces as an
 * exception. Results go to the TaskResultBuilder, and after an upload, copy or presign the details
 * of the first resource go to createAndLogVariables under names beginning with s3.object.first.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.plan.artifact.ArtifactContext;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionContext;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionContext;
import com.atlassian.bamboo.plugins.artifact.RequestedArtifacts;
import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.brataro.atlassian.bamboo.taws.aws.S3;
import net.brataro.atlassian.bamboo.taws.aws.S3MultiObjectDeleteHandler;
import net.brataro.atlassian.bamboo.taws.aws.S3ObjectMetadataHandler;
import net.brataro.atlassian.bamboo.taws.aws.S3TransferCollectionMonitor;
import net.brataro.atlassian.bamboo.taws.aws.S3TransferListener;
import net.brataro.atlassian.bamboo.taws.dry.AntPatternFileVisitor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Error;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedCopy;
import software.amazon.awssdk.transfer.s3.model.CompletedFileDownload;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.Copy;
import software.amazon.awssdk.transfer.s3.model.CopyRequest;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.ObjectTransfer;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

public class S3ObjectTask extends AWSTask {
    private static final Logger log = LoggerFactory.getLogger(S3ObjectTask.class);

    /**
     * Prefix for per-resource variable names that embed the object key; it is used only when
     * isFirstResource is false, and every shown caller passes true.
     */
    private static final String VARIABLE_PREFIX_TASK = "s3.object.";
    /**
     * Prefix of the variable names written for the first uploaded or copied object and for a
     * pre-signed URL, for example s3.object.first.ETag.
     */
    private static final String VARIABLE_FIRST_RESOURCE = "s3.object.first.";
    private static final String VARIABLE_RESOURCES = "s3.object.resources";
    /**
     * Shared message used by describeResourcesUploads and describeResourcesCopies when joining the
     * first transfer future throws.
     */
    private static final String DESCRIBE_RESOURCES_ERROR_GENERIC = "Error describing resources";
    /**
     * Sleep between progress polls while transfers are still running; how often a progress line is
     * logged comes from getTransferLogIntervalNanoseconds instead.
     */
    private static final int DEFAULT_AWAIT_TRANSFER_INTERVAL_MILLISECONDS = 1000;

    /**
     * Both dependencies are handed straight to AWSTask.
     */
    public S3ObjectTask(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Reads the shared keys from the configuration map, opens the two clients and dispatches on
     * resourceAction. Any exception thrown by an action is caught below, logged and turned into a
     * failed result, so action failures end as a failed TaskResult rather than propagating out of
     * this method.
     */
    @NotNull
    @Override
    public TaskResult execute(TaskResultBuilder taskResultBuilder,
                              ConfigurationMap configurationMap,
                              BuildLogger buildLogger,
                              CommonTaskContext taskContext,
                              AwsCredentialsProvider credentialsProvider,
                              ClientOverrideConfiguration clientConfiguration,
                              Region region,
                              String resourceAction) throws TaskException, AwsServiceException, SdkException {

        // Common parameters
        String sourceBucketName = configurationMap.get("sourceBucketName");
        String sourceObjectKey = configurationMap.get("sourceObjectKey");
        String targetBucketName = configurationMap.get("targetBucketName");
        String targetObjectKey = configurationMap.get("targetObjectKey");
        String targetLocalPath = configurationMap.get("targetLocalPath");

        // Parameters for custom JSON-based metadata configuration
        String metadataConfigurationJson = configurationMap.get("metadataConfigurationJson");
        // Both JSON values pass through extractConfigSourceContent only inside upload and copy,
        // and only when they are not blank.
        String tagsJson = configurationMap.get("tagsJson");

        // Rename settings matter for uploads only; executeUpload forces them off for non-local
        // artifacts and again for ZIP uploads.
        boolean useRegexRename = configurationMap.getAsBoolean("useRegexRename");
        String regexRenamePatternFrom = configurationMap.get("regexRenamePatternFrom");
        String regexRenamePatternTo = configurationMap.get("regexRenamePatternTo");

        // try-with-resources closes both clients after the chosen action returns or throws, so
        // each transfer manager built on the async client is used and closed inside the action
        // before that happens.
        try (
            // Synchronous client for listing and deletion operations
            S3Client s3SyncClient = S3Client.builder()
                    .credentialsProvider(credentialsProvider)
                    .overrideConfiguration(clientConfiguration)
                    .region(region)
                    .build();

            // Asynchronous client with CRT optimizations for transfer operations
            S3AsyncClient s3AsyncClient = S3AsyncClient.crtBuilder()
                    .credentialsProvider(credentialsProvider)
                    .region(region)
                    .build()) {

            // Action names are matched case-sensitively; any other value reaches the final else
            // branch and fails the task.
            if ("Upload".equals(resourceAction)) {
                boolean uploadAsZipArchive = configurationMap.getAsBoolean("uploadAsZipArchive");
                // For ZIP uploads targetObjectKeyZip replaces targetObjectKey; executeUpload then
                // uses it as the archive's path under the working directory rather than as a key
                // prefix.
                String targetObjectKeyUpload = targetObjectKey;
                if (uploadAsZipArchive) {
                    targetObjectKeyUpload = configurationMap.get("targetObjectKeyZip");
                }
                String useAntDefaultExcludesConfigEntry = configurationMap.get("useAntDefaultExcludes");
                // A missing entry counts as true; only a stored value that Boolean.valueOf reads
                // as false, such as "false", turns the Ant default excludes off.
                boolean useAntDefaultExcludes = null == useAntDefaultExcludesConfigEntry || Boolean.valueOf(useAntDefaultExcludesConfigEntry);
                boolean doNotFailIfNothingToUpload = configurationMap.getAsBoolean("doNotFailIfNothingToUpload");
                executeUpload(taskResultBuilder, buildLogger, taskContext, s3AsyncClient, targetBucketName, targetObjectKeyUpload,
                        targetLocalPath, useRegexRename, regexRenamePatternFrom, regexRenamePatternTo,
                        metadataConfigurationJson, tagsJson, useAntDefaultExcludes,
                        uploadAsZipArchive, doNotFailIfNothingToUpload);
            } else if ("Download".equals(resourceAction)) {
                boolean doNotFailIfNothingToDownload = configurationMap.getAsBoolean("doNotFailIfNothingToDownload");
                executeDownload(taskResultBuilder, buildLogger, taskContext,  s3SyncClient, s3AsyncClient,
                        sourceBucketName, sourceObjectKey,
                        targetLocalPath, doNotFailIfNothingToDownload);
            } else if ("Delete".equals(resourceAction)) {
                // Defaults used when doNotFailIfNothingToDelete is absent from the map: an empty
                // listing passes, but a missing bucket still fails. When that entry is present,
                // both flags are taken from the map.
                boolean doNotFailIfNothingToDelete = true;
                boolean doNotFailIfBucketDoesNotExist = false;
                if (null != configurationMap.get("doNotFailIfNothingToDelete")) {
                    doNotFailIfNothingToDelete = configurationMap.getAsBoolean("doNotFailIfNothingToDelete");
                    doNotFailIfBucketDoesNotExist = configurationMap.getAsBoolean("doNotFailIfBucketDoesNotExist");
                }
                executeDelete(taskResultBuilder, buildLogger, taskContext, s3SyncClient,
                        sourceBucketName, sourceObjectKey,
                        doNotFailIfNothingToDelete, doNotFailIfBucketDoesNotExist);
            } else if ("Copy".equals(resourceAction)) {
                boolean doNotFailIfNothingToCopy = configurationMap.getAsBoolean("doNotFailIfNothingToCopy");
                executeCopy(taskResultBuilder, buildLogger, taskContext, s3SyncClient, s3AsyncClient,
                        sourceBucketName, sourceObjectKey, targetBucketName, targetObjectKey,
                        metadataConfigurationJson, tagsJson, doNotFailIfNothingToCopy);
            } else if ("Presign".equals(resourceAction)) {
                // Presign reads its own bucket, key, expiration and method entries and needs no S3
                // client, only the credentials and region.
                String presignBucketName = configurationMap.get("presignBucketName");
                String presignObjectKey = configurationMap.get("presignObjectKey");
                String presignExpiration = configurationMap.get("presignExpiration");
                String presignMethod = configurationMap.get("presignMethod");
                executePresign(taskResultBuilder, buildLogger, taskContext, credentialsProvider, region,
                        presignBucketName, presignObjectKey, presignExpiration, presignMethod);
            } else {
                buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                taskResultBuilder.failedWithError();
            }
        } catch (AwsServiceException ase) {
            // AwsServiceException is a subclass of SdkException, so its catch must come before the
            // broader one; service rejections are reported apart from communication failures.
            buildLogger.addErrorLogEntry("S3 request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        } catch (Exception e) {
            // Also catches IOException from ZIP packing, InterruptedException from progress waits,
            // RuntimeExceptions from artifact lookup or presign input, and CompletionException
            // from joining a failed transfer future, which therefore lands here rather than in the
            // two AWS catches above.
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }

        // The failedWithError calls on the paths above decide the state of the built result.
        return taskResultBuilder.build();
    }

    /**
     * Lists objects for the key, then downloads each into targetLocalPath under the working
     * directory, keeping the full object key as the relative path: key builds/1/app.jar with
     * targetLocalPath out lands at out/builds/1/app.jar. A single object gets byte-level progress
     * through waitForTransferToComplete; several objects are started together and tracked as a
     * collection.
     */
    private void executeDownload(TaskResultBuilder taskResultBuilder,
                                 BuildLogger buildLogger,
                                 CommonTaskContext taskContext,
                                 S3Client s3SyncClient,
                                 S3AsyncClient s3AsyncClient,
                                 String bucketName, String objectKey,
                                 String targetLocalPath,
                                 boolean doNotFailIfNothingToDownload)
            throws SdkException, AwsServiceException, InterruptedException {

        File workingDirectory = taskContext.getWorkingDirectory();
        File targetDirectory = new File(workingDirectory, targetLocalPath);

        // The sync client only lists; the async client serves solely as the transfer manager's
        // backend below.
        List<S3Object> objectSummaries = S3.getObjectSummaries(s3SyncClient, bucketName, objectKey);
        buildLogger.addBuildLogEntry(String.format("Found %s objects for key prefix %s in source bucket %s.",
                objectSummaries.size(), objectKey, bucketName));
        buildLogger.addBuildLogEntry(String.format("Downloading %s object(s) to directory %s:", objectSummaries.size(), targetDirectory));

        // Settled before the transfer manager is built, so these early returns leave nothing to
        // close.
        if (objectSummaries.isEmpty()) {
            if (doNotFailIfNothingToDownload) {
                buildLogger.addBuildLogEntry("No object(s) to download, skipping to prevent failure, as requested in task configuration.");
                return;
            } else {
                buildLogger.addErrorLogEntry("No object(s) to download.");
                taskResultBuilder.failedWithError();
                return;
            }
        }

        // Built only once there is something to transfer; each return after this point needs to
        // close it.
        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(s3AsyncClient)
                .build();

        // Single object, can afford tracking its progress.
        if (1 == objectSummaries.size()) {

            // The listing holds exactly one summary here, so its key is used directly.
            String fullObjectKey = objectSummaries.get(0).key();
            Path destination;
            try {
                destination = resolveDownloadDestination(targetDirectory, fullObjectKey);
            } catch (IOException e) {
                buildLogger.addErrorLogEntry(e.getMessage());
                taskResultBuilder.failedWithError();
                // This early return closes the manager itself because the close at the end of the
                // method is skipped.
                transferManager.close();
                return;
            }
            buildLogger.addBuildLogEntry(destination.toAbsolutePath().toString());
            try {
                Files.createDirectories(destination.getParent());
            } catch (IOException e) {
                buildLogger.addErrorLogEntry(e.getMessage());
                taskResultBuilder.failedWithError();
            }

            DownloadFileRequest downloadFileRequest =
                    DownloadFileRequest.builder()
                            .getObjectRequest(req -> req.bucket(bucketName).key(fullObjectKey))
                            .destination(destination)
                            .build();

            FileDownload fileDownload =
                    transferManager.downloadFile(downloadFileRequest);

            // Polls until the future is done without throwing on failure, so the join below is
            // what rethrows a failed download as CompletionException.
            waitForTransferToComplete(fileDownload, buildLogger);

            CompletedFileDownload download = fileDownload.completionFuture().join();

        } else {
            // objectTransfers feeds the progress monitor, while the futures map, in listing order,
            // is joined to raise any transfer error.
            ArrayList<ObjectTransfer> objectTransfers = new ArrayList<>();
            Map<DownloadFileRequest, CompletableFuture<CompletedFileDownload>> fileDownloadFutures = new LinkedHashMap<>();

            for (S3Object s3ObjectBasics : objectSummaries) {

                String fullObjectKey = s3ObjectBasics.key();
                Path destination;
                try {
                    // A key that resolves outside the target directory fails the task, but the
                    // remaining objects are still downloaded.
                    destination = resolveDownloadDestination(targetDirectory, fullObjectKey);
                } catch (IOException e) {
                    buildLogger.addErrorLogEntry(e.getMessage());
                    taskResultBuilder.failedWithError();
                    continue;
                }
                try {
                    Files.createDirectories(destination.getParent());
                } catch (IOException e) {
                    buildLogger.addErrorLogEntry(e.getMessage());
                    taskResultBuilder.failedWithError();
                }

                DownloadFileRequest downloadFileRequest =
                        DownloadFileRequest.builder()
                                .getObjectRequest(req -> req.bucket(bucketName).key(fullObjectKey))
                                .destination(destination)
                                .build();

                FileDownload fileDownload = transferManager.downloadFile(downloadFileRequest);

                objectTransfers.add(fileDownload);
                fileDownloadFutures.put(downloadFileRequest, fileDownload.completionFuture());

            }

            // false keeps the closing progress line on the monitor's measured byte counts.
            waitForTransfersToComplete(transferManager, objectTransfers, fileDownloadFutures.values(), buildLogger, false);

        }

        // Normal-path close; in the multi-object branch waitForTransfersToComplete closes the
        // manager itself before rethrowing a failure.
        transferManager.close();

    }

    /**
     * Normalizes both paths to absolute form and rejects a key whose resolved path leaves the
     * target directory. Example: with target /work/out, key docs/a.txt gives /work/out/docs/a.txt,
     * while ../x.txt gives /work/x.txt, which does not start with /work/out and raises
     * IOException. Path.startsWith compares whole name elements, so /work/outside is rejected as
     * well.
     */
    private static Path resolveDownloadDestination(File targetDirectory, String objectKey) throws IOException {
        Path base = targetDirectory.toPath().toAbsolutePath().normalize();
        Path destination = new File(targetDirectory, objectKey).toPath().toAbsolutePath().normalize();
        if (!destination.startsWith(base)) {
            throw new IOException(String.format("Object key '%s' resolves outside of target directory %s", objectKey, targetDirectory));
        }
        return destination;
    }

    /**
     * Resolves what to upload (configured local files, a build artifact, or files from an artifact
     * download task), collects the matching files, optionally packs them into one ZIP archive,
     * then starts one upload per file with metadata and tags from the JSON configuration. After
     * all futures complete it publishes variables for the first upload. Keys come from
     * S3.createObjectKeyForFile with objectKey as the prefix.
     */
    private void executeUpload(TaskResultBuilder taskResultBuilder,
                               BuildLogger buildLogger,
                               CommonTaskContext taskContext,
                               S3AsyncClient s3AsyncClient,
                               String bucketName, String objectKey,
                               String localPath, boolean useRegexRename, String regexRenamePatternFrom, String regexRenamePatternTo,
                               String metadataConfigurationJson, String tagsJson,
                               boolean useAntDefaultExcludes, boolean uploadAsZipArchive, boolean doNotFailIfNothingToUpload)
            throws SdkException, AwsServiceException, InterruptedException, IOException {

        S3ObjectTaskConfigurator.ArtifactToUpload artifactToUpload = getArtifactToUploadFromConfig(taskContext);
        // Regex renaming is honoured only when uploading configured local files.
        if (!artifactToUpload.isLocalFiles()) {
            useRegexRename = false;
        }

        // Null means the configured artifact could not be found among this build's contexts or the
        // download task's requests.
        CopyPathSpecs pathSpecToUpload = getPathSpecToCopy(taskContext, artifactToUpload);
        if (pathSpecToUpload == null) {
            String msg = "Unable to find artifact with id " + artifactToUpload.getArtifactIdOrType() +
                    ", called [" + artifactToUpload.getName() + "] at the time this task was configured. " +
                    "You need to verify your artifact definitions.";
            buildLogger.addErrorLogEntry(msg);
            taskResultBuilder.failedWithError();
            return;
        }

        // Insertion-ordered and free of duplicates, so the first file found becomes the first
        // upload described afterwards.
        Set<File> filesToUpload = prepareListOfFilesForTransfer(pathSpecToUpload, useAntDefaultExcludes);

        buildLogger.addBuildLogEntry(String.format("Found %s file(s) for upload artifact specification %s",
                filesToUpload.size(), artifactToUpload.getName()));

        // Settled before zipping or building a transfer manager, so nothing needs cleanup on these
        // returns.
        if (filesToUpload.isEmpty()) {
            if (doNotFailIfNothingToUpload) {
                buildLogger.addBuildLogEntry("No file(s) to upload, skipping to prevent failure, as requested in task configuration.");
                return;
            } else {
                buildLogger.addErrorLogEntry("No file(s) to upload.");
                taskResultBuilder.failedWithError();
                return;
            }
        }

        File workingDirectory = taskContext.getWorkingDirectory();
        if (uploadAsZipArchive) {
            // The configured key names the archive's location relative to the working directory,
            // for example dist/app.zip.
            File zipFile = new File(workingDirectory + File.separator + objectKey);
            buildLogger.addBuildLogEntry(String.format("Adding %s file(s) to ZIP archive '%s':", filesToUpload.size(), zipFile.getName()));
            ArrayList<ZipEntrySource> entries = new ArrayList<ZipEntrySource>();
            for (File file : filesToUpload) {
                // The file pattern can match an archive left at the same path by an earlier run;
                // it is skipped so the archive never contains itself.
                if (file.equals(zipFile)) {
                    log.debug("Skipping existing zip file '{}' matched for inclusion in itself to prevent recursion.", zipFile.getName());
                    buildLogger.addBuildLogEntry(String.format("... skipping inclusion of existing ZIP archive '%s' within itself", zipFile.getName()));
                    continue;
                }

                String fileNameForZipEntry = S3.createFileNameForZipEntry(workingDirectory, file, useRegexRename, regexRenamePatternFrom, regexRenamePatternTo);
                entries.add(new FileSource(fileNameForZipEntry, file));
            }

            // Parent directories are created first, and an existing archive is removed so the new
            // one holds only the files selected now.
            zipFile.getParentFile().mkdirs();
            if (zipFile.exists()) {
                log.debug("Deleting existing zip file '{}' to ensure only selected files are included.", zipFile.getName());
                zipFile.delete();
            }

            ZipEntrySource[] entriesArray = new ZipEntrySource[entries.size()];
            ZipUtil.pack(entries.toArray(entriesArray), zipFile);

            // From here on the archive is the single file to upload.
            filesToUpload.clear();
            filesToUpload.add(zipFile);

            // The archive's key is built from an empty prefix with renaming off.
            objectKey = "";
            useRegexRename = false;
            buildLogger.addBuildLogEntry(String.format("Uploading archive to bucket %s:", bucketName));
        } else
            buildLogger.addBuildLogEntry(String.format("Uploading %s file(s) with prefix '%s' to bucket %s:", filesToUpload.size(), objectKey, bucketName));

        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(s3AsyncClient)
                .build();

        ArrayList<ObjectTransfer> objectTransfers = new ArrayList<>();

        // Keyed by request so the first upload's bucket and key can be reported together with its
        // response; LinkedHashMap keeps file order.
        Map<PutObjectRequest, CompletableFuture<CompletedFileUpload>> fileUploadFutures = new LinkedHashMap<>();

        // Blank JSON values skip extraction and go to the metadata handler unchanged.
        if (StringUtils.isNotBlank(metadataConfigurationJson))
            metadataConfigurationJson = extractConfigSourceContent(metadataConfigurationJson);
        if (StringUtils.isNotBlank(tagsJson))
            tagsJson = extractConfigSourceContent(tagsJson);

        // A single handler, built once from both JSON strings, serves every file in this upload.
        S3ObjectMetadataHandler metadataHandler = S3ObjectMetadataHandler.createFromConfigurationJson(
                metadataConfigurationJson, tagsJson, S3ObjectMetadataHandler.Action.UPLOAD);

        for (File file : filesToUpload) {
            String objectKeyForFile = S3.createObjectKeyForFile(objectKey, workingDirectory, file, useRegexRename, regexRenamePatternFrom, regexRenamePatternTo);

            PutObjectRequest.Builder putObjectRequestBuilder = PutObjectRequest.builder()
                    .bucket(bucketName).key(objectKeyForFile);

            // The handler adds per-file metadata and tags to the builder before build() produces
            // the request.
            metadataHandler.providePutObjectRequestMetadata(file, putObjectRequestBuilder);
            PutObjectRequest putObjectRequest = putObjectRequestBuilder.build();

            UploadFileRequest uploadFileRequest =
                    UploadFileRequest.builder()
                            .putObjectRequest(putObjectRequest)
                            .source(file)
                            .build();

            FileUpload fileUpload =
                    transferManager.uploadFile(uploadFileRequest);

            objectTransfers.add(fileUpload);
            fileUploadFutures.put(putObjectRequest, fileUpload.completionFuture());
        }

        // false keeps the closing progress line on the monitor's measured figures.
        waitForTransfersToComplete(transferManager, objectTransfers, fileUploadFutures.values(), buildLogger, false);

        // Runs only after every future has joined without error, so joining the first one inside
        // returns at once.
        describeResourcesUploads(fileUploadFutures, buildLogger);

        transferManager.close();

    }

    /**
     * Lists objects for the key with the sync client, then removes them through
     * S3MultiObjectDeleteHandler. A missing bucket is tolerated only when both flags are true, so
     * with the defaults from execute (nothing-to-delete tolerated, missing bucket not) a missing
     * bucket still fails by rethrowing.
     */
    private void executeDelete(TaskResultBuilder taskResultBuilder,
                               BuildLogger buildLogger,
                               CommonTaskContext taskContext,
                               S3Client s3,
                               String bucketName, String objectKey,
                               boolean doNotFailIfNothingToDelete,
                               boolean doNotFailIfBucketDoesNotExist) {

        List<String> keys = new ArrayList<>();

        List<S3Object> objectSummaries = new ArrayList<>(0);
        try {
            objectSummaries = S3.getObjectSummaries(s3, bucketName, objectKey);
        } catch (S3Exception s3e) {
            // Any other S3Exception, and a missing bucket without both flags set, is rethrown to
            // execute's AwsServiceException handler.
            if (S3.isNoSuchBucketException(s3e)) {
                if (doNotFailIfNothingToDelete && doNotFailIfBucketDoesNotExist) {
                    buildLogger.addBuildLogEntry(String.format("Bucket '%s' does not exist, skipping to prevent failure, as requested in task configuration.", bucketName));
                    return;
                }
            }
            throw s3e;
        }

        buildLogger.addBuildLogEntry(String.format("Found %s objects for key %s in source bucket %s.",
                objectSummaries.size(), objectKey, bucketName));
        buildLogger.addBuildLogEntry(String.format("Deleting %s objects from bucket %s:", objectSummaries.size(), bucketName));

        if (objectSummaries.isEmpty()) {
            if (doNotFailIfNothingToDelete) {
                buildLogger.addBuildLogEntry("No object(s) to delete, skipping to prevent failure, as requested in task configuration.");
                return;
            } else {
                buildLogger.addErrorLogEntry("No object(s) to delete.");
                taskResultBuilder.failedWithError();
                return;
            }
        }

        for (S3Object objectSummary : objectSummaries) {
            keys.add(objectSummary.key());
        }

        // Only the keys are handed over; per-key outcomes are read back through getDeletedObjects
        // and getDeleteErrors.
        S3MultiObjectDeleteHandler s3MultiObjectDeleteHandler = new S3MultiObjectDeleteHandler(s3, bucketName, keys);

        try {
            s3MultiObjectDeleteHandler.deleteAll();

            // Per-key errors fail the task without an exception; the deleted count is logged
            // alongside them.
            if (s3MultiObjectDeleteHandler.hasErrors()) {
                buildLogger.addErrorLogEntry("Error(s) during multi object deletion: ");
                logDeleteErrors(buildLogger, s3MultiObjectDeleteHandler);
                taskResultBuilder.failedWithError();
            } else {
                buildLogger.addBuildLogEntry(String.format("Successfully deleted %s objects.", s3MultiObjectDeleteHandler.getDeletedObjects().size()));
            }
        } catch (S3Exception e) {
            // A request-level failure still logs whatever the handler holds in its deleted and
            // error lists.
            buildLogger.addErrorLogEntry("Exception during multi object deletion: " + e.awsErrorDetails().errorMessage());
            logDeleteErrors(buildLogger, s3MultiObjectDeleteHandler);
            taskResultBuilder.failedWithError();
        }

    }

    /**
     * Writes the success count and one tab-separated line per failed key with its S3 error code
     * and message, all at error level.
     */
    private void logDeleteErrors(BuildLogger buildLogger,
                                 S3MultiObjectDeleteHandler s3MultiObjectDeleteHandler) {

        buildLogger.addErrorLogEntry(String.format("No. of objects successfully deleted = %s", s3MultiObjectDeleteHandler.getDeletedObjects().size()));
        buildLogger.addErrorLogEntry("Error data...");

        for (S3Error deleteError : s3MultiObjectDeleteHandler.getDeleteErrors())
            buildLogger.addErrorLogEntry(String.format("Object Key: %s\t%s\t%s", deleteError.key(), deleteError.code(), deleteError.message()));

    }

    /**
     * Copies every object listed under sourceObjectKey to targetBucketName, mapping keys through
     * createFullTargetObjectKey and applying COPY metadata rules to each object. Each copy gets a
     * listener from S3TransferListener bound to the build log, and the closing progress line is
     * forced to report full completion.
     */
    private void executeCopy(TaskResultBuilder taskResultBuilder,
                             BuildLogger buildLogger,
                             CommonTaskContext taskContext,
                             S3Client s3SyncClient,
                             S3AsyncClient s3AsyncClient,
                             String sourceBucketName, String sourceObjectKey, String targetBucketName, String targetObjectKey,
                             String metadataConfigurationJson, String tagsJson,
                             boolean doNotFailIfNothingToCopy)
            throws InterruptedException {

        List<S3Object> objectSummaries = S3.getObjectSummaries(s3SyncClient, sourceBucketName, sourceObjectKey);
        buildLogger.addBuildLogEntry(String.format("Found %s objects for key prefix %s in source bucket %s.",
                objectSummaries.size(), sourceObjectKey, sourceBucketName));
        buildLogger.addBuildLogEntry(String.format("Copying %s object(s) from source bucket %s to target bucket %s:",
                objectSummaries.size(), sourceBucketName, targetBucketName));

        // Settled before any transfer manager exists, so these returns need no cleanup.
        if (objectSummaries.isEmpty()) {
            if (doNotFailIfNothingToCopy) {
                buildLogger.addBuildLogEntry("No object(s) to copy, skipping to prevent failure, as requested in task configuration.");
                return;
            } else {
                buildLogger.addErrorLogEntry("No object(s) to copy.");
                taskResultBuilder.failedWithError();
                return;
            }
        }

        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(s3AsyncClient)
                .build();

        ArrayList<ObjectTransfer> objectTransfers = new ArrayList<>();

        // Keeping a reference of the copy request object for logging.
        Map<CopyObjectRequest, CompletableFuture<CompletedCopy>> copyFutures = new LinkedHashMap<>();

        if (StringUtils.isNotBlank(metadataConfigurationJson))
            metadataConfigurationJson = extractConfigSourceContent(metadataConfigurationJson);
        if (StringUtils.isNotBlank(tagsJson))
            tagsJson = extractConfigSourceContent(tagsJson);

        S3ObjectMetadataHandler metadataHandler = S3ObjectMetadataHandler.createFromConfigurationJson(
                metadataConfigurationJson, tagsJson, S3ObjectMetadataHandler.Action.COPY);

        for (S3Object objectSummary : objectSummaries) {
            String fullSourceObjectkey = objectSummary.key();
            String fullTargetObjectkey = createFullTargetObjectKey(fullSourceObjectkey, sourceObjectKey, targetObjectKey);

            CopyObjectRequest.Builder copyObjectRequestBuilder =
                    CopyObjectRequest.builder()
                            .sourceBucket(sourceBucketName)
                            .sourceKey(fullSourceObjectkey)
                            .destinationBucket(targetBucketName)
                            .destinationKey(fullTargetObjectkey);

            // For copies the handler sees the source object's summary rather than a local file.
            metadataHandler.provideCopyObjectRequestMetadata(objectSummary, copyObjectRequestBuilder);
            CopyObjectRequest copyObjectRequest = copyObjectRequestBuilder.build();

            CopyRequest copyRequest = CopyRequest.builder()
                    .copyObjectRequest(copyObjectRequest)
                            .addTransferListener(S3TransferListener.create(buildLogger))
                    .build();

            Copy copy = transferManager.copy(copyRequest);

            objectTransfers.add(copy);
            copyFutures.put(copyObjectRequest, copy.completionFuture());
        }

        // true forces the closing progress line to show 100% and the full byte total, whatever the
        // monitor last measured.
        waitForTransfersToComplete(transferManager, objectTransfers, copyFutures.values(), buildLogger, true);

        describeResourcesCopies(copyFutures, buildLogger);

        // Counts listed objects; reaching this line means the joins above raised no failure.
        buildLogger.addBuildLogEntry(String.format("Successfully copied %s objects.", objectSummaries.size()));

        transferManager.close();

    }

    /**
     * Builds a presigner from the same credentials and region, signs a GET for one object with the
     * configured lifetime and publishes the URL with its details. Any method other than GET
     * throws, which execute turns into a failed task.
     */
    private void executePresign(TaskResultBuilder taskResultBuilder,
                                BuildLogger buildLogger,
                                CommonTaskContext taskContext,
                                AwsCredentialsProvider credentialsProvider,
                                Region region,
                                String presignBucketName, String presignObjectKey, String presignExpiration, String presignMethod) {

        buildLogger.addBuildLogEntry(String.format("Creating pre-signed %s URL for object '%s' in bucket '%s':", presignMethod, presignObjectKey, presignBucketName));

        S3Presigner s3Presigner = S3Presigner.builder()
                .credentialsProvider(credentialsProvider)
                .region(region)
                .build();

        // A null method makes the String switch throw NullPointerException, which execute also
        // reports as a failure.
        switch (presignMethod) {
            case "GET": {
                GetObjectRequest getObjectRequest =
                        GetObjectRequest.builder()
                                .bucket(presignBucketName)
                                .key(presignObjectKey)
                                .build();

                GetObjectPresignRequest getObjectPresignRequest =
                        GetObjectPresignRequest.builder()
                                .signatureDuration(calculatePresignSignatureDuration(presignExpiration))
                                .getObjectRequest(getObjectRequest)
                                .build();

                PresignedGetObjectRequest presignedGetObjectRequest =
                        s3Presigner.presignGetObject(getObjectPresignRequest);

                // The signature travels in the URL's query string.
                URL presignedUrl = presignedGetObjectRequest.url();

                // expiration() is the instant the signature stops being valid, derived from the
                // duration set above.
                describeResourcesPresign(presignedUrl, presignBucketName, presignObjectKey, presignMethod, presignedGetObjectRequest.expiration(), buildLogger);
                buildLogger.addBuildLogEntry("Successfully created pre-signed URL");
            }
            break;

            default:
                throw new RuntimeException(String.format("Unsupported S3 presign method '%s'", presignMethod));
        }

        s3Presigner.close();

    }

    /**
     * Converts configured seconds into a Duration, for example "3600" into one hour; when
     * tryParsePositiveInteger yields null the method throws and execute fails the task.
     */
    private Duration calculatePresignSignatureDuration(String presignExpiration) {
        Integer expiration = AWSTaskConfigurator.tryParsePositiveInteger(presignExpiration);
        if (null == expiration)
            throw new RuntimeException("Expiration can not be null");

        return Duration.ofSeconds(expiration);
    }

    /**
     * Swaps the source prefix for the target prefix. Example: source prefix builds/1/, target
     * release/, key builds/1/app.jar gives release/app.jar. With a null or blank target, or a key
     * not starting with the source prefix, the source key is kept unchanged.
     */
    private String createFullTargetObjectKey(String fullSourceObjectkey, String sourceObjectKey, String targetObjectKey) {
        String fullTargetObjectkey = fullSourceObjectkey;
        if (null != targetObjectKey && !targetObjectKey.trim().isEmpty() && fullSourceObjectkey.startsWith(sourceObjectKey))
            fullTargetObjectkey = targetObjectKey + fullSourceObjectkey.substring(sourceObjectKey.length());
        return fullTargetObjectkey;
    }

    /**
     * Waits for the transfers, then joins their futures so that a failed transfer throws; the
     * transfer manager is closed when either step throws.
     */
    private void waitForTransfersToComplete(S3TransferManager transferManager, Collection<ObjectTransfer> transfers,
            Collection<? extends CompletableFuture<?>> futures, BuildLogger buildLogger, boolean kludgeCompletionDetails)
            throws InterruptedException {
        // Both InterruptedException and unchecked exceptions such as CompletionException are
        // rethrown as they are, so execute's handlers log them.
        try {
            waitForTransfersToComplete(transfers, buildLogger, kludgeCompletionDetails);

            // Wait for all of the transfers to complete. If there are any errors will be thrown.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).join();
        } catch (InterruptedException | RuntimeException e) {
            transferManager.close();
            throw e;
        }
    }

    /**
     * Polls the collection monitor until every transfer is done, logging aggregate progress at
     * most once per log interval and sleeping one second between other checks. lastLogTime starts
     * one interval in the past so the first pass logs at once. A closing line follows when the
     * last logged figure is below 100, and kludgeCompletionDetails can make it report full
     * completion.
     */
    private void waitForTransfersToComplete(Collection<ObjectTransfer> transfers, BuildLogger buildLogger, boolean kludgeCompletionDetails)
            throws InterruptedException {

        long lastLogTime = System.nanoTime() - getTransferLogIntervalNanoseconds();

        S3TransferCollectionMonitor collectionMonitor = new S3TransferCollectionMonitor(transfers);

        // Holds the percentage of the latest logged line; starting at 0 means the closing line is
        // still written when the loop body never runs.
        double currentPercentTransferred = 0;
        while (!collectionMonitor.allDone()) {

            if (System.nanoTime() - lastLogTime > getTransferLogIntervalNanoseconds()) {
                lastLogTime = System.nanoTime();
                currentPercentTransferred = logMultipleTransferProgress(collectionMonitor, buildLogger);
            } else
                Thread.sleep(DEFAULT_AWAIT_TRANSFER_INTERVAL_MILLISECONDS);

        }


        // Covers both a final line that stopped short of 100 percent and the case where no
        // periodic line was written.
        if (currentPercentTransferred < 100.f) {
            logMultipleTransferProgress(collectionMonitor, buildLogger, kludgeCompletionDetails);
        }

    }

    /**
     * Same polling scheme for one transfer, but a line is logged only when the transferred ratio
     * has changed since the last log and the interval has passed; otherwise it sleeps. "Transfer
     * completed." is written only when the future did not end exceptionally, leaving a failure for
     * the caller's join to raise.
     */
    private void waitForTransferToComplete(ObjectTransfer transfer, BuildLogger buildLogger)
            throws InterruptedException {

        long lastLogTime = System.nanoTime() - getTransferLogIntervalNanoseconds();
        // -1 differs from any ratio, so the first change check always passes.
        double lastPercentTransferred = -1;
        double currentPercentTransferred = 0;

        while (!transfer.completionFuture().isDone()) {
            // An empty ratio counts as 0.
            currentPercentTransferred = transfer.progress().snapshot().ratioTransferred().orElse(0.d);
            if (lastPercentTransferred != currentPercentTransferred) {
                if (System.nanoTime() - lastLogTime > getTransferLogIntervalNanoseconds()) {
                    lastLogTime = System.nanoTime();
                    // Records the 0 to 1 ratio used by the change check; the call below replaces
                    // currentPercentTransferred with the 0 to 100 figure it logged.
                    lastPercentTransferred = currentPercentTransferred;
                    currentPercentTransferred = logSingleTransferProgress(transfer, buildLogger);
                } else
                    Thread.sleep(DEFAULT_AWAIT_TRANSFER_INTERVAL_MILLISECONDS);
            } else
                Thread.sleep(DEFAULT_AWAIT_TRANSFER_INTERVAL_MILLISECONDS);
        }

        if (currentPercentTransferred < 100.f)
            logSingleTransferProgress(transfer, buildLogger);

        if (!transfer.completionFuture().isCompletedExceptionally())
            buildLogger.addBuildLogEntry("Transfer completed.");

    }

    /**
     * Reads three separate snapshots, so percentage, byte count and total can come from slightly
     * different moments. Example: ratio 0.25 of 4000000 bytes logs "... 25.0% transfer completion
     * (1000000 of 4000000 bytes) ...". An unknown total prints 0.
     */
    private double logSingleTransferProgress(ObjectTransfer transfer, BuildLogger buildLogger) {

        // ratioTransferred provides a double at interval 0 - 1.
        double currentPercentTransferred = transfer.progress().snapshot().ratioTransferred().orElse(0.d) * 100.0;
        String prefix = "... %.1f%% transfer completion (%s of %s bytes) ...";
        String message = String.format(prefix, currentPercentTransferred,
                String.valueOf(transfer.progress().snapshot().transferredBytes()),
                String.valueOf(transfer.progress().snapshot().totalBytes().orElse(0L)));
        buildLogger.addBuildLogEntry(message);
        return currentPercentTransferred;

    }

    /**
     * Periodic lines inside the polling loop go through here with kludgeCompletionDetails off.
     */
    private double logMultipleTransferProgress(S3TransferCollectionMonitor collectionMonitor, BuildLogger buildLogger) {

        return logMultipleTransferProgress(collectionMonitor, buildLogger, false);

    }

    /**
     * Reads the aggregate figures from the monitor and logs a NaN percentage as 0. With
     * kludgeCompletionDetails the percentage becomes 100 and the transferred bytes equal the
     * total, while file counts and states stay as the monitor reports them.
     */
    private double logMultipleTransferProgress(S3TransferCollectionMonitor collectionMonitor, BuildLogger buildLogger, boolean kludgeCompletionDetails) {

        double currentPercentTransferred = collectionMonitor.getPercentTransferred();
        long bytesTransferred = collectionMonitor.getBytesTransferred();

        if (Double.isNaN(currentPercentTransferred))
            currentPercentTransferred = 0.d;

        if (kludgeCompletionDetails) {
            currentPercentTransferred = 100.d;
            bytesTransferred = collectionMonitor.getTotalBytesToTransfer();
        }

        Map<String, Integer> cumulatedStates = collectionMonitor.getCumulatedStates();

        logGenericTransferProgress(currentPercentTransferred,
                bytesTransferred, collectionMonitor.getTotalBytesToTransfer(),
                collectionMonitor.getFilesTransferred(), collectionMonitor.getTotalFilesToTransfer(),
                cumulatedStates, buildLogger);

        return currentPercentTransferred;

    }

    /**
     * Formats one progress line from aggregate figures and per-state counts.
     */
    private void logGenericTransferProgress(double percentTransferred,
                                            long bytesTransferred, long bytesToTransfer,
                                            int filesTransferred, int filesToTransfer,
                                            Map<String, Integer> cumulatedStates,
                                            BuildLogger buildLogger) {

        // Prepare states formatting...
        StringBuilder cumulatedStatesBuilder = new StringBuilder();
        // Each state becomes "name: count, " and the trailing two characters are then deleted, so
        // states Completed=2 and InProgress=1 yield "Completed: 2, InProgress: 1".
        for (Map.Entry<String, Integer> stateEntry : cumulatedStates.entrySet()) {
            cumulatedStatesBuilder.append(stateEntry.getKey());
            cumulatedStatesBuilder.append(": ");
            cumulatedStatesBuilder.append(String.valueOf(stateEntry.getValue()));
            cumulatedStatesBuilder.append(", ");
        }
        // Trim off ending [,_]
        cumulatedStatesBuilder.delete(cumulatedStatesBuilder.length() - 2, cumulatedStatesBuilder.length());

        // Example: 50.0, 512 of 1024 bytes, 1 of 2 files gives "... 50.0% transfer completion (512
        // of 1024 bytes, 1 of 2 files - Completed: 1, InProgress: 1) ...".
        String prefix = "... %.1f%% transfer completion (%s of %s bytes, %s of %s files - %s) ...";
        String message = String.format(prefix, percentTransferred,
                String.valueOf(bytesTransferred),
                String.valueOf(bytesToTransfer),
                String.valueOf(filesTransferred),
                String.valueOf(filesToTransfer),
                cumulatedStatesBuilder.toString());
        buildLogger.addBuildLogEntry(message);

    }

    /**
     * Reports only the first upload in file order; the map is non-empty because executeUpload
     * returns earlier when no files were found. join rethrows a failed or cancelled upload as
     * CompletionException or CancellationException, which is logged here without failing the task.
     */
    private void describeResourcesUploads(Map<PutObjectRequest, CompletableFuture<CompletedFileUpload>> fileUploadFutures, BuildLogger buildLogger) {
        try {
            // Only the first entry is described.
            Map.Entry<PutObjectRequest, CompletableFuture<CompletedFileUpload>> firstEntry = fileUploadFutures.entrySet().iterator().next();

            PutObjectRequest putObjectRequest = firstEntry.getKey();
            CompletedFileUpload firstUpload = firstEntry.getValue().join();
            PutObjectResponse uploadResult = firstUpload.response();
            describeSingleResourceUpload(putObjectRequest, uploadResult, buildLogger, true);
        } catch (CancellationException e) {
            buildLogger.addErrorLogEntry(DESCRIBE_RESOURCES_ERROR_GENERIC, e);
        } catch (CompletionException e) {
            buildLogger.addErrorLogEntry(DESCRIBE_RESOURCES_ERROR_GENERIC, e);
        }
    }

    /**
     * Mirrors describeResourcesUploads for copies; the map is non-empty because executeCopy
     * returns early on an empty listing.
     */
    private void describeResourcesCopies(Map<CopyObjectRequest, CompletableFuture<CompletedCopy>> copyFutures, BuildLogger buildLogger) {
        try {
            // Only the first entry is described.
            Map.Entry<CopyObjectRequest, CompletableFuture<CompletedCopy>> entry = copyFutures.entrySet().iterator().next();
            CopyObjectRequest copyObjectRequest = entry.getKey();
            CompletedCopy firstCopy = entry.getValue().join();
            CopyObjectResponse copyResult = firstCopy.response();
            describeSingleResourceCopy(copyObjectRequest, copyResult, buildLogger, true);
        } catch (CancellationException e) {
            buildLogger.addErrorLogEntry(DESCRIBE_RESOURCES_ERROR_GENERIC, e);
        } catch (CompletionException e) {
            buildLogger.addErrorLogEntry(DESCRIBE_RESOURCES_ERROR_GENERIC, e);
        }
    }

    private void describeResourcesPresign(URL presignedUrl, String presignBucketName, String presignObjectKey,
                                          String method, Instant expiration, BuildLogger buildLogger) {

        // substringBefore drops the query string, keeping the signature out of this log line.
        String urlWithoutQuery = StringUtils.substringBefore(presignedUrl.toExternalForm(), "?");
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for pre-signed URL '%s':", urlWithoutQuery));

        String variablePrefix = VARIABLE_FIRST_RESOURCE;
        Map<String, String> entries = new LinkedHashMap<>();
        // The full URL, query included, goes only into the variable whose name ends in
        // PresignedUrl.password.
        entries.put(variablePrefix.concat("PresignedUrl.password"), presignedUrl.toExternalForm());
        entries.put(variablePrefix.concat("BucketName"), presignBucketName);
        entries.put(variablePrefix.concat("ObjectKey"), presignObjectKey);
        entries.put(variablePrefix.concat("Method"), method);
        entries.put(variablePrefix.concat("Expiration"), formatISODateTime(expiration));
        createAndLogVariables(buildLogger, entries);

    }

    /**
     * Publishes bucket, ETag, key and version id of one upload, taking ETag and version id from
     * the response as returned.
     */
    private void describeSingleResourceUpload(PutObjectRequest putObjectRequest, PutObjectResponse putObjectResponse,
                                              BuildLogger buildLogger, boolean isFirstResource) {

        buildLogger.addBuildLogEntry(String.format("Creating resource variables for uploaded object '%s':", putObjectRequest.key()));

        // With isFirstResource false the names would embed the key, for example
        // s3.object.dist/app.jar.ETag.
        String variablePrefix = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_TASK.concat(putObjectRequest.key()).concat(".");
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefix.concat("BucketName"), putObjectRequest.bucket());
        entries.put(variablePrefix.concat("ETag"), putObjectResponse.eTag());
        entries.put(variablePrefix.concat("ObjectKey"), putObjectRequest.key());
        entries.put(variablePrefix.concat("VersionId"), putObjectResponse.versionId());
        createAndLogVariables(buildLogger, entries);

    }

    /**
     * Like the upload variant, but bucket and key are the copy's destination and the ETag comes
     * from the nested copyObjectResult.
     */
    private void describeSingleResourceCopy(CopyObjectRequest copyObjectRequest, CopyObjectResponse copyObjectResponse,
                                            BuildLogger buildLogger, boolean isFirstResource) {

        buildLogger.addBuildLogEntry(String.format("Creating resource variables for copied object '%s':", copyObjectRequest.destinationKey()));

        String variablePrefix = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_TASK.concat(copyObjectRequest.destinationKey()).concat(".");
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(variablePrefix.concat("BucketName"), copyObjectRequest.destinationBucket());
        entries.put(variablePrefix.concat("ETag"), copyObjectResponse.copyObjectResult().eTag());
        entries.put(variablePrefix.concat("ObjectKey"), copyObjectRequest.destinationKey());
        entries.put(variablePrefix.concat("VersionId"), copyObjectResponse.versionId());
        createAndLogVariables(buildLogger, entries);

    }

    /**
     * Treats awaitTransitionInterval as milliseconds and converts it to nanoseconds for comparison
     * with System.nanoTime: 5000 becomes 5,000,000,000. The long cast comes first so the
     * multiplication cannot overflow int.
     */
    private long getTransferLogIntervalNanoseconds() { return ((long)awaitTransitionInterval * 1000000); }

    /**
     * Holds a root directory, a comma-separated pattern string and whether that string is already
     * in Ant syntax; prepareListOfFilesForTransfer reads the fields directly.
     */
    @VisibleForTesting
    static final class CopyPathSpecs {
        private final String copyPattern;
        private final boolean isAntPattern;
        private final File rootDirectory;

        /**
         * Used for configured local files and for download-task artifacts, with the pattern kept
         * as supplied.
         */
        public CopyPathSpecs(File rootDirectory, String pathSpecs, boolean useAntPath) {
            this.rootDirectory = rootDirectory;
            copyPattern = pathSpecs;
            isAntPattern = useAntPath;
        }

        /**
         * Artifact definitions: files are matched under the definition's location inside the root,
         * always with Ant patterns.
         */
        public CopyPathSpecs(File rootDirectory, ArtifactDefinitionContext artifactDefinitionContext) {
            this.rootDirectory = new File(rootDirectory, artifactDefinitionContext.getLocation());
            copyPattern = artifactDefinitionContext.getCopyPattern();
            isAntPattern = true;
        }

        /**
         * Subscriptions: the root becomes the subscription's destination path, while the pattern
         * still comes from the subscribed definition.
         */
        public CopyPathSpecs(File rootDirectory, ArtifactSubscriptionContext artifactSubscriptionContext) {
            this.rootDirectory = new File(rootDirectory, artifactSubscriptionContext.getDestinationPath());
            copyPattern = artifactSubscriptionContext.getArtifactDefinitionContext().getCopyPattern();
            isAntPattern = true;
        }
    }

    /**
     * Chooses the file source in three tiers: the configured local path, an artifact download
     * task's output, or an artifact definition or subscription of the running build, matched by id
     * with definitions searched first. Returns null when nothing matches or when the context does
     * not narrow to a build TaskContext.
     */
    @Nullable
    private CopyPathSpecs getPathSpecToCopy(CommonTaskContext taskContext, S3ObjectTaskConfigurator.ArtifactToUpload artifactToUpload) {
        File rootDirectory = taskContext.getWorkingDirectory();

        if (artifactToUpload.isLocalFiles()) {
            String localPath = taskContext.getConfigurationMap().get("sourceLocalPath");
            // Boolean.valueOf on a missing entry gives false, so an unset flag means plain paths
            // that convertToAntPaths rewrites later.
            boolean useAntPath = Boolean.valueOf(taskContext.getConfigurationMap().get("useAntPattern"));
            return new CopyPathSpecs(rootDirectory, localPath, useAntPath);
        } else if (artifactToUpload.isFromTransferTask()) {
            return artifactToUploadFromTransferTask(taskContext, artifactToUpload);
        } else {
            TaskContext buildTaskContext = Narrow.downTo(taskContext, TaskContext.class);

            if (buildTaskContext != null) {
                ArtifactContext artifactContext = buildTaskContext.getBuildContext().getArtifactContext();

                for (ArtifactDefinitionContext artifactDefinitionContext : artifactContext.getDefinitionContexts()) {
                    if (artifactDefinitionContext.getId() == artifactToUpload.getArtifactIdOrType()) {
                        return new CopyPathSpecs(rootDirectory, artifactDefinitionContext);
                    }
                }

                for (ArtifactSubscriptionContext artifactSubscriptionContext : artifactContext.getSubscriptionContexts()) {
                    ArtifactDefinitionContext artifactDefinitionContext = artifactSubscriptionContext.getArtifactDefinitionContext();
                    if (artifactDefinitionContext.getId() == artifactToUpload.getArtifactIdOrType()) {
                        return new CopyPathSpecs(rootDirectory, artifactSubscriptionContext);
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private CopyPathSpecs artifactToUploadFromTransferTask(@NotNull CommonTaskContext taskContext, @NotNull S3ObjectTaskConfigurator.ArtifactToUpload artifactToUpload) {
        RuntimeTaskDefinition artifactDownloaderTaskDefinition = null;

        for (RuntimeTaskDefinition runtimeTaskDefinition : taskContext.getCommonContext().getRuntimeTaskDefinitions()) {
            // When the task list is non-empty and no download task id is configured, checkNotNull
            // throws NullPointerException, which execute reports as a failure.
            long artifactDownloaderTaskId = Preconditions.checkNotNull(artifactToUpload.getArtifactDownloaderTaskId());
            if (runtimeTaskDefinition.getId() == artifactDownloaderTaskId) {
                artifactDownloaderTaskDefinition = runtimeTaskDefinition;
                break;
            }
        }
        if (artifactDownloaderTaskDefinition == null) {
            return null;
        }

        // A definition without runtime data fails here with a NullPointerException carrying this
        // message.
        Map<String, WhitelistedSerializable> artDownloaderRuntimeData = Preconditions.checkNotNull(artifactDownloaderTaskDefinition.getRuntimeData(),
                "Artifact Provider Task has no runtime data");

        Integer artifactDownloaderTransferId = artifactToUpload.getArtifactDownloaderTransferId();
        RequestedArtifacts requestedArtifacts = (RequestedArtifacts) artDownloaderRuntimeData.get("artifactContexts");
        List<RequestedArtifacts.Request> downloadRequests = requestedArtifacts.getRequestsForKeyIndex(artifactDownloaderTransferId);
        // No requests for this index is treated like an unknown task: the artifact counts as not
        // found.
        if (downloadRequests.isEmpty()) {
            return null;
        }

        String localPath = null;
        StringBuilder pathSpecs = new StringBuilder();
        for (RequestedArtifacts.Request artDownloadRequest : downloadRequests) {
            for (String copyPattern : artDownloadRequest.getContext().getCopyPatterns()) {
                if (pathSpecs.length() > 0) {
                    pathSpecs.append(',');
                }
                pathSpecs.append(copyPattern);
            }

            localPath = artDownloadRequest.getLocalPath();
            // Assuming, there will only be a single destination directory.
        }

        // Passed as Ant patterns, so convertToAntPaths is not applied to them.
        return new CopyPathSpecs(new File(taskContext.getWorkingDirectory(), localPath), pathSpecs.toString(), true);
    }

    /**
     * Prefers the artifactToUpload entry; without it, a sourceLocalPath entry alone selects local
     * files, and with neither the method throws IllegalArgumentException, which execute logs as a
     * failure.
     */
    @NotNull
    private S3ObjectTaskConfigurator.ArtifactToUpload getArtifactToUploadFromConfig(CommonTaskContext taskContext) {
        String artifactToUpload = taskContext.getConfigurationMap().get("artifactToUpload");

        if (artifactToUpload != null) {
            return new S3ObjectTaskConfigurator.ArtifactToUpload(artifactToUpload);
        }

        boolean isLegacyConfig = taskContext.getConfigurationMap().get("sourceLocalPath") != null;

        if (isLegacyConfig) {
            // no artifact name but there is a legacy local path so default to local file copy
            return S3ObjectTaskConfigurator.ArtifactToUpload.fromLocalFiles();
        } else {
            throw new IllegalArgumentException("unable to find artifact to SCP");
        }
    }

    /**
     * Walks rootDirectory with AntPatternFileVisitor and collects each matched file in visit
     * order, dropping repeats. Plain path lists are first rewritten by convertToAntPaths. An
     * interrupt during the walk is rethrown as RuntimeException since the method declares no
     * checked exceptions.
     */
    protected static Set<File> prepareListOfFilesForTransfer(final S3ObjectTask.CopyPathSpecs copyPathSpecs, boolean useAntDefaultExcludes) {
        String antPathMatchString = copyPathSpecs.isAntPattern ? copyPathSpecs.copyPattern :
                convertToAntPaths(copyPathSpecs.copyPattern, copyPathSpecs.rootDirectory);

        final Set<File> filesToUpload = Sets.newLinkedHashSet();
        AntPatternFileVisitor namesVisitor = new AntPatternFileVisitor(copyPathSpecs.rootDirectory) {
            @Override
            public void visitFile(File file) throws InterruptedException {
                filesToUpload.add(file);
            }
        };
        namesVisitor.useAntDefaultExcludes(useAntDefaultExcludes);
        try {
            namesVisitor.visitFilesThatMatch(antPathMatchString);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return filesToUpload;
    }

    private static String convertToAntPaths(String localPathMatchString, File rootPath) {
        final File absoluteRootPath = rootPath.getAbsoluteFile();
        Iterable<String> localPaths = Splitter.on(",").omitEmptyStrings().trimResults().split(localPathMatchString);
        String antPathMatchString = Joiner.on(",").join(Iterables.transform(localPaths, new Function<String, String>() {
            @Override
            public String apply(String s) {
                if ("*".equals(s) || ("*" + File.separator).equals(s)) {
                    return "**";
                }

                // Resolved against the absolute root, so the file check does not depend on the
                // process's current directory.
                File file = new File(absoluteRootPath, s);
                if (s.contains("*") || !file.isFile()) {
                    return s + "/**";
                }

                return s;
            }
        }));
        return antPathMatchString;
    }

}
