package net.brataro.atlassian.ifaws.rest;

import static net.brataro.atlassian.ifaws.IfawsTestHost.createBehindLicence;
import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static net.brataro.atlassian.ifaws.IfawsTestHost.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Encoded;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.AWSConnectorValidationResult;
import net.brataro.atlassian.ifaws.AWSConnectorValidator;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO22;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService22Impl;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorServiceImpl;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.rest.v2.ConsoleUrlDTO;
import net.brataro.atlassian.ifaws.rest.v22.AWSConnectorResource;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;

import org.junit.Test;

import software.amazon.awssdk.services.sts.model.Credentials;

/** Connectors over REST v1, v20, v21 and v22, their STS credentials, caller identity and console URL. */
public class AWSConnectorResourceTest {

    private static final String REST = "/rest/identity-federation-for-aws/";
    private static final String JSON = "application/json";

    private static AWSConnectorEntity connector(String id) throws Exception {
        return plugin().bean(AWSConnectorPersistenceService.class).getById(id);
    }

    private static AWSConnectorDTO22 dto(String name, String type, String accountId, String... groups) {
        AWSConnectorDTO22 dto = new AWSConnectorDTO22();
        dto.setName(name);
        dto.setType(type);
        dto.setAccountId(accountId);
        dto.setGroups(groups);
        return dto;
    }

