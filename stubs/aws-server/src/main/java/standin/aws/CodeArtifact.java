// Stand-in for AWS CodeArtifact (restJson): GetAuthorizationToken gives a fresh token for a domain of the
// domain owner (the caller's account unless named), valid for the duration asked (12 hours when none, one hour for 0).
package standin.aws;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

public class CodeArtifact implements Service {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Response handle(Request request) {
        if (!(request.method + " " + request.path).equals("POST /v1/authorization-token")) {
            return error(404, "ResourceNotFoundException", "The stand-in does not serve " + request.method + " " + request.path);
        }
        String domain = request.query.getOrDefault("domain", "");
        String owner = request.query.getOrDefault("domain-owner", AwsServer.sts().identity(request).account());
        long seconds = Long.parseLong(request.query.getOrDefault("duration", "43200"));
        if (!domain.matches("[a-z][a-z0-9\\-]{0,48}[a-z0-9]") || !owner.matches("[0-9]{12}")
                || seconds != 0 && (seconds < 900 || seconds > 43200)) {
            return error(400, "ValidationException", "Invalid domain, domain-owner or duration: " + request.query);
        }
        JsonObject out = new JsonObject();
        byte[] token = new byte[96];
        RANDOM.nextBytes(token);
        out.addProperty("authorizationToken", "eyJ" + Base64.getUrlEncoder().withoutPadding().encodeToString(token));
        out.addProperty("expiration", Instant.now().plusSeconds(seconds == 0 ? 3600 : seconds).getEpochSecond());
        return new Response(200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response error(int status, String code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return new Response(status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8))
                .header("x-amzn-ErrorType", code);
    }
}
