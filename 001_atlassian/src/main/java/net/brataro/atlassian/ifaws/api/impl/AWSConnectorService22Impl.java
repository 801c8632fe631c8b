/*
 * Version 2.2 of the connector read API behaves the same as 2.1: it lists or fetches connectors,
 * filters them by the caller's access, and maps them to AWSConnectorDTO22. That DTO also carries
 * the attached IAM policy ARNs. Licence checks, user lookup, access decisions and credential
 * issuing come from AWSConnectorService2ImplBase. Each read ensures a valid licence first, then
 * loads entities through the persistence service, then runs hasAccess on each entity before
 * mapping it.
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
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO22;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService22;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

public class AWSConnectorService22Impl extends AWSConnectorService2ImplBase implements AWSConnectorService22 {

    public AWSConnectorService22Impl(final LicenseHelper licenseHelper,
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
     * Passing null makes the overload list connectors of every scope.
     */
    @Override
    public List<AWSConnectorDTO22> getConnectors() throws LicenseException {
        return this.getConnectors(null);
    }

    @Override
    public List<AWSConnectorDTO22> getConnectors(final AWSConnectorScope awsConnectorScope) throws LicenseException {
        // This fails fast with LicenseException before any data is loaded.
        this.licenseHelper.ensureValidLicense();

        final UserKey userKey = this.findCurrentUserKey();

        final AWSConnectorEntity[] matches;
        if (null != awsConnectorScope) {

            // The scope filters the query, but hasAccess below receives null. Matches therefore
            // survive only through group membership or admin rights, not through the scope itself.
            matches = this.awsConnectorPersistenceService.findByScope(awsConnectorScope);
        } else {

            matches = this.awsConnectorPersistenceService.findAll();
        }

        final List<AWSConnectorDTO22> result = new ArrayList<>();

        // Inaccessible connectors are skipped without error, so an anonymous caller receives an
        // empty list rather than an exception.
        for (final AWSConnectorEntity awsConnector : matches) {

            if (this.hasAccess(userKey, awsConnector, null)) {

                result.add(createAWSConnectorDTO22(awsConnector));
            }
        }

        return result;
    }

    @Override
    public AWSConnectorDTO22 getConnector(final String connectorId) throws NotAuthorizedException, LicenseException {
        return this.getConnector(connectorId, null);
    }

    @Override
    public AWSConnectorDTO22 getConnector(final String connectorId, final AWSConnectorScope awsConnectorScope)
            throws NotAuthorizedException, LicenseException {
        this.licenseHelper.ensureValidLicense();

        final AWSConnectorEntity awsConnector = this.awsConnectorPersistenceService.getById(connectorId);

        final UserKey userKey = this.findCurrentUserKey();

        // A missing connector yields null, and no access check or licence-independent error is
        // raised for it.
        if (null == awsConnector) {

            return null;
        }

        // The scope is passed here, so a connector that has the requested scope is returned even
        // when the caller has no user key.
        if (!this.hasAccess(userKey, awsConnector, awsConnectorScope)) {

            throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
        }

        return createAWSConnectorDTO22(awsConnector);
    }

    /**
     * This static mapper is shared by both read paths and copies the entity fields one to one.
     */
    public static AWSConnectorDTO22 createAWSConnectorDTO22(final AWSConnectorEntity awsConnector) {
        final AWSConnectorDTO22 awsConnectorDTO22 = new AWSConnectorDTO22();

        awsConnectorDTO22.setId(awsConnector.getId());
        awsConnectorDTO22.setName(awsConnector.getName());
        awsConnectorDTO22.setType(awsConnector.getType());
        // The scope becomes its enum constant name, and a null scope stays null.
        awsConnectorDTO22.setScope(null != awsConnector.getScope() ? awsConnector.getScope().name() : null);
        awsConnectorDTO22.setDurationSecondsMax(awsConnector.getDurationSecondsMax());
        // With no cloud provider, the partition stays unset.
        if (null != awsConnector.getCloudProvider()) {
            awsConnectorDTO22.setPartition(awsConnector.getCloudProvider().getPartitionKey());
        }

        // This dereferences the account without a guard, so the entity must have an AWS account or
        // a NullPointerException is thrown.
        awsConnectorDTO22.setAccountId(awsConnector.getAWSAccount().getId());

        awsConnectorDTO22.setRoleArn(awsConnector.getRoleArn());
        awsConnectorDTO22.setExternalId(awsConnector.getExternalId());
        awsConnectorDTO22.setIamPolicy(awsConnector.getIAMPolicy());
        // Only this version of the DTO also receives the list of policy ARNs.
        awsConnectorDTO22.setIamPolicyArns(awsConnector.getIAMPolicyArns());

        awsConnectorDTO22.setGroups(awsConnector.getGroupNames());

        return awsConnectorDTO22;
    }
}
