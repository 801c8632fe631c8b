/*
 * Wraps an OSGi ServiceTracker that follows services registered under the name of type. Spring's
 * afterPropertiesSet opens it and destroy closes it.
 */
package net.brataro.atlassian.bamboo.taws.dry.ifaws;

import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Tracks an OSGi service that may be absent; {@link #getService()} returns {@code null} while it is not available.
 */
public abstract class OptionalService<T> implements InitializingBean, DisposableBean
{
    private final Class<T> type;
    private final ServiceTracker tracker;

    public OptionalService(final BundleContext bundleContext, final Class<T> type)
    {
        this.type = Objects.requireNonNull(type, "type");
        // A null customizer gives default tracking.
        tracker = new ServiceTracker(bundleContext, type.getName(), null);
    }

    protected final T getService()
    {
        // Before open, or with no registered service, this returns null; Class.cast passes null
        // through and throws ClassCastException on any other type.
        return type.cast(tracker.getService());
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        tracker.open();
    }

    @Override
    public final void destroy()
    {
        tracker.close();
    }
}
