/*
 * Gathers, on the server, the data a build task needs at run time: a license verdict and AWS
 * credentials, returned as a string map keyed by the public constants. populateRuntimeTaskData
 * runs the license check and the credential lookup in two separate transactions, merges both
 * results into one map, and adds the package's implementation version. Credentials come either
 * from a connector service, as temporary credentials with a session token, or from the task's
 * inline configuration, where the secret key is decrypted first. Expected failures are not thrown;
 * they are stored as messages under the error key, and warnings go under the warnings key.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.BambooEncryptionServiceFacade;
import net.brataro.atlassian.bamboo.taws.dry.LicenseException;
import net.brataro.atlassian.bamboo.taws.dry.LicenseHelper;
import net.brataro.atlassian.bamboo.taws.dry.VariableSubstitutionFailureException;
import net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSRuntimeTaskDataProvider implements RuntimeTaskDataProvider {
    private static final Logger log = LoggerFactory.getLogger(AWSRuntimeTaskDataProvider.class);
	
	/**
	 * Keys of the returned map; the receiving side looks entries up by these exact string values,
	 * so changing a value breaks that lookup.
	 */
	public static final String CREDENTIALS_ERROR_KEY = "credentialsError";
	public static final String CREDENTIALS_WARNINGS_KEY = "credentialsWarnings";
	public static final String SESSION_TOKEN_KEY = "sessionToken";
	public static final String SECRET_KEY_KEY = "secretKey";
	public static final String ACCESS_KEY_ID_KEY = "accessKeyId";
	public static final String IS_IFAWS_AVAILABLE_KEY = "isIfawsAvailable";
	public static final String IS_VALID_LICENSE_KEY = "isValidLicense";
	public static final String IS_VALID_LICENSE_TRUE = "true";
	public static final String IS_VALID_LICENSE_FALSE = "false";
	public static final String LICENSE_ERROR_MESSAGE_KEY = "licenseErrorMessage";
	public static final String PLUGIN_VERSION_ON_SERVER_KEY = "pluginVersion";
	
	private final LicenseHelper licenseHelper;
	private final AWSConnectorServiceAccessor awsConnectorServiceAccessor;
	private final TransactionTemplate transactionTemplate;
	protected final CustomVariableContext customVariableContext;
	private final BambooEncryptionServiceFacade bambooEncryptionServiceFacade;
	
	/**
	 * All collaborators are injected and kept for the provider's lifetime; none is checked for
	 * null, and each is used on every call to populateRuntimeTaskData.
	 */
	public AWSRuntimeTaskDataProvider(
		LicenseHelper licenseHelper,
		AWSConnectorServiceAccessor awsConnectorServiceAccessor,
		TransactionTemplate transactionTemplate,
		CustomVariableContext customVariableContext,
		BambooEncryptionServiceFacade bambooEncryptionServiceFacade
	) {
		this.licenseHelper = licenseHelper;
		this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
		this.transactionTemplate = transactionTemplate;
		this.customVariableContext = customVariableContext;
		this.bambooEncryptionServiceFacade = bambooEncryptionServiceFacade;
	}
	
	@Override
	@NotNull
	public Map<String, String> populateRuntimeTaskData(
		@NotNull final TaskDefinition taskDefinition,
		@NotNull final CommonContext commonContext) {
		log.trace("Begin populateRuntimeTaskData() (outside TX)");
		// Receives both transactional results; the license half and the credentials half write
		// disjoint keys, so the putAll calls never overwrite each other.
		Map<String, String> resultMap = new HashMap<String, String>();
		
		try {
			// If anything here throws a RuntimeException, including the transaction template
			// itself, the catch records the license as valid and only logs a warning, so a broken
			// check never marks the task unlicensed.
			Map<String, String> licenseInformationResultMap = transactionTemplate.execute(
				new TransactionCallback<Map<String, String>>() {
					@Override
					public Map<String, String> doInTransaction() {
								log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
						Map<String, String> data = new HashMap<String, String>();
						populateRuntimeTaskDataLicenseInformation(data);
								log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
						return data;
					}
				});
			resultMap.putAll(licenseInformationResultMap);
		} catch (RuntimeException e) {
			resultMap.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
			log.warn("Unexpected exception during license check:", e);
		}

		// Unlike the license step this is not wrapped in a try, so a RuntimeException escaping it
		// propagates out of populateRuntimeTaskData; the expected failures are already caught
		// inside the helpers and turned into error entries.
		Map<String, String> awsCredentialsResultMap = transactionTemplate.execute(
			new TransactionCallback<Map<String, String>>() {
				@Override
				public Map<String, String> doInTransaction() {
							log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataAwsCredentials)");
					Map<String, String> data = new HashMap<String, String>();
					populateRuntimeTaskDataAwsCredentials(taskDefinition, commonContext, data);
							log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataAwsCredentials)");
					return data;
				}
			});
		resultMap.putAll(awsCredentialsResultMap);
		
		log.trace("Before adding ImplementationVersion");
		// getImplementationVersion reads the package manifest and returns null when no version is
		// recorded there, in which case this key maps to null.
		resultMap.put(PLUGIN_VERSION_ON_SERVER_KEY, AWSRuntimeTaskDataProvider.class.getPackage().getImplementationVersion());
		log.trace("After adding ImplementationVersion");
				log.trace("End populateRuntimeTaskData() (outside TX)");
		return resultMap;
	}

	/**
	 * ensureValidLicense signals an invalid license by throwing LicenseException; the verdict is
	 * stored as the string "true" or "false", and only the false case adds the error message text.
	 */
	private void populateRuntimeTaskDataLicenseInformation(Map<String, String> data) {
		try {
			licenseHelper.ensureValidLicense();
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
		} catch (LicenseException le) {
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_FALSE);
			data.put(LICENSE_ERROR_MESSAGE_KEY, licenseHelper.getErrorMessageText(le));
		}
	}

	/**
	 * Dispatches on the configured credential source; a missing source falls back to inline, and
	 * any other unrecognized value writes nothing, leaving the result with neither credentials nor
	 * an error entry.
	 */
	private void populateRuntimeTaskDataAwsCredentials(TaskDefinition taskDefinition, CommonContext commonContext, Map<String, String> data) {
		Map<String, String> configurationMap = taskDefinition.getConfiguration();
		String awsCredentialsSource = configurationMap.get("awsCredentialsSource");
		
		if (null == awsCredentialsSource) {
			// Default to inline credentials when no source is configured
			awsCredentialsSource = "INLINE";
		}
		boolean isIfawsCredentialsSource = (null != awsCredentialsSource && awsCredentialsSource.equals("IFAWS_CONNECTOR"));
		boolean isInlineCredentialsSource = (null != awsCredentialsSource && awsCredentialsSource.equals("INLINE"));
		
		if (isIfawsCredentialsSource) {
			tryPopulateIfawsCredentials(commonContext, configurationMap, data);
		} else if (isInlineCredentialsSource) {
			tryPopulateInlineCredentials(commonContext, configurationMap, data);
		}
	}

	/**
	 * When the connector service is absent, isIfawsAvailable is set to the string "false" and the
	 * method returns without credentials or an error message; otherwise it is set to "true" and
	 * the connector id is resolved.
	 */
	private void tryPopulateIfawsCredentials(CommonContext commonContext,
			Map<String, String> configurationMap, Map<String, String> data) {
		AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
		
		if (null == awsConnectorService2) {
			data.put(IS_IFAWS_AVAILABLE_KEY, IS_VALID_LICENSE_FALSE);
			return;
		}
		
		data.put(IS_IFAWS_AVAILABLE_KEY, IS_VALID_LICENSE_TRUE);
		
		String awsConnectorId = configurationMap.get("awsConnectorId");
		// This sentinel means the real id lives in a separate variable field; if that variable
		// cannot be resolved, the substitution message becomes the credentials error and lookup
		// stops.
		if ("AWS_CONNECTOR_VARIABLE_KEY".equals(awsConnectorId)) {
			String awsConnectorIdVariable = configurationMap.get("awsConnectorIdVariable");
			try {
				awsConnectorId = ensureVariableSubstitution(awsConnectorIdVariable, "Connector Id", commonContext);
			} catch (VariableSubstitutionFailureException vsfe) {
				data.put(CREDENTIALS_ERROR_KEY, vsfe.getMessage());
				return;
			}
		}
		
		// A null, empty or whitespace-only id, including one that resolved to blank, is reported
		// as an error instead of being sent to the service.
		if (StringUtils.isNotBlank(awsConnectorId)) {
			try {
				// Credentials are requested at system scope; a null response means the id is
				// unknown, and any runtime exception's message becomes the credentials error.
				STSCredentialsDTO stsCredentials = awsConnectorService2.getCredentials(awsConnectorId, AWSConnectorScope.SYSTEM);
				if (null != stsCredentials) {
					data.put(ACCESS_KEY_ID_KEY, stsCredentials.getAccessKeyId());
					data.put(SECRET_KEY_KEY, stsCredentials.getSecretAccessKey());
					data.put(SESSION_TOKEN_KEY, stsCredentials.getSessionToken());
				} else {
					data.put(CREDENTIALS_ERROR_KEY, "Unknown connector id " + awsConnectorId);
				}
			} catch (RuntimeException e) {
				data.put(CREDENTIALS_ERROR_KEY, e.getMessage());
			}
		} else {
			data.put(CREDENTIALS_ERROR_KEY, "Could not retrieve AWS Connector Id, please review your Connector selection or variable configuration");
		}
	}

	/**
	 * The secret key is stored encrypted, and the plugin version recorded at save time tells the
	 * facade which scheme to decrypt with. A re-encryption warning still lets decryption proceed;
	 * if anything throws, no credentials are written, only the error, alongside any warning
	 * already added.
	 */
	private void tryPopulateInlineCredentials(CommonContext commonContext,
			Map<String, String> configurationMap, Map<String, String> data) {
		String accessKey = configurationMap.get("accessKey");
		String secretKey = configurationMap.get("secretKey");
		String sessionToken = configurationMap.get("sessionToken");
		
		try {
			String pluginVersionOnSave = configurationMap.get("pluginVersionOnSave");
			if (bambooEncryptionServiceFacade.needsReencryption(pluginVersionOnSave)) {
				data.put(CREDENTIALS_WARNINGS_KEY, 
						"WARNING: This task uses a deprecated encryption service for the inline AWS credentials secret key - please open and save the task configuration to trigger an on the fly encryption service upgrade");
			}
			String secretKeyDecrypted = bambooEncryptionServiceFacade.decrypt(secretKey, pluginVersionOnSave);
			
			data.put(ACCESS_KEY_ID_KEY, accessKey);
			data.put(SECRET_KEY_KEY, secretKeyDecrypted);
			data.put(SESSION_TOKEN_KEY, sessionToken);
		} catch (Exception e) {
			data.put(CREDENTIALS_ERROR_KEY, e.getMessage());
		}
	}

	/**
	 * Creates a fresh substitutor bound to this build's context on every call, so variables
	 * resolve against the current build.
	 */
	private VariableSubstitutor createVariableSubstitutor(CommonContext commonContext) {
		VariableSubstitutor variableSubstitutor = customVariableContext.getVariableSubstitutorFactory().newSubstitutorForCommonContext(commonContext);
		return variableSubstitutor;
	}
	
	/**
	 * Input that isVariable does not recognize is returned unchanged. Failure is detected by the
	 * substituted text equalling the input: for an unresolved "${bamboo.connector}" the message
	 * quotes "{bamboo.connector}", since only the leading "$" is stripped.
	 */
	private String ensureVariableSubstitution(String potentialVariable, String fieldName, CommonContext commonContext) {
		String substituted = potentialVariable;
		if (AWSTaskConfigurator.isVariable(potentialVariable)) {
			VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonContext);
			substituted = variableSubstitutor.substituteString(potentialVariable);
			if (potentialVariable.equals(substituted)) {
				String strippedVariable = StringUtils.removeStart(potentialVariable, "$");
				String message = 
					String.format("Could not resolve variable '%s', please review your %s variable configuration", 
						strippedVariable, fieldName);
				throw new VariableSubstitutionFailureException(message);
			}
		}
		return substituted;
	}

	@Override
	public void processRuntimeTaskData(@NotNull final RuntimeTaskDefinition taskDefinition,
		@NotNull final CommonContext commonContext) {
		// NOOP
	}

	/**
	 * Both remaining callbacks leave the data untouched; this one returns a new empty map on every
	 * call.
	 */
	@Override
	public Map<String, WhitelistedSerializable> createRuntimeTaskData(@NotNull RuntimeTaskDefinition taskDefinition,
		@NotNull CommonContext commonContext) {
		// NOOP
		return new HashMap<String, WhitelistedSerializable>();
	}
	
}
