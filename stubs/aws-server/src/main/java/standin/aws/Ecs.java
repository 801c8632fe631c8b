// Stand-in for AWS ECS (awsJson 1.1): clusters, services, task definitions and tasks kept for the run;
// services reach their steady state and tasks their desired status at once.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class Ecs extends JsonService {

    private final Map<String, JsonObject> clusters = new LinkedHashMap<>();
    private final Map<String, JsonObject> services = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> taskDefinitions = new LinkedHashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();

    public Ecs() {
        super("1.1");
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) {
        String arn = "arn:" + request.partition() + ":ecs:" + request.region + ":"
                + AwsServer.sts().identity(request).account() + ":";
        JsonObject out = new JsonObject();
        switch (operation) {
            case "CreateCluster": {
                String name = str(in, "clusterName", "default");
                JsonObject cluster = clusters.get(arn + "cluster/" + name);
                if (cluster == null || !"ACTIVE".equals(str(cluster, "status", null))) {
                    cluster = new JsonObject();
                    cluster.addProperty("clusterArn", arn + "cluster/" + name);
                    cluster.addProperty("clusterName", name);
                    cluster.addProperty("status", "ACTIVE");
                    clusters.put(arn + "cluster/" + name, cluster);
                }
                out.add("cluster", counted(cluster));
                return out;
            }
            case "DeleteCluster": {
                JsonObject cluster = counted(cluster(arn, in));
                if (cluster.get("activeServicesCount").getAsInt() > 0) {
                    throw new AwsException(400, "ClusterContainsServicesException",
                            "The Cluster cannot be deleted while Services are active.");
                }
                if (cluster.get("runningTasksCount").getAsInt() + cluster.get("pendingTasksCount").getAsInt() > 0) {
                    throw new AwsException(400, "ClusterContainsTasksException",
                            "The Cluster cannot be deleted while Tasks are active.");
                }
                cluster.addProperty("status", "INACTIVE");
                out.add("cluster", cluster);
                return out;
            }
            case "CreateService": {
                JsonObject cluster = cluster(arn, in);
                String name = str(in, "serviceName", "");
                String serviceArn = arn + "service/" + str(cluster, "clusterName", null) + "/" + name;
                JsonObject existing = services.get(serviceArn);
                if (existing != null && !"INACTIVE".equals(str(existing, "status", null))) {
                    throw new AwsException(400, "InvalidParameterException", "Creation of service was not idempotent.");
                }
                JsonObject service = new JsonObject();
                service.addProperty("serviceArn", serviceArn);
                service.addProperty("serviceName", name);
                service.addProperty("clusterArn", str(cluster, "clusterArn", null));
                service.addProperty("status", "ACTIVE");
                service.addProperty("launchType", str(in, "launchType", "EC2"));
                copy(in, service, "platformVersion", "healthCheckGracePeriodSeconds");
                String role = str(in, "role", null);
                if (role != null) {
                    service.addProperty("roleArn", role.startsWith("arn:") ? role : arn.replaceFirst(":ecs:[^:]*:", ":iam::")
                            + "role/" + role);
                }
                service.addProperty("createdAt", now());
                service.add("events", new JsonArray());
                deploy(service, arn, in);
                services.put(serviceArn, service);
                out.add("service", service);
                return out;
            }
            case "UpdateService": {
                JsonObject service = service(arn, in, cluster(arn, in));
                if (!"ACTIVE".equals(str(service, "status", null))) {
                    throw new AwsException(400, "ServiceNotActiveException", "Service was not ACTIVE.");
                }
                copy(in, service, "platformVersion", "healthCheckGracePeriodSeconds");
                deploy(service, arn, in);
                out.add("service", service);
                return out;
            }
            case "DeleteService": {
                JsonObject service = service(arn, in, cluster(arn, in));
                if (service.get("desiredCount").getAsInt() > 0 && !(in.has("force") && in.get("force").getAsBoolean())) {
                    throw new AwsException(400, "InvalidParameterException",
                            "The service cannot be stopped while it is scaled above 0.");
                }
                service.addProperty("status", "INACTIVE");
                service.addProperty("runningCount", 0);
                service.add("deployments", new JsonArray());
                event(service, "(service " + str(service, "serviceName", null) + ") has been deleted.");
                out.add("service", service);
                return out;
            }
            case "DescribeServices": {
                JsonObject cluster = cluster(arn, in);
                JsonArray found = new JsonArray();
                JsonArray failures = new JsonArray();
                for (JsonElement id : in.getAsJsonArray("services")) {
                    String serviceArn = serviceArn(arn, cluster, id.getAsString());
                    JsonObject service = services.get(serviceArn);
                    if (service != null) {
                        found.add(service);
                    } else {
                        failures.add(failure(serviceArn, "MISSING"));
                    }
                }
                out.add("services", found);
                out.add("failures", failures);
                return out;
            }
            case "RegisterTaskDefinition": {
                String family = str(in, "family", "");
                if (!in.has("containerDefinitions") || in.getAsJsonArray("containerDefinitions").isEmpty()) {
                    throw new AwsException(400, "ClientException", "Container list cannot be empty.");
                }
                List<JsonObject> revisions = taskDefinitions.computeIfAbsent(arn + "task-definition/" + family,
                        k -> new ArrayList<>());
                JsonObject definition = in.deepCopy();
                definition.remove("tags");
                definition.addProperty("taskDefinitionArn", arn + "task-definition/" + family + ":" + (revisions.size() + 1));
                definition.addProperty("revision", revisions.size() + 1);
                definition.addProperty("status", "ACTIVE");
                definition.addProperty("networkMode", str(in, "networkMode", "bridge"));
                JsonArray compatibilities = new JsonArray();
                compatibilities.add("EC2");
                if (in.has("requiresCompatibilities") && in.get("requiresCompatibilities").toString().contains("\"FARGATE\"")) {
                    compatibilities.add("FARGATE");
                }
                definition.add("compatibilities", compatibilities);
                definition.addProperty("registeredAt", now());
                revisions.add(definition);
                out.add("taskDefinition", definition);
                return out;
            }
            case "DeregisterTaskDefinition": {
                String id = str(in, "taskDefinition", "");
                if (!id.startsWith("arn:") && !id.contains(":")) {
                    throw new AwsException(400, "ClientException", "Invalid revision number. Number: " + id);
                }
                JsonObject definition = taskDefinition(arn, id);
                definition.addProperty("status", "INACTIVE");
                definition.addProperty("deregisteredAt", now());
                out.add("taskDefinition", definition);
                return out;
            }
            case "RunTask":
            case "StartTask": {
                JsonObject cluster = cluster(arn, in);
                JsonObject definition = taskDefinition(arn, str(in, "taskDefinition", ""));
                if (!"ACTIVE".equals(str(definition, "status", null))) {
                    throw new AwsException(400, "ClientException", "TaskDefinition is inactive");
                }
                List<String> instances = new ArrayList<>();
                if (operation.equals("StartTask")) {
                    if (!in.has("containerInstances") || in.getAsJsonArray("containerInstances").isEmpty()) {
                        throw new AwsException(400, "InvalidParameterException", "Container instances cannot be empty.");
                    }
                    in.getAsJsonArray("containerInstances").forEach(i -> instances.add(i.getAsString().startsWith("arn:")
                            ? i.getAsString() : arn + "container-instance/" + str(cluster, "clusterName", null) + "/" + i.getAsString()));
                } else {
                    int count = in.has("count") ? in.get("count").getAsInt() : 1;
                    if (count < 1 || count > 10) {
                        throw new AwsException(400, "InvalidParameterException", "count must be between 1 and 10.");
                    }
                    for (int i = 0; i < count; i++) {
                        instances.add(null);
                    }
                }
                JsonArray started = new JsonArray();
                for (String instance : instances) {
                    JsonObject task = new JsonObject();
                    String taskArn = arn + "task/" + str(cluster, "clusterName", null) + "/"
                            + UUID.randomUUID().toString().replace("-", "");
                    task.addProperty("taskArn", taskArn);
                    task.addProperty("clusterArn", str(cluster, "clusterArn", null));
                    task.addProperty("taskDefinitionArn", str(definition, "taskDefinitionArn", null));
                    task.addProperty("containerInstanceArn", instance);
                    task.addProperty("launchType", instance != null ? "EC2" : str(in, "launchType", "EC2"));
                    copy(definition, task, "cpu", "memory");
                    copy(in, task, "startedBy", "platformVersion");
                    task.addProperty("group", str(in, "group", "family:" + str(definition, "family", null)));
                    task.addProperty("connectivity", "CONNECTED");
                    for (String at : List.of("createdAt", "connectivityAt", "pullStartedAt", "pullStoppedAt", "startedAt")) {
                        task.addProperty(at, now());
                    }
                    task.addProperty("desiredStatus", "RUNNING");
                    task.addProperty("lastStatus", "RUNNING");
                    task.addProperty("version", 1);
                    tasks.put(taskArn, task);
                    started.add(task);
                }
                out.add("tasks", started);
                out.add("failures", new JsonArray());
                return out;
            }
            case "StopTask": {
                JsonObject task = tasks.get(taskArn(arn, cluster(arn, in), str(in, "task", "")));
                if (task == null) {
                    throw new AwsException(400, "InvalidParameterException", "The referenced task was not found.");
                }
                if (!"STOPPED".equals(str(task, "lastStatus", null))) {
                    task.addProperty("desiredStatus", "STOPPED");
                    task.addProperty("lastStatus", "STOPPED");
                    task.addProperty("stopCode", "UserInitiated");
                    task.addProperty("stoppedReason", str(in, "reason", "Task stopped by user"));
                    for (String at : List.of("stoppingAt", "executionStoppedAt", "stoppedAt")) {
                        task.addProperty(at, now());
                    }
                    task.addProperty("version", task.get("version").getAsLong() + 1);
                }
                out.add("task", task);
                return out;
            }
            case "DescribeTasks": {
                JsonObject cluster = cluster(arn, in);
                JsonArray found = new JsonArray();
                JsonArray failures = new JsonArray();
                for (JsonElement id : in.getAsJsonArray("tasks")) {
                    String taskArn = taskArn(arn, cluster, id.getAsString());
                    if (tasks.containsKey(taskArn)) {
                        found.add(tasks.get(taskArn));
                    } else {
                        failures.add(failure(taskArn, "MISSING"));
                    }
                }
                out.add("tasks", found);
                out.add("failures", failures);
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    /** The active cluster the request names, "default" when it names none. */
    private JsonObject cluster(String arn, JsonObject in) {
        String id = str(in, "cluster", "default");
        JsonObject cluster = clusters.get(id.startsWith("arn:") ? id : arn + "cluster/" + id);
        if (cluster == null || !"ACTIVE".equals(str(cluster, "status", null))) {
            throw new AwsException(400, "ClusterNotFoundException", "Cluster not found.");
        }
        return cluster;
    }

    private JsonObject counted(JsonObject cluster) {
        String clusterArn = str(cluster, "clusterArn", null);
        cluster.addProperty("activeServicesCount", services.values().stream().filter(s -> clusterArn.equals(str(s, "clusterArn", null))
                && "ACTIVE".equals(str(s, "status", null))).count());
        for (String status : List.of("RUNNING", "PENDING")) {
            cluster.addProperty(status.toLowerCase() + "TasksCount", tasks.values().stream().filter(t -> clusterArn.equals(
                    str(t, "clusterArn", null)) && status.equals(str(t, "lastStatus", null))).count());
        }
        cluster.addProperty("registeredContainerInstancesCount", 0);
        return cluster;
    }

    private String serviceArn(String arn, JsonObject cluster, String id) {
        return id.startsWith("arn:") ? id : arn + "service/" + str(cluster, "clusterName", null) + "/" + id;
    }

    private JsonObject service(String arn, JsonObject in, JsonObject cluster) {
        JsonObject service = services.get(serviceArn(arn, cluster, str(in, "service", "")));
        if (service == null) {
            throw new AwsException(400, "ServiceNotFoundException", "Service not found.");
        }
        return service;
    }

    private String taskArn(String arn, JsonObject cluster, String id) {
        return id.startsWith("arn:") ? id : arn + "task/" + str(cluster, "clusterName", null) + "/" + id;
    }

    /** A task definition by ARN, family:revision or family (its latest active revision). */
    private JsonObject taskDefinition(String arn, String id) {
        String name = id.startsWith("arn:") ? id.substring(id.indexOf("task-definition/") + 16) : id;
        List<JsonObject> revisions = taskDefinitions.getOrDefault(arn + "task-definition/" + name.split(":")[0], List.of());
        JsonObject found = null;
        for (JsonObject revision : revisions) {
            if (name.contains(":") ? str(revision, "taskDefinitionArn", "").endsWith("/" + name)
                    : "ACTIVE".equals(str(revision, "status", null))) {
                found = revision;
            }
        }
        if (found == null) {
            throw new AwsException(400, "ClientException", "Unable to describe task definition.");
        }
        return found;
    }

    /** Applies a create or update request to the service: a new primary deployment, already steady. */
    private void deploy(JsonObject service, String arn, JsonObject in) {
        String taskDefinition = in.has("taskDefinition")
                ? str(taskDefinition(arn, str(in, "taskDefinition", "")), "taskDefinitionArn", null)
                : str(service, "taskDefinition", null);
        if (taskDefinition == null) {
            throw new AwsException(400, "InvalidParameterException", "TaskDefinition can not be blank.");
        }
        int desiredCount = in.has("desiredCount") ? in.get("desiredCount").getAsInt()
                : service.has("desiredCount") ? service.get("desiredCount").getAsInt() : 0;
        boolean redeploy = !service.has("deployments") || !taskDefinition.equals(str(service, "taskDefinition", null))
                || (in.has("forceNewDeployment") && in.get("forceNewDeployment").getAsBoolean());
        service.addProperty("taskDefinition", taskDefinition);
        service.addProperty("desiredCount", desiredCount);
        service.addProperty("runningCount", desiredCount);
        service.addProperty("pendingCount", 0);
        JsonObject deployment = redeploy ? new JsonObject() : service.getAsJsonArray("deployments").get(0).getAsJsonObject();
        if (redeploy) {
            deployment.addProperty("id", "ecs-svc/" + ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L, 9_999_999_999_999_999L));
            deployment.addProperty("status", "PRIMARY");
            deployment.addProperty("createdAt", now());
            deployment.addProperty("launchType", str(service, "launchType", null));
            deployment.addProperty("rolloutState", "COMPLETED");
            JsonArray deployments = new JsonArray();
            deployments.add(deployment);
            service.add("deployments", deployments);
        }
        deployment.addProperty("taskDefinition", taskDefinition);
        deployment.addProperty("desiredCount", desiredCount);
        deployment.addProperty("runningCount", desiredCount);
        deployment.addProperty("pendingCount", 0);
        deployment.addProperty("updatedAt", now());
        event(service, "(service " + str(service, "serviceName", null) + ") has reached a steady state.");
    }

    private static void event(JsonObject service, String message) {
        JsonObject event = new JsonObject();
        event.addProperty("id", UUID.randomUUID().toString());
        event.addProperty("createdAt", now());
        event.addProperty("message", message);
        JsonArray events = new JsonArray();
        events.add(event);
        events.addAll(service.getAsJsonArray("events"));
        service.add("events", events);
    }

    private static JsonObject failure(String arn, String reason) {
        JsonObject failure = new JsonObject();
        failure.addProperty("arn", arn);
        failure.addProperty("reason", reason);
        return failure;
    }

    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            if (from.has(name)) {
                to.add(name, from.get(name));
            }
        }
    }

    private static String str(JsonObject o, String name, String otherwise) {
        return o.has(name) && !o.get(name).isJsonNull() && !o.get(name).getAsString().isBlank()
                ? o.get(name).getAsString() : otherwise;
    }

    static double now() {
        return Instant.now().toEpochMilli() / 1000.0;
    }
}
