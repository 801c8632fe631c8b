/*
 * Offers connector listing, single-connector lookup, STS credentials and STS caller identity by
 * String connector id, and returns AWSConnectorDTO22 objects. Listing and lookup come in
 * current-user and scope-restricted forms. Credentials can also take an Integer duration in
 * seconds. LicenseException can come from every method, and NotAuthorizedException from every
 * single-connector lookup.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.List;

/**
 * Its method set matches AWSConnectorService21 one for one, differing only in the connector DTO
 * type returned.
 */
public interface AWSConnectorService22 {

	//[1] Retrieve current user's list of connectors
	List<AWSConnectorDTO22> getConnectors() throws LicenseException;

	//[2] Retrieve list of connectors by scope
	List<AWSConnectorDTO22> getConnectors(AWSConnectorScope scope) throws LicenseException;

	//[3] Retrieve individual connector from current user's list of connectors
	AWSConnectorDTO22 getConnector(String connectorId) throws NotAuthorizedException, LicenseException;

	//[4] Retrieve individual connector by scope
	AWSConnectorDTO22 getConnector(String connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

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
