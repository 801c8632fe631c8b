package net.brataro.atlassian.ifaws.api.impl;

import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.host;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static net.brataro.atlassian.ifaws.IfawsTestHost.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.user.UserKey;

import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService21;
import net.brataro.atlassian.ifaws.api.AWSConnectorService22;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.junit.Test;

import software.amazon.awssdk.services.sts.model.Credentials;

/** The OSGi API that Tasks for AWS imports, and the access rules of AWSConnectorService2ImplBase. */
public class AWSConnectorServiceTest {

    private static final UserKey ADMIN = new UserKey("admin");
    private static final UserKey USER = new UserKey("user");
    private static final UserKey MANAGER = new UserKey("manager");

    private static AWSConnectorEntity connector(String id) throws Exception {
        return plugin().bean(AWSConnectorPersistenceService.class).getById(id);
    }

    private static String refusal(Runnable call) {
        try {
            call.run();
            fail("no licence refusal");
            return null;
        } catch (LicenseException e) {
            return e.getMessage();
        }
    }

    @Test
    public void buildsGetCredentialsOfSystemScopeConnectors() throws Exception {
        host();
        String build = createConnector("osgi build", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/build", AWSConnectorScope.SYSTEM);
        AWSConnectorService22 service22 = OsgiServices.importOsgiService(AWSConnectorService22.class);
        assertEquals("MISSING", refusal(() -> OsgiServices.importOsgiService(AWSConnectorService.class).getConnectors(AWSConnectorScope.SYSTEM)));
        assertEquals("MISSING", refusal(() -> OsgiServices.importOsgiService(AWSConnectorService2.class).getCredentials(build, AWSConnectorScope.SYSTEM)));
        assertEquals("MISSING", refusal(() -> OsgiServices.importOsgiService(AWSConnectorService21.class).getConnector(build)));
        assertEquals("MISSING", refusal(() -> service22.getCallerIdentity(build)));

        AWSConnectorService2ImplBase service = (AWSConnectorService2ImplBase) service22;
        assertTrue(service.hasAccess(null, connector(build), AWSConnectorScope.SYSTEM));
        assertFalse(service.hasAccess(null, connector(build), null));
        Credentials credentials = plugin().bean(AWSSecurityTokenClientProxy.class).getSecurityToken(connector(build), null, "SYSTEM");
        assertTrue(credentials.accessKeyId().startsWith("ASIA"));
        assertEquals("aws", connector(build).getCloudProvider().getPartitionKey());
        assertNull(plugin().bean(AWSConnectorPersistenceService.class).getById("no-such-connector"));
    }

    @Test
    public void accessByGroupThenImplicitlyForAdministrators() throws Exception {
        String developers = createConnector("osgi developers", "SESSION_TOKEN", "", null, "developers");
        String admins = createConnector("osgi admins", "SESSION_TOKEN", "", null, "bamboo-admin");
        AWSConnectorService2ImplBase service = (AWSConnectorService2ImplBase) plugin().bean(AWSConnectorService2.class);
        Object v1 = plugin().bean(AWSConnectorService.class);
        PluginConfiguration configuration = plugin().bean(PluginConfiguration.class);

        assertTrue(service.hasAccess(USER, connector(developers), AWSConnectorScope.SYSTEM));
        assertTrue(service.hasAccess(ADMIN, connector(developers), null));
        assertFalse(service.hasAccess(USER, connector(admins), null));
        assertFalse(service.hasAccess(MANAGER, connector(developers), null));
        configuration.enableFeature(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE);
        try {
            assertFalse(service.hasAccess(ADMIN, connector(developers), null));
            assertTrue(service.hasAccess(ADMIN, connector(admins), null));
            assertEquals(true, step(v1, "hasAccess", ADMIN, connector(developers), null));
        } finally {
            configuration.disableFeature(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE);
        }
        configuration.enableFeature(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);
        try {
            assertTrue(service.hasAccess(ADMIN, connector(developers), null));
            assertTrue(service.hasAccess(MANAGER, connector(developers), null));
            assertFalse(service.hasAccess(USER, connector(admins), null));
        } finally {
            configuration.disableFeature(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);
        }
    }
}
