package net.brataro.atlassian.bamboo.ifaws;

import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.run;
import static net.brataro.atlassian.ifaws.IfawsTestHost.runBehindLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import standin.host.TaskRun;

import org.junit.BeforeClass;
import org.junit.Test;

/** The credentials variables tasks, fed by the runtime task data of a SYSTEM-scope connector. */
public class CredentialsVariablesTaskTest {

    private static String systemConnector;
    private static String groupConnector;

    @BeforeClass
    public static void connectors() throws Exception {
        systemConnector = createConnector("build", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/build", AWSConnectorScope.SYSTEM);
        groupConnector = createConnector("developers", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/dev", null, "developers");
    }

    private static Map<String, String> fields(String connectorId, String... more) {
        Map<String, String> fields = new HashMap<>(Map.of("awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", connectorId,
                "variableScope", "RESULT", "variableNamespace", "custom.aws"));
        for (int i = 0; i < more.length; i += 2) {
            fields.put(more[i], more[i + 1]);
        }
        return fields;
    }

    @Test
    public void credentialsVariablesFromSystemConnector() throws Exception {
        TaskRun refused = run("aws.credentials.variables", fields(systemConnector), Map.of());
        assertEquals(TaskState.ERROR, refused.getState());
        assertTrue(refused.getLog().toString(), refused.getLog().get(0).startsWith("error License error for 'Identity Federation for AWS' plugin: "));

        TaskRun run = runBehindLicence("aws.credentials.variables", fields(systemConnector, "addCallerIdentityVariables", "true"), Map.of());
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        Map<String, String> variables = run.getResultVariables();
        assertTrue(variables.get("custom.aws.accessKeyId").startsWith("ASIA"));
        assertEquals("{\"accessKeyId\":\"" + variables.get("custom.aws.accessKeyId") + "\",\"secretAccessKey\":\""
                + variables.get("custom.aws.secretAccessKey.password") + "\",\"sessionToken\":\""
                + variables.get("custom.aws.sessionToken.password") + "\"}", variables.get("custom.aws.credentials.json.password"));
        assertEquals("arn:aws:sts::123456789012:assumed-role/build/SYSTEM", variables.get("custom.aws.callerIdentity.arn"));
        assertEquals("123456789012", variables.get("custom.aws.callerIdentity.account"));
        assertEquals("{\"id\":\"" + systemConnector + "\",\"name\":\"build\"}", variables.get("custom.aws.connector.json"));
        assertTrue(run.getLog().contains("Using session credentials provided by Identity Federation for AWS app (connector ID: " + systemConnector + ")."));
    }

    @Test
    public void credentialsVariablesFromTheAgentsInstanceRole() throws Exception {
        System.setProperty("aws.disableEc2Metadata", "false"); // the agent runs on an EC2 instance (the stand-in's metadata service)
        TaskRun run = runBehindLicence("aws.credentials.variables", Map.of("awsCredentialsSource", "IAM_ROLE_AGENTS",
                "variableScope", "RESULT", "variableNamespace", "custom.aws"), Map.of());
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        assertTrue(run.getResultVariables().get("custom.aws.accessKeyId").startsWith("ASIA"));
        assertFalse(run.toString(), run.toString().contains("partition"));
    }

    @Test
    public void ecrCredentialsVariables() throws Exception {
        TaskRun run = runBehindLicence("aws.ecr.credentials.variables", fields(systemConnector, "resourceRegion", "eu-west-1",
                "registryId", "210987654321"), Map.of());
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        Map<String, String> variables = run.getResultVariables();
        assertEquals("https://210987654321.dkr.ecr.eu-west-1.amazonaws.com", variables.get("custom.aws.ecr.proxyEndpoint"));
        assertEquals("210987654321.dkr.ecr.eu-west-1.amazonaws.com", variables.get("custom.aws.ecr.proxyEndpointDomain"));
        assertEquals("AWS", variables.get("custom.aws.ecr.username"));
        assertTrue(variables.get("custom.aws.ecr.expirationDate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(run.getLog().contains("Selecting region eu-west-1"));

        assertEquals(Map.of("registryId", List.of("The registry id must be a 12-digit AWS account id or a variable.")),
                run("aws.ecr.credentials.variables", fields(systemConnector, "registryId", "12345"), Map.of()).getErrors());
    }

    @Test
    public void connectorComesFromTheFieldOrAVariableAndNeedsSystemScope() throws Exception {
        assertEquals(Map.of("awsConnectorId", List.of("Choose an AWS connector.")),
                run("aws.credentials.variables", fields("-1"), Map.of()).getErrors());
        TaskRun byVariable = runBehindLicence("aws.credentials.variables", fields("AWS_CONNECTOR_VARIABLE_KEY",
                "awsConnectorIdVariable", "${bamboo.connector}"), Map.of("connector", systemConnector));
        assertEquals(systemConnector, byVariable.getResultVariables().get("custom.aws.connector.id"));
        assertEquals(List.of("error Failed to retrieve temporary AWS credentials: Could not resolve variable '{bamboo.nope}', please review your Connector variable configuration"),
                runBehindLicence("aws.credentials.variables", fields("AWS_CONNECTOR_VARIABLE_KEY", "awsConnectorIdVariable", "${bamboo.nope}"), Map.of())
                        .getLog().subList(2, 3));
        TaskRun userConnector = runBehindLicence("aws.credentials.variables", fields(groupConnector), Map.of());
        assertEquals(TaskState.ERROR, userConnector.getState());
        assertTrue(userConnector.getLog().contains("error Failed to retrieve temporary AWS credentials: Requesting user is not authorized to access this Connector"));
    }
}
