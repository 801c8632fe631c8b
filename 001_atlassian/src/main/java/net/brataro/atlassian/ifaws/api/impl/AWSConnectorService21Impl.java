/*
 * Version 2.1 of the connector read API lists connectors or fetches one, keeps only those the
 * current caller may use, and maps each entity to AWSConnectorDTO21. This DTO adds account, role,
 * external id, IAM policy and group names to the base fields. Licence checks, user lookup, access
 * rules and credential issuing are inherited from AWSConnectorService2ImplBase. Every read first
 * ensures a valid licence, then loads entities through the persistence service, then applies
 * hasAccess to each entity before mapping it.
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
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO21;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService21;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

public class AWSConnectorService21Impl extends AWSConnectorService2ImplBase implements AWSConnectorService21 {

    public AWSConnectorService21Impl(final LicenseHelper licenseHelper,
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
     * Passing null makes the overload query every connector regardless of scope.
     */
    @Override
    public List<AWSConnectorDTO21> getConnectors() throws LicenseException {
        return this.getConnectors(null);
    }

    @Override
    public List<AWSConnectorDTO21> getConnectors(final AWSConnectorScope awsConnectorScope) throws LicenseException {
        // This runs before any lookup, so an invalid licence throws LicenseException and nothing
        // is read.
        this.licenseHelper.ensureValidLicense();

        final UserKey userKey = this.findCurrentUserKey();

        final AWSConnectorEntity[] matches;
        if (null != awsConnectorScope) {

            // The scope only narrows the query. It is not passed to hasAccess below, so each match
            // is kept only through group membership or admin rights.
            matches = this.awsConnectorPersistenceService.findByScope(awsConnectorScope);
        } else {

            matches = this.awsConnectorPersistenceService.findAll();
        }

        final List<AWSConnectorDTO21> result = new ArrayList<>();

        // Connectors the caller cannot access are dropped silently. A caller with no user key gets
        // an empty list, because hasAccess with a null scope returns false for a null key.
        for (final AWSConnectorEntity awsConnector : matches) {

            if (this.hasAccess(userKey, awsConnector, null)) {

                result.add(createAWSConnectorDTO21(awsConnector));
            }
        }

        return result;
    }

    @Override
    public AWSConnectorDTO21 getConnector(final String connectorId) throws NotAuthorizedException, LicenseException {
        return this.getConnector(connectorId, null);
    }

    @Override
    public AWSConnectorDTO21 getConnector(final String connectorId, final AWSConnectorScope awsConnectorScope)
            throws NotAuthorizedException, LicenseException {
        this.licenseHelper.ensureValidLicense();

        final AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getById(connectorId);

        final UserKey userKey = this.findCurrentUserKey();

        // An unknown id returns null, and it does so before any access check is made.
        if (null == awsConnector) {

            return null;
        }

        // Here the requested scope is passed on, so a connector that has that scope is granted
        // even to a caller with no user key.
        if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {

            throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
        }

        return createAWSConnectorDTO21(awsConnector);
    }

    /**
     * This static mapper needs no service instance and copies the entity fields one to one.
     */
    public static AWSConnectorDTO21 createAWSConnectorDTO21(final AWSConnectorEntity awsConnector) {
        final AWSConnectorDTO21 awsConnectorDTO21 = new AWSConnectorDTO21();

        awsConnectorDTO21.setId(awsConnector.getId());
        awsConnectorDTO21.setName(awsConnector.getName());
        awsConnectorDTO21.setType(awsConnector.getType());
        // The scope is stored by its enum constant name, and a null scope stays null.
        awsConnectorDTO21.setScope(null != awsConnector.getScope() ? awsConnector.getScope().name() : null);
        awsConnectorDTO21.setDurationSecondsMax(awsConnector.getDurationSecondsMax());
        // When the connector has no cloud provider, the partition is left unset on the DTO.
        if (null != awsConnector.getCloudProvider()) {
            awsConnectorDTO21.setPartition(awsConnector.getCloudProvider().getPartitionKey());
        }

        // The account is read without a null check, so the entity must have an AWS account here or
        // a NullPointerException is thrown.
        awsConnectorDTO21.setAccountId(awsConnector.getAWSAccount().getId());

        awsConnectorDTO21.setRoleArn(awsConnector.getRoleArn());
        awsConnectorDTO21.setExternalId(awsConnector.getExternalId());
        awsConnectorDTO21.setIamPolicy(awsConnector.getIAMPolicy());

        awsConnectorDTO21.setGroups(awsConnector.getGroupNames());

        return awsConnectorDTO21;
    }
}
