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

/** The Lambda Layer task's actions against the AWS stand-in's Lambda. */
public class LambdaLayerTaskTest {

    private static final String TASK = "aws.lambda.layer";
    private static final String FIRST = "custom.aws.lambda.layer.first.";

    private static LambdaClient lambda;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"));
        S3Client s3 = S3Client.builder().credentialsProvider(credentials).build();
        s3.createBucket(b -> b.bucket("layers"));
        s3.putObject(b -> b.bucket("layers").key("libs.zip"), RequestBody.fromBytes(LambdaFunctionTaskTest.zip("python/lib.py")));
        lambda = LambdaClient.builder().credentialsProvider(credentials).build();
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        Map<String, String> fields = TawsTestHost.fields(Map.of("contentSource", "contentSourceS3Object", "apiAction", "lambda:GetLayerVersion"),
                action, pairs);
        return TawsTestHost.runBehindLicence(TASK, fields, Map.of());
    }

    private static long layer(String name) {
        return lambda.publishLayerVersion(b -> b.layerName(name).content(c -> c.s3Bucket("layers").s3Key("libs.zip"))).version();
    }

    private static TaskRun ok(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        return run;
    }

    @Test
    public void publishMakesTheNextLayerVersion() throws Exception {
        layer("shared");
        Map<String, String> variables = ok(run("Publish", "layerNameOrArn", "shared", "s3Bucket", "layers", "s3Key", "libs.zip",
                "compatibleRuntimesJson", "[\"python3.12\"]", "compatibleArchitecturesJson", "[\"arm64\"]", "description", "libs",
                "licenseInfo", "MIT")).getLocalVariables();
        assertEquals("2", variables.get(FIRST + "Version"));
        assertEquals(variables.get(FIRST + "LayerArn") + ":2", variables.get(FIRST + "LayerVersionArn"));
        assertEquals("MIT", variables.get(FIRST + "LicenseInfo"));
        TaskRun missing = run("Publish", "layerNameOrArn", "shared", "s3Bucket", "layers", "s3Key", "nothing.zip");
        assertEquals(TaskState.ERROR, missing.getState());
        assertTrue(missing.toString(), missing.toString().contains("S3 Error Code: NoSuchKey"));
    }

    @Test
    public void deleteRemovesTheVersion() throws Exception {
        long version = layer("old");
        TaskRun delete = ok(run("Delete", "layerNameOrArn", "old", "versionNumber", String.valueOf(version)));
        assertTrue(delete.getLog().contains("Deleted layer 'old' with version '1'"));
        TaskRun grant = run("AddPermission", "layerNameOrArn", "old", "versionNumber", "1", "principal", "*", "statementId", "all");
        assertTrue(grant.toString(), grant.toString().contains("does not exist"));
    }

    @Test
    public void addPermissionGrantsAnOrganisationTheLayer() throws Exception {
        long version = layer("granted");
        Map<String, String> variables = ok(run("AddPermission", "layerNameOrArn", "granted", "versionNumber", String.valueOf(version),
                "principal", "*", "statementId", "org", "organizationId", "o-abcdef12345")).getLocalVariables();
        String statement = variables.get("custom.aws.lambda.layer.policy.Statement");
        assertTrue(statement, statement.contains("\"aws:PrincipalOrgID\":\"o-abcdef12345\"") && statement.contains("lambda:GetLayerVersion"));
        assertTrue(variables.containsKey("custom.aws.lambda.layer.policy.RevisionId"));
    }

    @Test
    public void removePermissionChecksTheRevision() throws Exception {
        long version = layer("revoked");
        String revision = lambda.addLayerVersionPermission(b -> b.layerName("revoked").versionNumber(version).statementId("acct")
                .action("lambda:GetLayerVersion").principal("123456789012")).revisionId();
        TaskRun stale = run("RemovePermission", "layerNameOrArn", "revoked", "versionNumber", "1", "statementId", "acct", "revisionId",
                "1f2e3d4c-0000-4000-8000-000000000000");
        assertEquals(TaskState.ERROR, stale.getState());
        assertTrue(stale.toString(), stale.toString().contains("PreconditionFailed"));
        assertTrue(ok(run("RemovePermission", "layerNameOrArn", "revoked", "versionNumber", "1", "statementId", "acct", "revisionId",
                revision)).getLog().contains("Removed permission acct from function revoked."));
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, TawsTestHost.fields(Map.of(), "Delete", "layerNameOrArn", "old", "versionNumber", "1"), Map.of());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        Map<String, List<String>> errors = run("AddPermission", "layerNameOrArn", "lib", "versionNumber", "x", "principal", "123456789012",
                "statementId", "s", "organizationId", "o-abcdef12345").getErrors();
        assertEquals(List.of("Please enter a valid version number."), errors.get("versionNumber"));
        assertEquals(List.of("An organization ID can only be used when the principal is * (all accounts)."), errors.get("organizationId"));
        assertTrue(run("Publish", "layerNameOrArn", "shared", "s3Bucket", "my bucket", "s3Key", "libs.zip").getErrors().containsKey("s3Bucket"));
    }
}
