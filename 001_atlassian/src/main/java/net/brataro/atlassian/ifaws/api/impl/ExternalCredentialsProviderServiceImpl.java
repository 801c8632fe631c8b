/*
 * Manages a placeholder AWS account record that stands for an external credentials source of a
 * given type. Enabling creates the record with placeholder key values and a cloud provider key.
 * That key is found by asking STS who the external credentials belong to. The new account id is
 * then stored in plugin configuration under the type's key. Every existence check reads that id
 * back and loads the account. Disabling deletes it only when no connectors reference it and throws
 * otherwise. The partition is parsed from the caller ARN with a regex, and the code falls back to
 * the plain AWS provider when the lookup or the parsing fails.
 */
package net.brataro.atlassian.ifaws.api.impl;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.ExternalCredentialsProviderType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityRequest;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

public class ExternalCredentialsProviderServiceImpl implements ExternalCredentialsProviderService {

	public static final Logger log = LoggerFactory.getLogger(ExternalCredentialsProviderServiceImpl.class);

	/**
	 * The lazy group captures the text between "arn:" and the next colon; for example,
	 * "arn:aws-us-gov:iam::123:user/x" yields "aws-us-gov".
	 */
	private static final Pattern PARTITION_KEY_EXTRACTION_PATTERN = Pattern.compile("arn:(.*?):.*");

	private final PluginConfiguration pluginConfiguration;
	private final AWSAccountPersistenceService awsAccountPersistenceService;

	public ExternalCredentialsProviderServiceImpl(
		PluginConfiguration pluginConfiguration,
		AWSAccountPersistenceService awsAccountPersistenceService
	) {
		this.pluginConfiguration = pluginConfiguration;
		this.awsAccountPersistenceService = awsAccountPersistenceService;
	}

	@Override
	public void createPlaceholderAccount(ExternalCredentialsProviderType externalCredentialsProviderType) {
		Map<String, Object> defaultParams = new HashMap<>();
		defaultParams.put("NAME", externalCredentialsProviderType.getPlaceholderAccountName());
		// Access key and secret both receive the same placeholder value from the type.
		defaultParams.put("AWS_ACCESS_KEY_ID", externalCredentialsProviderType.getPlaceholderAccountKeyPlaceholder());
		defaultParams.put("AWS_SECRET_KEY", externalCredentialsProviderType.getPlaceholderAccountKeyPlaceholder());
		// This makes a live STS call with the external credentials; if it fails, the AWS provider
		// key is used instead.
		defaultParams.put("CLOUD_PROVIDER_KEY", determineCloudProviderKey(externalCredentialsProviderType));
		AWSAccountEntity account = awsAccountPersistenceService.create(defaultParams);

		// This stored id is what every later existence check reads; without it, the created record
		// would exist but never be found.
		pluginConfiguration.writeStringSetting(externalCredentialsProviderType.getPlaceholderAccountIdKey(), account.getId());
	}

	@Override
	public void deletePlaceholderAccount(ExternalCredentialsProviderType externalCredentialsProviderType) {
		// Nothing happens when no account is found, so disabling twice is harmless.
		if(placeholderAccountExists(externalCredentialsProviderType)) {
			AWSAccountEntity account = getPlaceholderAccount(externalCredentialsProviderType);
			// If there are connectors still linked to this account it can not be deleted
			if(isPlaceholderAccountInUse(account)) {
				// Callers can check canDeletePlaceholderAccount first to avoid this exception.
				throw new RuntimeException(
					String.format("Account %s is still used by connectors and can not be deleted", account.getName())
				);
			}
			awsAccountPersistenceService.delete(account);
		}
	}

	@Override
	public boolean canDeletePlaceholderAccount(ExternalCredentialsProviderType externalCredentialsProviderType) {
		// A missing account counts as deletable.
		AWSAccountEntity account = getPlaceholderAccount(externalCredentialsProviderType);

		if(null == account) {
			return true;
		}

		return !isPlaceholderAccountInUse(account);
	}

	private boolean isPlaceholderAccountInUse(AWSAccountEntity account) {
		// The account counts as in use as soon as at least one connector is linked to it.
		return 1 <= account.getAWSConnectors().length;

	}

