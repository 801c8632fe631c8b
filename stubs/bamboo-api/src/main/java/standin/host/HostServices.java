// Stand-in for Bamboo's API: the registry through which its static entry points reach the running host.
package standin.host;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class HostServices {
    private static volatile Function<Class<?>, Object> lookup = type -> {
        throw new IllegalStateException("No host running to provide " + type.getName());
    };
    private static volatile BiConsumer<Class<?>, Object> exporter = (type, service) -> {
        throw new IllegalStateException("No host running to take " + type.getName());
    };

    private HostServices() {
    }

    public static void setLookup(Function<Class<?>, Object> lookup) {
        HostServices.lookup = lookup;
    }

    public static void setExporter(BiConsumer<Class<?>, Object> exporter) {
        HostServices.exporter = exporter;
    }

    public static <T> T lookup(Class<T> type) {
        return type.cast(lookup.apply(type));
    }

    public static void export(Class<?> type, Object service) {
        exporter.accept(type, service);
    }
}
