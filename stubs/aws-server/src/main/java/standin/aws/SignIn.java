// Stand-in for the AWS sign-in federation endpoint (https://signin.aws.amazon.com/federation, and the GovCloud and
// China ones): getSigninToken turns temporary credentials into a sign-in token. It listens with HTTPS on 127.0.0.1 at
// -Daws.standin.signinPort (443, as the sign-in URLs name no port) once per JVM; the JVM reaches it through
// -Djdk.net.hosts.file (the sign-in hosts at 127.0.0.1) and trusts it through -Djavax.net.ssl.trustStore, the file in
// which the stand-in keeps its sign-in certificate (made there when missing).
package standin.aws;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignIn implements Service {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer listener;
    private static volatile SignIn current;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public SignIn() {
        current = this;
        try {
            listen();
        } catch (Exception e) {
            Logger.getLogger("standin.aws").log(Level.WARNING, "AWS stand-in: no sign-in endpoint on this JVM", e);
        }
    }

    @Override
    public Response handle(Request request) {
        Map<String, String> params = request.params();
        if (!request.path.equals("/federation") || !"getSigninToken".equals(params.get("Action"))
                || !"json".equals(params.get("SessionType")) || !params.containsKey("Session")) {
            return new Response(400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject session = JsonParser.parseString(params.get("Session")).getAsJsonObject();
        String accessKey = session.has("sessionId") ? session.get("sessionId").getAsString() : "";
        if (!accessKey.startsWith("ASIA") || !session.has("sessionKey") || !session.has("sessionToken")) {
            return new Response(400, "text/plain", "Invalid session: temporary credentials are needed"
                    .getBytes(StandardCharsets.UTF_8));
        }
        byte[] token = new byte[192];
        RANDOM.nextBytes(token);
        String signinToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        tokens.put(signinToken, accessKey);
        JsonObject out = new JsonObject();
        out.addProperty("SigninToken", signinToken);
        return new Response(200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void listen() throws Exception {
        Integer port = Integer.getInteger("aws.standin.signinPort");
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (listener != null || port == null || store == null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        if (!Files.exists(Path.of(store))) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "aws-standin-signin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=signin.aws.amazon.com", "-ext", "san=dns:signin.aws.amazon.com,"
                    + "dns:signin.amazonaws-us-gov.com,dns:signin.amazonaws.cn", "-storetype", "PKCS12",
                    "-keystore", store, "-storepass", new String(password)).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        listener = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        listener.setHttpsConfigurator(new HttpsConfigurator(context));
        listener.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "aws-standin-signin");
            thread.setDaemon(true);
            return thread;
        }));
        listener.createContext("/", exchange -> {
            try (exchange) {
                Response response = current.handle(new Request(exchange));
                response.headers.forEach(exchange.getResponseHeaders()::set);
                exchange.sendResponseHeaders(response.status, response.body.length);
                exchange.getResponseBody().write(response.body);
            }
        });
        listener.start();
    }
}