	@Override
	public boolean isPlaceholderAccountId(String accountId) {
		Set<String> placeholderAccountIds = ExternalCredentialsProviderService.getPlaceholderAccountIds(pluginConfiguration).keySet();
		// The keys of the map returned by the interface's static helper are treated as the
		// placeholder account ids.
		return placeholderAccountIds.size() > 0 && placeholderAccountIds.contains(accountId);
	}

	@Override
	public boolean isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType externalCredentialsProviderType) {
		// Enabled means the stored id resolves to an existing account, not merely that a setting
		// is present.
		return placeholderAccountExists(externalCredentialsProviderType);
	}

	@Override
	public void enableExternalCredentialsProviderSource(ExternalCredentialsProviderType externalCredentialsProviderType) {
		// Creates the account only when none exists, so repeated enabling makes no duplicates.
		ensurePlaceholderAccountEntry(externalCredentialsProviderType);
	}

	@Override
	public void disableExternalCredentialsProviderSource(ExternalCredentialsProviderType externalCredentialsProviderType) {
		deletePlaceholderAccount(externalCredentialsProviderType);
	}

	private void ensurePlaceholderAccountEntry(ExternalCredentialsProviderType externalCredentialsProviderType) {
		if(!placeholderAccountExists(externalCredentialsProviderType)) {
			createPlaceholderAccount(externalCredentialsProviderType);
		}
	}

	private boolean placeholderAccountExists(ExternalCredentialsProviderType externalCredentialsProviderType) {
		return null != getPlaceholderAccount(externalCredentialsProviderType);
	}

	private AWSAccountEntity getPlaceholderAccount(ExternalCredentialsProviderType externalCredentialsProviderType) {
		String accountId = getPlaceholderAccountId(externalCredentialsProviderType);
		// A null or blank setting skips the lookup and reports no account.
		if(StringUtils.isNotBlank(accountId)) {
			return awsAccountPersistenceService.getById(accountId);
		}
		return null;
	}

	@Override
	public String getPlaceholderAccountId(ExternalCredentialsProviderType externalCredentialsProviderType) {
		return pluginConfiguration.readStringSetting(externalCredentialsProviderType.getPlaceholderAccountIdKey());
	}

	private String determineCloudProviderKey(ExternalCredentialsProviderType externalCredentialsProviderType) {
		// To be able to handle government / china region credentials we need to determine the
		// CloudPartition Key (aws, aws-govcloud, ...) to be able to properly hit the STS endpoints

		AwsCredentialsProvider credentialsProvider = ExternalCredentialsProviderService.getExternalCredentialsProvider(externalCredentialsProviderType);
		// A new client is built for each call and closed in the finally block below.
		StsClient sts = StsClient.builder()
			.credentialsProvider(credentialsProvider)
			.build();
		GetCallerIdentityRequest getCallerIdentityRequest = GetCallerIdentityRequest.builder()
			.build();

		// Query the caller identity to take a hint from their ARN
		String arn = null;
		try {
			GetCallerIdentityResponse response = sts.getCallerIdentity(getCallerIdentityRequest);
			arn = response.arn();
		} catch(Exception e) {
			// Any failure is logged and arn stays null, which leads to the AWS fallback below.
			log.error("Failed to get caller identity for partition determination:", e);
		} finally {
			sts.close();
		}

		// A null arn makes matcher() throw inside the extraction method, which catches it and
		// returns null.
		String partitionKey = extractPartitionKeyFromKeyARN(arn);

		// return the cloud provider key of the extracted partition if not blank or the aws key if it is
		return StringUtils.isNotBlank(partitionKey) ? DefaultCloudProvider.getByPartitionKey(partitionKey).getKey() : DefaultCloudProvider.AWS.getKey();
	}

	@VisibleForTesting
	public String extractPartitionKeyFromKeyARN(String arn) {

		String partitionKey = null;
		try {
			// arn:{partition}:iam::{account-id}:user/{username}
			Matcher matcher = PARTITION_KEY_EXTRACTION_PATTERN.matcher(arn);
			// The result of find() is ignored; when nothing matches, group(1) throws
			// IllegalStateException, which the catch turns into a null result, for example for
			// "not-an-arn".
			matcher.find();
			partitionKey = matcher.group(1);
		} catch(Exception e) {
			log.error("Failed to extract partition key from ARN: " + arn);
		}

		// An empty capture, as in "arn::iam::1:x", becomes null as well.
		return StringUtils.isNotBlank(partitionKey) ? partitionKey : null;
	}

}
