package net.brataro.atlassian.ifaws.rest.v2;

import static net.brataro.atlassian.ifaws.IfawsTestHost.connectorServiceBehindLicence;
import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import net.brataro.atlassian.dry.AWSStaticSessionCredentialsProvider;
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsDTO;
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.aws.CodeArtifact;
import net.brataro.atlassian.ifaws.aws.ECR;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/** ECR and CodeArtifact credentials, group autocomplete and plugin info over REST v2. */
public class CredentialsAndInfoResourcesTest {

    private static final String REST = "/rest/identity-federation-for-aws/2.0";
    private static String developers;

    @BeforeClass
    public static void connector() throws Exception {
        developers = createConnector("developers", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/dev", null, "developers");
    }

    /** The session credentials of the user's connector, as the credentials services get them behind their licence check. */
    private static AwsSessionCredentials sessionCredentials() throws Exception {
        STSCredentialsDTO sts = connectorServiceBehindLicence("user").getCredentials(developers);
        return AwsSessionCredentials.create(sts.getAccessKeyId(), sts.getSecretAccessKey(), sts.getSessionToken());
    }

    private static void assertResponse(int status, String bodyPart, HttpResponse<String> response) {
        assertEquals(response.body(), status, response.statusCode());
        assertTrue(response.body(), response.body().contains(bodyPart));
    }

    @Test
    public void ecrCredentials() throws Exception {
        assertResponse(503, "\"error\":\"License error: MISSING\"", http("GET", REST + "/connectors/" + developers
                + "/ecr/credentials?registry-id=210987654321&region=eu-west-1", "user", null, null));
        assertResponse(400, "\"error\":\"Parameter 'region' does not represent a valid region\"",
                http("GET", REST + "/connectors/" + developers + "/ecr/credentials?region=moon-1", "user", null, null));

        List<ECRCredentialsDTO> named = ECR.getECRCredentials(sessionCredentials(), List.of("210987654321"), "eu-west-1");
        assertEquals("https://210987654321.dkr.ecr.eu-west-1.amazonaws.com", named.get(0).getProxyEndpoint());
        assertEquals("AWS", named.get(0).getUsername());
        ECRCredentialsDTO own = ECR.getECRCredentials(sessionCredentials(), List.of(), null).get(0);
        assertEquals("123456789012.dkr.ecr.us-east-1.amazonaws.com", own.getProxyEndpointDomain());
    }

    @Test
    public void codeArtifactToken() throws Exception {
        assertResponse(503, "\"error\":\"License error: MISSING\"",
                http("GET", REST + "/connectors/" + developers + "/codeartifact/credentials?domain=my-domain", "user", null, null));
        assertResponse(400, "\"error\":\"Parameter 'domain' is required\"",
                http("GET", REST + "/connectors/" + developers + "/codeartifact/credentials", "user", null, null));
        assertResponse(400, "\"error\":\"Parameter 'duration-seconds' must be within in range of 900 - 43200, or 0\"", http("GET", REST
                + "/connectors/" + developers + "/codeartifact/credentials?domain=my-domain&duration-seconds=100", "user", null, null));
        assertResponse(400, "\"error\":\"Invalid 'domain-owner'\"", http("GET", REST
                + "/connectors/" + developers + "/codeartifact/credentials?domain=my-domain&domain-owner=12", "user", null, null));

        CodeArtifactCredentialsDTO token = CodeArtifact.getCodeArtifactCredentials(new AWSStaticSessionCredentialsProvider(sessionCredentials()),
                "my-domain", "123456789012", 900, "eu-west-1", null);
        assertTrue(token.getAuthorizationToken().length() > 100);
        long seconds = Duration.between(Instant.now(), Instant.parse(token.getExpirationDate())).getSeconds();
        assertTrue(String.valueOf(seconds), seconds > 890 && seconds <= 900);
    }

    @Test
    public void groupAutocompleteAndPluginInfo() throws Exception {
        HttpResponse<String> all = http("GET", REST + "/autocomplete/groups", "user", null, null);
        assertTrue(all.body(), all.body().matches("\\[\\{\"name\":\"bamboo-admin\",\"hashCode\":\"-?\\d+\"},\\{\"name\":\"bamboo-managers\",\"hashCode\":\"-?\\d+\"},\\{\"name\":\"developers\",\"hashCode\":\"-?\\d+\"}]"));
        String admin = http("GET", REST + "/autocomplete/groups?filter=ADM", "user", null, null).body();
        assertEquals(all.body().substring(0, all.body().indexOf("},") + 1) + "]", admin);

        assertResponse(200, "{\"applicationName\":\"Bamboo\",\"applicationVersion\":\"9.6.0\",\"pluginName\":\"Identity Federation for AWS\",\"pluginVersion\":\"1.0.0\"",
                http("GET", REST + "/status/info", "user", null, null));
        assertEquals(403, http("GET", REST + "/status/info", null, null, null).statusCode());
    }
}
