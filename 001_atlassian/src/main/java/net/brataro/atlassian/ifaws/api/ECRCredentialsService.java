/*
 * Declares retrieval of Docker-usable ECR credentials for an account. Calls without registry ids
 * return one DTO, and calls with a list return one DTO per registry. Each form is also offered
 * with an explicit region. All calls may fail with NotAuthorizedException or LicenseException.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.List;

/**
 * The overloads that return a List are the only ones that take registry ids.
 */
public interface ECRCredentialsService {

	/**
	 * Returns credentials usable by a Docker client to access ECR.
	 */
	ECRCredentialsDTO getCredentials(String accountId) throws NotAuthorizedException, LicenseException;

	/**
	 * Returns credentials usable by a Docker client to access ECR in the given region.
	 */
	ECRCredentialsDTO getCredentials(String accountId, String region) throws NotAuthorizedException, LicenseException;

	/**
	 * Returns credentials usable by a Docker client to access the given ECR registries.
	 */
	List<ECRCredentialsDTO> getCredentials(String accountId, List<String> registryIds) throws NotAuthorizedException, LicenseException;

	/**
	 * Returns credentials usable by a Docker client to access the given ECR registries
	 * in the given region.
	 */
	List<ECRCredentialsDTO> getCredentials(String accountId, List<String> registryIds, String region) throws NotAuthorizedException, LicenseException;
}
