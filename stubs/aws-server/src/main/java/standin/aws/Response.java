// Stand-in for AWS: an HTTP answer (status, headers, body; a null body sends none).
package standin.aws;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Response {

    final int status;
    final Map<String, String> headers = new LinkedHashMap<>();
    final byte[] body;

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.body = body;
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
    }

    public static Response xml(int status, String xml) {
        return new Response(status, "text/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    public Response header(String name, Object value) {
        if (value != null) {
            headers.put(name, value.toString());
        }
        return this;
    }
}
