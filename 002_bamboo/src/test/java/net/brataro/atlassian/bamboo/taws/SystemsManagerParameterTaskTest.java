package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.ssm.SsmClient;
import standin.host.TaskRun;

/** The Systems Manager Parameter task's actions against the AWS stand-in's Parameter Store. */
public class SystemsManagerParameterTaskTest {

    private static final String TASK = "aws.systemsmanager.parameter";
    private static final String FIRST = "custom.aws.systemsmanager.parameter.first.";

    private static SsmClient ssm;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        ssm = SsmClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(TASK, TawsTestHost.fields(Map.of("parameterTier", "Standard"), action, pairs), Map.of());
    }

    private static void put(String name, String value, String type) {
        ssm.putParameter(b -> b.name(name).value(value).type(type).overwrite(true));
    }

    private static TaskRun ok(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        return run;
    }

    @Test
    public void getParameterPutsASecureStringIntoAPasswordVariable() throws Exception {
        put("/app/db/password", "s3cret", "SecureString");
        Map<String, String> variables = ok(run("GetParameter", "parameterName", "/app/db/password", "parameterWithDecryption", "true"))
                .getLocalVariables();
        assertEquals("s3cret", variables.get(FIRST + "Value.password"));
        assertEquals("SecureString", variables.get(FIRST + "Type"));
        assertTrue(variables.get(FIRST + "ARN").endsWith(":parameter/app/db/password"));
        String sealed = ok(run("GetParameter", "parameterName", "/app/db/password")).getLocalVariables().get(FIRST + "Value.password");
        assertFalse(sealed.contains("s3cret"));
        put("/app/url", "https://example.org", "String");
        assertEquals("https://example.org", ok(run("GetParameter", "parameterName", "/app/url")).getLocalVariables().get(FIRST + "Value"));
    }

    @Test
    public void putParameterCreatesThenOverwritesVersions() throws Exception {
        Map<String, String> variables = ok(run("PutParameter", "parameterName", "/app/release", "parameterValue", "1.0",
                "parameterType", "String", "parameterDescription", "current release")).getLocalVariables();
        assertEquals("1", variables.get(FIRST + "Version"));
        assertEquals("Standard", variables.get(FIRST + "Tier"));
        TaskRun again = run("PutParameter", "parameterName", "/app/release", "parameterValue", "1.1", "parameterType", "String");
        assertEquals(TaskState.ERROR, again.getState());
        assertTrue(again.toString(), again.toString().contains("The parameter already exists."));
        assertEquals("2", ok(run("PutParameter", "parameterName", "/app/release", "parameterValue", "1.1\nhotfix", "parameterType", "String",
                "parameterOverwrite", "true")).getLocalVariables().get(FIRST + "Version"));
        assertEquals("1.1\nhotfix", ssm.getParameter(b -> b.name("/app/release")).parameter().value());
    }

    @Test
    public void deleteParameterIgnoresAMissingOneOnlyWhenAsked() throws Exception {
        put("/app/old", "x", "String");
        assertTrue(ok(run("DeleteParameter", "parameterName", "/app/old")).getLog().contains("Deleted parameter /app/old:"));
        assertTrue(ok(run("DeleteParameter", "parameterName", "/app/old", "doNotFailIfNotExists", "true")).getLog()
                .contains("Parameter '/app/old' does not exist, ignoring error to prevent task failure."));
        TaskRun missing = run("DeleteParameter", "parameterName", "/app/old");
        assertEquals(TaskState.ERROR, missing.getState());
        assertTrue(missing.toString(), missing.toString().contains("Parameter /app/old not found."));
    }

    @Test
    public void labelParameterVersionMovesTheLabel() throws Exception {
        put("/app/flag", "on", "String");
        put("/app/flag", "off", "String");
        assertTrue(ok(run("LabelParameterVersion", "parameterName", "/app/flag", "parameterLabelsJson", "[\"stable\"]",
                "parameterVersion", "1")).getLog().contains("Labelled parameter /app/flag, version 1"));
        assertEquals("on", ssm.getParameter(b -> b.name("/app/flag:stable")).parameter().value());
        ok(run("LabelParameterVersion", "parameterName", "/app/flag", "parameterLabelsJson", "[\"stable\"]"));
        assertEquals("off", ssm.getParameter(b -> b.name("/app/flag:stable")).parameter().value());
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, TawsTestHost.fields(Map.of(), "GetParameter", "parameterName", "/app/url"), Map.of());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        Map<String, List<String>> errors = run("LabelParameterVersion", "parameterName", "/app/flag", "parameterLabelsJson", "[\"aws-x\"]",
                "parameterVersion", "one").getErrors();
        assertEquals(List.of("Please enter a valid parameter version."), errors.get("parameterVersion"));
        assertEquals(List.of("The label aws-x is not valid"), errors.get("parameterLabelsJson"));
    }
}
