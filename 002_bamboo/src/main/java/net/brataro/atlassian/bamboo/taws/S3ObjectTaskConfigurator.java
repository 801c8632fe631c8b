/*
 * Drives the configuration form of a Bamboo task that works on S3 objects (upload, download,
 * delete, copy, pre-signed URL): it fills the form context on create and edit, checks submitted
 * values for the chosen action, and tidies the saved config map. For uploads it builds the list of
 * selectable sources from the job's artifact subscriptions, artifacts fetched by earlier enabled
 * artifact-downloader tasks, the job's own artifact definitions, and a final "local files" entry.
 * Each source is carried as the colon-joined string of ArtifactToUpload, which is the select
 * option value in the form and is parsed back in validateUploadSource and generateTaskConfigMap.
 * The two injected managers are read only while building the downloader-task entries, so they must
 * be set before the populate methods run. addArtifactData must run before
 * addMissingArtifactFromDownloaderTaskEntries, because its return value decides whether the
 * warning is shown.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.deployments.DeploymentTaskContextHelper;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactSubscription;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plugin.ArtifactDownloaderTaskConfigurationHelper;
import com.atlassian.bamboo.plugin.BambooPluginUtils;
import com.atlassian.bamboo.task.TaskContextHelper;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.webwork.util.WwSelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.S3;
import net.brataro.atlassian.bamboo.taws.aws.S3ObjectMetadataHandler;
import net.brataro.atlassian.bamboo.taws.aws.S3PresignMethod;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the S3-specific pieces the AWSTaskConfigurator base asks for through overrides: the
 * action map, default action, filtered region map, extra field keys and resource id pattern.
 */
public class S3ObjectTaskConfigurator extends AWSTaskConfigurator {

	/**
	 * Plugin key of this task; addArtifactsFromDownloaderTasks uses it to spot instances of this
	 * task among a job's or environment's task definitions.
	 */
	public static final String S3OBJECT_TASK = "net.brataro.atlassian.bamboo.tasks-for-aws:aws.s3.object";

	/**
	 * Each of these keys names both a submitted form parameter and an entry in the saved task
	 * config map; the ones listed in FIELD_COLLECTION are the fields the base class handles for
	 * this task.
	 */
	public static final String SOURCE_BUCKET_NAME = "sourceBucketName";
	public static final String TARGET_BUCKET_NAME = "targetBucketName";
	public static final String SOURCE_OBJECT_KEY = "sourceObjectKey";
	public static final String TARGET_OBJECT_KEY = "targetObjectKey";
	public static final String TARGET_OBJECT_KEY_ZIP = "targetObjectKeyZip";
	/**
	 * Regex that validateTargetLocalPath hands to matchesPatternIgnoringVariables; as given, ".*"
	 * puts no limit on the characters of the local path.
	 */
	private static String TARGET_LOCAL_PATH_PATTERN = ".*";
	public static final String TARGET_LOCAL_PATH = "targetLocalPath";

	public static final String SOURCE_LOCAL_PATH = "sourceLocalPath";
	public static final String USE_ANT_DEFAULT_EXCLUDES = "useAntDefaultExcludes";
	public static final String USE_ANT_PATTERN = "useAntPattern";
	public static final String USE_REGEX_RENAME = "useRegexRename";
	public static final String REGEX_RENAME_PATTERN_FROM = "regexRenamePatternFrom";
	public static final String REGEX_RENAME_PATTERN_TO = "regexRenamePatternTo";
	public static final String ARTIFACT_TO_UPLOAD = "artifactToUpload";
	public static final String METADATA_CONFIGURATION_JSON = "metadataConfigurationJson";
	public static final String TAGS_JSON = "tagsJson";
	public static final String UPLOAD_AS_ZIP_ARCHIVE = "uploadAsZipArchive";
	public static final String PRESIGN_BUCKET_NAME = "presignBucketName";
	public static final String PRESIGN_OBJECT_KEY = "presignObjectKey";
	public static final String PRESIGN_EXPIRATION = "presignExpiration";
	/**
	 * Kept as a string because it is put straight into the create-form context, and
	 * validatePresignExpiration later checks the submitted text.
	 */
	public static final String PRESIGN_EXPIRATION_DEFAULT = "3600";
	public static final String PRESIGN_METHOD = "presignMethod";
	public static final String PRESIGN_METHOD_OPTIONS = "presignMethodOptions";
	public static final String DO_NOT_FAIL_IF_NOTHING_TO_COPY = "doNotFailIfNothingToCopy";
	public static final String DO_NOT_FAIL_IF_NOTHING_TO_DELETE = "doNotFailIfNothingToDelete";
	public static final String DO_NOT_FAIL_IF_NOTHING_TO_DOWNLOAD = "doNotFailIfNothingToDownload";
	public static final String DO_NOT_FAIL_IF_NOTHING_TO_UPLOAD = "doNotFailIfNothingToUpload";
	public static final String DO_NOT_FAIL_IF_BUCKET_DOES_NOT_EXIST = "doNotFailIfBucketDoesNotExist";
	/**
	 * Default for a new task; it is also the single entry offered by createPresignMethodOptions.
	 */
	private static final String PRESIGN_METHOD_DEFAULT = "GET";

