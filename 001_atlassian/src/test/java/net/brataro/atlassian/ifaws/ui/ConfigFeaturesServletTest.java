package net.brataro.atlassian.ifaws.ui;

import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.model.ExternalCredentialsProviderType;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.services.sts.model.Credentials;

/** The settings page's feature flags and the credential sources of the server itself. */
public class ConfigFeaturesServletTest {

    private static final String PAGE = "/plugins/servlet/identity-federation-for-aws/configuration";
    private static final String FORM = "application/x-www-form-urlencoded";

    /** The server runs on an EC2 instance (the stand-in's metadata service) and has a web identity token file. */
    @BeforeClass
    public static void serverCredentials() throws Exception {
        Path token = Files.createTempFile("web-identity", ".jwt");
        Files.writeString(token, "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJiYW1ib28ifQ.c2lnbmF0dXJl");
        System.setProperty("aws.webIdentityTokenFile", token.toString());
        System.setProperty("aws.roleArn", "arn:aws:iam::210987654321:role/bamboo-server");
        System.setProperty("aws.disableEc2Metadata", "false");
    }

    @Test
    public void featureFlagsAreSavedWithoutLicence() throws Exception {
        String page = http("GET", PAGE, "admin", null, null).body();
        assertTrue(page, page.contains("Identity Federation for AWS has no license for Bamboo.") && !page.contains("value=\"true\" checked"));

        assertEquals(302, http("POST", PAGE, "admin", FORM, "enableGovCloud=true&disableImplicitAdminConnectorUsage=true").statusCode());
        PluginConfiguration configuration = plugin().bean(PluginConfiguration.class);
        assertTrue(configuration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD) && configuration.isFeatureEnabled(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE));
        assertFalse(configuration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION));
        page = http("GET", PAGE, "admin", null, null).body();
        assertTrue(page.contains("name=\"enableGovCloud\" value=\"true\" checked") && page.contains("name=\"enableChinaPartition\" value=\"true\">"));
        assertTrue(http("GET", PAGE + "/aws-connector/add", "admin", null, null).body().contains("AWS GovCloud (US)"));

        assertEquals(302, http("POST", PAGE, "admin", FORM, "").statusCode());
        assertFalse(configuration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD));
        assertEquals(302, http("GET", PAGE, "user", null, null).statusCode());
    }

    @Test
    public void credentialSourcesOfTheServerAreEnabledAndDisabled() throws Exception {
        String page = http("GET", PAGE, "admin", null, null).body();
        assertTrue(page, page.contains("name=\"wasIAMRoleForEC2CredentialsProviderOptionEnabled\" value=\"true\"")
                && page.contains("name=\"wasWebIdentityTokenCredentialsProviderOptionEnabled\" value=\"true\"") && !page.contains("not available here"));
        String both = "wasIAMRoleForEC2CredentialsProviderOptionEnabled=true&wasWebIdentityTokenCredentialsProviderOptionEnabled=true";
        assertEquals(302, http("POST", PAGE, "admin", FORM, both + "&enableIAMRoleForEC2CredentialsProvider=true&enableWebIdentityTokenCredentialsProvider=true").statusCode());

        ExternalCredentialsProviderService sources = plugin().bean(ExternalCredentialsProviderService.class);
        AWSAccountPersistenceService accounts = plugin().bean(AWSAccountPersistenceService.class);
        AWSAccountEntity webIdentity = accounts.getById(sources.getPlaceholderAccountId(ExternalCredentialsProviderType.WebIdentityToken));
        assertEquals("Web Identity Token", webIdentity.getName());
        assertEquals("aws", webIdentity.getCloudProviderKey());
        assertEquals("IAM Role for EC2 / ECS", accounts.getById(sources.getPlaceholderAccountId(ExternalCredentialsProviderType.IAMRoleForEC2AndECS)).getName());
        assertTrue(http("GET", PAGE + "/aws-connector/add", "admin", null, null).body().contains("<option value=\"PROVIDED\">"));

        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        Map<String, Object> properties = new HashMap<>(Map.of("NAME", "server role", "TYPE", "PROVIDED", "AWS_ACCOUNTID", webIdentity.getId()));
        AWSConnectorEntity provided = connectors.create(properties);
        Credentials credentials = plugin().bean(AWSSecurityTokenClientProxy.class).getSecurityToken(provided, null, "admin");
        assertTrue(credentials.accessKeyId().startsWith("ASIA") && credentials.sessionToken() != null);

        page = http("POST", PAGE, "admin", FORM, both + "&enableIAMRoleForEC2CredentialsProvider=true").body();
        assertTrue(page, page.contains("Account Web Identity Token is still used by connectors and can not be deleted"));
        connectors.delete(provided);
        assertEquals(302, http("POST", PAGE, "admin", FORM, both).statusCode());
        assertFalse(sources.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.WebIdentityToken));
        assertFalse(sources.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.IAMRoleForEC2AndECS));
    }
}
