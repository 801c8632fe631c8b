package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.services.sts.model.Credentials;
import standin.host.HostPlugin;
import standin.host.TaskRun;

/** Saving a task with the online credential check, and the runtime task data of each credential source. */
public class AWSTaskTest {

    private static final String SECRET = "wJalrXUtnFEMI";
    private static final List<String> awsCalls = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("aws.disableEc2Metadata", "false");
        TawsTestHost.host();
        Logger.getLogger("standin.aws").addHandler(new Handler() {
            public void publish(LogRecord record) {
                awsCalls.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @Before
    public void forget() {
        awsCalls.clear();
    }

    private static HostPlugin taws() throws Exception {
        return TawsTestHost.host().plugin(TawsTestHost.TAWS);
    }

    /** An S3 Delete in a bucket that is not there: one signed S3 call (ListObjectsV2) with the task's credentials. */
    private static Map<String, String> fields(String... pairs) {
        Map<String, String> fields = new HashMap<>(Map.of("resourceRegion", "us-east-1", "resourceAction", "Delete",
                "artifactToUpload", "-2:-1:-1:LOCAL_FILES", "sourceBucketName", "no-such-bucket", "sourceObjectKey", "x",
                "doNotFailIfNothingToDelete", "true", "doNotFailIfBucketDoesNotExist", "true"));
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    private static TaskRun run(Map<String, String> variables, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence("aws.s3.object", fields(pairs), variables);
    }

    private static void assertRanS3(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        assertTrue(awsCalls.toString(), awsCalls.contains("s3 GET /no-such-bucket?list-type=2&prefix=x 404"));
    }

    @Test
    public void savingChecksInlineCredentialsWithStsAndTheRunGetsTheDecryptedSecret() throws Exception {
        TaskRun run = run(Map.of(), "accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", SECRET);
        assertRanS3(run);
        assertTrue(awsCalls.toString(), awsCalls.contains("sts GetCallerIdentity 200"));
        Map<String, String> saved = run.getConfigurationMap();
        assertEquals("2.20.0", saved.get("pluginVersionOnSave"));
        assertEquals("11", saved.get("pluginConfigVersionOnSave"));
        assertNotEquals(SECRET, saved.get("secretKey"));
        assertEquals(SECRET, OsgiServices.importOsgiService(SecretEncryptionService.class).decrypt(saved.get("secretKey")));
        assertEquals(SECRET, run.getRuntimeTaskContext().get("secretKey"));
        assertEquals("false", run.getRuntimeTaskContext().get("isValidLicense"));
        assertTrue(run.getLog().contains("Using basic credentials entered directly in task configuration"));
    }

    @Test
    public void theOnlineCheckIsSkippedOnRequestAndForSessionTokensAndFieldsAreChecked() throws Exception {
        assertRanS3(run(Map.of(), "awsCredentialsSource", "INLINE", "accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", SECRET,
                "skipCredentialsValidationInline", "true"));
        TaskRun session = run(Map.of("awsSessionToken", "FwoGZXIvYXdzEBc"), "accessKey", "ASIAIOSFODNN7EXAMPLE", "secretKey", SECRET,
                "provideSessionToken", "true", "sessionToken", "${bamboo.awsSessionToken}");
        assertRanS3(session);
        assertTrue(session.getLog().contains("Using basic session credentials entered directly in task configuration"));
        assertFalse(awsCalls.toString(), awsCalls.contains("sts GetCallerIdentity 200"));

        Map<String, List<String>> errors = run(Map.of(), "accessKey", "", "secretKey", "", "provideSessionToken", "true", "sessionToken", "FwoG").getErrors();
        assertEquals(List.of("Please enter a valid access key."), errors.get("accessKey"));
        assertEquals(List.of("Please enter a valid session token."), errors.get("sessionToken"));
        assertEquals(List.of("Please enter a valid AWS IAM role agents role ARN."),
                run(Map.of(), "awsCredentialsSource", "IAM_ROLE_AGENTS", "awsIamRoleAgentsArn", "role/deploy").getErrors().get("awsIamRoleAgentsArn"));
        assertEquals(List.of("Please enter a valid AWS connector variable."),
                run(Map.of(), "awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY", "awsConnectorIdVariable", "conn")
                        .getErrors().get("awsConnectorIdVariable"));
    }

    @Test
    public void inlineSecretsSavedBefore2_20AreDecryptedWithTheLegacyServiceAndWarnedAbout() throws Exception {
        EncryptionService legacy = OsgiServices.importOsgiService(EncryptionService.class);
        Method encrypt = legacy.getClass().getMethod("encrypt", String.class);
        encrypt.setAccessible(true);
        AWSRuntimeTaskDataProvider provider = taws().create(AWSRuntimeTaskDataProvider.class);
        Map<String, String> data = provider.populateRuntimeTaskData(new TaskDefinitionImpl(1, TawsTestHost.TAWS + ":aws.s3.object", "", true,
                Map.of("accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", (String) encrypt.invoke(legacy, SECRET), "pluginVersionOnSave", "2.19.3")), null);
        assertEquals(SECRET, data.get("secretKey"));
        assertTrue(data.get("credentialsWarnings").startsWith("WARNING: This task uses a deprecated encryption service"));
        assertEquals("false", data.get("isValidLicense"));
        assertTrue(data.get("licenseErrorMessage"), data.get("licenseErrorMessage").length() > 0);
        Map<String, String> unversioned = provider.populateRuntimeTaskData(new TaskDefinitionImpl(2, TawsTestHost.TAWS + ":aws.s3.object", "", true,
                Map.of("awsCredentialsSource", "INLINE", "accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", SECRET)), null);
        assertEquals(SECRET, unversioned.get("secretKey"));
    }

    @Test
    public void ifawsConnectorCredentialsAreRefusedByIfawsLicenceAndWorkBehindIt() throws Exception {
        HostPlugin ifaws = TawsTestHost.host().plugin(TawsTestHost.IFAWS);
        String accountId = ifaws.bean(AWSAccountPersistenceService.class).create(new HashMap<>(Map.of("NAME", "ci", "AWS_ACCESS_KEY_ID",
                "AKIAIFAWSEXAMPLE", "AWS_SECRET_KEY", "ifawsSecret", "CLOUD_PROVIDER_KEY", "aws"))).getId();
        AWSConnectorPersistenceService connectors = ifaws.bean(AWSConnectorPersistenceService.class);
        AWSConnectorEntity connector = connectors.create(new HashMap<>(Map.of("NAME", "deploy", "TYPE", "ASSUME_ROLE", "AWS_ACCOUNTID", accountId,
                "ROLE_ARN", "arn:aws:iam::111122223333:role/deploy", "SCOPE", AWSConnectorScope.SYSTEM)));
        Map<String, String> variables = Map.of("connectorId", connector.getId());
        String[] fields = {"awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY",
                "awsConnectorIdVariable", "${bamboo.connectorId}"};

        TaskRun refused = run(variables, fields);
        assertEquals(TaskState.ERROR, refused.getState());
        assertThrows(LicenseException.class, () -> run(variables, "awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", connector.getId()));
        assertEquals("true", refused.getRuntimeTaskContext().get("isIfawsAvailable"));
        assertTrue(refused.toString(), refused.getLog().contains("error Failed to retrieve session credentials due to Identity Federation for AWS error: "
                + refused.getRuntimeTaskContext().get("credentialsError")));

        TaskRun behind = TawsTestHost.host().runTask(TawsTestHost.TAWS + ":aws.s3.object", fields(fields), variables, (task, run) -> {
            Credentials credentials = ifaws.bean(AWSSecurityTokenClientProxy.class).getSecurityToken(connectors.getById(connector.getId()), null, "deploy");
            run.getRuntimeTaskContext().remove("credentialsError");
            run.getRuntimeTaskContext().putAll(Map.of("accessKeyId", credentials.accessKeyId(), "secretKey", credentials.secretAccessKey(),
                    "sessionToken", credentials.sessionToken()));
            return TawsTestHost.executeBehindLicence(task, run);
        });
        assertRanS3(behind);
        assertTrue(awsCalls.toString(), awsCalls.contains("sts AssumeRole 200"));
        assertTrue(behind.getLog().contains("Using session credentials provided by Identity Federation for AWS app (connector variable: " + connector.getId() + ")."));

        TaskRun unresolved = run(Map.of(), fields);
        assertEquals("Could not resolve variable '{bamboo.connectorId}', please review your Connector Id variable configuration",
                unresolved.getRuntimeTaskContext().get("credentialsError"));
    }

    @Test
    public void iamRoleOfTheAgentComesFromInstanceMetadataAndIsAssumedWithTheAgentSession() throws Exception {
        TaskRun instance = run(Map.of(), "awsCredentialsSource", "IAM_ROLE_AGENTS");
        assertRanS3(instance);
        assertTrue(instance.getLog().contains("Using session credentials provided by IAM Role EC2 (Agent)."));
        assertTrue(awsCalls.toString(), awsCalls.contains("imds GET /latest/meta-data/iam/security-credentials/ 200"));

        TaskRun assumed = run(Map.of(), "awsCredentialsSource", "IAM_ROLE_AGENTS", "awsIamRoleAgentsArn", "arn:aws:iam::111122223333:role/deploy");
        assertRanS3(assumed);
        assertTrue(assumed.toString(), assumed.getLog().stream().anyMatch(line -> line.matches(
                "Using session credentials provided by IAM Role EC2 \\(Agent\\) \\(role session name: 1@i-[0-9a-f]{17}\\)\\.")));
        assertTrue(awsCalls.toString(), awsCalls.contains("sts AssumeRole 200"));
    }
}
