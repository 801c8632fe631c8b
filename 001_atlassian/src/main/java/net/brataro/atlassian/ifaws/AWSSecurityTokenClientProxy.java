/*
 * Obtains temporary AWS credentials from STS for a connector, and looks up the caller identity
 * behind a set of credentials. getSecurityToken builds an STS client from the connector's
 * long-lived credentials provider and the cloud provider's global region. It then dispatches on
 * connector type to GetSessionToken, GetFederationToken or AssumeRole, or, for provided
 * connectors, repackages the provider's resolved credentials. The three STS paths share the same
 * duration handling: a null duration falls back to the connector maximum, then
 * validateDurationSeconds checks it against the type minimum and the connector or type maximum.
 * Each STS client is created per request and closed by try-with-resources.
 */
package net.brataro.atlassian.ifaws;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityRequest;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;
import software.amazon.awssdk.services.sts.model.GetFederationTokenRequest;
import software.amazon.awssdk.services.sts.model.GetFederationTokenResponse;
import software.amazon.awssdk.services.sts.model.GetSessionTokenRequest;
import software.amazon.awssdk.services.sts.model.GetSessionTokenResponse;
import software.amazon.awssdk.services.sts.model.MalformedPolicyDocumentException;
import software.amazon.awssdk.services.sts.model.PackedPolicyTooLargeException;

public class AWSSecurityTokenClientProxy {

	/**
	 * Federation token names are cut to this many characters by sanitizeNameForSTSUsage.
	 */
	private final static int STS_USER_NAME_MAX_LENGTH_FEDERATION_TOKEN = 32;

	/**
	 * Role session names are cut to this many characters by sanitizeNameForSTSUsage.
	 */
	private final static int STS_USER_NAME_MAX_LENGTH_ASSUME_ROLE = 64;

	/* characters not allowed in STS user / role session names */
	private final static String STS_USER_NAME_INVALID_CHAR_REGEX = "[^\\w+=,.@-]";

	/**
	 * Each disallowed character becomes one underscore, so replacement keeps the length unchanged
	 * before truncation.
	 */
	private final static String STS_USER_NAME_INVALID_CHAR_REPLACEMENT = "_";

    private static final Logger log = LoggerFactory.getLogger(AWSSecurityTokenClientProxy.class);

	/**
	 * The class holds no instance state, so both constructors give equivalent objects.
	 */
	public AWSSecurityTokenClientProxy() {
	}

	/* STS clients are built by the SDK's client builder, so the client factory is not needed */
	public AWSSecurityTokenClientProxy(AmazonWebServiceClientFactory clientFactory) {
		this();
	}

	/**
	 * Returns STS credentials for the connector. A null durationSeconds means the connector
	 * maximum is used on the STS paths. username becomes the federation name or role session name
	 * and is ignored for SESSION_TOKEN and PROVIDED. STS and SDK failures surface as
	 * RuntimeException, and bad durations as ParameterValidationException.
	 */
	public Credentials getSecurityToken(AWSConnectorEntity awsConnector, Integer durationSeconds, String username) {

		// A PROVIDED connector is accepted only when its account is the placeholder account, and
		// any other is rejected before a client is built.
		if (AWSConnectorType.PROVIDED == awsConnector.getTypeAsEnum() && !ExternalCredentialsProviderService.isPlaceholderAccount(awsConnector.getAWSAccount())) {
			throw new RuntimeException("Can't use provided credentials connector with non EC2/ECS backing credentials");
		}

		// This provider both authenticates the STS client and, for PROVIDED connectors, supplies
		// the returned keys.
		AwsCredentialsProvider awsCredentialsProvider = awsConnector.getLongLivedCredentialsProvider();
		DefaultCloudProvider cloudProvider = awsConnector.getCloudProvider();
		// create client with non session credentials
		try (StsClient stsClient = createSTSClient(awsCredentialsProvider, cloudProvider)) {


		switch (awsConnector.getTypeAsEnum()) {

			case SESSION_TOKEN:
				return getSecurityTokenByGetSessionToken(stsClient, awsConnector, durationSeconds);
			case FEDERATION_TOKEN:
				return getSecurityTokenByGetFederationToken(stsClient, awsConnector, durationSeconds, username);
			case ASSUME_ROLE:
				return getSecurityTokenByAssumeRole(stsClient, awsConnector, durationSeconds, username);
			case PROVIDED:
				// Credentials are resolved directly and copied into an STS Credentials object
				// without calling STS. The session token is set only when the resolved credentials
				// carry one, and no expiration is set.
				AwsCredentials awsCredentials = awsCredentialsProvider.resolveCredentials();
				Credentials.Builder credentialsBuilder = Credentials.builder()
						.accessKeyId(awsCredentials.accessKeyId())
						.secretAccessKey(awsCredentials.secretAccessKey());
				if (awsCredentials instanceof AwsSessionCredentials) {
					credentialsBuilder.sessionToken(((AwsSessionCredentials) awsCredentials).sessionToken());
				}
                return credentialsBuilder.build();
			// Reached only for a connector type not handled by the cases above.
			default:
				throw new RuntimeException("Unknown connector type");

		}
		}

	}


