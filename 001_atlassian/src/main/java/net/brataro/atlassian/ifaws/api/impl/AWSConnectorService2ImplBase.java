/*
 * This shared core of the connector service versions holds the collaborators, decides whether the
 * current user may use a connector, and issues temporary STS credentials through the token client
 * proxy. getCredentials checks the licence, loads the connector, applies hasAccess, picks a
 * session user name and converts the SDK Credentials into an STSCredentialsDTO. getCallerIdentity
 * builds on getCredentials. Subclasses reuse findCurrentUserKey and hasAccess for their read
 * methods.
 */
package net.brataro.atlassian.ifaws.api.impl;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSConnectorGroup;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.sts.model.Credentials;

public class AWSConnectorService2ImplBase {

    /**
     * This name is returned as the session user name when no remote user is logged in.
     */
    private static final String STS_SYSTEM_USER_NAME = "SYSTEM";

    protected final LicenseHelper licenseHelper;
    protected final AWSConnectorPersistenceService awsConnectorPersistenceService;
    protected final AWSSecurityTokenClientProxy tokenClientProxy;
    protected final PluginConfiguration pluginConfiguration;
    protected final UserManager userManager;

    public AWSConnectorService2ImplBase(final LicenseHelper licenseHelper,
            final AWSConnectorPersistenceService awsConnectorPersistenceService,
            final AWSSecurityTokenClientProxy tokenClientProxy,
            final UserManager userManager,
            final PluginConfiguration pluginConfiguration) {
        this.licenseHelper = licenseHelper;
        this.awsConnectorPersistenceService = awsConnectorPersistenceService;
        this.tokenClientProxy = tokenClientProxy;
        this.userManager = userManager;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * The shorter overloads pass null for any duration or scope they lack, and the four-argument
     * form treats null as not given.
     */
    public STSCredentialsDTO getCredentials(final String connectorId) throws NotAuthorizedException, LicenseException {
        return this.getCredentials(connectorId, null, null);
    }

    public STSCredentialsDTO getCredentials(final String connectorId, final AWSConnectorScope awsConnectorScope)
            throws NotAuthorizedException, LicenseException {
        return this.getCredentials(connectorId, null, awsConnectorScope);
    }

    public STSCredentialsDTO getCredentials(final String connectorId, final Integer durationSeconds)
            throws NotAuthorizedException, LicenseException {
        return this.getCredentials(connectorId, durationSeconds, null);
    }

    /**
     * durationSeconds, which may be null, is passed to the token proxy unchanged.
     */
    public STSCredentialsDTO getCredentials(final String connectorId, final Integer durationSeconds,
            final AWSConnectorScope awsConnectorScope)
            throws NotAuthorizedException, LicenseException {
        this.licenseHelper.ensureValidLicense();

        final UserKey userKey = this.findCurrentUserKey();

        final AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getById(connectorId);

        // A missing connector returns null before any access check, so getCallerIdentity then also
        // yields null.
        if (null == awsConnector) {

            return null;
        }

        if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {

            throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
        }

        // findCurrentUserName returns SYSTEM for an anonymous caller, never null. The
        // connector-name fallback below therefore applies only when a logged-in user's username is
        // blank.
        String userName = findCurrentUserName();

        if (StringUtils.isBlank(userName)) {

            userName = awsConnector.getName();
        }

        final Credentials credentials =
                this.tokenClientProxy.getSecurityToken(awsConnector, durationSeconds, userName);

        // The partition is read without a null check, so the connector must have a cloud provider
        // here, unlike in the DTO mappers, which tolerate a missing one.
        return new STSCredentialsDTO(credentials.accessKeyId(),
                credentials.secretAccessKey(), credentials.sessionToken(), credentials.expiration(),
                awsConnector.getCloudProvider().getPartitionKey()
        );
    }

    protected UserKey findCurrentUserKey() {

        return this.userManager.getRemoteUserKey();
    }

    /**
     * A null UserProfile from getRemoteUser means no one is logged in, so the fixed SYSTEM name is
     * used.
     */
    private String findCurrentUserName() {

        final UserProfile userProfile = this.userManager.getRemoteUser();

        if (null != userProfile) {

            return userProfile.getUsername();
        }

        return STS_SYSTEM_USER_NAME;
    }

    /**
     * The checks run in a fixed order: a matching scope grants access first, even without a user
     * key; then anonymous callers are refused; then group membership grants access; then admin
     * rights decide, unless implicit admin use is disabled. For example, a logged-in user in no
     * connector group, with both flags off, is granted access only if a system admin; with
     * restricted admin management on, an ordinary admin also qualifies.
     */
    protected boolean hasAccess(final UserKey userKey,
            final AWSConnectorEntity awsConnector,
            final AWSConnectorScope awsConnectorScope) {

        if (null != awsConnectorScope && awsConnector.hasScope(awsConnectorScope)) {
            return true;
        }

        if (null == userKey) {

            return false;
        }

        final AWSConnectorGroup[] groups = awsConnector.getGroups();

        // The loop returns on the first group the user belongs to, so the order of groups affects
        // only how many UserManager calls are made.
        for (final AWSConnectorGroup group : groups) {

            if (this.userManager.isUserInGroup(userKey, group.getName())) {

                return true;
            }
        }

        if (this.pluginConfiguration.isFeatureEnabled(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE)) {

            // Implicit admin access is disabled
            return false;
        }

        // Admins qualify when restricted admin management is enabled, otherwise only system admins.
        final boolean enableRestrictedAdminConnectorManagement =
                this.pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);

        if (enableRestrictedAdminConnectorManagement) {

            return this.userManager.isAdmin(userKey);
        }

        return this.userManager.isSystemAdmin(userKey);
    }

    /**
     * This uses getCredentials with no scope and the default duration, so access comes only from
     * groups or admin rights. An unknown connector gives null, and NotAuthorizedException
     * propagates to the caller.
     */
    public STSCallerIdentityDTO getCallerIdentity(final String connectorId) throws NotAuthorizedException, LicenseException {

        STSCallerIdentityDTO stsCallerIdentityDTO = null;

        final STSCredentialsDTO stsCredentialsDTO = this.getCredentials(connectorId);

        if (null != stsCredentialsDTO) {

            stsCallerIdentityDTO = this.tokenClientProxy.getCallerIdentity(stsCredentialsDTO);
        }

        return stsCallerIdentityDTO;
    }
}
