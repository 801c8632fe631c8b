/*
 * Binds OptionalService to AWSConnectorService2; AWSConnectorServiceAccessorImpl creates it
 * once through Spring and calls get until the service is found.
 */
package net.brataro.atlassian.bamboo.taws.dry.ifaws;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.osgi.framework.BundleContext;

/**
 * Provides the optional {@code AWSConnectorService2} OSGi service, or {@code null} if it is not available.
 */
public class AWSConnectorServiceFactory extends OptionalService<AWSConnectorService2>
{
    public AWSConnectorServiceFactory(final BundleContext bundleContext)
    {
        super(bundleContext, AWSConnectorService2.class);
    }

    /**
     * Returns whatever the tracker holds at call time, or null.
     */
    public AWSConnectorService2 get()
    {
        return getService();
    }
}
