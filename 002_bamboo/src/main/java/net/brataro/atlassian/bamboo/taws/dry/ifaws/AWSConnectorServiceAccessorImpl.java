/*
 * Finds the optional AWSConnectorService2 at runtime and caches it. The first call probes the
 * class loader for the IFAWS API class, then loads AWSConnectorServiceFactory by name. It has the
 * Spring bean factory construct that class, which also runs afterPropertiesSet and so opens its
 * OSGi service tracker, and then asks it for the service. Every failure is logged and leaves the
 * result null, and a null result is looked up again on the next call.
 */
package net.brataro.atlassian.bamboo.taws.dry.ifaws;

import java.util.Objects;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractAutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class AWSConnectorServiceAccessorImpl implements AWSConnectorServiceAccessor
{
    private static final Logger log = LoggerFactory.getLogger(AWSConnectorServiceAccessorImpl.class);

    private final ApplicationContext applicationContext;

    private AWSConnectorService2 awsConnectorService2;

    private AWSConnectorServiceFactory awsConnectorServiceFactory;

    public AWSConnectorServiceAccessorImpl(final ApplicationContext applicationContext)
    {
        this.applicationContext = Objects.requireNonNull(applicationContext, "applicationContext");
    }

    @Override
    public synchronized AWSConnectorService2 getAWSConnectorService()
    {
        // Being synchronized keeps concurrent first calls from running the lookup twice; while the
        // service is absent, each call repeats the whole lookup.
        if (awsConnectorService2 == null)
        {
            initAWSConnectorService();
        }
        return awsConnectorService2;
    }

    private void initAWSConnectorService()
    {
        try
        {
            if (awsConnectorServiceFactory == null)
            {
                final Class<?> awsConnectorServiceFactoryClass = getAWSConnectorServiceFactoryClass();

                if (awsConnectorServiceFactoryClass != null)
                {
                    // AUTOWIRE_CONSTRUCTOR lets Spring supply the BundleContext constructor argument;
                    // the factory bean is created once and kept, so its tracker is reused.
                    awsConnectorServiceFactory =
                            (AWSConnectorServiceFactory) applicationContext.getAutowireCapableBeanFactory().createBean(awsConnectorServiceFactoryClass,
                                                                                                                       AbstractAutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR,
                                                                                                                       false);
                }
            }

            if (awsConnectorServiceFactory != null)
            {
                // the service it returns may be null.
                awsConnectorService2 = awsConnectorServiceFactory.get();
            }
        }
        catch (Exception e)
        {
            log.debug("Could not initialize AWSConnectorService", e);
        }
    }

    private Class<?> getAWSConnectorServiceFactoryClass()
    {
        try
        {
            // this line may throw if IFAWS is not installed:
            getClass().getClassLoader().loadClass("net.brataro.atlassian.ifaws.api.AWSConnectorService");
            return getClass().getClassLoader().loadClass("net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceFactory");
        }
        catch (Exception e)
        {
            log.info("The necessary AWSConnectorService class is unavailable.");
            log.debug("Exception trying to find AWSConnectorService class (NOTE: This is perfectly valid, if IFAWS is not installed): ", e);
            return null;
        }
    }
}
