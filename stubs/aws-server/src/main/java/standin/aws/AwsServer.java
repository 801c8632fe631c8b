// Stand-in for AWS: one local server on 127.0.0.1 that tells service and operation from each request
// and hands it to the service's class. Plain HTTP for SDK v2 (aws.endpointUrl), HTTPS for SDK v1.
package standin.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AwsServer {

    private static final Logger LOG = Logger.getLogger("standin.aws");
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private static SSLContext sslContext;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static Map<String, Service> services;

    private AwsServer() {
    }

    /** Starts the stand-in on -Daws.standin.port (default 4566) and prints the settings that send the SDKs to it. */
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("aws.standin.port", 4566));
        System.out.println("AWS stand-in listening on " + endpoint() + " (HTTPS for SDK v1 on port " + httpsPort() + ")");
        sdkSettings().forEach((name, value) -> System.out.println("-D" + name + "=" + value));
    }

    /**
     * Starts a fresh run (nothing created yet) on the port, 0 picking a free one; the HTTPS listener takes
     * -Daws.standin.httpsPort, else the next port (a free one when port is 0). Returns the HTTP port.
     */
    public static synchronized int start(int port) throws Exception {
        services = new ConcurrentHashMap<>();
        services.put("sts", new Sts());
        services.put("s3", new S3());
        services.put("ecr", new Ecr());
        services.put("codeartifact", new CodeArtifact());
        services.put("signin", new SignIn());
        services.put("imds", new Imds());
        services.put("ec2", new Ec2());
        services.put("cloudformation", new CloudFormation((Ec2) services.get("ec2")));
        services.put("lambda", new Lambda((S3) services.get("s3")));
        services.put("states", new StepFunctions());
        services.put("ssm", new Ssm());
        services.put("elasticbeanstalk", new ElasticBeanstalk());
        services.put("codedeploy", new CodeDeploy());
        services.put("opsworks", new OpsWorks());
        services.put("ecs", new Ecs());
        services.put("apprunner", new AppRunner());
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(localhost, port), 0);
        https = HttpsServer.create(new InetSocketAddress(localhost,
                Integer.getInteger("aws.standin.httpsPort", port == 0 ? 0 : port + 1)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool();
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", AwsServer::handle);
            server.setExecutor(executor);
            server.start();
        }
        return port();
    }

    public static synchronized void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public static int port() {
        return http.getAddress().getPort();
    }

    public static int httpsPort() {
        return https.getAddress().getPort();
    }

    public static String endpoint() {
        return "http://127.0.0.1:" + port();
    }

    public static Sts sts() {
        return (Sts) services.get("sts");
    }

    /**
     * System properties that send SDK v2 (aws.endpointUrl) and SDK v1 (regions file, stand-in certificate
     * accepted) to the running stand-in, their instance metadata endpoint too. SDK v1 reads its regions file once per JVM.
     */
    public static Map<String, String> sdkSettings() throws Exception {
        Path regions = Files.createTempFile("aws-standin-regions", ".xml");
        regions.toFile().deleteOnExit();
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("aws.endpointUrl", endpoint());
        settings.put("aws.endpointUrlSfn", "http://localhost:" + port());
        settings.put("aws.ec2MetadataServiceEndpoint", endpoint());
        settings.put("com.amazonaws.sdk.ec2MetadataServiceEndpointOverride", endpoint());
        settings.put("com.amazonaws.regions.RegionUtils.fileOverride",
                RegionsOverride.write(regions, "127.0.0.1:" + httpsPort()).toString());
        settings.put("com.amazonaws.sdk.disableCertChecking", "true");
        return settings;
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            Request request = new Request(exchange);
            String name = request.path.startsWith("/latest/") ? "imds" : request.service;
            Service service = services.get(name);
            Response response;
            try {
                response = service != null ? service.handle(request) : new Response(501, "text/plain",
                        ("The AWS stand-in does not serve " + name).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "AWS stand-in failed on " + request.method + " " + exchange.getRequestURI(), e);
                response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            String operation = request.header("X-Amz-Target") != null ? request.header("X-Amz-Target")
                    : request.params().getOrDefault("Action", request.method + " " + exchange.getRequestURI());
            LOG.info(name + " " + operation + " " + response.status);
            exchange.getResponseHeaders().set("x-amz-request-id", request.id);
            exchange.getResponseHeaders().set("x-amzn-RequestId", request.id);
            response.headers.forEach(exchange.getResponseHeaders()::set);
            boolean body = response.body != null && response.body.length > 0 && !request.method.equals("HEAD");
            exchange.sendResponseHeaders(response.status, body ? response.body.length : -1);
            if (body) {
                exchange.getResponseBody().write(response.body);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "AWS stand-in could not answer " + exchange.getRequestURI(), e);
        }
    }

    /** A self-signed certificate for 127.0.0.1, made once per JVM with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            Path store = Files.createTempDirectory("aws-standin").resolve("standin.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "aws-standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            Files.delete(store);
            Files.delete(store.getParent());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), null, null);
        }
        return sslContext;
    }
}
