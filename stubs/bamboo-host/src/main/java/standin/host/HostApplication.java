/*
 * Stand-in for Bamboo's ApplicationProperties, PluginSettingsFactory and TransactionTemplate: this machine's base URL,
 * global plugin settings kept in a properties file of the host home, callbacks run as they come.
 */
package standin.host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

class HostApplication implements ApplicationProperties, PluginSettingsFactory, PluginSettings, TransactionTemplate {

    static final String CONTEXT_PATH = "/bamboo";

    private final int port;
    private final Path home;
    private final Path settingsFile;
    private final Properties settings = new Properties();

    HostApplication(int port, Path home) throws IOException {
        this.port = port;
        this.home = home;
        settingsFile = home.resolve("plugin-settings.properties");
        Files.createDirectories(home.resolve("shared"));
        if (Files.exists(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile)) {
                settings.load(reader);
            }
        }
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return (urlMode == UrlMode.ABSOLUTE ? "http://127.0.0.1:" + port : "") + CONTEXT_PATH;
    }

    @Override
    public String getDisplayName() {
        return "Bamboo";
    }

    @Override
    public String getVersion() {
        return "9.6.0";
    }

    @Override
    public Optional<Path> getSharedHomeDirectory() {
        return Optional.of(home.resolve("shared"));
    }

    @Override
    public Optional<Path> getLocalHomeDirectory() {
        return Optional.of(home);
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        return settings.getProperty(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        Object previous = settings.setProperty(key, String.valueOf(value));
        save();
        return previous;
    }

    @Override
    public synchronized Object remove(String key) {
        Object previous = settings.remove(key);
        save();
        return previous;
    }

    private void save() {
        try (Writer writer = Files.newBufferedWriter(settingsFile)) {
            settings.store(writer, "Plugin settings of the Bamboo stand-in");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
