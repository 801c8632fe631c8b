package standin.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AwsServerTest {

    private static final StaticCredentialsProvider KEY = StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDSTANDIN", "secret"));

    @BeforeClass
    public static void start() throws Exception {
        AwsServer.start(0);
        System.getProperties().putAll(AwsServer.sdkSettings());
    }

    @AfterClass
    public static void stop() {
        AwsServer.stop();
    }

    @Test
    public void stsIdentitiesAndTemporaryCredentials() {
        StsClient sts = StsClient.builder().region(Region.EU_WEST_1).credentialsProvider(KEY).build();
        GetCallerIdentityResponse me = sts.getCallerIdentity();
        assertEquals(me.account(), sts.getCallerIdentity().account());
        Credentials role = sts.assumeRole(b -> b.roleArn("arn:aws:iam::111122223333:role/deploy").roleSessionName("build")).credentials();
        assertNotEquals(role.accessKeyId(), sts.getSessionToken().credentials().accessKeyId());
        GetCallerIdentityResponse assumed = StsClient.builder().region(Region.EU_WEST_1).credentialsProvider(StaticCredentialsProvider.create(
                AwsSessionCredentials.create(role.accessKeyId(), role.secretAccessKey(), role.sessionToken()))).build().getCallerIdentity();
        assertEquals("arn:aws:sts::111122223333:assumed-role/deploy/build", assumed.arn());
        assertEquals(me.account() + ":ci", sts.getFederationToken(b -> b.name("ci")).federatedUser().federatedUserId());
        // SDK v1 reaches the stand-in through the regions override file
        AWSSecurityTokenServiceClient v1 = new AWSSecurityTokenServiceClient(new BasicAWSCredentials("AKIDSTANDIN", "secret"), new ClientConfiguration());
        v1.setRegion(com.amazonaws.regions.RegionUtils.getRegion("ap-southeast-2"));
        assertEquals(me.arn(), v1.getCallerIdentity(new com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest()).getArn());
    }

    @Test
    public void s3ObjectsAreKept() throws Exception {
        S3Client s3 = S3Client.builder().region(Region.US_EAST_1).credentialsProvider(KEY).build();
        s3.putObject(b -> b.bucket("bucket-a").key("dir/a b.txt").contentType("text/plain").metadata(Map.of("owner", "me")).tagging("env=test"),
                RequestBody.fromString("hello world"));
        assertEquals("world", s3.getObjectAsBytes(b -> b.bucket("bucket-a").key("dir/a b.txt").range("bytes=6-")).asUtf8String());
        s3.copyObject(b -> b.sourceBucket("bucket-a").sourceKey("dir/a b.txt").destinationBucket("bucket-b").destinationKey("copy"));
        GetObjectResponse copy = s3.getObjectAsBytes(b -> b.bucket("bucket-b").key("copy")).response();
        assertEquals("me", copy.metadata().get("owner"));
        assertEquals("text/plain", copy.contentType());
        assertEquals(List.of(Tag.builder().key("env").value("test").build()), s3.getObjectTagging(b -> b.bucket("bucket-b").key("copy")).tagSet());
        s3.putObject(b -> b.bucket("bucket-a").key("dir/sub/c"), RequestBody.fromString("c"));
        s3.putObject(b -> b.bucket("bucket-a").key("e"), RequestBody.fromString("e"));
        ListObjectsV2Response list = s3.listObjectsV2(b -> b.bucket("bucket-a").prefix("dir/").delimiter("/"));
        assertEquals(List.of("dir/a b.txt"), list.contents().stream().map(S3Object::key).collect(Collectors.toList()));
        assertEquals("dir/sub/", list.commonPrefixes().get(0).prefix());
        assertEquals(3, s3.listObjectsV2Paginator(b -> b.bucket("bucket-a").maxKeys(1)).contents().stream().count());
        s3.deleteObjects(b -> b.bucket("bucket-a").delete(d -> d.objects(ObjectIdentifier.builder().key("e").build())));
        assertThrows(NoSuchKeyException.class, () -> s3.headObject(b -> b.bucket("bucket-a").key("e")));
        assertTrue(s3.listBuckets().buckets().stream().anyMatch(b -> b.name().equals("bucket-b")));
    }

    @Test
    public void crtTransferManagerMovesMultipartFiles() throws Exception {
        byte[] data = new byte[9 * 1024 * 1024 + 123];
        new Random(1).nextBytes(data);
        Path dir = Files.createTempDirectory("aws-standin-test");
        Path upload = Files.write(dir.resolve("up.bin"), data);
        S3AsyncClient crt = S3AsyncClient.crtBuilder().region(Region.US_EAST_1).credentialsProvider(KEY).build();
        try (S3TransferManager tm = S3TransferManager.builder().s3Client(crt).build()) {
            tm.uploadFile(b -> b.source(upload).putObjectRequest(p -> p.bucket("bucket-c").key("f.bin"))).completionFuture().join();
            tm.copy(b -> b.copyObjectRequest(c -> c.sourceBucket("bucket-c").sourceKey("f.bin").destinationBucket("bucket-c").destinationKey("g.bin"))).completionFuture().join();
            tm.downloadFile(b -> b.destination(dir.resolve("down.bin")).getObjectRequest(g -> g.bucket("bucket-c").key("g.bin"))).completionFuture().join();
        }
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("down.bin")));
        Files.delete(upload);
        Files.delete(dir.resolve("down.bin"));
    }
}
