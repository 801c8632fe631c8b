/*
 * Provides the same connector and STS credential operations as AWSConnectorService, but with
 * String connector ids and AWSConnectorDTO2 results. It also adds getCallerIdentity, which reports
 * the STS identity behind a connector from the current user's list. All methods may throw
 * LicenseException, and every lookup of a single connector may also throw NotAuthorizedException.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.List;

/**
 * Because the id is a String here, callers holding the int ids used by AWSConnectorService must
 * convert them before calling. The credential overloads differ only in whether an Integer duration
 * or a scope follows the id.
 */
public interface AWSConnectorService2 {

	//[1] Retrieve current user's list of connectors
	List<AWSConnectorDTO2> getConnectors() throws LicenseException;

	//[2] Retrieve list of connectors by scope
	List<AWSConnectorDTO2> getConnectors(AWSConnectorScope scope) throws LicenseException;

	//[3] Retrieve individual connector from current user's list of connectors
	AWSConnectorDTO2 getConnector(String connectorId) throws NotAuthorizedException, LicenseException;

	//[4] Retrieve individual connector by scope
	AWSConnectorDTO2 getConnector(String connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

	//[5] Retrieve STS credentials for a connector from current user's list of connectors
	STSCredentialsDTO getCredentials(String connectorId) throws NotAuthorizedException, LicenseException;

	//[6] Retrieve STS credentials for a connector by scope
	STSCredentialsDTO getCredentials(String connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

	//[7] Retrieve STS credentials for a connector from current user's list of connectors, custom duration
	STSCredentialsDTO getCredentials(String connectorId, Integer durationSeconds) throws NotAuthorizedException, LicenseException;

	//[8] Retrieve STS credentials for a connector by scope, custom duration
	STSCredentialsDTO getCredentials(String connectorId, Integer durationSeconds, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

	//[9] Retrieve STS caller identity for a connector from current user's list of connectors
	STSCallerIdentityDTO getCallerIdentity(String connectorId) throws NotAuthorizedException, LicenseException;
}
