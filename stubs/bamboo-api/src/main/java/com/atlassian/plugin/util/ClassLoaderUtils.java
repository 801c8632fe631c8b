// Stand-in for Bamboo's API (Atlassian plugins framework).
package com.atlassian.plugin.util;

import java.net.URL;

public class ClassLoaderUtils {
    public static URL getResource(String resourceName, Class<?> callingClass) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        URL url = contextClassLoader == null ? null : contextClassLoader.getResource(resourceName);
        if (url == null && callingClass.getClassLoader() != null) {
            url = callingClass.getClassLoader().getResource(resourceName);
        }
        if (url == null) {
            url = ClassLoaderUtils.class.getClassLoader().getResource(resourceName);
        }
        return url;
    }
}
