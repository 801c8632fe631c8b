/*
 * Stand-in for Bamboo's plugin class loading: one loader per plugin jar and its bundled libraries, child-first for
 * them, parent-first for the host's packages; a package another plugin exports comes from that plugin's loader. A class
 * the host's class path holds in the same bytes (a plugin test's class path) is taken from there.
 */
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

class PluginClassLoader extends URLClassLoader {

    static final List<String> HOST_PACKAGES = List.of("java.", "javax.", "com.atlassian.", "standin.", "org.springframework.",
            "net.java.ao.", "org.osgi.", "org.slf4j.", "com.sun.jersey.", "org.dom4j.", "jdk.", "sun.");

    private final Function<String, ClassLoader> exporters;

    static {
        registerAsParallelCapable();
    }

    PluginClassLoader(URL[] urls, ClassLoader parent, Function<String, ClassLoader> exporters) {
        super(urls, parent);
        this.exporters = exporters;
    }

    static boolean isHostClass(String name) {
        return HOST_PACKAGES.stream().anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (isHostClass(name)) {
            return super.loadClass(name, resolve);
        }
        int dot = name.lastIndexOf('.');
        ClassLoader exporter = exporters.apply(dot < 0 ? "" : name.substring(0, dot));
        if (exporter != null && exporter != this) {
            return exporter.loadClass(name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && isOnParent(name.replace('.', '/') + ".class")) {
                c = getParent().loadClass(name);
            }
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** True when the parent has this very class file too (the plugin's jar is also on the host's class path). */
    private boolean isOnParent(String path) {
        URL own = findResource(path);
        URL parents = getParent().getResource(path);
        if (own == null || parents == null) {
            return false;
        }
        try (InputStream a = own.openStream(); InputStream b = parents.openStream()) {
            return Arrays.equals(a.readAllBytes(), b.readAllBytes());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = Collections.list(findResources(name));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }
}
