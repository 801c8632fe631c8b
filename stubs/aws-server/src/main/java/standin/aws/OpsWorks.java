// Stand-in for AWS OpsWorks Stacks (awsJson 1.1): apps and deployments kept for the run. A deployment runs
// until it is first looked at (DescribeDeployments), then it has succeeded.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OpsWorks extends JsonService {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    private final Map<String, JsonObject> apps = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> deployments = new ConcurrentHashMap<>();

    public OpsWorks() {
        super("1.1");
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) {
        JsonObject out = new JsonObject();
        switch (operation) {
            case "CreateApp": {
                JsonObject app = in.deepCopy();
                String id = UUID.randomUUID().toString();
                app.addProperty("AppId", id);
                app.addProperty("CreatedAt", TIME.format(Instant.now()));
                if (!app.has("Shortname")) {
                    app.addProperty("Shortname", in.get("Name").getAsString().toLowerCase().replaceAll("[^a-z0-9]+", "_"));
                }
                app.addProperty("EnableSsl", app.has("EnableSsl") && app.get("EnableSsl").getAsBoolean());
                for (String member : new String[] {"AppSource", "SslConfiguration", "Attributes"}) {
                    if (!app.has(member)) {
                        app.add(member, new JsonObject());
                    }
                }
                apps.put(id, app);
                out.addProperty("AppId", id);
                return out;
            }
            case "UpdateApp": {
                JsonObject app = find(apps, "app", in.get("AppId"));
                in.entrySet().forEach(member -> app.add(member.getKey(), member.getValue()));
                return out;
            }
            case "DeleteApp":
                apps.remove(find(apps, "app", in.get("AppId")).get("AppId").getAsString());
                return out;
            case "DescribeApps": {
                JsonArray found = new JsonArray();
                for (JsonElement id : in.has("AppIds") ? in.getAsJsonArray("AppIds") : ids(apps, in.get("StackId"))) {
                    JsonObject app = find(apps, "app", id).deepCopy();
                    if (app.has("Environment")) {
                        for (JsonElement variable : app.getAsJsonArray("Environment")) {
                            JsonObject v = variable.getAsJsonObject();
                            if (v.has("Secure") && v.get("Secure").getAsBoolean()) {
                                v.addProperty("Value", "*****FILTERED*****");
                            }
                        }
                    }
                    found.add(app);
                }
                out.add("Apps", found);
                return out;
            }
            case "CreateDeployment": {
                if (in.has("AppId")) {
                    find(apps, "app", in.get("AppId"));
                }
                JsonObject deployment = in.deepCopy();
                String id = UUID.randomUUID().toString();
                deployment.addProperty("DeploymentId", id);
                deployment.addProperty("CreatedAt", TIME.format(Instant.now()));
                deployment.addProperty("IamUserArn", AwsServer.sts().identity(request).arn());
                deployment.addProperty("Status", "running");
                if (!deployment.has("InstanceIds")) {
                    deployment.add("InstanceIds", new JsonArray());
                }
                deployments.put(id, deployment);
                out.addProperty("DeploymentId", id);
                return out;
            }
            case "DescribeDeployments": {
                JsonArray found = new JsonArray();
                for (JsonElement id : in.has("DeploymentIds") ? in.getAsJsonArray("DeploymentIds") : ids(deployments, in.get("StackId"))) {
                    JsonObject deployment = find(deployments, "deployment", id);
                    if (deployment.get("Status").getAsString().equals("running")) {
                        Instant created = Instant.from(TIME.parse(deployment.get("CreatedAt").getAsString()));
                        Instant completed = Instant.now();
                        deployment.addProperty("Status", "successful");
                        deployment.addProperty("CompletedAt", TIME.format(completed));
                        deployment.addProperty("Duration", Duration.between(created, completed).toSeconds());
                    }
                    found.add(deployment);
                }
                out.add("Deployments", found);
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    private static JsonObject find(Map<String, JsonObject> records, String kind, JsonElement id) {
        JsonObject record = id == null ? null : records.get(id.getAsString());
        if (record == null) {
            throw new AwsException(400, "ResourceNotFoundException", "Unable to find " + kind + " with ID " + (id == null ? null : id.getAsString()));
        }
        return record;
    }

    private static JsonArray ids(Map<String, JsonObject> records, JsonElement stackId) {
        JsonArray ids = new JsonArray();
        records.forEach((id, record) -> {
            if (stackId == null || stackId.equals(record.get("StackId"))) {
                ids.add(id);
            }
        });
        return ids;
    }
}
