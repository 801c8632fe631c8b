/*
 * Pairs an AWS client with the request to send through it, for RequestHandler implementations.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import software.amazon.awssdk.awscore.AwsClient;
import software.amazon.awssdk.awscore.AwsRequest;

public interface RequestConfiguration {

    public AwsClient getAmazonWebServiceClient();

    public AwsRequest getAmazonWebServiceRequest();

}
