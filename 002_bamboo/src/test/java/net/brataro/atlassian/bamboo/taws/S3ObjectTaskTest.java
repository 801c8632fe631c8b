package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.Tag;
import standin.host.TaskRun;

/** The S3 Object task's actions against the AWS stand-in's S3. */
public class S3ObjectTaskTest {

    private static final String TASK = "aws.s3.object";
    private static final Map<String, String> FAST = Map.of("custom.aws.awaitTransitionInterval", "10");

    private static Path dir;
    private static S3Client s3;

    @BeforeClass
    public static void start() throws Exception {
        dir = TawsTestHost.host().workingDirectory();
        Files.createDirectories(dir.resolve("dist/docs"));
        Files.writeString(dir.resolve("dist/app-1.0.txt"), "hello s3");
        Files.writeString(dir.resolve("dist/docs/notes-1.0.md"), "notes");
        s3 = S3Client.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static Map<String, String> fields(String action, String... pairs) {
        return TawsTestHost.fields(Map.of("artifactToUpload", "-2:-1:-1:LOCAL_FILES"), action, pairs);
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(TASK, fields(action, pairs), FAST);
    }

    private static String text(String bucket, String key) {
        return s3.getObjectAsBytes(b -> b.bucket(bucket).key(key)).asUtf8String();
    }

    private static List<Tag> tags(String bucket, String key) {
        return s3.getObjectTagging(b -> b.bucket(bucket).key(key)).tagSet();
    }

    @Test
    public void uploadThenDownloadMovesFilesThroughS3() throws Exception {
        TaskRun up = run("Upload", "sourceLocalPath", "dist/*.txt", "useAntPattern", "true", "targetBucketName", "builds",
                "targetObjectKey", "releases/${bamboo.buildNumber}", "useRegexRename", "true", "regexRenamePatternFrom", "-1\\.0", "regexRenamePatternTo", "-latest",
                "metadataConfigurationJson", "{\"Content-Type\":\"text/plain\",\"x-amz-meta-build\":\"42\"}",
                "tagsJson", "[{\"Key\":\"env\",\"Value\":\"test\"}]");
        assertEquals(up.toString(), TaskState.SUCCESS, up.getState());
        String key = up.getLocalVariables().get("custom.aws.s3.object.first.ObjectKey");
        assertTrue(key, key.matches("releases/[0-9]+/dist/app-latest\\.txt"));
        assertEquals("builds", up.getLocalVariables().get("custom.aws.s3.object.first.BucketName"));
        HeadObjectResponse head = s3.headObject(b -> b.bucket("builds").key(key));
        assertEquals("text/plain", head.contentType());
        assertEquals(Map.of("build", "42"), head.metadata());
        assertEquals(head.eTag(), up.getLocalVariables().get("custom.aws.s3.object.first.ETag"));
        assertEquals(List.of(Tag.builder().key("env").value("test").build()), tags("builds", key));

        TaskRun down = run("Download", "sourceBucketName", "builds", "sourceObjectKey", "releases/", "targetLocalPath", "out");
        assertEquals(down.toString(), TaskState.SUCCESS, down.getState());
        assertTrue(down.getLog().contains("Found 1 objects for key prefix releases/ in source bucket builds."));
        assertEquals("hello s3", Files.readString(dir.resolve("out/" + key)));
        System.out.print(up + "" + down);
    }

    @Test
    public void uploadAsZipArchivePacksRenamedEntries() throws Exception {
        TaskRun up = run("Upload", "sourceLocalPath", "dist", "uploadAsZipArchive", "true", "targetBucketName", "builds",
                "targetObjectKeyZip", "bundles/app.zip", "useRegexRename", "true", "regexRenamePatternFrom", "^dist/", "regexRenamePatternTo", "app/");
        assertEquals(up.toString(), TaskState.SUCCESS, up.getState());
        assertEquals("bundles/app.zip", up.getLocalVariables().get("custom.aws.s3.object.first.ObjectKey"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(s3.getObjectAsBytes(b -> b.bucket("builds").key("bundles/app.zip")).asByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        entries.sort(null);
        assertEquals(List.of("app/app-1.0.txt", "app/docs/notes-1.0.md"), entries);
    }

    @Test
    public void copyReplacesMetadataAndTagsThenDeleteEmptiesThePrefix() throws Exception {
        s3.putObject(b -> b.bucket("staging").key("site/index.html").metadata(Map.of("build", "7")), RequestBody.fromString("<html/>"));
        s3.putObject(b -> b.bucket("staging").key("site/css/site.css"), RequestBody.fromString("body{}"));
        TaskRun copy = run("Copy", "sourceBucketName", "staging", "sourceObjectKey", "site/", "targetBucketName", "live", "targetObjectKey", "www/",
                "metadataConfigurationJson", "{\"x-amz-metadata-directive\":\"REPLACE\",\"x-amz-meta-stage\":\"live\"}",
                "tagsJson", "[{\"Key\":\"stage\",\"Value\":\"live\"}]");
        assertEquals(copy.toString(), TaskState.SUCCESS, copy.getState());
        assertTrue(copy.getLog().contains("Successfully copied 2 objects."));
        assertEquals("<html/>", text("live", "www/index.html"));
        assertEquals(Map.of("stage", "live"), s3.headObject(b -> b.bucket("live").key("www/index.html")).metadata());
        assertEquals("stage", tags("live", "www/css/site.css").get(0).key());

        TaskRun delete = run("Delete", "sourceBucketName", "live", "sourceObjectKey", "www/", "doNotFailIfNothingToDelete", "false");
        assertEquals(delete.toString(), TaskState.SUCCESS, delete.getState());
        assertTrue(delete.getLog().contains("Successfully deleted 2 objects."));
        assertEquals(0, s3.listObjectsV2(b -> b.bucket("live")).keyCount().intValue());
        TaskRun again = run("Delete", "sourceBucketName", "live", "sourceObjectKey", "www/", "doNotFailIfNothingToDelete", "false");
        assertEquals(TaskState.ERROR, again.getState());
        assertTrue(again.getLog().contains("error No object(s) to delete."));
        TaskRun noBucket = run("Delete", "sourceBucketName", "gone", "sourceObjectKey", "x", "doNotFailIfNothingToDelete", "true",
                "doNotFailIfBucketDoesNotExist", "true");
        assertEquals(TaskState.SUCCESS, noBucket.getState());
        assertTrue(noBucket.getLog().contains("Bucket 'gone' does not exist, skipping to prevent failure, as requested in task configuration."));
    }

    @Test
    public void downloadRejectsKeysOutsideTheTargetDirectory() throws Exception {
        s3.putObject(b -> b.bucket("tricky").key("pkg/ok.txt"), RequestBody.fromString("ok"));
        s3.putObject(b -> b.bucket("tricky").key("pkg/../../../escape.txt"), RequestBody.fromString("no"));
        TaskRun down = run("Download", "sourceBucketName", "tricky", "sourceObjectKey", "pkg/", "targetLocalPath", "in");
        assertEquals(down.toString(), TaskState.ERROR, down.getState());
        assertTrue(down.toString().contains("error Object key 'pkg/../../../escape.txt' resolves outside of target directory"));
        assertEquals("ok", Files.readString(dir.resolve("in/pkg/ok.txt")));
        assertFalse(Files.exists(dir.resolve("../escape.txt")));
    }

    @Test
    public void presignGivesAUrlThatFetchesTheObject() throws Exception {
        s3.putObject(b -> b.bucket("shared").key("report.txt"), RequestBody.fromString("signed"));
        TaskRun presign = run("Presign", "presignBucketName", "shared", "presignObjectKey", "report.txt", "presignExpiration", "600", "presignMethod", "GET");
        assertEquals(presign.toString(), TaskState.SUCCESS, presign.getState());
        Map<String, String> variables = presign.getLocalVariables();
        assertEquals("GET", variables.get("custom.aws.s3.object.first.Method"));
        String url = variables.get("custom.aws.s3.object.first.PresignedUrl.password");
        assertTrue(url, url.contains("X-Amz-Expires=600"));
        HttpResponse<String> fetched = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("signed", fetched.body());
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, fields("Download", "sourceBucketName", "builds", "sourceObjectKey", "", "targetLocalPath", "out"), FAST);
        assertEquals(TaskState.ERROR, refused.getState());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));

        Map<String, List<String>> errors = run("Upload", "sourceLocalPath", "", "targetBucketName", "x", "useRegexRename", "true",
                "regexRenamePatternFrom", "(", "regexRenamePatternTo", "", "tagsJson", "{").getErrors();
        assertEquals(List.of("You must specify a path to a local file"), errors.get("sourceLocalPath"));
        assertEquals(List.of("Please enter a valid S3 target bucket name."), errors.get("targetBucketName"));
        assertTrue(errors.get("regexRenamePatternFrom").get(0), errors.get("regexRenamePatternFrom").get(0).startsWith("Invalid from pattern: Unclosed group"));
        assertEquals(List.of("Please enter the rename replacement (to)."), errors.get("regexRenamePatternTo"));
        assertTrue(errors.containsKey("tagsJson"));
        assertEquals(List.of("Please enter a valid S3 presign expiration."),
                run("Presign", "presignBucketName", "shared", "presignObjectKey", "k", "presignExpiration", "0", "presignMethod", "GET").getErrors().get("presignExpiration"));
    }
}
