/*
 * Credentials of the machine the host runs on: from the ECS container endpoint when the container
 * credentials environment variables are set, otherwise from the EC2 instance profile.
 */
package net.brataro.atlassian.ifaws.aws;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ContainerCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;

public class EC2ContainerCredentialsProviderWrapper implements AwsCredentialsProvider {

    private final AwsCredentialsProvider credentialsProvider;

    public EC2ContainerCredentialsProviderWrapper() {
        if (null != System.getenv("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI")
                || null != System.getenv("AWS_CONTAINER_CREDENTIALS_FULL_URI")) {
            credentialsProvider = ContainerCredentialsProvider.builder().build();
        } else {
            credentialsProvider = InstanceProfileCredentialsProvider.builder().build();
        }
    }

    @Override
    public AwsCredentials resolveCredentials() {
        return credentialsProvider.resolveCredentials();
    }
}
