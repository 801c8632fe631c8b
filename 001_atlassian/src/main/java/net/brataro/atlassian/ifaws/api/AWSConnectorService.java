/*
 * Declares connector lookups and STS credential retrieval keyed by an int connector id. Each
 * operation comes in a form that works on the current user's connectors and a form narrowed by an
 * AWSConnectorScope. The credential calls can also take an optional Integer duration in seconds.
 * Every method may throw LicenseException, and the single-connector and credential lookups may
 * also throw NotAuthorizedException. List results use AWSConnectorDTO.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.List;

/**
 * Implementations decide how a null scope or a null duration is handled, because this interface
 * states no default.
 */
public interface AWSConnectorService {

	//[1] Retrieve current user's list of connectors
	List<AWSConnectorDTO> getConnectors() throws LicenseException;

	//[2] Retrieve list of connectors by scope
	List<AWSConnectorDTO> getConnectors(AWSConnectorScope scope) throws LicenseException;

	//[3] Retrieve individual connector from current user's list of connectors
	AWSConnectorDTO getConnector(int connectorId) throws NotAuthorizedException, LicenseException;

	//[4] Retrieve individual connector by scope
	AWSConnectorDTO getConnector(int connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

	//[5] Retrieve STS credentials for a connector from current user's list of connectors
	STSCredentialsDTO getCredentials(int connectorId) throws NotAuthorizedException, LicenseException;

	//[6] Retrieve STS credentials for a connector by scope
	STSCredentialsDTO getCredentials(int connectorId, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;

	//[7] Retrieve STS credentials for a connector from current user's list of connectors, custom duration
	STSCredentialsDTO getCredentials(int connectorId, Integer durationSeconds) throws NotAuthorizedException, LicenseException;

	//[8] Retrieve STS credentials for a connector by scope, custom duration
	STSCredentialsDTO getCredentials(int connectorId, Integer durationSeconds, AWSConnectorScope scope) throws NotAuthorizedException, LicenseException;
}
