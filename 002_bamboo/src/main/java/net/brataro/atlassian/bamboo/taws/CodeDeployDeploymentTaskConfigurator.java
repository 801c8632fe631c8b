/*
 * Configures a Bamboo task that calls AWS CodeDeploy: it fills the create/edit form context with
 * revision location and bundle type options plus two localized notices, and it validates submitted
 * parameters according to the chosen action. Validation runs the parent checks first, then picks
 * the Create, Stop or Prepare branch, and each branch calls field validators that add errors keyed
 * by the field's parameter name. A field whose value contains Bamboo variables skips its format
 * check. The parent class reads this task's fields, actions, regions and default action through
 * the overridden getters.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.CodeDeploy;
import net.brataro.atlassian.bamboo.taws.aws.S3;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.services.codedeploy.model.BundleType;
import software.amazon.awssdk.services.codedeploy.model.RevisionLocationType;

public class CodeDeployDeploymentTaskConfigurator extends AWSTaskConfigurator
{
	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context)
	{
		super.populateContextForCreate(context);
	}
	
	@Override
	public void populateContextForEditAndCreate(final Map<String, Object> context)
	{
		super.populateContextForEditAndCreate(context);

		// Both option maps are rebuilt on every call and map each SDK string value to itself, so
		// the form submits exactly the string that the validators and fromValue expect.
		context.put(REVISION_LOCATION_TYPES, getRevisionLocationTypeMap());
		context.put(S3_LOCATION_BUNDLE_TYPES, getS3LocationBundleTypeMap());

		// Ensure the bundle type is in the format expected of the current SDK version if an existing value is found.
		if (null != context.get(S3_LOCATION_BUNDLE_TYPE))
		{
			context.put(S3_LOCATION_BUNDLE_TYPE, CodeDeploy.ensureS3LocationBundleTypeSdkV1NameToSdkV2ValueConversion(
				(String)(context.get(S3_LOCATION_BUNDLE_TYPE))));
		}

		// Messages.
		String messageParagraph = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.prepareExplanationMessage.body");

		// The i18n text is added as an HTML paragraph, so the bundle text may carry markup; asHtml
		// turns the notice into a string the form template can insert.
		context.put("prepareExplanationMessage", new AUIMessage(AUIMessage.Type.HINT)
				.addMessageParagraphHtml(messageParagraph)
				.asHtml());
		
		// The same local variable is reused for the second notice's text.
		messageParagraph = this.getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.gitHubOAuthHintMessage.body");

		// This notice uses the WARNING style rather than HINT.
		context.put("gitHubOAuthHintMessage", new AUIMessage(AUIMessage.Type.WARNING)
				.addMessageParagraphHtml(messageParagraph)
				.asHtml());
	}
	
	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
	{
		// The parent's errors and the checks below share one ErrorCollection, so every problem is
		// reported together.
		super.validate(params, errorCollection);

		String resourceAction = params.getString("resourceAction");
		
		if (null == resourceAction)
		{
			// The action may be absent from the params; fall back to the last known hidden value.
			resourceAction = params.getString("resourceActionHidden");
		}

		// Calling equals on the constant keeps this null-safe: if neither parameter is present, or
		// the action matches none of the three, no CodeDeploy-specific check runs.
		if (CREATE_ACTION.equals(resourceAction))
		{
			// Create checks the application name, deployment group and revision; the deployment
			// config name is checked only when it is filled in.
			validateApplicationName(params, errorCollection);
			validateDeploymentConfigName(params, errorCollection);
			validateDeploymentGroupName(params, errorCollection);

			validateRevision(params, errorCollection);
		}
		else if (STOP_ACTION.equals(resourceAction))
		{
			// Stop needs only a deployment id; the application and revision fields are not
			// checked.
			validateDeploymentId(params, errorCollection);
		}
		else if (REGISTER_ACTION.equals(resourceAction))
		{
			// Prepare (REGISTER_ACTION, whose submitted value is "Prepare") checks the application
			// name and revision but not the deployment group.
			validateApplicationName(params, errorCollection);
			validateRevision(params, errorCollection);
		}
	}
	
	private void validateApplicationName(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String applicationName = params.getString(APPLICATION_NAME);
		
		// A value with Bamboo variables is accepted as is; any other value, including null or
		// blank, is judged by isValidApplicationName alone.
		if (!containsBambooVariables(applicationName))
		{
			if (!CodeDeploy.isValidApplicationName(applicationName))
			{
				errorCollection.addError(APPLICATION_NAME, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.applicationName.error"));
			}
		}
	}

	private void validateDeploymentConfigName(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String deploymentConfigName = params.getString(DEPLOYMENT_CONFIG_NAME);
		
		// The config name is optional: a null, empty or whitespace-only value is accepted without
		// a check.
		if (!StringUtils.isBlank(deploymentConfigName))
		{
			if (!containsBambooVariables(deploymentConfigName))
			{
				if (!CodeDeploy.isValidDeploymentConfigName(deploymentConfigName))
				{
					errorCollection.addError(DEPLOYMENT_CONFIG_NAME, 
							getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.deploymentConfigName.error"));
				}
			}
		}
	}

	private void validateDeploymentGroupName(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		// Unlike the config name, the group name has no blank bypass, so an empty value still goes
		// to isValidDeploymentGroupName.
		String deploymentGroupName = params.getString(DEPLOYMENT_GROUP_NAME);
		
		if (!containsBambooVariables(deploymentGroupName))
		{
			if (!CodeDeploy.isValidDeploymentGroupName(deploymentGroupName))
			{
				errorCollection.addError(DEPLOYMENT_GROUP_NAME, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.deploymentGroupName.error"));
			}
		}
	}

	private void validateRevision(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String revisionLocationType = params.getString(REVISION_LOCATION_TYPE);

		// The type has no Bamboo-variable bypass, and it is checked before fromValue so the switch
		// only sees a value that isValidRevisionLocationType accepts.
		if (!CodeDeploy.isValidRevisionLocationType(revisionLocationType))
		{
			errorCollection.addError(REVISION_LOCATION_TYPE, 
				getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.revisionLocationType.errorInvalid"));
		} 
		else
		{
			RevisionLocationType type = RevisionLocationType.fromValue(revisionLocationType);
			
			// Only S3 and GitHub have field checks; any other type that passes the first check
			// falls to the default branch and is reported as unsupported.
			switch(type)
			{
				case S3:
					validateRevisionLocationS3(params, errorCollection);
					break;
				case GIT_HUB:
					validateRevisionLocationGitHub(params, errorCollection);
					break;
				default:
					// The default text is used when the key has no translation; type.name() fills
					// {0} with the enum constant name, such as STRING, not the SDK string value.
					String message = getI18nBean().getText(
						"net.brataro.atlassian.bamboo.taws.codedeploy.deployment.revisionLocationType.errorUnsupported", 
						"Unsupported revision location type {0}", 
						type.name());
					errorCollection.addError(REVISION_LOCATION_TYPE, message);
					break;
			}
		}
	}
	
	private void validateRevisionLocationS3(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String s3LocationBucket = params.getString(S3_LOCATION_BUCKET);
		if (!containsBambooVariables(s3LocationBucket))
		{
			if (!S3.isValidBucketName(s3LocationBucket))
			{
				errorCollection.addError(S3_LOCATION_BUCKET, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.s3LocationBucket.error"));
			}
		}
		
		String s3LocationBundleType = params.getString(S3_LOCATION_BUNDLE_TYPE);
		// The bundle type is a fixed choice, so there is no variable bypass; a missing or unknown
		// value is an error.
		if (!CodeDeploy.isValidS3LocationBundleType(s3LocationBundleType))
		{
			errorCollection.addError(S3_LOCATION_BUNDLE_TYPE, 
					getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.s3LocationBundleType.error"));
		}

		String s3LocationBundleETag = params.getString(S3_LOCATION_ETAG);
		// The ETag and, below, the object version are optional and skipped when blank, while the
		// bucket and key are always checked unless they contain variables.
		if (!StringUtils.isBlank(s3LocationBundleETag))
		{
			if (!containsBambooVariables(s3LocationBundleETag))
			{
				if (!CodeDeploy.isValidS3LocationBundleETag(s3LocationBundleETag))
				{
					errorCollection.addError(S3_LOCATION_ETAG, 
							getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.s3LocationBundleETag.error"));
				}
			}
		}

		String s3LocationKey = params.getString(S3_LOCATION_KEY);
		if (!containsBambooVariables(s3LocationKey))
		{
			if (!S3.isValidObjectKey(s3LocationKey))
			{
				errorCollection.addError(S3_LOCATION_KEY, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.s3LocationKey.error"));
			}
		}

		String s3LocationVersion = params.getString(S3_LOCATION_VERSION);
		if (!StringUtils.isBlank(s3LocationVersion))
		{
			if (!containsBambooVariables(s3LocationVersion))
			{
				if (!CodeDeploy.isValidS3LocationVersion(s3LocationVersion))
				{
					errorCollection.addError(S3_LOCATION_VERSION, 
							getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.s3LocationVersion.error"));
				}
			}
		}
	}
	
	private void validateRevisionLocationGitHub(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String gitHubLocationCommitId = params.getString(GITHUB_LOCATION_COMMIT_ID);
		// The commit id and repository are both required for a GitHub revision.
		if (!containsBambooVariables(gitHubLocationCommitId))
		{
			if (!CodeDeploy.isValidGitHubLocationCommitId(gitHubLocationCommitId))
			{
				errorCollection.addError(GITHUB_LOCATION_COMMIT_ID, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.gitHubLocationCommitId.error"));
			}
		}
		
		String gitHubLocationRepository = params.getString(GITHUB_LOCATION_REPOSITORY);
		if (!containsBambooVariables(gitHubLocationRepository))
		{
			if (!CodeDeploy.isValidGitHubLocationRepository(gitHubLocationRepository))
			{
				errorCollection.addError(GITHUB_LOCATION_REPOSITORY, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.gitHubLocationRepository.error"));
			}
		}
	}

	private void validateDeploymentId(
		final ActionParametersMap params, 
		final ErrorCollection errorCollection)
	{
		String deploymentId = params.getString(DEPLOYMENT_ID);
		
		// Only the id field is read; a Stop request is judged by this one value.
		if (!containsBambooVariables(deploymentId))
		{
			if (!CodeDeploy.isValidDeploymentId(deploymentId))
			{
				errorCollection.addError(DEPLOYMENT_ID, 
						getI18nBean().getText("net.brataro.atlassian.bamboo.taws.codedeploy.deployment.deploymentId.error"));
			}
		}
	}
	
	@Override
	protected Set<String> getFieldCollection()
	{
		// addAll changes the set returned by the parent, and any name already in it, such as the
		// action or region field, is kept only once.
		Set<String> fieldCollection = super.getFieldCollection();
		fieldCollection.addAll(FIELD_COLLECTION);
		
		return fieldCollection;
	}

	@Override
	protected Map<String, String> getActionMap()
	{
		// Keys are the action values the form submits and values are their display labels; Map.of
		// gives an immutable map with no fixed iteration order.
		return ACTION_MAP;
	}

	@Override
	protected Map<String, String> getRegionMap()
	{
		// Regions are looked up for the "codedeploy" service name.
		return AWS.getRegionMap("codedeploy");
	}

	@Override
	protected String getDefaultAction()
	{
		return DEFAULT_ACTION;
	}

	@Override
	protected String getResourceIdPattern()
	{
		return createMultipleMatchPattern("TODO");
	}
	
	protected Map<String, String> getRevisionLocationTypeMap()
	{
		Map<String, String> revisonLocationMap = new HashMap<String, String>();
		// knownValues leaves out the SDK's unknown placeholder; each entry maps the SDK string to
		// itself, e.g. GIT_HUB gives "GitHub" -> "GitHub".
		for (RevisionLocationType type : RevisionLocationType.knownValues())
		{
			// STRING revision locations are not offered.
			if (type == RevisionLocationType.STRING)
			{
				continue;
			}
			
			revisonLocationMap.put(type.toString(), type.toString());
		}
		
		return revisonLocationMap;
	}
	
	protected Map<String, String> getS3LocationBundleTypeMap()
	{
		Map<String, String> s3LocationBundleTypeMap = new HashMap<String, String>();
		// Every known bundle type is offered, keyed and valued by its SDK string, so a stored
		// value must match that form to be preselected.
		for (BundleType type : BundleType.knownValues())
		{
			s3LocationBundleTypeMap.put(type.toString(), type.toString());
		}
		
		return s3LocationBundleTypeMap;
	}

	/**
	 * These names serve both as request parameter keys and as form context keys.
	 */
	public static final String APPLICATION_NAME = "applicationName";
	public static final String DEPLOYMENT_CONFIG_NAME = "deploymentConfigName";
	public static final String DEPLOYMENT_GROUP_NAME = "deploymentGroupName";
	public static final String DESCRIPTION = "description";
	public static final String IGNORE_APPLICATION_STOP_FAILURES = "ignoreApplicationStopFailures";
	
	public static final String REVISION_LOCATION_TYPE = "revisionLocationType";
	/**
	 * The plural keys hold the option maps for the form and are not part of FIELD_COLLECTION.
	 */
	public static final String REVISION_LOCATION_TYPES = "revisionLocationTypes";
	public static final String S3_LOCATION_BUCKET = "s3LocationBucket";
	public static final String S3_LOCATION_BUNDLE_TYPE = "s3LocationBundleType";
	public static final String S3_LOCATION_BUNDLE_TYPES = "s3LocationBundleTypes";
	public static final String S3_LOCATION_ETAG = "s3LocationBundleETag";
	public static final String S3_LOCATION_KEY = "s3LocationKey";
	public static final String S3_LOCATION_VERSION = "s3LocationVersion";
	public static final String GITHUB_LOCATION_COMMIT_ID = "gitHubLocationCommitId";
	public static final String GITHUB_LOCATION_REPOSITORY = "gitHubLocationRepository";
	
	public static final String DEPLOYMENT_ID = "deploymentId";

	/**
	 * Set.of throws IllegalArgumentException on duplicate elements while the class is initialised,
	 * so every entry here must be distinct.
	 */
	private static final Set<String> FIELD_COLLECTION = Set.of(
		"resourceAction", 
		"resourceRegion", 
		APPLICATION_NAME, 
		DEPLOYMENT_CONFIG_NAME, 
		DEPLOYMENT_GROUP_NAME, 
		DESCRIPTION, 
		IGNORE_APPLICATION_STOP_FAILURES, 
		REVISION_LOCATION_TYPE, 
		S3_LOCATION_BUCKET, 
		S3_LOCATION_BUNDLE_TYPE,
		S3_LOCATION_ETAG, 
		S3_LOCATION_KEY, 
		S3_LOCATION_VERSION, 
		GITHUB_LOCATION_COMMIT_ID,
		GITHUB_LOCATION_REPOSITORY,
		DEPLOYMENT_ID);
	
	/**
	 * Each action pairs the submitted value with a longer display label; the submitted value is
	 * what validate compares.
	 */
	public static final String CREATE_ACTION = "Create";
	private static final String CREATE_ACTION_LABEL = "Create Deployment";
	
	public static final String STOP_ACTION = "Stop";
	private static final String STOP_ACTION_LABEL = "Stop Deployment";
	
	public static final String REGISTER_ACTION = "Prepare";
	private static final String REGISTER_ACTION_LABEL = "Prepare Deployment (Register Application Revision)";
	
	private static final Map<String, String> ACTION_MAP = 
			Map.of(
				CREATE_ACTION, CREATE_ACTION_LABEL, 
				STOP_ACTION, STOP_ACTION_LABEL, 
				REGISTER_ACTION, REGISTER_ACTION_LABEL);
		
	/**
	 * New tasks start on Create, so its fields are the ones validated when no other action is
	 * chosen on the form.
	 */
	public static final String DEFAULT_ACTION = CREATE_ACTION;
}
