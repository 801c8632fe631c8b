package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.task.TaskState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start with both plugins: ifaws from its jar, taws from this module. */
public class StartTest {

    private static final String IFAWS = "net.brataro.atlassian.bamboo.identity-federation-for-aws-bamboo";
    private static final String TAWS = "net.brataro.atlassian.bamboo.tasks-for-aws";

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static BambooHost host;
    private static Path home;
    private static TaskDefinition planTask;

    @BeforeClass
    public static void start() throws Exception {
        home = temp.getRoot().toPath();
        host = new BambooHost(new HostSettings().set(HostSettings.PORT, "0").set(HostSettings.HOME, home.toString())
                .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:start").set(HostSettings.PLUGINS, "../001_atlassian/target,classpath:" + TAWS));
        String legacySecret = new HostCrypto(home.resolve("keys/encryption.key")).encrypt("wJalrXUtnFEMI");
        planTask = new TaskDefinitionImpl(1, TAWS + ":aws.s3.object", "", true, Map.of("secretKey", legacySecret, "pluginVersionOnSave", "2.19.0"));
        host.plans().addPlanTask("PROJ-PLAN", "JOB1", planTask);
        host.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static HttpResponse<String> get(String path, boolean admin) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)), admin);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request, boolean admin) throws Exception {
        request.header("Accept", "text/html,application/json");
        if (admin) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void ifawsConnectorOverviewAnswersAnAdmin() throws Exception {
        HttpResponse<String> page = get("/plugins/servlet/identity-federation-for-aws/configuration/aws-connector", true);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<html"));
        assertTrue(get("/plugins/servlet/identity-federation-for-aws/configuration/aws-connector", false)
                .headers().firstValue("Location").orElse("").contains("/bamboo/userlogin.action"));
    }

    @Test
    public void tawsConfigurationPageSavesBesideTheUnlicensedIfaws() throws Exception {
        // the page asks ifaws for its SYSTEM connectors; the unlicensed ifaws refuses, and the page shows none
        String path = "/plugins/servlet/tasks-for-aws/configuration";
        HttpResponse<String> page = get(path, true);
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("There are no AWS connectors with system scope yet"));
        HttpResponse<String> saved = send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("enableGovCloud=true")), true);
        assertEquals(200, saved.statusCode());
        HttpResponse<String> shown = get(path, true);
        assertEquals(200, shown.statusCode());
        assertTrue(shown.body(), shown.body().contains("id=\"enableGovCloud\" name=\"enableGovCloud\" value=\"true\" checked=\"checked\""));
    }

    @Test
    public void restResourcesAnswerJson() throws Exception {
        for (String path : List.of("/rest/identity-federation-for-aws/2.0/status/info", "/rest/tasks-for-aws/1.0/status/info")) {
            HttpResponse<String> info = get(path, true);
            assertEquals(200, info.statusCode());
            assertEquals("application/json", info.headers().firstValue("Content-Type").orElse(""));
            assertTrue(info.body(), info.body().contains("\"applicationName\":\"Bamboo\""));
        }
    }

    @Test
    public void tawsTaskRunsToTheLicenceRefusal() throws Exception {
        TaskRun run = host.runTask(TAWS + ":aws.systemsmanager.parameter", Map.of("resourceRegion", "us-east-1",
                "accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", "wJalrXUtnFEMI", "skipCredentialsValidationInline", "true"), Map.of());
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.toString(), run.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
    }

    @Test
    public void ifawsTaskRunsToTheLicenceRefusal() throws Exception {
        TaskRun run = host.runTask(IFAWS + ":aws.credentials.variables", Map.of("awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "1"), Map.of());
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.toString(), run.getLog().get(0).startsWith("error License error for 'Identity Federation for AWS' plugin: "));
    }

    @Test
    public void tawsUpgradeTaskReencryptsPlanSecretsWithTheSecretEncryptionService() {
        Map<String, String> configuration = host.plans().getAllPlansUnrestricted().get(0).getAllJobs().get(0)
                .getBuildDefinition().getTaskDefinitions().get(0).getConfiguration();
        assertEquals("wJalrXUtnFEMI", new HostCrypto(home.resolve("keys/secret.key")).decrypt(configuration.get("secretKey")));
        assertEquals(host.plugin(TAWS).getPluginInformation().getVersion(), configuration.get("pluginVersionOnSave"));
    }
}
