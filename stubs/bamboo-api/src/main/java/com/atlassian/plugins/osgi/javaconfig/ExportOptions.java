// Stand-in for Bamboo's API (Atlassian OSGi Java config).
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Arrays;
import java.util.List;

public final class ExportOptions {
    private final List<Class<?>> interfaces;

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(Arrays.asList(interfaces));
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }
}
