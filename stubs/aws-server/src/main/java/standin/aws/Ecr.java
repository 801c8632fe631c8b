// Stand-in for Amazon ECR (awsJson 1.1): GetAuthorizationToken gives a 12-hour docker login ("AWS" and a fresh
// password) for each registry named, or for the caller's own registry when none is named.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

public class Ecr extends JsonService {

    private static final SecureRandom RANDOM = new SecureRandom();

    public Ecr() {
        super("1.1");
    }

    @Override
    protected JsonObject call(String operation, JsonObject in, Request request) {
        if (!operation.equals("GetAuthorizationToken")) {
            throw unknown(operation);
        }
        JsonArray registryIds = in.has("registryIds") ? in.getAsJsonArray("registryIds") : new JsonArray();
        if (registryIds.isEmpty()) {
            registryIds.add(AwsServer.sts().identity(request).account());
        }
        JsonArray data = new JsonArray();
        for (JsonElement registryId : registryIds) {
            if (!registryId.getAsString().matches("[0-9]{12}")) {
                throw new AwsException(400, "InvalidParameterException", "Invalid parameter at 'registryIds' failed to"
                        + " satisfy constraint: 'Member must satisfy regular expression pattern: [0-9]{12}'");
            }
            byte[] password = new byte[128];
            RANDOM.nextBytes(password);
            JsonObject authorization = new JsonObject();
            authorization.addProperty("authorizationToken", Base64.getEncoder().encodeToString(
                    ("AWS:" + Base64.getEncoder().encodeToString(password)).getBytes(StandardCharsets.UTF_8)));
            authorization.addProperty("expiresAt", Instant.now().plusSeconds(43200).getEpochSecond());
            authorization.addProperty("proxyEndpoint", "https://" + registryId.getAsString() + ".dkr.ecr." + request.region
                    + (request.partition().equals("aws-cn") ? ".amazonaws.com.cn" : ".amazonaws.com"));
            data.add(authorization);
        }
        JsonObject out = new JsonObject();
        out.add("authorizationData", data);
        return out;
    }
}
