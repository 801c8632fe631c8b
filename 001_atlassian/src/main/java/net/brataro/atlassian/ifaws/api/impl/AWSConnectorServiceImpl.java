/*
 * Serves connector listings and temporary STS credentials to callers, gating each request on a
 * valid license and on per-connector access. Each public entry point checks the license first,
 * resolves the current remote user through the UserManager, loads connector entities from the
 * persistence service, and then filters or rejects them with hasAccess. hasAccess grants access by
 * a matching scope, by group membership, or by system-admin status. Overloads without a scope or
 * duration pass null for them. Credentials come from the token client proxy and are copied into an
 * STSCredentialsDTO together with the connector's cloud partition key.
 */
package net.brataro.atlassian.ifaws.api.impl;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.ao.AWSConnectorGroup;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.sts.model.Credentials;

public class AWSConnectorServiceImpl implements AWSConnectorService {

	/**
	 * Session name handed to the token proxy when no remote user is logged in.
	 */
	private static final String STS_SYSTEM_USER_NAME = "SYSTEM";

	private final LicenseHelper licenseHelper;
	private final AWSConnectorPersistenceService awsConnectorPersistenceService;
	private final AWSSecurityTokenClientProxy tokenClientProxy;
	private final UserManager userManager;

	public AWSConnectorServiceImpl(
		LicenseHelper licenseHelper,
		AWSConnectorPersistenceService awsConnectorPersistenceService,
		AWSSecurityTokenClientProxy tokenClientProxy,
		UserManager userManager
	) {
		this.licenseHelper = licenseHelper;
		this.awsConnectorPersistenceService = awsConnectorPersistenceService;
		this.tokenClientProxy = tokenClientProxy;
		this.userManager = userManager;
	}

	@Override
	public List<AWSConnectorDTO> getConnectors() throws LicenseException {
		// With a null scope, findAll is used and only group membership or admin rights can make a
		// connector visible.
		return getConnectors(null);
	}

	@Override
	public List<AWSConnectorDTO> getConnectors(AWSConnectorScope awsConnectorScope) throws LicenseException {
		// Check the License
		this.licenseHelper.ensureValidLicense();

		// Get the current user
		UserKey userKey = this.findCurrentUserKey();

		// Get all connectors or the ones matching the scope
		AWSConnectorEntity[] matches;
		// A scope only narrows which entities are loaded; access is still checked per user below,
		// because hasAccess gets a null scope here, unlike in getConnector.
		if (null != awsConnectorScope) {
			matches = this.awsConnectorPersistenceService.findByScope(awsConnectorScope);
		} else {
			matches = this.awsConnectorPersistenceService.findAll();
		}

		List<AWSConnectorDTO> result = new ArrayList<>();
		for (AWSConnectorEntity awsConnector : matches) {
			// An anonymous caller (null user key) always ends up with an empty list, since a null
			// scope cannot grant access.
			if (this.hasAccess(userKey, awsConnector, null)) {
				result.add(createAWSConnectorDTO(awsConnector));
			}
		}
		return result;
	}

	@Override
	public AWSConnectorDTO getConnector(int connectorId) throws NotAuthorizedException, LicenseException {
		return this.getConnector(connectorId, null);
	}

	@Override
	public AWSConnectorDTO getConnector(int connectorId, AWSConnectorScope awsConnectorScope) throws NotAuthorizedException, LicenseException {
		// Check the License
		this.licenseHelper.ensureValidLicense();

		// Get connector and user
		AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getByV1Id(connectorId);
		// The connector is looked up before the user; an unknown id returns null below before any
		// access check, so callers see null rather than NotAuthorizedException.
		UserKey userKey = this.findCurrentUserKey();

		if (null == awsConnector) {
			return null;
		}

		// Check if the current user or the scope grants access
		if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {
			throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
		}

		return createAWSConnectorDTO(awsConnector);
	}

	@Override
	public STSCredentialsDTO getCredentials(int connectorId) throws NotAuthorizedException, LicenseException {
		return this.getCredentials(connectorId, null, null);
	}

