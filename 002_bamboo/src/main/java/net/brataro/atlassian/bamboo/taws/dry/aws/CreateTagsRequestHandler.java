/*
 * Sends an EC2 CreateTags call by casting the configuration's client to Ec2Client and its request
 * to CreateTagsRequest, returning the SDK response as a plain Object.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.CreateTagsResponse;

public class CreateTagsRequestHandler implements RequestHandler {

    @Override
    public Object handleAWSRequest(RequestConfiguration requestConfiguration) throws AwsServiceException, SdkException {
        // A client or request of another type fails here with ClassCastException before anything
        // is sent.
        Ec2Client ec2 = (Ec2Client) requestConfiguration.getAmazonWebServiceClient();
        CreateTagsRequest createTagsRequest = (CreateTagsRequest) requestConfiguration.getAmazonWebServiceRequest();
        CreateTagsResponse createTagsResult = ec2.createTags(createTagsRequest);
        return createTagsResult;
    }

}
