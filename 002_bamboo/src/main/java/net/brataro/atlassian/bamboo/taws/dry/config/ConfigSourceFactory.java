/*
 * Tells a URL entry (http or https) from inline content. A URL entry that does not parse fails
 * with an IllegalArgumentException; its content is fetched only when read.
 */
package net.brataro.atlassian.bamboo.taws.dry.config;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public final class ConfigSourceFactory {

    private ConfigSourceFactory() {
    }

    public static ConfigSource createConfigSource(String rawConfigEntry) {
        final String entry = StringUtils.trim(rawConfigEntry);

        if (!StringUtils.startsWithAny(StringUtils.lowerCase(entry), "http://", "https://")) {
            return new ConfigSource(ConfigSourceType.INLINE, rawConfigEntry);
        }

        try {
            URI uri = new URI(entry);
            if (null == uri.getHost()) {
                throw new IllegalArgumentException("URL has no host: " + entry);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return new ConfigSource(ConfigSourceType.URL, entry);
    }
}
