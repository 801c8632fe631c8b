package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSSessionCredentialsProvider;
import com.amazonaws.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A counterpart of the AWS SDK AWSStaticCredentialsProvider that supports session credentials via AWSSessionCredentials.
 * <p>
 * The static properties of an AWS Account that this credentials provider manages.
 * Callers pass in the credentials to this object, and it provides access to those
 * credentials through its implementation of the AWSCredentialsProvider interface.
 */
public class AWSStaticSessionCredentialsProvider implements AWSSessionCredentialsProvider {

    private static final Logger log = LoggerFactory.getLogger(AWSStaticSessionCredentialsProvider.class);

    private final AWSSessionCredentials sessionCredentials;

    /**
     * Constructs a new AWSStaticSessionCredentialsProvider for the given AWSSessionCredentials object.
     *
     * @param sessionCredentials Session credentials.
     */
    public AWSStaticSessionCredentialsProvider(AWSSessionCredentials sessionCredentials) {
        this.sessionCredentials = ValidationUtils.assertNotNull(sessionCredentials, "sessionCredentials");
    }

    @Override
    public AWSSessionCredentials getCredentials() {
        return sessionCredentials;
    }

    @Override
    public void refresh() {
        log.debug("refresh() method called, doing nothing, as refresh does not apply to static credentials");
    }
}
