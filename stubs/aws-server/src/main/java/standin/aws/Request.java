// Stand-in for AWS: one request, with the service, region and access key of its SigV4 credential scope.
package standin.aws;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {

    private static final Pattern SCOPE = Pattern.compile("([^/=,\\s]+)/\\d{8}/([^/]+)/([^/]+)/aws4_request");

    public final String id = UUID.randomUUID().toString();
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final byte[] body;
    public final String accessKey;
    public final String region;
    public final String service;
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"));
        query = parse(exchange.getRequestURI().getRawQuery());
        body = exchange.getRequestBody().readAllBytes();
        String authorization = header("Authorization");
        Matcher scope = SCOPE.matcher(authorization != null ? authorization : query.getOrDefault("X-Amz-Credential", ""));
        boolean signed = scope.find();
        accessKey = signed ? scope.group(1) : "anonymous";
        region = signed ? scope.group(2) : "us-east-1";
        service = signed ? scope.group(3) : params().containsKey("Action") ? "sts" : "s3";
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public Map<String, String> headers() {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        return headers;
    }

    /** Every value of a query parameter that the request repeats (name=a&name=b). */
    public List<String> queryValues(String name) {
        List<String> values = new ArrayList<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (decode(pair.split("=", 2)[0]).equals(name)) {
                values.add(pair.contains("=") ? decode(pair.split("=", 2)[1]) : "");
            }
        }
        return values;
    }

    /** Query string and form-encoded body parameters, as the query protocol sends them. */
    public Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>(query);
        String contentType = header("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        return params;
    }

    public String partition() {
        return region.startsWith("cn-") ? "aws-cn" : region.startsWith("us-gov-") ? "aws-us-gov" : "aws";
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
