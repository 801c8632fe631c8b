package net.brataro.atlassian.bamboo.taws.dry.ifaws;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

/**
 * An instance of this interface can be used to look up the optional IFAWS service at runtime.
 */
public interface AWSConnectorServiceAccessor
{
    /**
     * Obtain the {@code AWSConnectorService2} service
     *
     * @return {@code AWSConnectorService2} service instance or {@code null} if the service is not available.
     */
    AWSConnectorService2 getAWSConnectorService();
}
