/*
 * Exchanges a connector's STS credentials for ECR registry credentials. The single-result
 * overloads send an empty registry ID list and return only the first entry, while the list
 * overloads pass the caller's IDs. Every overload ends in the three-argument method, which checks
 * the license and gets STS credentials from AWSConnectorService2. It then wraps them as
 * AwsSessionCredentials and asks the ECR helper for credentials in the given region, which may be
 * null.
 */
package net.brataro.atlassian.ifaws.api.impl;

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;
import net.brataro.atlassian.ifaws.api.ECRCredentialsService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.aws.ECR;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class ECRCredentialsServiceImpl implements ECRCredentialsService {

	private final LicenseHelper licenseHelper;
	private final AWSConnectorService2 awsConnectorService2;

	public ECRCredentialsServiceImpl(
		LicenseHelper licenseHelper,
		AWSConnectorService2 awsConnectorService2
	) {
		this.licenseHelper = licenseHelper;
		this.awsConnectorService2 = awsConnectorService2;
	}

	@Override
	public ECRCredentialsDTO getCredentials(String connectorId) throws NotAuthorizedException, LicenseException {
		// An empty list rather than null is passed, so the ECR helper always receives a list
		// object.
		List<String> registryIds = new ArrayList<>();
		String regionName = null; // The default region will be used
		List<ECRCredentialsDTO> credentialsList = this.getCredentials(connectorId, registryIds, regionName);
		if (null == credentialsList) {
			return null;
		}
		// Only the first entry is returned; null is checked above, but get(0) also needs the list
		// to be non-empty.
		return credentialsList.get(0);
	}

	@Override
	public ECRCredentialsDTO getCredentials(String connectorId, String regionName) throws NotAuthorizedException, LicenseException {
		// Same as the one-argument form except that the region is passed through.
		List<String> registryIds = new ArrayList<>();
		List<ECRCredentialsDTO> credentialsList = this.getCredentials(connectorId, registryIds, regionName);
		if (null == credentialsList) {
			return null;
		}
		return credentialsList.get(0);
	}

	@Override
	public List<ECRCredentialsDTO> getCredentials(String connectorId, List<String> registryIds) throws NotAuthorizedException, LicenseException {
		String regionName = null; // The default region will be used
		// The caller's registry IDs are passed unchanged with a null region.
		return this.getCredentials(connectorId, registryIds, regionName);
	}

	@Override
	public List<ECRCredentialsDTO> getCredentials(String connectorId, List<String> registryIds, String regionName) throws NotAuthorizedException, LicenseException {
		// Check the License
		this.licenseHelper.ensureValidLicense();

		// Pull STS Credentials
		STSCredentialsDTO stsCredentialsDTO = this.awsConnectorService2.getCredentials(connectorId);
		// A null from the connector service is passed up without calling ECR.
		if (null == stsCredentialsDTO) {
			return null;
		}

		// Map to AWS Credentials
		AwsSessionCredentials awsCredentials = AwsSessionCredentials.create(stsCredentialsDTO.getAccessKeyId(), stsCredentialsDTO.getSecretAccessKey(), stsCredentialsDTO.getSessionToken());

		// Request ECR credentials
		List<ECRCredentialsDTO> ecrCredentialsDTOList = ECR.getECRCredentials(awsCredentials, registryIds, regionName);

		return ecrCredentialsDTOList;
	}
}
