package net.brataro.atlassian.bamboo.ifaws.upgrade;

import static net.brataro.atlassian.ifaws.IfawsTestHost.IFAWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.brataro.atlassian.bamboo.ifaws.CustomPluginEventListener;
import standin.host.BambooHost;
import standin.host.HostSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The key directory moves to the shared home; the plugin-enabled listener sees its plugin. */
public class DataDirectoryUpgradeTaskTest {

    private static final Path HOME;
    private static HostSettings settings;
    private static BambooHost host;

    static {
        try {
            HOME = Files.createTempDirectory("ifaws-upgrade");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("org.slf4j.simpleLogger.logFile", HOME.resolve("host.log").toString());
    }

    @BeforeClass
    public static void start() throws Exception {
        Files.createDirectories(HOME.resolve("data/" + IFAWS + "/keys"));
        Files.writeString(HOME.resolve("data/" + IFAWS + "/keys/secret.key"), "c2VjcmV0LWtleS1vZi10aGUtbG9jYWwtaG9tZQ==");
        settings = new HostSettings().set(HostSettings.PORT, "0").set(HostSettings.HOME, HOME.toString())
                .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:ifaws-upgrade").set(HostSettings.PLUGINS, "classpath:" + IFAWS);
        host = BambooHost.start(settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void keysMoveToTheSharedHomeOnce() throws Exception {
        assertEquals("c2VjcmV0LWtleS1vZi10aGUtbG9jYWwtaG9tZQ==", Files.readString(HOME.resolve("shared/data/" + IFAWS + "/keys/secret.key")));
        assertFalse(Files.exists(HOME.resolve("data/" + IFAWS)));
        assertTrue(Files.readString(HOME.resolve("host.log")).contains("Found legacy keys directory, migrating to new shared plugin home"));

        host.stop();
        Files.createDirectories(HOME.resolve("data/" + IFAWS + "/keys"));
        host = BambooHost.start(settings);
        assertTrue(Files.exists(HOME.resolve("data/" + IFAWS + "/keys")));
        Properties pluginSettings = new Properties();
        pluginSettings.load(Files.newBufferedReader(HOME.resolve("plugin-settings.properties")));
        assertEquals("201500002", pluginSettings.getProperty(IFAWS + ":build"));
    }

    @Test
    public void pluginEnabledListenerSkipsTaskReinitialisationAfterBamboo56() throws Exception {
        String log = Files.readString(HOME.resolve("host.log"));
        String skipped = "Detected application version higher than 5.6.0, skipping reinitializing of own task module descriptors.";
        assertTrue(log, log.contains(skipped));
        Plugin other = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getKey") ? "other.plugin" : null);
        host.plugin(IFAWS).bean(CustomPluginEventListener.class).onPluginEnabled(new PluginEnabledEvent(other));
        assertEquals(log.split(skipped, -1).length, Files.readString(HOME.resolve("host.log")).split(skipped, -1).length);
    }
}
