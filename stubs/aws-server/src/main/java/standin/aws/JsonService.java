// Stand-in for AWS: base of the services of the awsJson protocols (X-Amz-Target operation, JSON in and out).
package standin.aws;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public abstract class JsonService implements Service {

    private final String contentType;

    /** @param jsonVersion "1.0" or "1.1", as the service's SDK model declares */
    protected JsonService(String jsonVersion) {
        this.contentType = "application/x-amz-json-" + jsonVersion;
    }

    protected abstract JsonObject call(String operation, JsonObject input, Request request) throws Exception;

    @Override
    public Response handle(Request request) throws Exception {
        String target = request.header("X-Amz-Target");
        String operation = target.substring(target.indexOf('.') + 1);
        String body = new String(request.body, StandardCharsets.UTF_8);
        JsonObject input = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject output;
        try {
            output = call(operation, input, request);
        } catch (AwsException e) {
            output = new JsonObject();
            output.addProperty("__type", e.code);
            output.addProperty("message", e.getMessage());
            return new Response(e.status, contentType, output.toString().getBytes(StandardCharsets.UTF_8))
                    .header("x-amzn-ErrorType", e.code);
        }
        return new Response(200, contentType, output.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static AwsException unknown(String operation) {
        return new AwsException(400, "UnknownOperationException", "The stand-in does not serve the operation " + operation);
    }
}
