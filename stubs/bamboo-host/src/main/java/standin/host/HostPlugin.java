/*
 * Stand-in for Bamboo's plugin: one loaded plugin, its class loader, its atlassian-plugin.xml and its Spring context;
 * module classes are created by autowiring from that context.
 */
package standin.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

public class HostPlugin implements Plugin {

    private final ClassLoader loader;
    private final Path root;
    private final Element descriptor;
    private final PluginInformation information = new PluginInformation();
    private PluginState state = PluginState.INSTALLED;
    AnnotationConfigApplicationContext context;
    HostActiveObjects activeObjects;
    HostTemplateRenderer templateRenderer;

    HostPlugin(ClassLoader loader, URL descriptorUrl) throws IOException {
        this.loader = loader;
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = new SAXReader().read(in).getRootElement();
        } catch (DocumentException e) {
            throw new IOException("Cannot read " + descriptorUrl, e);
        }
        Element info = descriptor.element("plugin-info");
        information.setVersion(info == null ? null : info.elementTextTrim("version"));
        String url = descriptorUrl.toString();
        try {
            root = url.startsWith("jar:") ? Paths.get(new URL(url.substring(4, url.indexOf("!/"))).toURI())
                    : Paths.get(descriptorUrl.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getKey() {
        return descriptor.attributeValue("key");
    }

    @Override
    public String getName() {
        return descriptor.attributeValue("name");
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginState getPluginState() {
        return state;
    }

    void setPluginState(PluginState state) {
        this.state = state;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public Element getDescriptor() {
        return descriptor;
    }

    /** The bean of this type in the plugin's Spring context. */
    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** A new instance of a module class, its constructor and setters autowired from the plugin's context. */
    public Object create(String className) {
        try {
            return create(loader.loadClass(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className + " in plugin " + getKey(), e);
        }
    }

    public <T> T create(Class<T> type) {
        return type.cast(context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false));
    }

    /** The module element of this key (taskType, servlet, rest, ...), or null. */
    public Element module(String key) {
        return descriptor.elements().stream().filter(e -> key.equals(e.attributeValue("key"))).findFirst().orElse(null);
    }

    boolean hasPackage(String packageName) {
        return !classNames(packageName + ".", metadata -> true).isEmpty();
    }

    /** The plugin's own classes under a package (all when prefix is empty) whose metadata passes the test. */
    List<String> classNames(String prefix, Predicate<AnnotationMetadata> test) {
        String path = prefix.replace('.', '/');
        SimpleMetadataReaderFactory readers = new SimpleMetadataReaderFactory(loader);
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = root.relativize(file).toString().replace('\\', '/');
                        if (name.startsWith(path) && name.endsWith(".class")) {
                            check(readers, Files.readAllBytes(file), test, names);
                        }
                    }
                }
            } else {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        if (entry.getName().startsWith(path) && entry.getName().endsWith(".class")) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                check(readers, in.readAllBytes(), test, names);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    private static void check(SimpleMetadataReaderFactory readers, byte[] bytes, Predicate<AnnotationMetadata> test,
                              List<String> names) throws IOException {
        AnnotationMetadata metadata = readers.getMetadataReader(new ByteArrayResource(bytes)).getAnnotationMetadata();
        if (test.test(metadata)) {
            names.add(metadata.getClassName());
        }
    }

    List<Class<?>> classes(List<String> names) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(loader.loadClass(name));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }
}
