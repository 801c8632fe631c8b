/*
 * A task's configuration entry: inline content as entered, or the content behind a URL, which is
 * fetched each time getConfig is called.
 */
package net.brataro.atlassian.bamboo.taws.dry.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ConfigSource {

    private final ConfigSourceType type;

    private final String entry;

    public ConfigSource(ConfigSourceType type, String entry) {
        this.type = type;
        this.entry = entry;
    }

    public ConfigSourceType getType() {
        return type;
    }

    public String getConfig() {
        if (ConfigSourceType.INLINE == type) {
            return entry;
        }
        try (InputStream inputStream = URI.create(entry).toURL().openStream()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to fetch config from " + entry + ": " + e.getMessage(), e);
        }
    }
}
