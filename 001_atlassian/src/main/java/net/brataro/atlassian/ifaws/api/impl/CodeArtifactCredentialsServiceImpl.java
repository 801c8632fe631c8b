/*
 * Turns a connector's temporary STS credentials into CodeArtifact authorization credentials. The
 * overloads fill a missing domain owner or duration with null and funnel into the five-argument
 * method. That method checks the license, asks AWSConnectorService2 for STS credentials by string
 * connector id, and wraps them in a static session credentials provider. It then hands the
 * provider, domain, owner, duration and region to the CodeArtifact helper.
 */
package net.brataro.atlassian.ifaws.api.impl;

import net.brataro.atlassian.dry.AWSStaticSessionCredentialsProvider;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsDTO;
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.aws.CodeArtifact;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class CodeArtifactCredentialsServiceImpl implements CodeArtifactCredentialsService {

	private final LicenseHelper licenseHelper;
	private final AWSConnectorService2 awsConnectorService2;

	public CodeArtifactCredentialsServiceImpl(
		LicenseHelper licenseHelper,
		AWSConnectorService2 awsConnectorService2
	) {
		this.licenseHelper = licenseHelper;
		this.awsConnectorService2 = awsConnectorService2;
	}

	@Override
	public CodeArtifactCredentialsDTO getCredentials(String connectorId, String domain, String regionName) throws NotAuthorizedException, LicenseException {
		return this.getCredentials(connectorId, domain, null, null, regionName);
	}

	@Override
	public CodeArtifactCredentialsDTO getCredentials(String connectorId, String domain, Integer durationSeconds, String regionName) throws NotAuthorizedException, LicenseException {
		// Domain owner stays null, so only the duration differs from the three-argument form.
		return this.getCredentials(connectorId, domain, null, durationSeconds, regionName);
	}

	@Override
	public CodeArtifactCredentialsDTO getCredentials(String connectorId, String domain, String domainOwner, String regionName) throws NotAuthorizedException, LicenseException {
		// Shares its four-argument shape with the duration overload; Java chooses between them by
		// the static type of the third argument, String here versus Integer.
		return this.getCredentials(connectorId, domain, domainOwner, null, regionName);
	}

	@Override
	public CodeArtifactCredentialsDTO getCredentials(String connectorId, String domain, String domainOwner, Integer durationSeconds, String regionName) throws NotAuthorizedException, LicenseException {
		// Check the License
		this.licenseHelper.ensureValidLicense();

		// Pull STS Credentials
		STSCredentialsDTO stsCredentialsDTO = this.awsConnectorService2.getCredentials(connectorId);
		// A null result from the connector service is passed straight up and no CodeArtifact call
		// is made.
		if (null == stsCredentialsDTO) {
			return null;
		}

		// Map to AWS Credentials
		AwsSessionCredentials awsSessionCredentials = AwsSessionCredentials.create(stsCredentialsDTO.getAccessKeyId(), stsCredentialsDTO.getSecretAccessKey(), stsCredentialsDTO.getSessionToken());
		AWSStaticSessionCredentialsProvider credentialsProvider = new AWSStaticSessionCredentialsProvider(awsSessionCredentials);

		// Request CodeArtifact credentials
		CodeArtifactCredentialsDTO credentialsDTO = CodeArtifact.getCodeArtifactCredentials(credentialsProvider, domain, domainOwner, durationSeconds, regionName, null);

		return credentialsDTO;
	}
}
