package net.brataro.atlassian.bamboo.taws.aws.dry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.utils.Validate;

/**
 * A counterpart of the AWS SDK AWSStaticCredentialsProvider that supports session credentials via AWSSessionCredentials.
 * <p>
 * The static properties of an AWS Account that this credentials provider manages.
 * Callers pass in the credentials to this object, and it provides access to those
 * credentials through its implementation of the AWSCredentialsProvider interface.
 */
public class AWSStaticSessionCredentialsProvider implements AwsCredentialsProvider {

    private static final Logger log = LoggerFactory.getLogger(AWSStaticSessionCredentialsProvider.class);

    private final AwsSessionCredentials sessionCredentials;

    /**
     * Constructs a new AWSStaticSessionCredentialsProvider for the given AWSSessionCredentials object.
     *
     * @param sessionCredentials Session credentials.
     */
    public AWSStaticSessionCredentialsProvider(AwsSessionCredentials sessionCredentials) {
        this.sessionCredentials = Validate.notNull(sessionCredentials, "sessionCredentials");
    }

    @Override
    public AwsSessionCredentials resolveCredentials() {
        return sessionCredentials;
    }

    public void refresh() {
        log.debug("refresh() method called, doing nothing, as refresh does not apply to static credentials");
    }
}