	/**
	 * Calls GetCallerIdentity with the given credentials against the cloud provider's global
	 * region and returns account, ARN and user ID. SDK exceptions are not caught here and reach
	 * the caller unwrapped.
	 */
	public STSCallerIdentityDTO getCallerIdentity(AwsCredentials awsCredentials, DefaultCloudProvider cloudProvider) {

		try (StsClient stsClient = createSTSClient(awsCredentials, cloudProvider)) {
        GetCallerIdentityRequest getCallerIdentityRequest = GetCallerIdentityRequest.builder()
                .build();
        GetCallerIdentityResponse getCallerIdentityResult = stsClient.getCallerIdentity(getCallerIdentityRequest);

		return new STSCallerIdentityDTO(
                getCallerIdentityResult.account(),
                getCallerIdentityResult.arn(),
                getCallerIdentityResult.userId());
		}

	}

	public STSCallerIdentityDTO getCallerIdentity(STSCredentialsDTO stsCredentialsDTO) {

        AwsCredentials awsCredentials = AwsSessionCredentials.create(
                stsCredentialsDTO.getAccessKeyId(),
                stsCredentialsDTO.getSecretAccessKey(),
                stsCredentialsDTO.getSessionToken());

        // The DTO's partition selects the cloud provider, and with it the global region the client
        // targets.
        DefaultCloudProvider cloudProvider = DefaultCloudProvider.getByPartitionKey(stsCredentialsDTO.getPartition());

		return getCallerIdentity(awsCredentials, cloudProvider);

	}

	private StsClient createSTSClient(AwsCredentials awsCredentials,
									  DefaultCloudProvider cloudProvider) {


		// Wraps the fixed credentials in a provider so the shared builder overload can be reused.
		StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(awsCredentials);
		return createSTSClient(credentialsProvider, cloudProvider);

	}

	private StsClient createSTSClient(AwsCredentialsProvider awsCredentialsProvider,
									  DefaultCloudProvider cloudProvider) {

		// STS is always reached through the provider's global region. The caller owns the returned
		// client and must close it.
		StsClient stsClient = StsClient.builder()
				.credentialsProvider(awsCredentialsProvider)
				.region(cloudProvider.getGlobalRegion())
				.build();

		return stsClient;

	}

