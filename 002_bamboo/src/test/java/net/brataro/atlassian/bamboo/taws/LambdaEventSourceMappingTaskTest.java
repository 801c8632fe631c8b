package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.s3.S3Client;
import standin.host.TaskRun;

/** The Lambda Event Source Mapping task's actions, with the wait on the mapping's state. */
public class LambdaEventSourceMappingTaskTest {

    private static final String TASK = "aws.lambda.eventsourcemapping";
    private static final String FIRST = "custom.aws.lambda.eventsourcemapping.first.";
    private static final String STREAM = "arn:aws:kinesis:us-east-1:123456789012:stream/orders";
    private static final String QUEUE = "arn:aws:sqs:us-east-1:123456789012:orders";

    private static LambdaClient lambda;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"));
        S3Client s3 = S3Client.builder().credentialsProvider(credentials).build();
        s3.createBucket(b -> b.bucket("code"));
        s3.putObject(b -> b.bucket("code").key("app.zip"), RequestBody.fromBytes(LambdaFunctionTaskTest.zip("index.py")));
        lambda = LambdaClient.builder().credentialsProvider(credentials).build();
        for (String name : new String[] {"consumer", "other"}) {
            lambda.createFunction(b -> b.functionName(name).role(LambdaFunctionTaskTest.ROLE).runtime("python3.12").handler("index.handler")
                    .code(c -> c.s3Bucket("code").s3Key("app.zip")));
        }
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        Map<String, String> fields = TawsTestHost.fields(Map.of("batchSize", "100", "startingPosition", "TRIM_HORIZON"), action, pairs);
        return TawsTestHost.runBehindLicence(TASK, fields, Map.of("custom.aws.awaitTransitionInterval", "10"));
    }

    private static String mapping(String source, boolean enabled) {
        return lambda.createEventSourceMapping(b -> b.functionName("consumer").eventSourceArn(source).enabled(enabled)
                .startingPosition("LATEST")).uuid();
    }

    private static Map<String, String> ok(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        return run.getLocalVariables();
    }

    @Test
    public void createWaitsForTheRequestedState() throws Exception {
        TaskRun create = run("Create", "functionName", "consumer", "eventSourceArn", STREAM, "enabled", "true", "batchSize", "50",
                "startingPosition", "AT_TIMESTAMP", "startingPositionTimestamp", "2024-05-01T10:00:00Z");
        Map<String, String> variables = ok(create);
        assertTrue(create.getLog().contains("Event source mapping '" + variables.get(FIRST + "UUID") + "' reached desired state 'Enabled'"));
        assertEquals("50", variables.get(FIRST + "BatchSize"));
        assertTrue(variables.get(FIRST + "FunctionArn").endsWith(":function:consumer"));
        assertEquals(1714557600L, lambda.getEventSourceMapping(b -> b.uuid(variables.get(FIRST + "UUID"))).startingPositionTimestamp().getEpochSecond());
        TaskRun again = run("Create", "functionName", "consumer", "eventSourceArn", STREAM, "enabled", "true");
        assertEquals(TaskState.ERROR, again.getState());
        assertTrue(again.toString(), again.toString().contains("provided mapping already exists"));
    }

    @Test
    public void updateDisablesAndRetargetsTheMapping() throws Exception {
        String uuid = mapping(QUEUE, true);
        TaskRun update = run("Update", "uuid", uuid, "functionName", "other", "batchSize", "5");
        Map<String, String> variables = ok(update);
        assertTrue(update.getLog().contains("Event source mapping '" + uuid + "' reached desired state 'Disabled'"));
        assertEquals("Disabled", variables.get(FIRST + "State"));
        assertTrue(variables.get(FIRST + "FunctionArn").endsWith(":function:other"));
        assertEquals("5", variables.get(FIRST + "BatchSize"));
    }

    @Test
    public void deleteRemovesTheMappingAndCanSkipAMissingOne() throws Exception {
        String uuid = mapping("arn:aws:dynamodb:us-east-1:123456789012:table/t/stream/2024", false);
        assertTrue(run("Delete", "uuid", uuid).getLog().contains("Deleting event source mapping " + uuid + ":"));
        assertTrue(run("Delete", "uuid", uuid, "doNotFailIfNotExists", "true").getLog()
                .contains("Event source mapping '" + uuid + "' does not exist, skipping delete to prevent task failure."));
        assertEquals(TaskState.ERROR, run("Delete", "uuid", uuid).getState());
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, TawsTestHost.fields(Map.of(), "Delete", "uuid", "0b6e4a9c-1f1e-4d5a-9a43-0c1d2e3f4a5b"), Map.of());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        Map<String, List<String>> errors = run("Create", "functionName", "consumer", "eventSourceArn", QUEUE, "batchSize", "20000",
                "startingPosition", "AT_TIMESTAMP", "startingPositionTimestamp", "").getErrors();
        assertEquals(List.of("Please enter a valid batch size."), errors.get("batchSize"));
        assertEquals(List.of("Please enter a valid starting position timestamp."), errors.get("startingPositionTimestamp"));
        assertEquals(List.of("Please enter a valid UUID."), run("Update", "uuid", "nope").getErrors().get("uuid"));
    }
}
