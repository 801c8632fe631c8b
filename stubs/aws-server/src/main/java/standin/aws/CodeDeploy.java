// Stand-in for AWS CodeDeploy (awsJson 1.1): applications, deployment groups, revisions and deployments kept
// for the run. A deployment runs until it is first looked at (GetDeployment), then it has succeeded.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CodeDeploy extends JsonService {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> FINAL = List.of("Succeeded", "Failed", "Stopped");

    static final class App {
        final String id = UUID.randomUUID().toString();
        final Instant created = Instant.now();
        final Map<String, Group> groups = new LinkedHashMap<>();
        final JsonArray revisions = new JsonArray();
        String name;
    }

    static final class Group {
        final String id = UUID.randomUUID().toString();
        String configName;
        String serviceRoleArn;
    }

    static final class Deployment {
        final String id = "d-" + random();
        final Instant created = Instant.now();
        App app;
        String groupName;
        String configName;
        String description;
        String status = "Created";
        Instant completed;
    }

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();

    public CodeDeploy() {
        super("1.1");
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) {
        JsonObject out = new JsonObject();
        String name = string(in, "applicationName");
        switch (operation) {
            case "CreateApplication": {
                if (apps.containsKey(name)) {
                    throw new AwsException(400, "ApplicationAlreadyExistsException", "The application " + name + " already exists.");
                }
                App app = new App();
                app.name = name;
                apps.put(name, app);
                out.addProperty("applicationId", app.id);
                return out;
            }
            case "GetApplication": {
                App app = app(name);
                JsonObject info = new JsonObject();
                info.addProperty("applicationId", app.id);
                info.addProperty("applicationName", app.name);
                info.addProperty("createTime", seconds(app.created));
                info.addProperty("linkedToGitHub", false);
                info.addProperty("computePlatform", "Server");
                out.add("application", info);
                return out;
            }
            case "UpdateApplication": {
                App app = app(name);
                String newName = string(in, "newApplicationName");
                if (newName != null && !newName.equals(name)) {
                    if (apps.containsKey(newName)) {
                        throw new AwsException(400, "ApplicationAlreadyExistsException", "The application " + newName + " already exists.");
                    }
                    apps.remove(name);
                    app.name = newName;
                    apps.put(newName, app);
                }
                return out;
            }
            case "DeleteApplication":
                apps.remove(name);
                return out;
            case "RegisterApplicationRevision":
                app(name).revisions.add(in.get("revision"));
                return out;
            case "CreateDeploymentGroup": {
                App app = app(name);
                String groupName = string(in, "deploymentGroupName");
                if (app.groups.containsKey(groupName)) {
                    throw new AwsException(400, "DeploymentGroupAlreadyExistsException", "The deployment group " + groupName + " already exists.");
                }
                if (string(in, "serviceRoleArn") == null) {
                    throw new AwsException(400, "RoleRequiredException", "The service role ARN is required.");
                }
                Group group = new Group();
                group.configName = in.has("deploymentConfigName") ? string(in, "deploymentConfigName") : "CodeDeployDefault.OneAtATime";
                group.serviceRoleArn = string(in, "serviceRoleArn");
                app.groups.put(groupName, group);
                out.addProperty("deploymentGroupId", group.id);
                return out;
            }
            case "GetDeploymentGroup": {
                String groupName = string(in, "deploymentGroupName");
                Group group = group(app(name), groupName);
                JsonObject info = new JsonObject();
                info.addProperty("applicationName", name);
                info.addProperty("deploymentGroupId", group.id);
                info.addProperty("deploymentGroupName", groupName);
                info.addProperty("deploymentConfigName", group.configName);
                info.addProperty("serviceRoleArn", group.serviceRoleArn);
                out.add("deploymentGroupInfo", info);
                return out;
            }
            case "UpdateDeploymentGroup": {
                App app = app(name);
                String current = string(in, "currentDeploymentGroupName");
                Group group = group(app, current);
                String newName = string(in, "newDeploymentGroupName");
                if (newName != null && !newName.equals(current)) {
                    if (app.groups.containsKey(newName)) {
                        throw new AwsException(400, "DeploymentGroupAlreadyExistsException", "The deployment group " + newName + " already exists.");
                    }
                    app.groups.put(newName, app.groups.remove(current));
                }
                if (in.has("deploymentConfigName")) {
                    group.configName = string(in, "deploymentConfigName");
                }
                if (in.has("serviceRoleArn")) {
                    group.serviceRoleArn = string(in, "serviceRoleArn");
                }
                out.add("hooksNotCleanedUp", new JsonArray());
                return out;
            }
            case "DeleteDeploymentGroup":
                app(name).groups.remove(string(in, "deploymentGroupName"));
                out.add("hooksNotCleanedUp", new JsonArray());
                return out;
            case "CreateDeployment": {
                Deployment deployment = new Deployment();
                deployment.app = app(name);
                deployment.groupName = string(in, "deploymentGroupName");
                if (deployment.groupName == null) {
                    throw new AwsException(400, "DeploymentGroupNameRequiredException", "The deployment group name is required.");
                }
                Group group = group(deployment.app, deployment.groupName);
                deployment.configName = in.has("deploymentConfigName") ? string(in, "deploymentConfigName") : group.configName;
                deployment.description = string(in, "description");
                deployments.put(deployment.id, deployment);
                out.addProperty("deploymentId", deployment.id);
                return out;
            }
            case "GetDeployment": {
                Deployment d = deployment(string(in, "deploymentId"));
                if (!FINAL.contains(d.status)) {
                    d.status = "Succeeded";
                    d.completed = Instant.now();
                }
                JsonObject info = new JsonObject();
                info.addProperty("applicationName", d.app.name);
                info.addProperty("deploymentGroupName", d.groupName);
                info.addProperty("deploymentConfigName", d.configName);
                info.addProperty("deploymentId", d.id);
                info.addProperty("status", d.status);
                info.addProperty("description", d.description);
                info.addProperty("creator", "user");
                info.addProperty("createTime", seconds(d.created));
                info.addProperty("startTime", seconds(d.created));
                info.addProperty("completeTime", seconds(d.completed));
                out.add("deploymentInfo", info);
                return out;
            }
            case "StopDeployment": {
                Deployment d = deployment(string(in, "deploymentId"));
                if (FINAL.contains(d.status)) {
                    throw new AwsException(400, "DeploymentAlreadyCompletedException", "The deployment " + d.id + " has already completed.");
                }
                d.status = "Stopped";
                d.completed = Instant.now();
                out.addProperty("status", "Pending");
                out.addProperty("statusMessage", "Deployment of " + d.id + " is being stopped.");
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    private App app(String name) {
        App app = name == null ? null : apps.get(name);
        if (app == null) {
            throw new AwsException(400, "ApplicationDoesNotExistException", "No application found for name: " + name);
        }
        return app;
    }

    private static Group group(App app, String name) {
        Group group = name == null ? null : app.groups.get(name);
        if (group == null) {
            throw new AwsException(400, "DeploymentGroupDoesNotExistException", "No Deployment Group found for name: " + name);
        }
        return group;
    }

    private Deployment deployment(String id) {
        Deployment deployment = id == null ? null : deployments.get(id);
        if (deployment == null) {
            throw new AwsException(400, "DeploymentDoesNotExistException", "The deployment " + id + " could not be found.");
        }
        return deployment;
    }

    private static String string(JsonObject in, String member) {
        JsonElement value = in.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Double seconds(Instant instant) {
        return instant == null ? null : instant.toEpochMilli() / 1000.0;
    }

    private static String random() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            s.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(36)));
        }
        return s.toString();
    }
}
