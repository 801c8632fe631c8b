/*
 * The base version of the connector read API lists or fetches connectors the current caller may
 * use and maps them to the minimal AWSConnectorDTO2. That DTO holds id, name, type, scope, maximum
 * duration and partition. Licence checks, user lookup, access rules and credential issuing are
 * inherited from AWSConnectorService2ImplBase. Each read ensures a valid licence first, then loads
 * entities through the persistence service, then filters them with hasAccess before mapping.
 */
package net.brataro.atlassian.ifaws.api.impl;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

public class AWSConnectorService2Impl extends AWSConnectorService2ImplBase implements AWSConnectorService2 {

    public AWSConnectorService2Impl(final LicenseHelper licenseHelper,
            final AWSConnectorPersistenceService awsConnectorPersistenceService,
            final AWSSecurityTokenClientProxy tokenClientProxy,
            final UserManager userManager,
            final PluginConfiguration pluginConfiguration) {

        super(licenseHelper,
                awsConnectorPersistenceService,
                tokenClientProxy,
                userManager,
                pluginConfiguration);
    }

    /**
     * Null scope means the overload reads all connectors.
     */
    @Override
    public List<AWSConnectorDTO2> getConnectors() throws LicenseException {
        return this.getConnectors(null);
    }

    @Override
    public List<AWSConnectorDTO2> getConnectors(final AWSConnectorScope awsConnectorScope)
            throws LicenseException {
        // An invalid licence throws LicenseException before the user or any connector is looked
        // up.
        this.licenseHelper.ensureValidLicense();

        final UserKey userKey = this.findCurrentUserKey();

        final AWSConnectorEntity[] matches;
        if (null != awsConnectorScope) {

            // A given scope restricts the query only. hasAccess below gets null, so each result
            // still needs group membership or admin rights.
            matches = this.awsConnectorPersistenceService.findByScope(awsConnectorScope);
        } else {

            matches = this.awsConnectorPersistenceService.findAll();
        }

        final List<AWSConnectorDTO2> result = new ArrayList<>();

        // Entities that fail hasAccess are dropped silently, and a caller with no user key gets an
        // empty list.
        for (final AWSConnectorEntity awsConnector : matches) {

            if (this.hasAccess(userKey, awsConnector, null)) {

                result.add(createAWSConnectorDTO2(awsConnector));
            }
        }

        return result;
    }

    @Override
    public AWSConnectorDTO2 getConnector(final String connectorId) throws NotAuthorizedException, LicenseException {
        return this.getConnector(connectorId, null);
    }

    @Override
    public AWSConnectorDTO2 getConnector(final String connectorId, final AWSConnectorScope awsConnectorScope)
            throws NotAuthorizedException, LicenseException {
        this.licenseHelper.ensureValidLicense();

        final AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getById(connectorId);

        final UserKey userKey = this.findCurrentUserKey();

        // An unknown id returns null without checking access.
        if (null == awsConnector) {

            return null;
        }

        // Because the scope is passed, a connector that has it is granted regardless of the
        // caller's user key.
        if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {

            throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
        }

        return createAWSConnectorDTO2(awsConnector);
    }

    /**
     * This static mapper copies only the basic fields; account, role, policy and group details are
     * left out of this DTO version.
     */
    public static AWSConnectorDTO2 createAWSConnectorDTO2(final AWSConnectorEntity awsConnector) {
        final AWSConnectorDTO2 awsConnectorDTO2 = new AWSConnectorDTO2();

        awsConnectorDTO2.setId(awsConnector.getId());
        awsConnectorDTO2.setName(awsConnector.getName());
        awsConnectorDTO2.setType(awsConnector.getType());
        // The enum scope is stored as its constant name, and null maps to null.
        awsConnectorDTO2.setScope(null != awsConnector.getScope() ? awsConnector.getScope().name() : null);
        awsConnectorDTO2.setDurationSecondsMax(awsConnector.getDurationSecondsMax());
        // The partition is set only when a cloud provider is attached.
        if (null != awsConnector.getCloudProvider()) {
            awsConnectorDTO2.setPartition(awsConnector.getCloudProvider().getPartitionKey());
        }

        return awsConnectorDTO2;
    }
}
