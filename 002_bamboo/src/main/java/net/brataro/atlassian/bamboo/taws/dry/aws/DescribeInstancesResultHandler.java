/*
 * Sends an EC2 DescribeInstances call by casting the configuration's client to Ec2Client and its
 * request to DescribeInstancesRequest, returning the SDK response as a plain Object for the caller
 * to cast back.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;

public class DescribeInstancesResultHandler implements RequestHandler {

    @Override
    public Object handleAWSRequest(RequestConfiguration requestConfiguration) throws AwsServiceException, SdkException {
        // A client or request of another type fails here with ClassCastException before anything
        // is sent.
        Ec2Client ec2 = (Ec2Client) requestConfiguration.getAmazonWebServiceClient();
        DescribeInstancesRequest describeInstancesRequest = (DescribeInstancesRequest) requestConfiguration.getAmazonWebServiceRequest();
        DescribeInstancesResponse describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
        return describeInstancesResult;
    }

}