	/**
	 * Name part of the serialized "local files" option, so fromLocalFiles().toString() gives
	 * "-2:-1:-1:LOCAL_FILES".
	 */
	private static final String OPTION_VALUE_LOCAL_FILES = "LOCAL_FILES";

	/**
	 * Sentinel read from a downloader task's config meaning "every artifact of the source plan";
	 * it becomes the id of the matching upload option.
	 */
	static final int ARTIFACT_ID_ALL_ARTIFACTS = -1;
	/**
	 * Marks the "files in the working directory" upload source; isLocalFiles compares against this
	 * value.
	 */
	static final int ARTIFACT_ID_LOCAL_FILES = -2;

	/**
	 * Placeholder written in the task-id and transfer-id positions of the serialized form when the
	 * source is not a downloader transfer; the parsing constructor maps it back to null.
	 */
	private static final Integer NO_TRANSFER_ID = -1;
	
	/**
	 * Added to the base field set in getFieldCollection; Set.of throws at class load if any key is
	 * listed twice, so each key must appear only once.
	 */
	private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", "resourceRegion", SOURCE_BUCKET_NAME, TARGET_BUCKET_NAME,
			SOURCE_OBJECT_KEY, TARGET_OBJECT_KEY, TARGET_OBJECT_KEY_ZIP, TARGET_LOCAL_PATH, SOURCE_LOCAL_PATH, USE_ANT_PATTERN,
			USE_ANT_DEFAULT_EXCLUDES, USE_REGEX_RENAME, REGEX_RENAME_PATTERN_FROM, REGEX_RENAME_PATTERN_TO, ARTIFACT_TO_UPLOAD,
			METADATA_CONFIGURATION_JSON, TAGS_JSON, UPLOAD_AS_ZIP_ARCHIVE, PRESIGN_BUCKET_NAME, PRESIGN_OBJECT_KEY, PRESIGN_EXPIRATION, PRESIGN_METHOD,
			DO_NOT_FAIL_IF_NOTHING_TO_COPY, DO_NOT_FAIL_IF_NOTHING_TO_DELETE, DO_NOT_FAIL_IF_NOTHING_TO_DOWNLOAD, DO_NOT_FAIL_IF_NOTHING_TO_UPLOAD,
			DO_NOT_FAIL_IF_BUCKET_DOES_NOT_EXIST);

	public static final String UPLOAD_ACTION = "Upload";
	private static final String UPLOAD_ACTION_LABEL = "Upload File(s)";
	public static final String DOWNLOAD_ACTION = "Download";
	private static final String DOWNLOAD_ACTION_LABEL = "Download Object(s)";
	public static final String DELETE_ACTION = "Delete";
	private static final String DELETE_ACTION_LABEL = "Delete Object(s)";
	public static final String COPY_ACTION = "Copy";
	private static final String COPY_ACTION_LABEL = "Copy Object(s)";
	public static final String PRESIGN_ACTION = "Presign";
	private static final String PRESIGN_ACTION_LABEL = "Create Pre-signed URL";

	/**
	 * Action value to UI label; Map.of gives no fixed iteration order, so any ordering of the
	 * actions in the form cannot come from this map itself.
	 */
	private static final Map<String, String> ACTION_MAP =
			Map.of(UPLOAD_ACTION, UPLOAD_ACTION_LABEL, DOWNLOAD_ACTION, DOWNLOAD_ACTION_LABEL, DELETE_ACTION, DELETE_ACTION_LABEL,
					COPY_ACTION, COPY_ACTION_LABEL, PRESIGN_ACTION, PRESIGN_ACTION_LABEL);
	public static final String DEFAULT_ACTION = UPLOAD_ACTION;
	/**
	 * Both managers are injected via the setters below and read only in
	 * addArtifactsFromDownloaderTasks; they stay null until injection.
	 */
	private ArtifactDefinitionManager artifactDefinitionManager;
	private CachedPlanManager cachedPlanManager;

	/**
	 * Upload source as a value object with a text form "artifactIdOrType:taskId:transferId:name";
	 * toString and the String constructor are inverses, so the form's option value survives the
	 * round trip. Example: artifact 42 named "dist" fetched by downloader task 17 as transfer 0
	 * gives "42:17:0:dist"; a plain subscription to artifact 42 gives "42:-1:-1:dist".
	 */
	public static final class ArtifactToUpload {
		/**
		 * An artifact definition id, or one of the sentinels ARTIFACT_ID_ALL_ARTIFACTS (-1) or
		 * ARTIFACT_ID_LOCAL_FILES (-2).
		 */
		private final Long artifactIdOrType;
		/**
		 * This field and artifactDownloaderTransferId are either both set or both null;
		 * isFromTransferTask relies on that.
		 */
		private final Long artifactDownloaderTaskId;
		private final Integer artifactDownloaderTransferId;
		private final String name;

		/**
		 * Parse selection coming from the user
		 * 
		 * @param configEntry String based on the submitted selection
		 */
		public ArtifactToUpload(final String configEntry) {
			// The limit of 4 keeps any ':' in the name inside data[3], e.g. "42:17:0:a:b" gives
			// name "a:b". Fewer than four parts throws ArrayIndexOutOfBoundsException, non-numeric
			// ids throw NumberFormatException, and a null entry throws NullPointerException.
			final String[] data = configEntry.split(":", 4);

			artifactIdOrType = Long.valueOf(data[0]);
			final Integer transferId = Integer.valueOf(data[2]);
			// Only the transfer id decides whether a downloader task is linked; with transfer -1
			// the task id in data[1] is ignored, so "5:99:-1:x" yields no task and no transfer.
			if (transferId.equals(NO_TRANSFER_ID)) {
				artifactDownloaderTaskId = null;
				artifactDownloaderTransferId = null;
			} else {
				artifactDownloaderTaskId = Long.valueOf(data[1]);
				artifactDownloaderTransferId = transferId;
			}
			name = data[3];
		}

		public Long getArtifactIdOrType() {
			return artifactIdOrType;
		}
		
		public String getName() {
			return name;
		}
		
		public Integer getArtifactDownloaderTransferId() {
			return artifactDownloaderTransferId;
		}
		
		public Long getArtifactDownloaderTaskId() {
			return artifactDownloaderTaskId;
		}

		/**
		 * Used by the static factories; unlike the parsing constructor it takes the nullable ids
		 * as they are.
		 */
		private ArtifactToUpload(final long artifactIdOrType, @Nullable final Long artifactDownloaderTaskId,
				@Nullable final Integer artifactDownloaderTransferId, final String name) {
			this.artifactIdOrType = artifactIdOrType;
			this.artifactDownloaderTaskId = artifactDownloaderTaskId;
			this.artifactDownloaderTransferId = artifactDownloaderTransferId;
			this.name = name;
		}

		/**
		 * Subscription and definition sources have no downloader task, so both ids stay null and
		 * toString writes -1 for each.
		 */
		public static ArtifactToUpload from(final ImmutableArtifactSubscription artifactSubscription) {
			return new ArtifactToUpload(artifactSubscription.getArtifactDefinition().getId(), null, null, artifactSubscription.getName());
		}

		public static ArtifactToUpload from(final ImmutableArtifactDefinition artifactDefinition) {
			return new ArtifactToUpload(artifactDefinition.getId(), null, null, artifactDefinition.getName());
		}

		public static ArtifactToUpload fromLocalFiles() {
			return new ArtifactToUpload(ARTIFACT_ID_LOCAL_FILES, null, null, OPTION_VALUE_LOCAL_FILES);
		}

		/**
		 * Links the artifact to the downloader task's id and its transfer index, letting the
		 * run-time side tell which transfer produced the files.
		 */
		public static ArtifactToUpload fromTransferTask(final long artifactId, final TaskDefinition task, final int transferId,
				final String artifactName) {
			return new ArtifactToUpload(artifactId, task.getId(), transferId, artifactName);
		}

		@Override
		public String toString() {
			// firstNonNull swaps null ids for NO_TRANSFER_ID so the result always has four parts
			// and parses back through the String constructor.
			final Object[] partsArray = new Object[]{artifactIdOrType, ObjectUtils.firstNonNull(artifactDownloaderTaskId, NO_TRANSFER_ID),
					ObjectUtils.firstNonNull(artifactDownloaderTransferId, NO_TRANSFER_ID), name};
			return StringUtils.join(partsArray, ':');
		}

		/**
		 * The Long is unboxed and compared numerically with -2; it is never null because every
		 * constructor sets it from a parsed or primitive long.
		 */
		public boolean isLocalFiles() {
			return artifactIdOrType == ARTIFACT_ID_LOCAL_FILES;
		}

		/**
		 * Checks only the task id, which is enough because the constructors set task id and
		 * transfer id null together.
		 */
		public boolean isFromTransferTask() {
			return null != artifactDownloaderTaskId;
		}
	}

	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context) {

		super.populateContextForCreate(context);

		// Returns true when some downloader task refers to a plan or artifact that no longer
		// exists.
		final boolean foundMissingArtifactsFromDownloaderTask = addArtifactData(context, null);

		// NOTE: Must be below addArtifactData()
		addMissingArtifactFromDownloaderTaskEntries(context, foundMissingArtifactsFromDownloaderTask);

		// Defaults shown on a new task: expiration "3600", method GET, and both "do not fail if
		// nothing to delete" and Ant default excludes switched on.
		context.put(PRESIGN_EXPIRATION, PRESIGN_EXPIRATION_DEFAULT);
		context.put(PRESIGN_METHOD, PRESIGN_METHOD_DEFAULT);
		context.put(DO_NOT_FAIL_IF_NOTHING_TO_DELETE, true);
		context.put(USE_ANT_DEFAULT_EXCLUDES, true);
	}

	@Override
	public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {

		super.populateContextForEdit(context, taskDefinition);

		final boolean foundMissingArtifactsFromDownloaderTask = addArtifactData(context, taskDefinition);

		// NOTE: Must be below addArtifactData()
		addMissingArtifactFromDownloaderTaskEntries(context, foundMissingArtifactsFromDownloaderTask);

		// When the context holds no value for the key after super has run, the same true default
		// as on create is used; an explicit value, including false, is kept.
		if (!context.containsKey(DO_NOT_FAIL_IF_NOTHING_TO_DELETE) || (null == context.get(DO_NOT_FAIL_IF_NOTHING_TO_DELETE))) {
			context.put(DO_NOT_FAIL_IF_NOTHING_TO_DELETE, true);
		}

		if (!context.containsKey(USE_ANT_DEFAULT_EXCLUDES) || (null == context.get(USE_ANT_DEFAULT_EXCLUDES))) {
			context.put(USE_ANT_DEFAULT_EXCLUDES, true);
		}
	}

	@Override
	protected void populateContextForEditAndCreate(final Map<String, Object> context) {
		super.populateContextForEditAndCreate(context);

		// Runs for both create and edit; the map holds the method values the presign-method select
		// may offer.
		context.put(PRESIGN_METHOD_OPTIONS, createPresignMethodOptions());
	}

	private void addMissingArtifactFromDownloaderTaskEntries(final Map<String, Object> context,
			final boolean foundMissingArtifactsFromDownloaderTask) {
		
		// Stored in every case so the template can test the flag; the HTML message is added only
		// when it is true.
		context.put("showMissingArtifactsFromDownloaderTaskMessage", foundMissingArtifactsFromDownloaderTask);

		if (foundMissingArtifactsFromDownloaderTask) {
			createMissingArtifactsFromDownloaderTaskWarning(context);
		}
	}

	private void createMissingArtifactsFromDownloaderTaskWarning(final Map<String, Object> context) {
		// The localized paragraph is wrapped as an AUI warning and stored as HTML under a separate
		// key.
		final String messageParagraph = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3.missingArtifactsFromDownloaderTaskWarning");

		context.put("missingArtifactsFromDownloaderTaskMessage",
				new AUIMessage(AUIMessage.Type.WARNING).addMessageParagraphHtml(messageParagraph).asHtml());
	}

	/**
	 * Validate user input
	 */
	@Override
	public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {

		super.validate(params, errorCollection);

		// When the action field is absent (for example a disabled select is not submitted), the
		// hidden copy of the value is used instead.
		String resourceAction = params.getString("resourceAction");

		if (null == resourceAction) {
			resourceAction = params.getString("resourceActionHidden");
		}

		// Each action checks only the fields it uses; an unknown or missing action gets no
		// S3-specific checks beyond those of super.validate.
		if (UPLOAD_ACTION.equals(resourceAction)) {

			validateUploadSource(params, errorCollection);
			validateTargetBucketName(params, errorCollection);
			validateTargetObjectKey(params, errorCollection);
			validateRegexRenameConfiguration(params, errorCollection);
			validateMetadataConfigurationJson(params, errorCollection, S3ObjectMetadataHandler.Action.UPLOAD);
			validateTagsJson(params, errorCollection);

		} else if (DOWNLOAD_ACTION.equals(resourceAction)) {

			validateSourceBucketName(params, errorCollection);
			validateSourceObjectKey(params, errorCollection);
			validateTargetLocalPath(params, errorCollection);

		} else if (DELETE_ACTION.equals(resourceAction)) {

			validateSourceBucketName(params, errorCollection);
			validateSourceObjectKey(params, errorCollection);

		} else if (COPY_ACTION.equals(resourceAction)) {

			validateSourceBucketName(params, errorCollection);
			validateSourceObjectKey(params, errorCollection);
			validateTargetBucketName(params, errorCollection);
			validateTargetObjectKey(params, errorCollection);
			validateMetadataConfigurationJson(params, errorCollection, S3ObjectMetadataHandler.Action.COPY);
			validateTagsJson(params, errorCollection);

		} else if (PRESIGN_ACTION.equals(resourceAction)) { // NOSONAR

			validatePresignBucketName(params, errorCollection);
			validatePresignObjectKey(params, errorCollection);
			validatePresignMethod(params, errorCollection);
			validatePresignExpiration(params, errorCollection);

		}
	}

	private void validateTargetLocalPath(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final String targetLocalPath = params.getString(TARGET_LOCAL_PATH);

		// Adds an error only when matchesPatternIgnoringVariables rejects the path against
		// TARGET_LOCAL_PATH_PATTERN.
		if (!matchesPatternIgnoringVariables(targetLocalPath, TARGET_LOCAL_PATH_PATTERN)) {
			errorCollection.addError(TARGET_LOCAL_PATH, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.targetLocalPath.error"));
		}
	}

	private void validateTargetObjectKey(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final Boolean isZIPUpload = params.getBoolean(UPLOAD_AS_ZIP_ARCHIVE);

		// Only one of the two key fields is checked: the ZIP key field when uploading as an
		// archive, otherwise the key prefix field.
		if (isZIPUpload) {
			validateTargetObjectKeyZipUpload(params, errorCollection);
		} else {
			validateTargetObjectKeyPrefix(params, errorCollection);
		}
	}

	private void validateTargetObjectKeyPrefix(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final String objectKey = params.getString(TARGET_OBJECT_KEY);

		// A blank prefix is accepted; values for which containsBambooVariables is true are not
		// checked, as their final text is only known after substitution.
		if (!StringUtils.isBlank(objectKey) && !containsBambooVariables(objectKey) && !S3.isValidObjectKey(objectKey)) {
			errorCollection.addError(TARGET_OBJECT_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3TargetObjectKey.error"));
		}
	}

	private void validateTargetObjectKeyZipUpload(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final String objectKeyZip = params.getString(TARGET_OBJECT_KEY_ZIP);

		// Unlike the prefix, a blank ZIP key is not exempt, so it must pass S3.isValidObjectKeyZip
		// unless it holds variables.
		if (!containsBambooVariables(objectKeyZip) && !S3.isValidObjectKeyZip(objectKeyZip)) {
			errorCollection.addError(TARGET_OBJECT_KEY_ZIP, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3TargetObjectKeyZip.error"));
		}
	}

	private void validateSourceObjectKey(ActionParametersMap params, ErrorCollection errorCollection) {

		final String objectKey = params.getString(SOURCE_OBJECT_KEY);

		// Same rule as the target prefix: blank is accepted, values with variables skip the S3 key
		// check.
		if (!StringUtils.isBlank(objectKey) && !containsBambooVariables(objectKey) && !S3.isValidObjectKey(objectKey)) {
			errorCollection.addError(SOURCE_OBJECT_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3SourceObjectKey.error"));
		}
	}

	private void validateTargetBucketName(ActionParametersMap params, ErrorCollection errorCollection) {

		final String bucketName = params.getString(TARGET_BUCKET_NAME);

		// There is no blank exemption here, so an empty bucket name is decided by
		// S3.isValidBucketName.
		if (!containsBambooVariables(bucketName) && !S3.isValidBucketName(bucketName)) {
			errorCollection.addError(TARGET_BUCKET_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3TargetBucketName.error"));
		}
	}

	private void validateSourceBucketName(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final String bucketName = params.getString(SOURCE_BUCKET_NAME);

		if (!containsBambooVariables(bucketName) && !S3.isValidBucketName(bucketName)) {
			errorCollection.addError(SOURCE_BUCKET_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3SourceBucketName.error"));
		}
	}

	private void validateRegexRenameConfiguration(final ActionParametersMap params, final ErrorCollection errorCollection) {

		final Boolean useRegexRename = params.getBoolean(USE_REGEX_RENAME);

		// Rename settings are checked only when renaming is enabled; the from and to checks are
		// independent, so both errors can be reported in one submit.
		if (useRegexRename) {
			final String regexRenamePattern = params.getString(REGEX_RENAME_PATTERN_FROM);

			if (StringUtils.isBlank(regexRenamePattern)) {
				errorCollection.addError(REGEX_RENAME_PATTERN_FROM,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3RegexRenamePatternFrom.errorMissing"));

				// Validate the given pattern
			} else if (!containsBambooVariables(regexRenamePattern)) {
				final ValidationResultWrapper validationResultWrapper = isValidRegexPattern(regexRenamePattern);

				if (!validationResultWrapper.isValid()) {
					final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3RegexRenamePatternFrom.errorInvalid",
							"Invalid from pattern:", validationResultWrapper.getMessage());

					errorCollection.addError(REGEX_RENAME_PATTERN_FROM, errorMessage);
				}
			}

			final String regexRenameReplacement = params.getString(REGEX_RENAME_PATTERN_TO);

			// The replacement only has to be non-blank; it is not checked against the groups of
			// the from pattern.
			if (StringUtils.isBlank(regexRenameReplacement)) {
				errorCollection.addError(REGEX_RENAME_PATTERN_TO,
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3RegexRenamePatternTo.errorMissing"));
			}
		}
	}

	private ValidationResultWrapper isValidRegexPattern(final String regexRenamePattern) {

		try {
			// Compiling is the whole check; e.g. "a(b" throws PatternSyntaxException for the
			// unclosed group and its message becomes the error detail.
			Pattern.compile(regexRenamePattern);

			return new ValidationResultWrapper(true);
		} catch (final PatternSyntaxException pse) {
			return new ValidationResultWrapper(false).withMessage(pse.getMessage());
		}

	}

	/**
	 * Check if the user has selected local files as artifact source. Then validate that a "local path" was set.
	 * 
	 * @param params ActionParametersMap with the submitted data from the user
	 * @param errorCollection ErrorCollection used for adding invalid feedback
	 */
	public void validateUploadSource(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		// Parses the selected option value; input not in the four-part form throws from the
		// ArtifactToUpload constructor, not as a field error.
		final ArtifactToUpload artifactToUpload = new ArtifactToUpload(params.getString(ARTIFACT_TO_UPLOAD));

		if (artifactToUpload.isLocalFiles()) {
			final String localPath = params.getString(SOURCE_LOCAL_PATH);

			if (StringUtils.isBlank(localPath)) {
				errorCollection.addError(SOURCE_LOCAL_PATH, "You must specify a path to a local file");
			}
		}
	}

	private void validateMetadataConfigurationJson(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection, final S3ObjectMetadataHandler.Action targetAction) {

		final String metadataConfigurationJson = params.getString(METADATA_CONFIGURATION_JSON);

		// Blank JSON or JSON with variables is not checked at all.
		if (!StringUtils.isBlank(metadataConfigurationJson) && !containsBambooVariables(metadataConfigurationJson)) {

			// When this returns true the value is taken as a config source rather than inline
			// JSON, so the JSON check is skipped.
			final boolean isConfigSourceUrl = validateConfigSourceGeneric(metadataConfigurationJson, METADATA_CONFIGURATION_JSON, errorCollection);

			if (isConfigSourceUrl) {
				return;
			}

			// The action is passed so upload and copy can each apply their own metadata rules.
			final ValidationResultWrapper validationResultWrapper = S3ObjectMetadataHandler
					.isValidMetadataConfigurationJson(metadataConfigurationJson, targetAction);

			if (!validationResultWrapper.isValid()) {
				final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.optionSettingsJson.error",
						"Invalid JSON: {0}", validationResultWrapper.getMessage());
				errorCollection.addError(METADATA_CONFIGURATION_JSON, errorMessage);
			}
		}
	}

	private void validateTagsJson(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {

		// Tag checking lives in the base class; only the field key and the S3-specific error text
		// are chosen here.
		validateResourceTags(params, errorCollection, TAGS_JSON, "net.brataro.atlassian.bamboo.taws.s3TagsJson.errorInvalidJson");
	}

	private void validatePresignBucketName(ActionParametersMap params, ErrorCollection errorCollection) {

		final String bucketName = params.getString(PRESIGN_BUCKET_NAME);

		// No blank exemption: an empty bucket name must pass S3.isValidBucketName unless it holds
		// variables.
		if (!containsBambooVariables(bucketName) && !S3.isValidBucketName(bucketName)) {
			errorCollection.addError(PRESIGN_BUCKET_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3PresignBucketName.error"));
		}
	}

	private void validatePresignObjectKey(ActionParametersMap params, ErrorCollection errorCollection) {

		final String objectKey = params.getString(PRESIGN_OBJECT_KEY);

		// Unlike the source and target keys, a blank presign key is not exempt and goes through
		// S3.isValidObjectKey.
		if (!containsBambooVariables(objectKey) && !S3.isValidObjectKey(objectKey)) {
			errorCollection.addError(PRESIGN_OBJECT_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3PresignObjectKey.error"));
		}
	}

	private void validatePresignMethod(ActionParametersMap params, ErrorCollection errorCollection) {

		final String method = params.getString(PRESIGN_METHOD);

		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown names and
		// NullPointerException for null; both land in the catch, so "get" or a missing value is
		// reported the same way.
		try {
			S3PresignMethod.valueOf(method);
		} catch (Exception e) {
			errorCollection.addError(PRESIGN_METHOD, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3PresignMethod.error"));
		}
	}

	private void validatePresignExpiration(ActionParametersMap params, ErrorCollection errorCollection) {

		final String expiration = params.getString(PRESIGN_EXPIRATION);

		// Variables skip validation entirely; a blank value gets the error and returns early, so
		// it is never parsed.
		if (containsBambooVariables(expiration)) {
			return;
		} else if (StringUtils.isBlank(expiration)) {
			errorCollection.addError(PRESIGN_EXPIRATION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3PresignExpiration.error"));
			return;
		}

		try {
			// Any exception from tryParsePositiveInteger becomes the same error as a blank value.
			tryParsePositiveInteger(expiration);
		} catch (Exception e) {
			errorCollection.addError(PRESIGN_EXPIRATION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.s3PresignExpiration.error"));
		}
	}

	@Override
	protected Set<String> getFieldCollection() {

		// Adds to the set super returns, so that set must be mutable.
		Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);

		return fieldCollection;
	}

	@Override
	protected Map<String, String> getActionMap() {
		return ACTION_MAP;
	}

	@Override
	protected Map<String, String> getRegionMap() {

		Map<String, String> regionMap = new HashMap<>();
		// Copied into a HashMap so entries can be removed without changing the map
		// AWS.getRegionMap returns.
		regionMap.putAll(AWS.getRegionMap("s3"));

		// Exclude the external S3 endpoint
		regionMap.remove("s3-external-1");

		// Global endpoint
		regionMap.remove("aws-global");

		// TreeMap orders the regions by key for the select list.
		return new TreeMap<String, String>(regionMap);
	}

	@Override
	protected String getDefaultAction() {
		return DEFAULT_ACTION;
	}

	@Override
	protected String getResourceIdPattern() {
		// Built from the S3 object key pattern via the base helper for multi-value matching.
		return createMultipleMatchPattern(S3.OBJECT_KEY_PATTERN);
	}

	/**
	 * Create Select options for artifacts the user can choose as source when uploading
	 * 
	 * @param context Context used for task configuration UI
	 * @param definitionOfTaskBeingEdited Task configuration of the task being edited
	 * 
	 * @return True when one or more artifacts are missing which were deleted after they were selected
	 */
	private boolean addArtifactData(final Map<String, Object> context, @Nullable final TaskDefinition definitionOfTaskBeingEdited) {

		boolean foundMissingArtifactsFromDownloaderTask = false;

		// Narrow.reinterpret yields null when the plan in the context is not a job; that case is
		// treated as a deployment environment below.
		final ImmutableJob job = (ImmutableJob) Narrow.reinterpret(TaskContextHelper.getPlan(context), ImmutableJob.class);

		final List<WwSelectOption> artifactsToUpload = new ArrayList<>();
		final String sharedArtifactsGroup = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.artifacts");
		final String localDirGroup = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.files.in.working.directory");

		if (null != job) {
			for (final ImmutableArtifactSubscription artifactSubscription : job.getArtifactSubscriptions()) {
				artifactsToUpload.add(new WwSelectOption(artifactSubscription.getName(), sharedArtifactsGroup,
						ArtifactToUpload.from(artifactSubscription).toString()));
			}

			foundMissingArtifactsFromDownloaderTask = addArtifactsFromDownloaderTasks(job.getBuildDefinition().getTaskDefinitions(),
					definitionOfTaskBeingEdited, artifactsToUpload);

			for (final ImmutableArtifactDefinition artifactDefinition : job.getArtifactDefinitions()) {
				artifactsToUpload.add(
						new WwSelectOption(artifactDefinition.getName(), localDirGroup, ArtifactToUpload.from(artifactDefinition).toString()));
			}
		} else {
			final Environment environment = DeploymentTaskContextHelper.getEnvironment(context);

			// A deployment environment has no subscriptions or job artifacts, so only
			// downloader-task artifacts and local files are offered.
			foundMissingArtifactsFromDownloaderTask = addArtifactsFromDownloaderTasks(environment.getTaskDefinitions(),
					definitionOfTaskBeingEdited, artifactsToUpload);
		}

		// Also stored under LOCAL_FILES_OPTION_VALUE so the template can match the selected value
		// against "-2:-1:-1:LOCAL_FILES".
		final String optionValueLocalFiles = ArtifactToUpload.fromLocalFiles().toString();

		artifactsToUpload
				.add(new WwSelectOption(getI18nBean().getText("net.brataro.atlassian.bamboo.taws.local.files"), localDirGroup, optionValueLocalFiles));

		context.put("artifactsToUpload", artifactsToUpload);

		context.put("LOCAL_FILES_OPTION_VALUE", optionValueLocalFiles);

		return foundMissingArtifactsFromDownloaderTask;
	}

	/**
	 * @param taskDefinitions All custom tasks of a job
	 * @param definitionOfTaskBeingEdited Task definition of the task being edited
	 * @param artifactsToUpload Output param: List to be extended with available artifacts which can be selected as an upload source
	 * 
	 * @return True when one or more artifacts are missing which are configured in download artifact tasks
	 */
	private boolean addArtifactsFromDownloaderTasks(final List<TaskDefinition> taskDefinitions,
			@Nullable final TaskDefinition definitionOfTaskBeingEdited, final List<WwSelectOption> artifactsToUpload) {

		boolean foundMissingArtifactsFromDownloaderTask = false;

		for (final TaskDefinition task : taskDefinitions) {

			// Instances of this S3 task pass the filter only so that the equality check can stop
			// the loop at the edited task; they are then skipped.
			if (BambooPluginUtils.pluginKeyEquals("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:artifactdownloadertask").test(task)
					|| BambooPluginUtils.pluginKeyEquals(S3OBJECT_TASK).test(task)) {
				if (task.equals(definitionOfTaskBeingEdited)) {
					break;
				}

				if (BambooPluginUtils.pluginKeyEquals(S3OBJECT_TASK).test(task)) {
					continue;
				} else if (!task.isEnabled()) {
					continue;
				}

				final Map<String, String> taskConfiguration = task.getConfiguration();
				final String sourcePlanKey = ArtifactDownloaderTaskConfigurationHelper.getSourcePlanKey(taskConfiguration);
				// A source plan key that no longer resolves sets the flag and skips all artifacts
				// of that task.
				final ImmutablePlan plan = cachedPlanManager.getPlanByKey(PlanKeys.getPlanKey(sourcePlanKey));
				if (null == plan) {
					// Mark configuration as dirty
					foundMissingArtifactsFromDownloaderTask = true;
					continue;
				}
				final String artifactsFromOtherPlans = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.other.plan.artifacts",
						new String[]{plan.getName()});

				for (final String artifactIdKey : ArtifactDownloaderTaskConfigurationHelper.getArtifactKeys(taskConfiguration)) {
					// Each artifact key holds an id as text; a non-numeric value throws
					// NumberFormatException. The key's index becomes the transfer id stored in the
					// option value.
					final long artifactId = Long.valueOf(taskConfiguration.get(artifactIdKey));
					final int transferId = ArtifactDownloaderTaskConfigurationHelper.getIndexFromKey(artifactIdKey);

					// The "all artifacts" sentinel has no definition to look up, so its label uses
					// the source plan key and the option keeps -1 as id.
					if (artifactId == ARTIFACT_ID_ALL_ARTIFACTS) {
						final String artifactName = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.plan.all.artifacts",
								new String[]{sourcePlanKey});
						final String selectValue = ArtifactToUpload.fromTransferTask(ARTIFACT_ID_ALL_ARTIFACTS, task, transferId, artifactName)
								.toString();

						artifactsToUpload.add(new WwSelectOption(artifactName, artifactsFromOtherPlans, selectValue));
					} else {
						final ArtifactDefinition artifactDefinition = this.artifactDefinitionManager.findArtifactDefinition(artifactId);

						// A deleted artifact definition sets the flag; that transfer gets no
						// option, and the loop goes on with the task's other artifact keys.
						if (null == artifactDefinition) {
							// Mark configuration as dirty
							foundMissingArtifactsFromDownloaderTask = true;
						} else {
							final String artifactName = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.plan.one.artifact",
									new String[]{sourcePlanKey, artifactDefinition.getName()});

							// E.g. definition 42 "dist" in task 17 at index 0 yields the value
							// "42:17:0:dist".
							final String selectValue = ArtifactToUpload
									.fromTransferTask(artifactDefinition.getId(), task, transferId, artifactDefinition.getName()).toString();

							artifactsToUpload.add(new WwSelectOption(artifactName, artifactsFromOtherPlans, selectValue));
						}
					}
				}
			}
		}

		return foundMissingArtifactsFromDownloaderTask;
	}


	@Inject
	public void setArtifactDefinitionManager(final ArtifactDefinitionManager artifactDefinitionManager) {
		this.artifactDefinitionManager = artifactDefinitionManager;
	}

	@Inject
	public void setCachedPlanManager(CachedPlanManager cachedPlanManager) {
		this.cachedPlanManager = cachedPlanManager;
	}

	@Override
	@NotNull
	public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
			@Nullable final TaskDefinition previousTaskDefinition) {

		final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		// Parsed for every action, so the saved config must hold a four-part artifact value even
		// when the action is not Upload.
		final ArtifactToUpload artifactToUpload = new ArtifactToUpload(config.get(ARTIFACT_TO_UPLOAD));

		// Ant pattern, local path and regex rename apply only to local files; for any other source
		// they are reset so no stale values stay in the config.
		if (!artifactToUpload.isLocalFiles()) {
			config.put(USE_ANT_PATTERN, "false");
			config.put(SOURCE_LOCAL_PATH, StringUtils.EMPTY);
			config.put(USE_REGEX_RENAME, "false");
			config.put(REGEX_RENAME_PATTERN_FROM, StringUtils.EMPTY);
			config.put(REGEX_RENAME_PATTERN_TO, StringUtils.EMPTY);
		}

		return config;
	}

	private Map<String, String> createPresignMethodOptions() {

		// LinkedHashMap keeps insertion order for the select; key and label are both the enum
		// name, which validatePresignMethod parses back with valueOf.
		final Map<String, String> methodOptions = new LinkedHashMap<>();
		methodOptions.put(S3PresignMethod.GET.name(), S3PresignMethod.GET.name());

		return methodOptions;
	}
}
