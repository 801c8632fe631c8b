// Stand-in for AWS: the EC2 instance metadata service (IMDSv2 tokens) of the one instance a Bamboo agent runs on,
// with an instance profile role whose temporary credentials it hands out.
package standin.aws;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Imds implements Service {

    private static final String CREDENTIALS = "/latest/meta-data/iam/security-credentials/";

    private final String instanceId = "i-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);
    private final String role = "bamboo-agent";
    private final String region = "us-east-1";
    private final String partition = "aws";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public Response handle(Request r) {
        if (r.method.equals("PUT") && r.path.equals("/latest/api/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return text(token).header("x-aws-ec2-metadata-token-ttl-seconds", r.header("x-aws-ec2-metadata-token-ttl-seconds"));
        }
        String token = r.header("x-aws-ec2-metadata-token");
        if (token != null && !tokens.contains(token)) {
            return new Response(401, null, null);
        }
        if (r.path.equals("/latest/meta-data/instance-id")) {
            return text(instanceId);
        }
        if (r.path.equals("/latest/meta-data/services/partition")) {
            return text(partition);
        }
        if (r.path.equals(CREDENTIALS)) {
            return text(role);
        }
        if (r.path.equals(CREDENTIALS + role)) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("Code", "Success");
            credentials.addProperty("Type", "AWS-HMAC");
            credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            credentials.addProperty("SecretAccessKey", UUID.randomUUID().toString() + UUID.randomUUID());
            credentials.addProperty("Token", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", Instant.now().plus(6, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
            return new Response(200, "application/json", credentials.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (r.path.equals("/latest/dynamic/instance-identity/document")) {
            JsonObject document = new JsonObject();
            document.addProperty("instanceId", instanceId);
            document.addProperty("region", region);
            return new Response(200, "application/json", document.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Response(404, null, null);
    }

    private static Response text(String value) {
        return new Response(200, "text/plain", value.getBytes(StandardCharsets.UTF_8));
    }
}
