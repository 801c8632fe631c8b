/*
 * Stand-in for Bamboo's configuration: the settings the start reads, from bamboo-host.properties (in the working
 * directory, or the file named by -Dbamboo.host.settings) and then from system properties of the same names.
 */
package standin.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HostSettings {

    public static final String PORT = "bamboo.host.port";
    public static final String HOME = "bamboo.host.home";
    public static final String PLUGINS = "bamboo.host.plugins";
    public static final String USERS = "bamboo.host.users";
    public static final String DATABASE = "bamboo.host.db";
    public static final String AWS_STANDIN_PORT = "aws.standin.port";
    /** Prefix of the global variables: bamboo.host.variable.custom.aws.maxErrorRetry=3 is ${bamboo.custom.aws.maxErrorRetry}. */
    public static final String VARIABLE_PREFIX = "bamboo.host.variable.";

    private final Properties properties = new Properties();

    public HostSettings() {
        properties.setProperty(PORT, "8085");
        properties.setProperty(HOME, "stubs/bamboo-host/target/home");
        properties.setProperty(PLUGINS, "001_atlassian/target,002_bamboo/target");
    }

    public static HostSettings load() throws IOException {
        HostSettings settings = new HostSettings();
        Path file = Paths.get(System.getProperty("bamboo.host.settings", "bamboo-host.properties"));
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                settings.properties.load(reader);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("bamboo.host.") || name.startsWith("aws.")) {
                settings.set(name, System.getProperty(name));
            }
        }
        return settings;
    }

    public HostSettings set(String name, String value) {
        properties.setProperty(name, value);
        return this;
    }

    public String get(String name) {
        return properties.getProperty(name);
    }

    public Iterable<String> names() {
        return properties.stringPropertyNames();
    }

    public int port() {
        return Integer.parseInt(get(PORT));
    }

    public Path home() {
        return Paths.get(get(HOME)).toAbsolutePath();
    }

    public String database() {
        return properties.getProperty(DATABASE, "jdbc:hsqldb:file:" + home().resolve("db/bamboo"));
    }

    public List<String> plugins() {
        List<String> plugins = new ArrayList<>();
        for (String plugin : get(PLUGINS).split(",")) {
            if (!plugin.isBlank()) {
                plugins.add(plugin.trim());
            }
        }
        return plugins;
    }
}
