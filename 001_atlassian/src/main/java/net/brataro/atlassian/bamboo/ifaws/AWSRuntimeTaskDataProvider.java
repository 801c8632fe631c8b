/*
 * Builds the string map a task receives at run time: a license status, temporary AWS credentials
 * from a connector when the task is configured to use one, and the implementation version of this
 * package. populateRuntimeTaskData runs the license check and the credential lookup in two
 * separate transactions through the TransactionTemplate, then merges both maps and adds the
 * version. Most credential problems do not throw; they are reported as text under the
 * credentialsError key. The connector id comes either straight from the task configuration or from
 * a build variable resolved against the CommonContext.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.dry.EncryptionFailureException;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSRuntimeTaskDataProvider implements RuntimeTaskDataProvider
{
	private static final Logger log = LoggerFactory
			.getLogger(AWSRuntimeTaskDataProvider.class);

	/**
	 * Keys under which values are put into the map returned by populateRuntimeTaskData.
	 */
	public static final String CREDENTIALS_ERROR_KEY = "credentialsError";
	public static final String SESSION_TOKEN_KEY = "sessionToken";
	public static final String SECRET_KEY_KEY = "secretKey";
	public static final String ACCESS_KEY_ID_KEY = "accessKeyId";
	public static final String PARTITION_KEY = "partitionKey";
	public static final String CONNECTOR_ID_KEY = "connectorId";
	public static final String CONNECTOR_NAME_KEY = "connectorName";
	public static final String IS_CONNECTOR_SERVICE_AVAILABLE_KEY = "isConnectorServiceAvailable";
	public static final String IS_VALID_LICENSE_KEY = "isValidLicense";
	/**
	 * The license flag is stored as the strings "true" or "false" because the runtime map holds
	 * only strings.
	 */
	public static final String IS_VALID_LICENSE_TRUE = "true";
	public static final String IS_VALID_LICENSE_FALSE = "false";
	public static final String LICENSE_ERROR_MESSAGE_KEY = "licenseErrorMessage";
	public static final String PLUGIN_VERSION_ON_SERVER_KEY = "pluginVersion";

	private final LicenseHelper licenseHelper;
	/**
	 * Can be null; the credential step then sets isConnectorServiceAvailable to "false" and stops.
	 */
	private final AWSConnectorService2 awsConnectorService2;
	private final TransactionTemplate transactionTemplate;
	protected final CustomVariableContext customVariableContext;
	private final I18nResolver i18n;

	public AWSRuntimeTaskDataProvider(
			LicenseHelper licenseHelper, 
			AWSConnectorService2 awsConnectorService2,
			TransactionTemplate transactionTemplate,
			CustomVariableContext customVariableContext,
			I18nResolver i18n
		)
	{
		this.licenseHelper = licenseHelper;
		this.awsConnectorService2 = awsConnectorService2;
		this.transactionTemplate = transactionTemplate;
		this.customVariableContext = customVariableContext;
		this.i18n = i18n;
	}

	/** Collects license information, connector credentials and the plugin version for the task runtime */
	@Override
	@NotNull
	public Map<String, String> populateRuntimeTaskData(@NotNull final TaskDefinition taskDefinition, @NotNull final CommonContext commonContext)
	{
		log.trace("Begin populateRuntimeTaskData() (outside TX)");

		Map<String,String> resultMap = new HashMap<String,String>();
		
		// The license check runs in its own transaction and catch block, so a failure there does
		// not stop the credential step below.
		try
		{
			final Map<String,String> licenseInformationResultMap = transactionTemplate.<Map<String,String>>execute(new TransactionCallback<Map<String,String>>()
					{
						@Override
						public Map<String,String> doInTransaction()
						{
							log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
							final Map<String, String> data = new HashMap<String, String>();
							populateRuntimeTaskDataLicenseInformation(data);
							log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
							return data;
						}
					});
			// The license keys and the credential keys are distinct, so later putAll calls add to
			// these entries rather than replacing them.
			resultMap.putAll(licenseInformationResultMap);
		}
		catch(RuntimeException e) // guarantees we continue orderly
		{
			// Only the flag is set here, with no licenseErrorMessage entry.
			resultMap.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
			log.warn("Unexpected exception during license check:", e);
		}
		
		// This call has no surrounding catch, so an exception thrown outside the inner try blocks
		// of the credential step propagates out of populateRuntimeTaskData.
		final Map<String,String> ifawsCredentialsResultMap = transactionTemplate.<Map<String,String>>execute(new TransactionCallback<Map<String,String>>()
				{
					@Override
					public Map<String,String> doInTransaction()
					{
						log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataIfawsCredentials)");
						final Map<String, String> data = new HashMap<String, String>();
						populateRuntimeTaskDataIfawsCredentials(taskDefinition, commonContext, data);
						log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataIfawsCredentials)");
						return data;
					}
				});		
		resultMap.putAll(ifawsCredentialsResultMap);
		
		log.trace("Before adding ImplementationVersion");
		// class.getPackage() can be null, in which case .getImplementationVersion() will NPE
		resultMap.put(PLUGIN_VERSION_ON_SERVER_KEY, AWSRuntimeTaskDataProvider.class.getPackage().getImplementationVersion());
		log.trace("After adding ImplementationVersion");

		log.trace("End populateRuntimeTaskData() (outside TX)");
		return resultMap;
	}

	// Executed inside a TX
	private void populateRuntimeTaskDataLicenseInformation(final Map<String,String> data) {
		
		// ensureValidLicense reports an invalid license by throwing LicenseException; returning
		// normally means the license is valid.
		try
		{
			licenseHelper.ensureValidLicense();
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
		}
		catch (LicenseException le)
		{
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_FALSE);
			data.put(LICENSE_ERROR_MESSAGE_KEY, licenseHelper.getErrorMessageText(le));
		}
	}

	// Executed inside a TX
	private void populateRuntimeTaskDataIfawsCredentials(final TaskDefinition taskDefinition, final CommonContext commonContext, final Map<String,String> data)
	{
		final Map<String,String> configurationMap = taskDefinition.getConfiguration();
		
		final String awsCredentialsSource = configurationMap.get("awsCredentialsSource");
		
		// Only the source value IFAWS_CONNECTOR triggers the lookup; any other or missing value
		// leaves data empty.
		final boolean isIfawsCredentialsSource = null != awsCredentialsSource &&
												 awsCredentialsSource.equals("IFAWS_CONNECTOR");
		
		if(isIfawsCredentialsSource)
		{
			// When the service is missing, no credentialsError entry is written, only the
			// availability flag.
			if(null == awsConnectorService2)
			{
				data.put(IS_CONNECTOR_SERVICE_AVAILABLE_KEY, "false");
				return;
			}

			data.put(IS_CONNECTOR_SERVICE_AVAILABLE_KEY, "true");

			String awsConnectorId = configurationMap.get("awsConnectorId");

			// The sentinel value means the real id is held in awsConnectorIdVariable instead of
			// awsConnectorId.
			if("AWS_CONNECTOR_VARIABLE_KEY".equals(awsConnectorId))
			{
				final String awsConnectorIdVariable = configurationMap.get("awsConnectorIdVariable");
				
				if(CredentialsVariablesTaskConfigurator.isVariable(awsConnectorIdVariable))
				{
					final VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonContext);
					// Substitution uses the variables of this build's context, so the same
					// configuration can yield a different connector per plan or build.
					awsConnectorId = variableSubstitutor.substituteString(awsConnectorIdVariable);
					
					// an unchanged value means the variable could not be resolved
					if(awsConnectorIdVariable.equals(awsConnectorId))
					{
						// Example: an unresolved "${bamboo.conn}" loses only its leading "$", so
						// the message names '{bamboo.conn}'.
						final String strippedAwsConnectorIdVariable = StringUtils.removeStart(awsConnectorIdVariable, "$");
						final String message = "Could not resolve variable '" + strippedAwsConnectorIdVariable + "', please review your Connector variable configuration";
						data.put(CREDENTIALS_ERROR_KEY, message);
						return;
					}
				}
				else
				{
					// A value that is not a variable reference is used as the connector id
					// directly.
					awsConnectorId = awsConnectorIdVariable; // revert to just the raw configured value
				}
			}
			
			// Blank covers null, empty and whitespace, for instance when the sentinel is set but
			// awsConnectorIdVariable is missing.
			if(StringUtils.isNotBlank(awsConnectorId))
			{
				try {
					
					// Credentials are requested at SYSTEM scope; a null result is treated as an
					// unknown connector id.
					final STSCredentialsDTO stsCredentials = awsConnectorService2.getCredentials(awsConnectorId, AWSConnectorScope.SYSTEM);
					
					if(null != stsCredentials) {
						data.put(ACCESS_KEY_ID_KEY, stsCredentials.getAccessKeyId());
						data.put(SECRET_KEY_KEY, stsCredentials.getSecretAccessKey());
						data.put(SESSION_TOKEN_KEY, stsCredentials.getSessionToken());
						data.put(PARTITION_KEY, stsCredentials.getPartition());

						// Also expose the id and name of the connector
						final AWSConnectorDTO2 connectorDTO2 = awsConnectorService2.getConnector(awsConnectorId, AWSConnectorScope.SYSTEM);
						if( null != connectorDTO2 ) {
							data.put(CONNECTOR_ID_KEY,   connectorDTO2.getId());
							data.put(CONNECTOR_NAME_KEY, connectorDTO2.getName());
						}
					}
					else {
						data.put(CREDENTIALS_ERROR_KEY, "Unknown connector id " + awsConnectorId);
					}
				}
				catch(EncryptionFailureException e)
				{
					// The result has the form "<exception message> - <localized text>".
					final String message = String.format("%s - %s",e.getMessage(),i18n.getText("ifaws.awsConsoleLoginProxy.encryptionFailureErrorMessageKBLinkNoMarkup"));
					data.put(CREDENTIALS_ERROR_KEY,message);
				}
				catch(RuntimeException e)
				{
					// Any other runtime failure is passed on as its message text, which can be
					// null.
					data.put(CREDENTIALS_ERROR_KEY, e.getMessage());
				}
			}
			else
			{
				final String message = "Could not retrieve AWS Connector Id, please review your Connector selection or variable configuration";
				data.put(CREDENTIALS_ERROR_KEY, message);
			}
		}
	}

	private VariableSubstitutor createVariableSubstitutor(CommonContext commonContext) {
		
		// A new substitutor is built on each call and bound to the given context's variables.
		final VariableSubstitutor variableSubstitutor = customVariableContext.getVariableSubstitutorFactory().newSubstitutorForCommonContext(commonContext);
		
		return variableSubstitutor;
	}

	/**
	 * No work is done after the runtime data has been handed to the task.
	 */
	@Override
	public void processRuntimeTaskData(@NotNull RuntimeTaskDefinition taskDefinition, @NotNull CommonContext commonContext)
	{
	}

	@Override
	@NotNull
	public Map<String, WhitelistedSerializable> createRuntimeTaskData(@NotNull RuntimeTaskDefinition taskDefinition, @NotNull CommonContext commonContext)
	{
		// Always returns a new, empty map, so no serializable runtime data is added.
		return new HashMap<String, WhitelistedSerializable>();
	}
}
