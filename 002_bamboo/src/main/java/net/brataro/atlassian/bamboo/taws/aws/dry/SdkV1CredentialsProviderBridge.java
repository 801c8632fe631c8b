/*
 * Hands the credentials of an SDK v2 credentials provider to SDK v1 clients (OpsWorks has no SDK
 * v2 module here). Each getCredentials resolves them afresh from the v2 provider.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class SdkV1CredentialsProviderBridge implements AWSCredentialsProvider {

    private final AwsCredentialsProvider credentialsProvider;

    public SdkV1CredentialsProviderBridge(AwsCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public AWSCredentials getCredentials() {
        AwsCredentials credentials = credentialsProvider.resolveCredentials();

        if (credentials instanceof AwsSessionCredentials) {
            return new BasicSessionCredentials(credentials.accessKeyId(), credentials.secretAccessKey(),
                    ((AwsSessionCredentials) credentials).sessionToken());
        }
        return new BasicAWSCredentials(credentials.accessKeyId(), credentials.secretAccessKey());
    }

    @Override
    public void refresh() {
    }
}
