package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.bamboo.task.TaskState;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BambooHostTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static HostSettings settings;
    private static BambooHost host;

    @BeforeClass
    public static void start() throws Exception {
        Path jar = temp.getRoot().toPath().resolve("fixture.jar");
        Path classes = Paths.get("target/test-classes");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes.resolve("fixture"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(file).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(name.endsWith(".xml") ? "atlassian-plugin.xml" : name));
                Files.copy(file, zip);
            }
        }
        settings = new HostSettings().set(HostSettings.PORT, "0").set(HostSettings.HOME, temp.getRoot() + "/home")
                .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:fixture").set(HostSettings.PLUGINS, jar.toString());
        host = BambooHost.start(settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static HttpResponse<String> get(String path, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void servesEachServletByItsPatternToSignedInUsers() throws Exception {
        assertEquals("admin on null admin=true\n", get("/plugins/servlet/fixture/items", "admin:admin").body());
        assertEquals("user on /7 admin=false\n", get("/plugins/servlet/fixture/items/7", "user:user").body());
        assertEquals("null on /fixture/items/7/delete admin=false\n", get("/plugins/servlet/fixture/items/7/delete", null).body());
        assertEquals(401, get("/plugins/servlet/fixture/items", "admin:wrong").statusCode());
        assertEquals(404, get("/plugins/servlet/fixture/other", null).statusCode());
    }

    @Test
    public void runsTaskThroughItsConfiguratorAndRuntimeTaskDataProvider() throws Exception {
        TaskRun invalid = host.runTask("fixture:note", Map.of(), Map.of());
        assertEquals(Map.of("text", List.of("Enter a text")), invalid.getErrors());
        assertNull(invalid.getState());

        TaskRun run = host.runTask("fixture:note", Map.of("text", "hello ${bamboo.who}"), Map.of("who", "world"));
        assertEquals(List.of("hello world (1 notes)"), run.getLog());
        assertEquals(TaskState.SUCCESS, run.getState());
        assertEquals(Map.of("fixture.text", "hello world"), run.getResultVariables());
    }

    @Test
    public void runsEachUpgradeTaskOnce() throws Exception {
        host.stop();
        host = BambooHost.start(settings);
        Properties pluginSettings = new Properties();
        try (Reader reader = Files.newBufferedReader(settings.home().resolve("plugin-settings.properties"))) {
            pluginSettings.load(reader);
        }
        assertEquals("1", pluginSettings.getProperty("fixture.upgrades"));
        assertEquals("2", pluginSettings.getProperty("fixture:build"));
    }
}
