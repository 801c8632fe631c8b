/*
 * Holds one client and one request in final fields set by the constructor and returned by the
 * getters. Nothing here checks that the request suits the client; handlers cast both and fail on a
 * mismatch.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import software.amazon.awssdk.awscore.AwsClient;
import software.amazon.awssdk.awscore.AwsRequest;

public class RequestConfigurationImpl implements RequestConfiguration {

    private final AwsClient amazonWebServiceClient;
    private final AwsRequest amazonWebServiceRequest;

    public RequestConfigurationImpl(final AwsClient amazonWebServiceClient, final AwsRequest amazonWebServiceRequest) {
        this.amazonWebServiceClient = amazonWebServiceClient;
        this.amazonWebServiceRequest = amazonWebServiceRequest;
    }

	@Override
    public AwsClient getAmazonWebServiceClient() {
        return this.amazonWebServiceClient;
    }

	@Override
    public AwsRequest getAmazonWebServiceRequest() {
        return this.amazonWebServiceRequest;
    }

}