    /** AWSConnectorResource (v22) POST's own steps after its licence check: the value map, the validation, then create. */
    private static Object postBehindLicence(AWSConnectorDTO22 data) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> valueMap = (Map<String, Object>) step(plugin().create(AWSConnectorResource.class), "createConnectorValueMap", data);
        valueMap.remove("ID");
        AWSConnectorValidationResult result = plugin().bean(AWSConnectorValidator.class).validateValueMap(valueMap, true, true);
        if (result.hasErrors()) {
            return result;
        }
        valueMap.remove("AWS_ACCOUNT");
        valueMap.remove("GROUPS");
        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        return AWSConnectorService22Impl.createAWSConnectorDTO22(connectors.updateGroups(connectors.create(valueMap), data.getGroups()));
    }

    @Test
    public void connectorsAreListedAndReadInEachVersion() throws Exception {
        String build = createConnector("list build", "SESSION_TOKEN", "", AWSConnectorScope.SYSTEM);
        String team = createConnector("list team", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/team", null, "developers");
        for (String version : new String[] {"1.0", "2.0", "2.1", "2.2"}) {
            assertEquals(503, http("GET", REST + version + "/connectors?scope=SYSTEM", "user", null, null).statusCode());
        }
        assertEquals(503, http("GET", REST + "2.2/connectors/" + team, "user", null, null).statusCode());
        String refused = http("GET", REST + "2.1/connectors?scope=ALL", "user", null, null).body();
        assertTrue(refused, refused.contains("\"error\":\"Unknown scope value: ALL\"") && refused.contains("A request parameter is not valid."));

        AWSConnectorEntity[] system = plugin().bean(AWSConnectorPersistenceService.class).findByScope(AWSConnectorScope.SYSTEM);
        assertEquals(Arrays.toString(system), 1, Arrays.stream(system).filter(c -> c.getId().equals(build)).count());
        assertFalse(Arrays.stream(system).anyMatch(c -> c.getId().equals(team)));
        AWSConnectorDTO v1 = AWSConnectorServiceImpl.createAWSConnectorDTO(plugin().bean(AWSConnectorPersistenceService.class).getByV1Id(connector(build).getV1Id()));
        assertEquals(build, v1.getId2());
        assertEquals("SYSTEM", v1.getScope());
        AWSConnectorDTO22 v22 = AWSConnectorService22Impl.createAWSConnectorDTO22(connector(team));
        assertEquals("arn:aws:iam::123456789012:role/team", v22.getRoleArn());
        assertEquals("aws", v22.getPartition());
        assertArrayEquals(new String[] {"developers"}, v22.getGroups());
    }

    @Test
    public void connectorsAreCreatedUpdatedAndDeletedOverRest() throws Exception {
        String account = connector(createConnector("rest base", "SESSION_TOKEN", "", null)).getAWSAccount().getId();
        String body = "{\"name\":\"rest role\",\"type\":\"ASSUME_ROLE\",\"accountId\":\"" + account + "\",\"roleArn\":\"arn:aws:iam::123456789012:role/rest\"}";
        assertEquals(503, http("POST", REST + "2.2/connectors", "admin", JSON, body).statusCode());
        assertEquals(403, http("POST", REST + "2.2/connectors", "user", JSON, body).statusCode());

        AWSConnectorDTO22 data = dto(" rest role ", "ASSUME_ROLE", account, "developers");
        data.setRoleArn("arn:aws:iam::123456789012:role/rest");
        data.setIamPolicyArns("[{\"arn\":\"arn:aws:iam::aws:policy/ReadOnlyAccess\"}]");
        AWSConnectorDTO22 created = (AWSConnectorDTO22) postBehindLicence(data);
        assertEquals("rest role", created.getName());
        assertEquals("[{\"arn\":\"arn:aws:iam::aws:policy/ReadOnlyAccess\"}]", created.getIamPolicyArns());
        assertArrayEquals(new String[] {"developers"}, created.getGroups());

        data.setId(created.getId());
        @SuppressWarnings("unchecked")
        Map<String, Object> update = (Map<String, Object>) step(plugin().create(AWSConnectorResource.class), "createConnectorValueMap", data);
        assertFalse(plugin().bean(AWSConnectorValidator.class).validateValueMap(update, false, true).hasErrors());
        AWSConnectorEntity stored = connector(created.getId());
        stored.setName("rest role renamed");
        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        stored = connectors.updateGroups(connectors.save(stored), new String[] {"bamboo-admin"});
        assertEquals("rest role renamed", stored.getName());
        assertArrayEquals(new String[] {"bamboo-admin"}, stored.getGroupNames());
        assertArrayEquals(new String[] {"bamboo-admin"}, connectors.updateGroups(stored, new String[] {"Bamboo-Admin"}).getGroupNames());
        connectors.delete(stored);
        assertNull(connector(created.getId()));

        AWSConnectorDTO22 sessionWithRole = dto("rest session", "SESSION_TOKEN", account);
        sessionWithRole.setRoleArn("arn:aws:iam::123456789012:role/rest");
        AWSConnectorValidationResult unprocessable = (AWSConnectorValidationResult) postBehindLicence(sessionWithRole);
        assertTrue(unprocessable.hasConsistencyErrorsOnly());
        assertEquals(Map.of("roleArn", "A role ARN is only used by the type assume role."), unprocessable.getAllErrors());
        AWSConnectorValidationResult bad = (AWSConnectorValidationResult) postBehindLicence(dto("rest role renamed", "ASSUME_ROLE", "no-such-account"));
        assertFalse(bad.hasConsistencyErrorsOnly());
        assertEquals(Map.of("awsAccountId", "The chosen AWS account does not exist.", "roleArn", "Enter a role ARN."), bad.getAllErrors());
    }

    @Test
    public void temporaryCredentialsAndCallerIdentityPerConnectorType() throws Exception {
        String role = createConnector("sts role", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/deploy", null);
        String federation = createConnector("sts federation", "FEDERATION_TOKEN", "", null);
        String session = createConnector("sts session", "SESSION_TOKEN", "", null);
        assertEquals(503, http("GET", REST + "2.2/connectors/" + role + "/credentials?durationSeconds=900", "admin", null, null).statusCode());
        assertEquals(503, http("GET", REST + "1.0/connectors/" + connector(role).getV1Id() + "/credentials", "admin", null, null).statusCode());
        assertEquals(503, http("GET", REST + "2.0/connectors/" + role + "/caller-identity", "admin", null, null).statusCode());

        AWSSecurityTokenClientProxy sts = plugin().bean(AWSSecurityTokenClientProxy.class);
        assertEquals("arn:aws:sts::123456789012:assumed-role/deploy/jane.doe@example.com_ops",
                callerIdentity(sts, sts.getSecurityToken(connector(role), 900, "jane.doe@example.com/ops")).getArn());
        Credentials token = sts.getSecurityToken(connector(federation), null, "a-user-name-that-is-longer-than-32-characters");
        assertTrue(token.expiration().toString(), Duration.between(Instant.now(), token.expiration()).toHours() >= 11);
        assertTrue(callerIdentity(sts, token).getArn().matches("arn:aws:sts::\\d{12}:federated-user/a-user-name-that-is-longer-than-"));
        STSCallerIdentityDTO caller = callerIdentity(sts, sts.getSecurityToken(connector(session), 3600, "admin"));
        assertEquals("arn:aws:iam::" + caller.getAccount() + ":user/AKIAIOSFODNN7EXAMPLE", caller.getArn());

        assertEquals("Requested duration is to short - minimum is 900", refused(sts, connector(role), 899));
        assertEquals("Requested duration is to long - maximum is 43200", refused(sts, connector(role), 43201));
    }

    private static STSCallerIdentityDTO callerIdentity(AWSSecurityTokenClientProxy sts, Credentials credentials) {
        return sts.getCallerIdentity(new STSCredentialsDTO(credentials.accessKeyId(), credentials.secretAccessKey(), credentials.sessionToken(),
                credentials.expiration(), "aws"));
    }

    private static String refused(AWSSecurityTokenClientProxy sts, AWSConnectorEntity connector, int durationSeconds) {
        try {
            sts.getSecurityToken(connector, durationSeconds, "admin");
            return null;
        } catch (ParameterValidationException e) {
            return e.getMessage();
        }
    }

    @Test
    public void consoleLoginUrlOfAConnector() throws Exception {
        String role = createConnector("console role", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/console", null);
        assertEquals(503, http("GET", REST + "2.1/connectors/" + role + "/console/url?destination=https://console.aws.amazon.com/s3/", "admin", null, null).statusCode());

        String url = plugin().bean(AWSConsoleLoginUrlCreator.class).createConsoleLoginUrl(role, "https://console.aws.amazon.com/s3/home?region=eu-west-1");
        String login = http("GET", "/", null, null, null).uri().toString().replaceAll("/$", "") + "/plugins/servlet/identity-federation-for-aws/aws-console-login/" + role;
        assertEquals(login + "?destination=https%3A%2F%2Fconsole.aws.amazon.com%2Fs3%2Fhome%3Fregion%3Deu-west-1", ConsoleUrlDTO.fromUrl(url).getUrl());

        // each version takes the destination as JAX-RS decodes it, and it is encoded once into the login URL
        for (Class<?> resource : List.of(net.brataro.atlassian.ifaws.rest.v20.AWSConnectorResource.class,
                net.brataro.atlassian.ifaws.rest.v21.AWSConnectorResource.class, AWSConnectorResource.class)) {
            assertFalse(resource.getMethod("getConsoleUrl", String.class, List.class).getParameters()[1].isAnnotationPresent(Encoded.class));
        }
        Response response = createBehindLicence(net.brataro.atlassian.ifaws.rest.v20.AWSConnectorResource.class, "admin")
                .getConsoleUrl(role, List.of("https://console.aws.amazon.com/lambda/home?region=sa-east-1#/functions"));
        assertEquals(login + "?destination=https%3A%2F%2Fconsole.aws.amazon.com%2Flambda%2Fhome%3Fregion%3Dsa-east-1%23%2Ffunctions",
                ((ConsoleUrlDTO) response.getEntity()).getUrl());
    }
}
