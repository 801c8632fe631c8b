package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.s3.S3Client;
import standin.host.TaskRun;

/** The Lambda Function task's actions against the AWS stand-in's Lambda. */
public class LambdaFunctionTaskTest {

    static final String ROLE = "arn:aws:iam::123456789012:role/lambda";
    private static final String TASK = "aws.lambda.function";
    private static final String FIRST = "custom.aws.lambda.function.first.";
    private static final Map<String, String> FAST = Map.of("custom.aws.awaitTransitionInterval", "10");

    static LambdaClient lambda;
    private static int appZipSize;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"));
        S3Client s3 = S3Client.builder().credentialsProvider(credentials).build();
        s3.createBucket(b -> b.bucket("code"));
        byte[] app = zip("index.py");
        appZipSize = app.length;
        s3.putObject(b -> b.bucket("code").key("app.zip"), RequestBody.fromBytes(app));
        s3.putObject(b -> b.bucket("code").key("app2.zip"), RequestBody.fromBytes(zip("index.py", "lib.py")));
        s3.putObject(b -> b.bucket("code").key("broken.zip"), RequestBody.fromBytes(zip("other.py")));
        lambda = LambdaClient.builder().credentialsProvider(credentials).build();
    }

    static byte[] zip(String... files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write("def handler(event, context):\n    return event\n".getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** A function made directly in the stand-in (the task under test works on it); returns its ARN. */
    static String function(String name, String key) {
        return lambda.createFunction(b -> b.functionName(name).role(ROLE).runtime("python3.12").handler("index.handler")
                .code(c -> c.s3Bucket("code").s3Key(key))).functionArn();
    }

    /** The form as the configurator's create defaults fill it, with the given fields. */
    private static Map<String, String> fields(String action, String... pairs) {
        Map<String, String> defaults = new HashMap<>(Map.of("codeSource", "codeSourceS3Object", "memorySizeCreate", "128",
                "memorySizeUpdate", "", "timeout", "3", "invocationType", "RequestResponse"));
        defaults.putAll(Map.of("logType", "None", "architectures", "x86_64", "runtime", "-1", "runtimeUpdateConfiguration", "-1"));
        return TawsTestHost.fields(defaults, action, pairs);
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(TASK, fields(action, pairs), FAST);
    }

    private static Map<String, String> ok(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        return run.getLocalVariables();
    }

    private static void failed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), run.toString().contains(logged));
    }

    @Test
    public void createWaitsForTheFunctionToBeActive() throws Exception {
        TaskRun create = run("Create", "functionName", "orders", "s3Bucket", "code", "s3Key", "app.zip", "role", ROLE, "runtime", "python3.12",
                "handler", "index.handler", "publish", "true", "environmentJson", "{\"Variables\":{\"STAGE\":\"test\"}}", "tagsJson", "{\"team\":\"shop\"}");
        Map<String, String> variables = ok(create);
        assertTrue(create.getLog().contains("... current function state: Active"));
        assertEquals("1", variables.get(FIRST + "Version"));
        assertEquals("Active", variables.get(FIRST + "State"));
        assertEquals(String.valueOf(appZipSize), variables.get(FIRST + "CodeSize"));
        assertEquals(Map.of("team", "shop"), lambda.getFunction(b -> b.functionName("orders")).tags());
        assertEquals(Map.of("STAGE", "test"), lambda.getFunction(b -> b.functionName("orders")).configuration().environment().variables());
        failed(run("Create", "functionName", "orders2", "s3Bucket", "code", "s3Key", "missing.zip", "role", ROLE, "runtime", "python3.12",
                "handler", "index.handler"), "S3 Error Code: NoSuchKey");
    }

    @Test
    public void updateCodeWaitsForASuccessfulUpdate() throws Exception {
        function("billing", "app.zip");
        TaskRun update = run("UpdateCode", "functionName", "billing", "s3Bucket", "code", "s3Key", "app2.zip");
        Map<String, String> variables = ok(update);
        assertTrue(update.getLog().contains("Function 'arn:aws:lambda:us-east-1:" + variables.get(FIRST + "FunctionArn").split(":")[4]
                + ":function:billing' reached desired lastUpdateStatus 'Successful'"));
        assertEquals(lambda.getFunctionConfiguration(b -> b.functionName("billing")).codeSha256(), variables.get(FIRST + "CodeSha256"));
        assertEquals("Successful", variables.get(FIRST + "LastUpdateStatus"));
    }

    @Test
    public void updateConfigurationChangesMemoryAndHandler() throws Exception {
        function("reports", "app.zip");
        Map<String, String> variables = ok(run("UpdateConfiguration", "functionName", "reports", "memorySizeUpdate", "512",
                "handlerUpdateConfiguration", "index.main", "timeout", "30", "description", "monthly"));
        assertEquals("512", variables.get(FIRST + "MemorySize"));
        assertEquals("index.main", variables.get(FIRST + "Handler"));
        assertEquals("30", variables.get(FIRST + "Timeout"));
        assertEquals("monthly", lambda.getFunctionConfiguration(b -> b.functionName("reports")).description());
    }

    @Test
    public void deleteRemovesAVersionThenTheFunction() throws Exception {
        function("temp", "app.zip");
        lambda.publishVersion(b -> b.functionName("temp"));
        ok(run("Delete", "functionName", "temp", "qualifier", "1"));
        assertTrue(run("Delete", "functionName", "temp").getLog().contains("Deleted function/version temp"));
        assertTrue(run("Delete", "functionName", "temp", "doNotFailIfNotExists", "true").getLog()
                .contains("Function 'temp' does not exist, skipping delete to prevent task failure."));
        failed(run("Delete", "functionName", "temp"), "Lambda request rejected by AWS!");
    }

    @Test
    public void publishMakesANumberedVersionOfTheCurrentCode() throws Exception {
        function("pub", "app.zip");
        Map<String, String> variables = ok(run("Publish", "functionName", "pub", "description", "release 1"));
        assertEquals("1", variables.get(FIRST + "Version"));
        assertEquals("release 1", variables.get(FIRST + "Description"));
        failed(run("Publish", "functionName", "pub", "codeSha256", "c2hhMjU2"), "is different from current CodeSHA256 in $LATEST");
    }

    @Test
    public void createAliasPointsAtAVersion() throws Exception {
        function("aliased", "app.zip");
        lambda.publishVersion(b -> b.functionName("aliased"));
        Map<String, String> variables = ok(run("CreateAlias", "functionName", "aliased", "aliasName", "live", "functionVersion", "1",
                "routingConfigJson", ""));
        assertTrue(variables.get(FIRST + "AliasArn").endsWith(":function:aliased:live"));
        assertEquals("1", variables.get(FIRST + "FunctionVersion"));
    }

    @Test
    public void updateAliasChangesItsVersionAndDescription() throws Exception {
        function("moved", "app.zip");
        lambda.publishVersion(b -> b.functionName("moved"));
        lambda.createAlias(b -> b.functionName("moved").name("live").functionVersion("$LATEST"));
        Map<String, String> variables = ok(run("UpdateAlias", "functionName", "moved", "aliasName", "live", "functionVersion", "1",
                "description", "stable"));
        assertEquals("1", variables.get(FIRST + "FunctionVersion"));
        assertEquals("stable", variables.get(FIRST + "Description"));
    }

    @Test
    public void deleteAliasRemovesIt() throws Exception {
        function("unaliased", "app.zip");
        lambda.createAlias(b -> b.functionName("unaliased").name("old").functionVersion("$LATEST"));
        ok(run("DeleteAlias", "functionName", "unaliased", "aliasName", "old"));
        failed(run("DeleteAlias", "functionName", "unaliased", "aliasName", "old"), "Alias not found");
    }

    @Test
    public void addPermissionReturnsTheStatement() throws Exception {
        function("guarded", "app.zip");
        String statement = ok(run("AddPermission", "functionName", "guarded", "lambdaAction", "lambda:InvokeFunction",
                "principal", "s3.amazonaws.com", "statementId", "s3invoke", "sourceAccount", "123456789012"))
                .get("custom.aws.lambda.function.policy.Statement");
        assertTrue(statement, statement.contains("\"Sid\":\"s3invoke\"") && statement.contains("\"AWS:SourceAccount\":\"123456789012\""));
    }

    @Test
    public void removePermissionDeletesTheStatement() throws Exception {
        function("opened", "app.zip");
        lambda.addPermission(b -> b.functionName("opened").statementId("all").action("lambda:InvokeFunction").principal("sns.amazonaws.com"));
        assertTrue(run("RemovePermission", "functionName", "opened", "statementId", "all").getLog()
                .contains("Removed permission all from function opened."));
        failed(run("RemovePermission", "functionName", "opened", "statementId", "all"), "Statement all is not found");
    }

    @Test
    public void tagResourceTagsTheFunction() throws Exception {
        String arn = function("tagged", "app.zip");
        ok(run("TagResource", "functionArn", arn, "tagsJson", "{\"env\":\"prod\",\"team\":\"shop\"}"));
        assertEquals(Map.of("env", "prod", "team", "shop"), lambda.getFunction(b -> b.functionName("tagged")).tags());
    }

    @Test
    public void untagResourceRemovesTheKeys() throws Exception {
        String arn = function("untagged", "app.zip");
        lambda.tagResource(b -> b.resource(arn).tags(Map.of("env", "prod", "team", "shop")));
        ok(run("UntagResource", "functionArn", arn, "tagKeysJson", "[\"env\"]"));
        assertEquals(Map.of("team", "shop"), lambda.getFunction(b -> b.functionName("untagged")).tags());
    }

    @Test
    public void putFunctionConcurrencyReservesExecutions() throws Exception {
        function("limited", "app.zip");
        TaskRun put = run("PutFunctionConcurrency", "functionName", "limited", "reservedConcurrentExecutions", "5");
        ok(put);
        assertTrue(put.getLog().contains("Set concurrent execution limit of function limited to 5."));
    }

    @Test
    public void deleteFunctionConcurrencyRemovesTheReservation() throws Exception {
        function("unlimited", "app.zip");
        lambda.putFunctionConcurrency(b -> b.functionName("unlimited").reservedConcurrentExecutions(3));
        TaskRun delete = run("DeleteFunctionConcurrency", "functionName", "unlimited");
        ok(delete);
        assertTrue(delete.getLog().contains("Removed concurrent execution limit of function unlimited."));
    }

    @Test
    public void invokeReturnsThePayloadAndTheLogTail() throws Exception {
        function("echo", "app.zip");
        Map<String, String> variables = ok(run("Invoke", "functionName", "echo", "payload", "{\"order\":7}", "logType", "Tail"));
        assertEquals("{\"order\":7}", variables.get("custom.aws.lambda.function.result.Payload"));
        assertEquals("200", variables.get("custom.aws.lambda.function.result.StatusCode"));
        assertTrue(variables.get("custom.aws.lambda.function.result.LogResult").startsWith("START RequestId: "));
    }

    @Test
    public void invokeFailsOnAnUnhandledFunctionError() throws Exception {
        function("crashing", "broken.zip");
        TaskRun invoke = run("Invoke", "functionName", "crashing", "payload", "{}", "ignoreHandledErrors", "true");
        failed(invoke, "error ... function failed with unhandled error: {\"errorMessage\":\"Unable to import module 'index'\"");
        assertEquals("Unhandled", invoke.getLocalVariables().get("custom.aws.lambda.function.result.FunctionError"));
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, fields("Invoke", "functionName", "echo", "payload", "{}"), FAST);
        assertEquals(TaskState.ERROR, refused.getState());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        assertEquals(List.of("Please enter a valid function name (the name only, not an ARN)."),
                run("Create", "functionName", "arn:aws:lambda:us-east-1:123456789012:function:x", "s3Bucket", "code", "s3Key", "app.zip",
                        "role", ROLE, "runtime", "python3.12", "handler", "index.handler").getErrors().get("functionName"));
        assertTrue(run("UpdateConfiguration", "functionName", "echo", "runtime", "python3.12", "runtimeUpdateConfiguration", "cobol85")
                .getErrors().containsKey("runtimeUpdateConfiguration"));
    }
}