	/**
	 * Requests a federation token named after the sanitized username, at most 32 characters. The
	 * inline policy and managed policy ARNs are attached only when present. Every SDK failure is
	 * rethrown as RuntimeException with the original as cause.
	 */
	private Credentials getSecurityTokenByGetFederationToken(StsClient awsClient, AWSConnectorEntity awsConnector, Integer durationSeconds, String username) throws RuntimeException {

		String sanitizedUsername = sanitizeNameForSTSUsage(username, AWSSecurityTokenClientProxy.STS_USER_NAME_MAX_LENGTH_FEDERATION_TOKEN);

		GetFederationTokenRequest.Builder getFederationTokenRequestBuilder = GetFederationTokenRequest.builder()
				.name(sanitizedUsername);

		/* adjust durationSeconds if necessary */
		if (null == durationSeconds) {

			// Only reached when durationSeconds is null, so this simply takes the connector
			// maximum, which may itself be null.
			durationSeconds = adjustDurationSecondsDefault(durationSeconds, awsConnector);

		}

		// If neither the request nor the connector gives a duration, the field stays unset and STS
		// applies its own default.
		if (null != durationSeconds) {

			validateDurationSeconds(durationSeconds, awsConnector);

			getFederationTokenRequestBuilder.durationSeconds(durationSeconds);

		}

		// Blank policies are skipped so no empty policy document is sent.
		if (StringUtils.isNotBlank(awsConnector.getIAMPolicy())) {

			getFederationTokenRequestBuilder.policy(awsConnector.getIAMPolicy());

		}

		// Null or empty ARN collections are omitted from the request.
		if (null !=awsConnector.getIAMPolicyArnsCollection() && 0 < awsConnector.getIAMPolicyArnsCollection().size()) {

			getFederationTokenRequestBuilder.policyArns(awsConnector.getIAMPolicyArnsCollection());

		}

		try {

			GetFederationTokenResponse getFederationTokenResult = awsClient.getFederationToken(getFederationTokenRequestBuilder.build());
			return getFederationTokenResult.credentials();

		} catch (PackedPolicyTooLargeException e) {

			// The two policy exceptions are subclasses of AwsServiceException, so they must be
			// caught before it. All branches wrap the same way.
			throw new RuntimeException(e);

		} catch (MalformedPolicyDocumentException e) {

			throw new RuntimeException(e);

		} catch (AwsServiceException e) {

			// called if calling AWS STS fails - e.g. throttling exceptions
			throw new RuntimeException(e);

		} catch (SdkException e) {

			// SdkException covers client-side failures such as network errors. It is the
			// superclass of AwsServiceException, so it must be caught last.
			throw new RuntimeException(e);

		}

	}

	/**
	 * GetSessionToken takes no name or policies, so only the duration is set. The same
	 * null-fallback and validation steps as the other STS paths apply.
	 */
	private Credentials getSecurityTokenByGetSessionToken(StsClient awsClient, AWSConnectorEntity awsConnector, Integer durationSeconds) throws RuntimeException {

		GetSessionTokenRequest.Builder getSessionTokenRequestBuilder = GetSessionTokenRequest.builder();

		/* adjust durationSeconds if necessary */
		if (null == durationSeconds) {

			durationSeconds = adjustDurationSecondsDefault(durationSeconds, awsConnector);

		}

		if (null != durationSeconds) {

			validateDurationSeconds(durationSeconds, awsConnector);

			getSessionTokenRequestBuilder.durationSeconds(durationSeconds);

		}

		try {

			GetSessionTokenResponse getSessionTokenResult = awsClient.getSessionToken(getSessionTokenRequestBuilder.build());
			return getSessionTokenResult.credentials();

		} catch (AwsServiceException e) {

			// called if calling AWS STS fails - e.g. throttling exceptions
			throw new RuntimeException(e);

		} catch (SdkException e) {

			throw new RuntimeException(e);

		}

	}

