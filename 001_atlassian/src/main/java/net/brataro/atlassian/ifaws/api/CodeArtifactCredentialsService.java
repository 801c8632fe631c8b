/*
 * Declares CodeArtifact token retrieval for a domain and its owner in a region, optionally for a
 * given accountId and optionally with a custom duration. Calls may fail with
 * NotAuthorizedException or LicenseException.
 */
package net.brataro.atlassian.ifaws.api;

public interface CodeArtifactCredentialsService {

	CodeArtifactCredentialsDTO getCredentials(String domain, String domainOwner, String region) throws NotAuthorizedException, LicenseException;

	//Custom duration
	CodeArtifactCredentialsDTO getCredentials(String domain, String domainOwner, Integer durationSeconds, String region) throws NotAuthorizedException, LicenseException;

	/**
	 * Watch the argument order: the Integer duration comes right after domainOwner in the overload
	 * above, but after region in the one below.
	 */
	CodeArtifactCredentialsDTO getCredentials(String domain, String domainOwner, String region, String accountId) throws NotAuthorizedException, LicenseException;

	//Custom duration
	CodeArtifactCredentialsDTO getCredentials(String domain, String domainOwner, String region, Integer durationSeconds, String accountId) throws NotAuthorizedException, LicenseException;
}
