/*
 * Offers connector listing, single-connector lookup, STS credentials and STS caller identity by
 * String connector id, and returns AWSConnectorDTO21 objects. Each operation has a form for the
 * current user's connectors, and all but caller identity also have a form restricted to an
 * AWSConnectorScope. LicenseException can come from every method, and NotAuthorizedException from
 * every single-connector lookup.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.List;

/**
 * The credential methods return the shared STSCredentialsDTO, so only the connector DTO type sets
 * this interface apart from AWSConnectorService2 and AWSConnectorService22.
 */
public interface AWSConnectorService21 {

	//[1] Retrieve current user's list of connectors
	List<AWSConnectorDTO21> getConnectors() throws LicenseException;

	//[2] Retrieve list of connectors by scope
	List<AWSConnectorDTO21> getConnectors(AWSConnectorScope scope) throws LicenseException;

	//[3] Retrieve individual connector from current user's list of connectors
	AWSConnectorDTO21 getConnector(String connectorId) throws NotAuthorizedException, LicenseException;

	//[4] Retrieve individual connector by scope
	AWSConnectorDTO21 getConnector(String connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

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