	@Override
	public STSCredentialsDTO getCredentials(int connectorId, AWSConnectorScope awsConnectorScope) throws NotAuthorizedException, LicenseException {
		return this.getCredentials(connectorId, null, awsConnectorScope);
	}

	@Override
	public STSCredentialsDTO getCredentials(int connectorId, Integer durationSeconds) throws NotAuthorizedException, LicenseException {
		return this.getCredentials(connectorId, durationSeconds, null);
	}

	@Override
	public STSCredentialsDTO getCredentials(int connectorId, Integer durationSeconds, AWSConnectorScope awsConnectorScope) throws NotAuthorizedException, LicenseException {
		// Check the License
		this.licenseHelper.ensureValidLicense();
		UserKey userKey = this.findCurrentUserKey();

		// Get connector
		AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getByV1Id(connectorId);

		// Unknown ids yield null, not an exception, so callers must handle a null result.
		if (null == awsConnector) {
			return null;
		}

		// Check if the current user or the scope grants access
		if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {
			throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
		}

		// Get the name of the user or if that is blank use the name of the connector
		String userName = findCurrentUserName();
		// Example: a logged-in user "jdoe" gets session name "jdoe" and no remote user gets
		// "SYSTEM"; the connector name is used only when the profile's username is blank.
		if (StringUtils.isBlank(userName)) {
			userName = awsConnector.getName();
		}

		// Generate temp credentials
		Credentials credentials = this.tokenClientProxy.getSecurityToken(awsConnector, durationSeconds, userName);
		// Only the key, secret, token and expiry are copied from the STS response; the partition
		// key comes from the connector's cloud provider, not from STS.
		return new STSCredentialsDTO(
			credentials.accessKeyId(),
			credentials.secretAccessKey(),
			credentials.sessionToken(),
			credentials.expiration(),
			awsConnector.getCloudProvider().getPartitionKey()
		);
	}

	/**
	 * Returns null when no user is logged in, which hasAccess treats as "only a scope can grant
	 * access".
	 */
	private UserKey findCurrentUserKey() {
		return userManager.getRemoteUserKey();
	}

	private String findCurrentUserName() {
		UserProfile userProfile = userManager.getRemoteUser();
		if (null != userProfile) {
			return userProfile.getUsername();
		}
		return STS_SYSTEM_USER_NAME;
	}

	/**
	 * Checks run in order: matching scope, then a null user denies, then group membership, then
	 * system admin. Example: an anonymous caller with a scope the connector has gets true, while
	 * the same caller with a null scope gets false.
	 */
	private boolean hasAccess(UserKey userKey, AWSConnectorEntity awsConnector, AWSConnectorScope awsConnectorScope) {

		// See if the requested scope grants access to the connector
		if (null != awsConnectorScope && awsConnector.hasScope(awsConnectorScope)) {
			return true;
		}
		// if no user is present only the scope can grant access
		if (null == userKey) {
			return false;
		}

		// See if the current user is in one of the groups of the connector
		for (AWSConnectorGroup group : awsConnector.getGroups()) {
			// Groups are matched by name, and the first match returns, so later groups are not
			// queried.
			if (userManager.isUserInGroup(userKey, group.getName())) {
				return true;
			}
		}

		// Always allow system admins
		return userManager.isSystemAdmin(userKey);
	}

	/**
	 * Static so it can map entities without a service instance; id carries the V1 id, id2 the
	 * entity id, and scope is the enum name or null.
	 */
	public static AWSConnectorDTO createAWSConnectorDTO(AWSConnectorEntity awsConnector) {
		AWSConnectorDTO awsConnectorDTO = new AWSConnectorDTO();
		awsConnectorDTO.setId(awsConnector.getV1Id());
		awsConnectorDTO.setId2(awsConnector.getId());
		awsConnectorDTO.setName(awsConnector.getName());
		awsConnectorDTO.setType(awsConnector.getType());
		awsConnectorDTO.setScope(null != awsConnector.getScope() ? awsConnector.getScope().name() : null);
		awsConnectorDTO.setDurationSecondsMax(awsConnector.getDurationSecondsMax());
		return awsConnectorDTO;
	}

}