	/**
	 * Assumes the connector's role with the session name sanitized to at most 64 characters.
	 * Policy, policy ARNs and external ID are added only when present.
	 */
	private Credentials getSecurityTokenByAssumeRole(StsClient awsClient, AWSConnectorEntity awsConnector, Integer durationSeconds, String roleSessionName) {

		String sanitizedRoleSessionName = sanitizeNameForSTSUsage(roleSessionName, AWSSecurityTokenClientProxy.STS_USER_NAME_MAX_LENGTH_ASSUME_ROLE);

		AssumeRoleRequest.Builder assumeRoleRequestBuilder = AssumeRoleRequest.builder()
				.roleArn(awsConnector.getRoleArn())
				.roleSessionName(sanitizedRoleSessionName);

		/* adjust durationSeconds if necessary */
		if (null == durationSeconds) {

			durationSeconds = adjustDurationSecondsDefault(durationSeconds, awsConnector);

		}

		if (null != durationSeconds) {

			validateDurationSeconds(durationSeconds, awsConnector);
			
			assumeRoleRequestBuilder.durationSeconds(durationSeconds);

		}

		if (StringUtils.isNotBlank(awsConnector.getIAMPolicy())) {

			assumeRoleRequestBuilder.policy(awsConnector.getIAMPolicy());

		}

		if (null !=awsConnector.getIAMPolicyArnsCollection() && 0 < awsConnector.getIAMPolicyArnsCollection().size()) {

			assumeRoleRequestBuilder.policyArns(awsConnector.getIAMPolicyArnsCollection());

		}

		// The external ID is sent only when non-blank.
		if (StringUtils.isNotBlank(awsConnector.getExternalId())) {

			assumeRoleRequestBuilder.externalId(awsConnector.getExternalId());

		}

		try {

			AssumeRoleResponse assumeRoleResult = awsClient.assumeRole(assumeRoleRequestBuilder.build());
			return assumeRoleResult.credentials();

		} catch (PackedPolicyTooLargeException e) {

			throw new RuntimeException(e);

		} catch (MalformedPolicyDocumentException e) {

			throw new RuntimeException(e);

		} catch (AwsServiceException e) {

			// called if calling AWS STS fails - e.g. throttling exceptions
			throw new RuntimeException(e);

		} catch (SdkException e) {

			throw new RuntimeException(e);

		}

	}

	/**
	 * Returns the given value when non-null, otherwise the connector maximum, which may be null.
	 */
	private Integer adjustDurationSecondsDefault(Integer durationSeconds, AWSConnectorEntity awsConnector) {
		if (null != durationSeconds) {
			// no adjustment necessary
			return durationSeconds;
		}
		/* use maximum for connector if specified */
		return awsConnector.getDurationSecondsMax();
	}

	/**
	 * A null duration means none was requested, so there is nothing to check. Say the type minimum
	 * is 900 and the connector maximum is 3600: a request of 600 fails as too short, 4000 fails as
	 * too long, and 1800 passes.
	 */
	private void validateDurationSeconds(Integer durationSeconds, AWSConnectorEntity awsConnector) {

		if (null == durationSeconds) {

			return;

		}

		Integer durationSecondsMin = awsConnector.getTypeAsEnum().getDurationSecondsMin();
		if (durationSeconds < durationSecondsMin) {

			throw new ParameterValidationException("Requested duration is to short - minimum is " + durationSecondsMin.toString());

		}

		Integer durationSecondsMax = awsConnector.getDurationSecondsMax();
		// A connector maximum overrides the type's maximum, and the type maximum is only the
		// fallback.
		if (null == durationSecondsMax) {

			durationSecondsMax = awsConnector.getTypeAsEnum().getDurationSecondsMax();

		}

		if (durationSeconds > durationSecondsMax) {

			throw new ParameterValidationException("Requested duration is to long - maximum is " + durationSecondsMax.toString());

		}

	}

	/**
	 * Replaces each character outside word characters and + = , . @ - with an underscore, then
	 * keeps at most maxLength leading characters. For example, "build bot/ci" becomes
	 * "build_bot_ci", and a 40-character name with maxLength 32 keeps its first 32 characters. A
	 * null username throws NullPointerException.
	 */
	public static String sanitizeNameForSTSUsage(String username, int maxLength) {

		String sanitized = username.replaceAll(STS_USER_NAME_INVALID_CHAR_REGEX, STS_USER_NAME_INVALID_CHAR_REPLACEMENT);

		if (sanitized.length() > maxLength) {

			sanitized = sanitized.substring(0, maxLength);

		}

		return sanitized;

	}

}
