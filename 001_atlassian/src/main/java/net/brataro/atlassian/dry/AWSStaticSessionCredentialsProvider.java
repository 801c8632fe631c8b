package net.brataro.atlassian.dry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.utils.Validate;

/**
 * Credentials provider based on Access Keys that don't change throughout the
 * life of the AWS client.
 */
public class AWSStaticSessionCredentialsProvider implements AwsCredentialsProvider {

    private static final Logger log = LoggerFactory.getLogger(AWSStaticSessionCredentialsProvider.class);

    private final AwsSessionCredentials sessionCredentials;


    /**
     * Creates a new AWSStaticSessionCredentialsProvider object with the specified
     * session credentials.
     *
     * @param sessionCredentials
     *            The Access keys that should be used when authorizing AWS
     *            requests with this credentials provider.
     */
    
    public AWSStaticSessionCredentialsProvider(final AwsSessionCredentials sessionCredentials) {
        Validate.notNull(sessionCredentials, "SessionCredentials must not be null.");
        this.sessionCredentials = sessionCredentials;
    }

    @Override
    public AwsSessionCredentials resolveCredentials() {
        return sessionCredentials;
    }
}
