// Stand-in for AWS STS: caller identities derived from access keys, fresh temporary credentials.
package standin.aws;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.aws.Xml.el;

public class Sts extends QueryService {

    public record Identity(String account, String arn, String userId) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final Map<String, Identity> issued = new ConcurrentHashMap<>();

    public Sts() {
        super("https://sts.amazonaws.com/doc/2011-06-15/");
    }

    /** The identity of an access key: the one its credentials were issued for, else an IAM user stable per key. */
    public Identity identity(Request request) {
        Identity identity = issued.get(request.accessKey);
        if (identity != null) {
            return identity;
        }
        String account = String.format("%012d", Math.floorMod(hash(request.accessKey), 1_000_000_000_000L));
        return new Identity(account, "arn:" + request.partition() + ":iam::" + account + ":user/" + request.accessKey,
                "AIDA" + id(request.accessKey));
    }

    @Override
    protected String call(String action, Map<String, String> params, Request request) {
        Identity caller = identity(request);
        switch (action) {
            case "GetCallerIdentity":
                return el("Arn", caller.arn()) + el("UserId", caller.userId()) + el("Account", caller.account());
            case "AssumeRoleWithWebIdentity":
            case "AssumeRole": {
                String[] arn = params.get("RoleArn").split(":", 6);
                String session = params.get("RoleSessionName");
                Identity role = new Identity(arn[4], "arn:" + arn[1] + ":sts::" + arn[4] + ":assumed-role/"
                        + arn[5].substring(arn[5].lastIndexOf('/') + 1) + "/" + session,
                        "AROA" + id(params.get("RoleArn")) + ":" + session);
                return credentials(role, params, 3600) + "<AssumedRoleUser>" + el("AssumedRoleId", role.userId())
                        + el("Arn", role.arn()) + "</AssumedRoleUser>";
            }
            case "GetFederationToken": {
                String name = params.get("Name");
                Identity user = new Identity(caller.account(), "arn:" + request.partition() + ":sts::" + caller.account()
                        + ":federated-user/" + name, caller.account() + ":" + name);
                return credentials(user, params, 43200) + "<FederatedUser>" + el("FederatedUserId", user.userId())
                        + el("Arn", user.arn()) + "</FederatedUser>";
            }
            case "GetSessionToken":
                return credentials(caller, params, 43200);
            default:
                throw unknown(action);
        }
    }

    private String credentials(Identity identity, Map<String, String> params, int defaultSeconds) {
        String accessKey = "ASIA" + random(16, KEY_CHARS);
        issued.put(accessKey, identity);
        byte[] token = new byte[96];
        RANDOM.nextBytes(token);
        String seconds = params.get("DurationSeconds");
        Instant expiration = Instant.now().plusSeconds(seconds != null ? Integer.parseInt(seconds) : defaultSeconds)
                .truncatedTo(ChronoUnit.SECONDS);
        return "<Credentials>" + el("AccessKeyId", accessKey)
                + el("SecretAccessKey", random(40, KEY_CHARS + "abcdefghijklmnopqrstuvwxyz0189+/"))
                + el("SessionToken", Base64.getEncoder().encodeToString(token))
                + el("Expiration", expiration) + "</Credentials>";
    }

    private static long hash(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    private static String id(String s) {
        StringBuilder id = new StringBuilder();
        for (long h = hash(s), i = 0; i < 17; i++, h >>>= 3) {
            id.append(KEY_CHARS.charAt((int) (h & 31)));
        }
        return id.toString();
    }

    private static String random(int length, String chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }
}
