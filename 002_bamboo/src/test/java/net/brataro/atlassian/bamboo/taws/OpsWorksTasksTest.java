package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.TaskRun;

/** The OpsWorks app and deployment tasks (SDK v1 client) against the AWS stand-in. */
public class OpsWorksTasksTest {

    private static final String APP = "aws.opsworks.app";
    private static final String DEPLOYMENT = "aws.opsworks.deployment";
    private static final String STACK = "2f0a4c1e-5b8d-4a7e-9c3f-1d2e3f4a5b6c";
    private static final List<String> FORM = List.of("stackId", "appId", "name", "shortName", "description", "dataSourcesJson", "appSourceJson",
            "domains", "sslConfigurationJson", "attributesJson", "environmentJson", "appCommand", "stackCommand", "commandArgsJson", "comment",
            "customJson", "instanceIds");

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
    }

    private static Map<String, String> fields(String action, String... pairs) {
        Map<String, String> defaults = new HashMap<>(Map.of("skipCredentialsValidationInline", "true", "type", "other"));
        FORM.forEach(field -> defaults.put(field, ""));
        return TawsTestHost.fields(defaults, action, pairs);
    }

    private static TaskRun run(String task, String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(task, fields(action, pairs), Map.of("custom.aws.awaitTransitionInterval", "10"));
    }

    private static String variable(TaskRun run, String key) {
        return run.getLocalVariables().get("custom.aws.opsworks." + key);
    }

    private static void assertFailed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), String.join("\n", run.getLog()).contains(logged));
    }

    private static String app(String name) throws Exception {
        return variable(run(APP, "Create", "stackId", STACK, "name", name, "shortName", name.toLowerCase(), "description", name), "app.first.AppId");
    }

    @Test
    public void theStartShowsTheLicenceRefusal() throws Exception {
        assertFailed(TawsTestHost.run(APP, fields("Create", "stackId", STACK, "name", "Shop"), Map.of()), "There is no license for Tasks for AWS");
    }

    @Test
    public void createApp() throws Exception {
        TaskRun created = run(APP, "Create", "stackId", STACK, "name", "Shop", "shortName", "shop", "description", "The shop", "type", "java",
                "appSourceJson", "{\"Type\":\"git\",\"Url\":\"https://example.org/shop.git\"}", "domains", "shop.example.org;www.example.org",
                "environmentJson", "[{\"Key\":\"TOKEN\",\"Value\":\"secret\",\"Secure\":true}]");
        assertEquals(created.toString(), TaskState.SUCCESS, created.getState());
        String id = variable(created, "app.resources");
        assertEquals(STACK, variable(created, "app.resources." + id + ".StackId"));
        assertEquals("[shop.example.org, www.example.org]", variable(created, "app.first.Domains"));
        assertEquals("[{Key: TOKEN,Value: *****FILTERED*****,Secure: true}]", variable(created, "app.first.Environment"));
        assertEquals(List.of("Please enter a valid stack ID."), run(APP, "Create", "stackId", "stack-1", "name", "Shop").getErrors().get("stackId"));
        TaskRun nullJson = run(APP, "Create", "stackId", STACK, "name", "Outlet", "appSourceJson", "null", "attributesJson", "null");
        assertEquals(nullJson.toString(), TaskState.SUCCESS, nullJson.getState());
    }

    @Test
    public void updateApp() throws Exception {
        String id = app("Cart");
        TaskRun updated = run(APP, "Update", "appId", id, "name", "Basket", "description", "The basket", "enableSsl", "true",
                "sslConfigurationJson", "{\"Certificate\":\"CERT\",\"PrivateKey\":\"KEY\"}", "attributesJson", "{\"DocumentRoot\":\"public\"}");
        assertEquals(updated.toString(), TaskState.SUCCESS, updated.getState());
        assertEquals("Basket", variable(updated, "app.first.Name"));
        assertEquals("true", variable(updated, "app.first.EnableSsl"));
        assertEquals("{\"DocumentRoot\":\"public\"}", variable(updated, "app.first.Attributes"));
    }

    @Test
    public void deleteAppOnce() throws Exception {
        String id = app("Old");
        assertEquals(TaskState.SUCCESS, run(APP, "Delete", "appId", id).getState());
        assertFailed(run(APP, "Delete", "appId", id), "Unable to find app with ID " + id);
        assertEquals(List.of("Please enter a valid app ID."), run(APP, "Delete", "appId", "app-1").getErrors().get("appId"));
    }

    @Test
    public void runAppCommandWaitsForSuccess() throws Exception {
        String id = app("Blog");
        TaskRun deployed = run(DEPLOYMENT, "RunAppCommand", "stackId", STACK, "appId", id, "appCommand", "deploy", "comment", "release 1",
                "customJson", "{\"blog\":{\"mode\":\"prod\"}}");
        assertEquals(deployed.toString(), TaskState.SUCCESS, deployed.getState());
        String deployment = variable(deployed, "deployment.resources");
        assertTrue(deployed.getLog().contains("Deployment '" + deployment + "' reached desired status 'successful'"));
        assertEquals("deploy", variable(deployed, "deployment.first.Command"));
        assertEquals(id, variable(deployed, "deployment.resources." + deployment + ".AppId"));
        assertTrue(variable(deployed, "deployment.first.IamUserArn").endsWith(":user/AKIAIOSFODNN7EXAMPLE"));
    }

    @Test
    public void runStackCommandOnInstances() throws Exception {
        String instances = "3f0a4c1e-5b8d-4a7e-9c3f-1d2e3f4a5b6c;4f0a4c1e-5b8d-4a7e-9c3f-1d2e3f4a5b6c";
        TaskRun ran = run(DEPLOYMENT, "RunStackCommand", "stackId", STACK, "stackCommand", "execute_recipes",
                "commandArgsJson", "{\"recipes\":[\"shop::setup\"]}", "instanceIds", instances);
        assertEquals(ran.toString(), TaskState.SUCCESS, ran.getState());
        assertEquals("successful", variable(ran, "deployment.first.Status"));
        assertEquals(instances, variable(ran, "deployment.first.InstanceIds"));
        assertFailed(run(DEPLOYMENT, "RunAppCommand", "stackId", STACK, "appId", "9f0a4c1e-5b8d-4a7e-9c3f-1d2e3f4a5b6c", "appCommand", "deploy"),
                "Unable to find app with ID 9f0a4c1e-5b8d-4a7e-9c3f-1d2e3f4a5b6c");
    }
}
