package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudformation.CloudFormationClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import standin.host.TaskRun;

/** Form fields and AWS input of the EBS, EC2 image, EC2 instance and CloudFormation job tests. */
final class EC2Jobs {
    private static final StaticCredentialsProvider KEY = StaticCredentialsProvider.create(
            AwsBasicCredentials.create("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI"));

    private EC2Jobs() {
    }

    static TaskRun run(String taskKey, Map<String, String> fields) throws Exception {
        return TawsTestHost.runBehindLicence(taskKey, fields, Map.of("custom.aws.awaitTransitionInterval", "10"));
    }

    /** The start stops at the licence check, as the UPM stand-in has no licence. */
    static void assertLicenceRefusal(String taskKey, Map<String, String> fields) throws Exception {
        TaskRun run = TawsTestHost.run(taskKey, fields, Map.of());
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: There is no license"));
    }

    static String log(TaskRun run) {
        return String.join("\n", run.getLog());
    }

    static CloudFormationClient cloudFormation() {
        return CloudFormationClient.builder().region(Region.US_EAST_1).credentialsProvider(KEY).build();
    }

    static Ec2Client ec2() {
        return Ec2Client.builder().region(Region.US_EAST_1).credentialsProvider(KEY).build();
    }

    /** A stack with an instance tagged Name=name-web and a volume tagged Name=name-data; returns the filter JSON of tag Name. */
    static String stack(String name) throws Exception {
        TawsTestHost.host();
        cloudFormation().createStack(b -> b.stackName(name).templateBody("{\"Resources\":{"
                + "\"Web\":{\"Type\":\"AWS::EC2::Instance\",\"Properties\":{\"ImageId\":\"ami-1234abcd\",\"Tags\":[{\"Key\":\"Name\",\"Value\":\"" + name + "-web\"}]}},"
                + "\"Data\":{\"Type\":\"AWS::EC2::Volume\",\"Properties\":{\"Size\":20,\"Tags\":[{\"Key\":\"Name\",\"Value\":\"" + name + "-data\"}]}}}}"));
        return "[{\"Name\":\"tag:Name\",\"Values\":[\"" + name + "-*\"]}]";
    }

    static String physicalId(String stack, String logicalId) {
        return cloudFormation().listStackResources(b -> b.stackName(stack)).stackResourceSummaries().stream()
                .filter(r -> r.logicalResourceId().equals(logicalId)).findFirst().orElseThrow().physicalResourceId();
    }
}
