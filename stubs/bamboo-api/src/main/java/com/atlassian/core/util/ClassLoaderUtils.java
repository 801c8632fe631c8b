// Stand-in for Bamboo's API (Atlassian core).
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ClassLoaderUtils {
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        URL url = com.atlassian.plugin.util.ClassLoaderUtils.getResource(resourceName, callingClass);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
