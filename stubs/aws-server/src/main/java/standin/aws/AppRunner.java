// Stand-in for AWS App Runner (awsJson 1.0): a service of the caller's account and region is known from its
// first request on (created RUNNING); its operations succeed at once and are listed newest first.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppRunner extends JsonService {

    private final Map<String, JsonObject> services = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> operations = new ConcurrentHashMap<>();

    public AppRunner() {
        super("1.0");
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) {
        String serviceArn = in.has("ServiceArn") ? in.get("ServiceArn").getAsString() : "";
        String[] arn = serviceArn.split(":", 6);
        String[] path = arn.length == 6 ? arn[5].split("/") : new String[0];
        if (path.length != 3 || !path[0].equals("service") || !arn[2].equals("apprunner")
                || !arn[3].equals(request.region) || !arn[4].equals(AwsServer.sts().identity(request).account())) {
            throw new AwsException(400, "ResourceNotFoundException", "Resource doesn't exist: " + serviceArn);
        }
        JsonObject service = services.computeIfAbsent(serviceArn, k -> {
            JsonObject created = new JsonObject();
            created.addProperty("ServiceArn", serviceArn);
            created.addProperty("ServiceName", path[1]);
            created.addProperty("ServiceId", path[2]);
            created.addProperty("Status", "RUNNING");
            operations.put(serviceArn, new ArrayList<>());
            operate(serviceArn, "CREATE_SERVICE");
            return created;
        });
        JsonObject out = new JsonObject();
        switch (operation) {
            case "StartDeployment":
                out.addProperty("OperationId", operate(serviceArn, "START_DEPLOYMENT"));
                return out;
            case "PauseService":
            case "ResumeService": {
                String status = operation.equals("PauseService") ? "PAUSED" : "RUNNING";
                if (!status.equals(service.get("Status").getAsString())) {
                    service.addProperty("Status", status);
                    out.addProperty("OperationId", operate(serviceArn, operation.equals("PauseService")
                            ? "PAUSE_SERVICE" : "RESUME_SERVICE"));
                }
                out.add("Service", service);
                return out;
            }
            case "ListOperations": {
                List<JsonObject> listed = operations.get(serviceArn);
                int from = in.has("NextToken") ? Integer.parseInt(in.get("NextToken").getAsString()) : 0;
                int to = Math.min(listed.size(), from + (in.has("MaxResults") ? in.get("MaxResults").getAsInt() : 20));
                JsonArray summaries = new JsonArray();
                listed.subList(from, to).forEach(summaries::add);
                out.add("OperationSummaryList", summaries);
                if (to < listed.size()) {
                    out.addProperty("NextToken", String.valueOf(to));
                }
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    /** Records a finished operation on the service (first in its list) and returns its id. */
    private String operate(String serviceArn, String type) {
        JsonObject summary = new JsonObject();
        summary.addProperty("Id", UUID.randomUUID().toString().replace("-", ""));
        summary.addProperty("Type", type);
        summary.addProperty("Status", "SUCCEEDED");
        summary.addProperty("TargetArn", serviceArn);
        summary.addProperty("StartedAt", Ecs.now());
        summary.addProperty("EndedAt", Ecs.now());
        summary.addProperty("UpdatedAt", Ecs.now());
        operations.get(serviceArn).add(0, summary);
        return summary.get("Id").getAsString();
    }
}
