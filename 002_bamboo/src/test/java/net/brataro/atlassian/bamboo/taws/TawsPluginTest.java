package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AWS;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.host.BambooHost;
import standin.host.HostSettings;

/** The configuration page, plugin info, licence probe and secret re-encryption, with taws alone in the start. */
public class TawsPluginTest {

    private static final String TAWS = TawsTestHost.TAWS;
    private static final String SECRET = "wJalrXUtnFEMI";

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static BambooHost host;

    @BeforeClass
    public static void start() throws Exception {
        Path home = temp.getRoot().toPath();
        host = new BambooHost(new HostSettings().set(HostSettings.PORT, "0").set(HostSettings.HOME, home.toString())
                .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:tawsplugin").set(HostSettings.PLUGINS, "classpath:" + TAWS)
                .set(HostSettings.VARIABLE_PREFIX + "custom.aws.maxErrorRetry", "3"));
        String legacySecret = legacyEncrypt(home, SECRET);
        host.plans().addPlanTask("PROJ-PLAN", "JOB1", task(1, TAWS + ":aws.s3.object", Map.of("secretKey", legacySecret, "pluginVersionOnSave", "2.19.3")));
        host.plans().addPlanTask("PROJ-PLAN", "JOB1", task(2, "com.atlassian.bamboo.plugins.scripttask:task.builder.script", Map.of("secretKey", SECRET)));
        host.plans().addEnvironment(7, List.of(task(3, TAWS + ":aws.lambda.function", Map.of("secretKey", SECRET)),
                task(4, TAWS + ":aws.ecs.service", Map.of("secretKey", "kept", "pluginVersionOnSave", "2.20.0"))));
        host.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static TaskDefinition task(long id, String key, Map<String, String> configuration) {
        return new TaskDefinitionImpl(id, key, "", true, configuration);
    }

    /** A secret as the deprecated EncryptionService of the host stored it before taws 2.20.0. */
    private static String legacyEncrypt(Path home, String plain) throws Exception {
        Constructor<?> crypto = Class.forName("standin.host.HostCrypto").getDeclaredConstructor(Path.class);
        crypto.setAccessible(true);
        Object encryptionService = crypto.newInstance(home.resolve("keys/encryption.key"));
        Method encrypt = encryptionService.getClass().getMethod("encrypt", String.class);
        encrypt.setAccessible(true);
        return (String) encrypt.invoke(encryptionService, plain);
    }

    private static HttpResponse<String> http(String method, String path, String user, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void configurationPageSavesAndShowsTheFeatureFlags() throws Exception {
        String page = "/plugins/servlet/tasks-for-aws/configuration";
        HttpResponse<String> shown = http("GET", page, "admin", null);
        assertEquals(200, shown.statusCode());
        assertTrue(shown.body().contains("<td id=\"maxErrorRetryVariable\">3</td>"));
        assertTrue(shown.body().contains("<td id=\"awaitTransitionIntervalVariable\">undefined</td>"));
        assertTrue(shown.body().contains("Identity Federation for AWS is not available"));
        assertFalse(shown.body().contains("checked=\"checked\""));
        assertFalse(AWS.getRegionMap("s3").containsKey("cn-north-1"));

        HttpResponse<String> saved = http("POST", page, "admin", "enableChinaPartition=true");
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body().contains("The configuration has been saved."));
        assertTrue(saved.body().contains("id=\"enableChinaPartition\" name=\"enableChinaPartition\" value=\"true\" checked=\"checked\""));
        assertTrue(saved.body().contains("id=\"enableGovCloud\" name=\"enableGovCloud\" value=\"true\">"));
        assertTrue(host.plugin(TAWS).bean(PluginConfiguration.class).isChinaPartitionEnabled());
        assertTrue(AWS.getRegionMap("s3").containsKey("cn-north-1"));
        http("POST", page, "admin", "enableGovCloud=true");
        assertFalse(host.plugin(TAWS).bean(PluginConfiguration.class).isChinaPartitionEnabled());

        assertEquals(302, http("GET", page, "user", null).statusCode());
    }

    @Test
    public void pluginInfoIsServedToSignedInUsers() throws Exception {
        HttpResponse<String> info = http("GET", "/rest/tasks-for-aws/1.0/status/info", "user", null);
        assertEquals(200, info.statusCode());
        assertTrue(info.body(), info.body().contains("\"pluginName\":\"Tasks for AWS\""));
        assertTrue(info.body(), info.body().contains("\"applicationName\":\"Bamboo\""));
        assertEquals(403, http("GET", "/rest/tasks-for-aws/1.0/status/info", null, null).statusCode());
    }

    @Test
    public void licenceProbeAnswersPaymentRequiredWithoutALicence() throws Exception {
        assertEquals(402, http("GET", "/rest/tasks-for-aws/1.0/status/license", "admin", null).statusCode());
        assertEquals(402, http("HEAD", "/rest/tasks-for-aws/1.0/status/license", null, null).statusCode());
    }

    @Test
    public void upgradeReencryptsInlineSecretsOfPlansAndDeploymentEnvironments() {
        SecretEncryptionService secrets = OsgiServices.importOsgiService(SecretEncryptionService.class);
        List<TaskDefinition> planTasks = host.plans().getAllPlansUnrestricted().get(0).getAllJobs().get(0).getBuildDefinition().getTaskDefinitions();
        assertEquals(SECRET, secrets.decrypt(planTasks.get(0).getConfiguration().get("secretKey")));
        assertEquals("2.20.0", planTasks.get(0).getConfiguration().get("pluginVersionOnSave"));
        assertEquals(Map.of("secretKey", SECRET), planTasks.get(1).getConfiguration());
        List<TaskDefinition> environmentTasks = host.plans().getAllDeploymentProjects().get(0).getEnvironments().get(0).getTaskDefinitions();
        assertNotEquals(SECRET, environmentTasks.get(0).getConfiguration().get("secretKey"));
        assertEquals(SECRET, secrets.decrypt(environmentTasks.get(0).getConfiguration().get("secretKey")));
        assertEquals(Map.of("secretKey", "kept", "pluginVersionOnSave", "2.20.0"), environmentTasks.get(1).getConfiguration());
    }
}
