// Stand-in for AWS CloudFormation (query protocol): stacks and change sets kept in memory for the run, per region.
// Templates are read as JSON; AWS::EC2::Instance and AWS::EC2::Volume resources are made in the EC2 stand-in, other
// resource types get a physical id only. Operations end at once in their final status.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static standin.aws.Xml.el;

public class CloudFormation extends QueryService {

    private static final Set<String> PSEUDO_PARAMETERS = Set.of("AWS::Region", "AWS::AccountId", "AWS::StackName",
            "AWS::StackId", "AWS::Partition", "AWS::URLSuffix", "AWS::NoValue");
    private static final Set<String> UPDATABLE = Set.of("CREATE_COMPLETE", "UPDATE_COMPLETE", "UPDATE_ROLLBACK_COMPLETE");
    private static final Pattern S3_URL = Pattern.compile("https?://(?:([^/]+)\\.)?s3(?:[.-][a-z0-9-]+)?\\.amazonaws\\.com(?:\\.cn)?/(.+)");
    private static final Pattern SUB = Pattern.compile("\\$\\{([^}!]+)}");

    private static final class Resource {
        final String type;
        final String physicalId;
        final String signature;
        final Instant updated = now();
        String status;

        Resource(String type, String physicalId, String signature, String status) {
            this.type = type;
            this.physicalId = physicalId;
            this.signature = signature;
            this.status = status;
        }
    }

    /** What a stack is made from: the template, parameter values, tags and the other inputs of a request. */
    private static final class Config {
        String template;
        JsonObject parsed;
        final Map<String, String> parameters = new LinkedHashMap<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        List<String> capabilities;
        List<String> notificationArns;
        String roleArn;

        boolean sameAs(Config other) {
            return other != null && template.equals(other.template) && parameters.equals(other.parameters) && tags.equals(other.tags);
        }
    }

    private static final class Stack {
        final String id;
        final String name;
        final String region;
        final Instant created = now();
        Instant updated;
        Instant deleted;
        String status;
        String reason;
        String changeSetId;
        String timeout;
        Config config;
        Map<String, Resource> resources = new LinkedHashMap<>();
        Map<String, String[]> outputs = new LinkedHashMap<>();

        Stack(String id, String name, String region) {
            this.id = id;
            this.name = name;
            this.region = region;
        }
    }

    private static final class ChangeSet {
        final String id;
        final String name;
        final String description;
        final String type;
        final Stack stack;
        final Config config;
        final Instant created = now();
        final List<String[]> changes = new ArrayList<>();
        String status = "CREATE_COMPLETE";
        String reason;
        String execution = "AVAILABLE";

        ChangeSet(String id, String name, String description, String type, Stack stack, Config config) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.stack = stack;
            this.config = config;
        }
    }

    /** One create or update of a stack's resources. */
    private final class Deployment {
        final Stack stack;
        final Config config;
        final Request request;
        final Map<String, Resource> resources = new LinkedHashMap<>();
        final Set<String> started = new HashSet<>();
        final List<String> made = new ArrayList<>();

        Deployment(Stack stack, Config config, Request request) {
            this.stack = stack;
            this.config = config;
            this.request = request;
        }
    }

    private final Ec2 ec2;
    private final Map<String, Stack> stacks = new LinkedHashMap<>();
    private final Map<String, ChangeSet> changeSets = new LinkedHashMap<>();

    public CloudFormation(Ec2 ec2) {
        super("http://cloudformation.amazonaws.com/doc/2010-05-15/");
        this.ec2 = ec2;
    }

    @Override
    protected synchronized String call(String action, Map<String, String> params, Request request) throws Exception {
        switch (action) {
            case "CreateStack": {
                String name = params.get("StackName");
                if (!name.matches("[a-zA-Z][-a-zA-Z0-9]{0,127}")) {
                    throw validation("Stack name '" + name + "' must match the pattern [a-zA-Z][-a-zA-Z0-9]*");
                }
                if (live(request, name) != null) {
                    throw new AwsException(400, "AlreadyExistsException", "Stack [" + name + "] already exists");
                }
                Config config = config(params, null);
                Stack stack = newStack(request, name);
                stack.timeout = params.get("TimeoutInMinutes");
                deploy(stack, config, request, params.getOrDefault("OnFailure",
                        "true".equals(params.get("DisableRollback")) ? "DO_NOTHING" : "ROLLBACK"));
                return el("StackId", stack.id);
            }
            case "UpdateStack": {
                Stack stack = stack(request, params.get("StackName"));
                updatable(stack);
                Config config = config(params, stack.config);
                if (config.sameAs(stack.config)) {
                    throw validation("No updates are to be performed.");
                }
                deploy(stack, config, request, null);
                return el("StackId", stack.id);
            }
            case "DeleteStack": {
                String nameOrId = params.get("StackName");
                Stack stack = nameOrId.startsWith("arn:") ? stacks.get(nameOrId) : live(request, nameOrId);
                if (stack != null && !stack.status.equals("DELETE_COMPLETE")) {
                    stack.resources.values().forEach(r -> {
                        ec2.delete(r.physicalId);
                        r.status = "DELETE_COMPLETE";
                    });
                    changeSets.values().removeIf(c -> c.stack == stack);
                    stack.status = "DELETE_COMPLETE";
                    stack.reason = null;
                    stack.deleted = now();
                }
                return "";
            }
            case "DescribeStacks": {
                String nameOrId = params.get("StackName");
                Collection<Stack> found = nameOrId != null ? List.of(stack(request, nameOrId)) : stacks.values().stream()
                        .filter(s -> s.region.equals(request.region) && !s.status.equals("DELETE_COMPLETE")).collect(Collectors.toList());
                return "<Stacks>" + found.stream().map(this::stackXml).collect(Collectors.joining()) + "</Stacks>";
            }
            case "ListStackResources": {
                Stack stack = stack(request, params.get("StackName"));
                return "<StackResourceSummaries>" + stack.resources.entrySet().stream().map(r -> "<member>"
                        + el("LogicalResourceId", r.getKey()) + el("PhysicalResourceId", r.getValue().physicalId)
                        + el("ResourceType", r.getValue().type) + el("LastUpdatedTimestamp", r.getValue().updated)
                        + el("ResourceStatus", r.getValue().status) + "</member>").collect(Collectors.joining())
                        + "</StackResourceSummaries>";
            }
            case "ValidateTemplate": {
                JsonObject template = parse(template(params, null));
                JsonObject declared = object(template, "Parameters");
                Map<String, String> required = requiredCapabilities(template);
                return "<Parameters>" + declared.keySet().stream().map(key -> "<member>" + el("ParameterKey", key)
                        + el("DefaultValue", string(declared.getAsJsonObject(key).get("Default")))
                        + el("NoEcho", "true".equals(string(declared.getAsJsonObject(key).get("NoEcho"))))
                        + el("Description", string(declared.getAsJsonObject(key).get("Description"))) + "</member>")
                        .collect(Collectors.joining()) + "</Parameters>" + el("Description", string(template.get("Description")))
                        + (required.isEmpty() ? "" : members("Capabilities", new LinkedHashSet<>(required.values()))
                        + el("CapabilitiesReason", "The following resource(s) require capabilities: " + new ArrayList<>(required.keySet())));
            }
            case "CreateChangeSet":
                return createChangeSet(params, request);
            case "DescribeChangeSet": {
                ChangeSet changeSet = changeSet(request, params.get("ChangeSetName"), params.get("StackName"));
                return el("ChangeSetName", changeSet.name) + el("ChangeSetId", changeSet.id)
                        + el("StackId", changeSet.stack.id) + el("StackName", changeSet.stack.name)
                        + el("Description", changeSet.description) + parametersXml(changeSet.config.parameters)
                        + el("CreationTime", changeSet.created) + el("ExecutionStatus", changeSet.execution)
                        + el("Status", changeSet.status) + el("StatusReason", changeSet.reason)
                        + members("NotificationARNs", changeSet.config.notificationArns)
                        + members("Capabilities", changeSet.config.capabilities) + tagsXml(changeSet.config.tags)
                        + "<Changes>" + changeSet.changes.stream().map(c -> "<member><Type>Resource</Type><ResourceChange>"
                        + el("Action", c[0]) + el("LogicalResourceId", c[1]) + el("PhysicalResourceId", c[2])
                        + el("ResourceType", c[3]) + el("Replacement", c[4]) + "</ResourceChange></member>")
                        .collect(Collectors.joining()) + "</Changes>";
            }
            case "ExecuteChangeSet": {
                ChangeSet changeSet = changeSet(request, params.get("ChangeSetName"), params.get("StackName"));
                if (!changeSet.execution.equals("AVAILABLE")) {
                    throw new AwsException(400, "InvalidChangeSetStatus", "ChangeSet [" + changeSet.id
                            + "] cannot be executed in its current execution status of [" + changeSet.execution + "]");
                }
                deploy(changeSet.stack, changeSet.config, request, "ROLLBACK");
                changeSet.stack.changeSetId = changeSet.id;
                changeSets.values().removeIf(c -> c.stack == changeSet.stack);
                return "";
            }
            case "DeleteChangeSet":
                changeSets.remove(changeSet(request, params.get("ChangeSetName"), params.get("StackName")).id);
                return "";
            default:
                throw unknown(action);
        }
    }

    private String createChangeSet(Map<String, String> params, Request request) throws Exception {
        String name = params.get("ChangeSetName");
        String stackName = params.get("StackName");
        String type = params.getOrDefault("ChangeSetType", "UPDATE");
        Stack stack = stackName.startsWith("arn:") ? stack(request, stackName) : live(request, stackName);
        if (type.equals("CREATE") && stack != null && !stack.status.equals("REVIEW_IN_PROGRESS")) {
            throw validation("Stack [" + stackName + "] already exists and cannot be created again with the changeSet [" + name + "].");
        }
        if (!type.equals("CREATE")) {
            if (stack == null || stack.status.equals("REVIEW_IN_PROGRESS")) {
                throw validation("Stack [" + stackName + "] does not exist");
            }
            updatable(stack);
        }
        if (stack != null && changeSets.values().stream().anyMatch(c -> c.stack == stack && c.name.equals(name))) {
            throw new AwsException(400, "AlreadyExistsException", "ChangeSet [" + name + "] already exists");
        }
        Config config = config(params, stack != null ? stack.config : null);
        Stack target = stack != null ? stack : newStack(request, stackName);
        if (stack == null) {
            target.status = "REVIEW_IN_PROGRESS";
            target.reason = "User Initiated";
        }
        String id = "arn:" + request.partition() + ":cloudformation:" + request.region + ":" + account(request)
                + ":changeSet/" + name + "/" + UUID.randomUUID();
        ChangeSet changeSet = new ChangeSet(id, name, params.get("Description"), type, target, config);
        JsonObject declared = config.parsed.getAsJsonObject("Resources");
        for (String logicalId : declared.keySet()) {
            Resource old = target.resources.get(logicalId);
            String type2 = declared.getAsJsonObject(logicalId).get("Type").getAsString();
            if (old == null) {
                changeSet.changes.add(new String[] {"Add", logicalId, null, type2, null});
            } else if (!old.type.equals(type2) || !old.signature.equals(signature(declared.get(logicalId), config))) {
                changeSet.changes.add(new String[] {"Modify", logicalId, old.physicalId, type2, "True"});
            }
        }
        target.resources.forEach((logicalId, old) -> {
            if (!declared.has(logicalId)) {
                changeSet.changes.add(new String[] {"Remove", logicalId, old.physicalId, old.type, null});
            }
        });
        if (changeSet.changes.isEmpty() && config.sameAs(target.config)) {
            changeSet.status = "FAILED";
            changeSet.reason = "The submitted information didn't contain changes. Submit different information to create a change set.";
            changeSet.execution = "UNAVAILABLE";
        }
        changeSets.put(id, changeSet);
        return el("Id", id) + el("StackId", target.id);
    }

    /** Makes the resources of the config that the stack lacks or has in another form, then drops those left over. */
    private void deploy(Stack stack, Config config, Request request, String onFailure) {
        boolean creating = stack.config == null;
        Deployment deployment = new Deployment(stack, config, request);
        String logicalId = null;
        try {
            for (String id : config.parsed.getAsJsonObject("Resources").keySet()) {
                logicalId = id;
                provision(deployment, id);
            }
            Map<String, String[]> outputs = new LinkedHashMap<>();
            JsonObject declared = object(config.parsed, "Outputs");
            for (String key : declared.keySet()) {
                logicalId = key;
                JsonObject output = declared.getAsJsonObject(key);
                outputs.put(key, new String[] {string(resolve(deployment, output.get("Value"))), string(output.get("Description"))});
            }
            stack.resources.forEach((id, old) -> {
                if (deployment.resources.get(id) != old) {
                    ec2.delete(old.physicalId);
                }
            });
            stack.resources = deployment.resources;
            stack.outputs = outputs;
            stack.config = config;
            stack.status = creating ? "CREATE_COMPLETE" : "UPDATE_COMPLETE";
            stack.reason = null;
            stack.updated = creating ? null : now();
        } catch (AwsException e) {
            deployment.made.forEach(ec2::delete);
            stack.reason = "The following resource(s) failed to " + (creating ? "create" : "update") + ": [" + logicalId + "]. "
                    + e.getMessage();
            stack.status = !creating ? "UPDATE_ROLLBACK_COMPLETE" : "DELETE".equals(onFailure) ? "DELETE_COMPLETE"
                    : "DO_NOTHING".equals(onFailure) ? "CREATE_FAILED" : "ROLLBACK_COMPLETE";
            if (creating) {
                stack.config = config;
            }
        }
    }

    private Resource provision(Deployment deployment, String logicalId) {
        Resource done = deployment.resources.get(logicalId);
        if (done != null) {
            return done;
        }
        if (!deployment.started.add(logicalId)) {
            throw validation("Circular dependency between resources: [" + logicalId + "]");
        }
        JsonObject definition = deployment.config.parsed.getAsJsonObject("Resources").getAsJsonObject(logicalId);
        String type = definition.get("Type").getAsString();
        String signature = signature(definition, deployment.config);
        Resource old = deployment.stack.resources.get(logicalId);
        Resource resource = old;
        if (old == null || !old.type.equals(type) || !old.signature.equals(signature)) {
            JsonElement properties = definition.has("Properties") ? resolve(deployment, definition.get("Properties")) : new JsonObject();
            String physicalId = create(deployment, logicalId, type, properties.getAsJsonObject());
            deployment.made.add(physicalId);
            resource = new Resource(type, physicalId, signature, old == null ? "CREATE_COMPLETE" : "UPDATE_COMPLETE");
        }
        deployment.resources.put(logicalId, resource);
        return resource;
    }

    private String create(Deployment deployment, String logicalId, String type, JsonObject properties) {
        Map<String, String> tags = new LinkedHashMap<>();
        if (properties.has("Tags")) {
            for (JsonElement tag : properties.getAsJsonArray("Tags")) {
                tags.put(string(tag.getAsJsonObject().get("Key")), string(tag.getAsJsonObject().get("Value")));
            }
        }
        tags.put("aws:cloudformation:stack-name", deployment.stack.name);
        tags.put("aws:cloudformation:stack-id", deployment.stack.id);
        tags.put("aws:cloudformation:logical-id", logicalId);
        switch (type) {
            case "AWS::EC2::Instance":
                return ec2.runInstance(deployment.request, string(properties.get("ImageId")), string(properties.get("InstanceType")), tags);
            case "AWS::EC2::Volume":
                return ec2.createVolume(deployment.request, properties.has("Size") ? properties.get("Size").getAsInt() : 8,
                        string(properties.get("AvailabilityZone")), tags);
            default:
                return deployment.stack.name + "-" + logicalId + "-" + UUID.randomUUID().toString().substring(24).toUpperCase();
        }
    }

    /** Evaluates Ref, Fn::Join and Fn::Sub; a Ref to a resource makes that resource first. */
    private JsonElement resolve(Deployment deployment, JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray resolved = new JsonArray();
            element.getAsJsonArray().forEach(e -> resolved.add(resolve(deployment, e)));
            return resolved;
        }
        if (!element.isJsonObject()) {
            return element;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.size() == 1 && object.has("Ref")) {
            return new JsonPrimitive(ref(deployment, object.get("Ref").getAsString()));
        }
        if (object.size() == 1 && object.has("Fn::Join")) {
            JsonArray join = object.getAsJsonArray("Fn::Join");
            List<String> parts = new ArrayList<>();
            resolve(deployment, join.get(1)).getAsJsonArray().forEach(p -> parts.add(string(p)));
            return new JsonPrimitive(String.join(join.get(0).getAsString(), parts));
        }
        if (object.size() == 1 && object.has("Fn::Sub") && object.get("Fn::Sub").isJsonPrimitive()) {
            Matcher matcher = SUB.matcher(object.get("Fn::Sub").getAsString());
            StringBuilder sub = new StringBuilder();
            while (matcher.find()) {
                matcher.appendReplacement(sub, Matcher.quoteReplacement(ref(deployment, matcher.group(1))));
            }
            return new JsonPrimitive(matcher.appendTail(sub).toString());
        }
        JsonObject resolved = new JsonObject();
        for (String key : object.keySet()) {
            if (key.startsWith("Fn::")) {
                throw validation("Template error: the AWS stand-in does not evaluate " + key);
            }
            resolved.add(key, resolve(deployment, object.get(key)));
        }
        return resolved;
    }

    private String ref(Deployment deployment, String name) {
        Stack stack = deployment.stack;
        switch (name) {
            case "AWS::Region":
                return stack.region;
            case "AWS::AccountId":
                return account(deployment.request);
            case "AWS::StackName":
                return stack.name;
            case "AWS::StackId":
                return stack.id;
            case "AWS::Partition":
                return deployment.request.partition();
            case "AWS::URLSuffix":
                return "amazonaws.com";
            case "AWS::NoValue":
                return "";
            default:
                String parameter = deployment.config.parameters.get(name);
                if (parameter != null) {
                    return parameter;
                }
                if (!deployment.config.parsed.getAsJsonObject("Resources").has(name)) {
                    throw validation("Template error: unresolved reference " + name);
                }
                return provision(deployment, name).physicalId;
        }
    }

    /** The definition of a resource with its parameter values filled in: when it changes, the resource is made anew. */
    private static String signature(JsonElement element, Config config) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(signature(e, config)));
            return copy.toString();
        }
        if (!element.isJsonObject()) {
            return element.toString();
        }
        JsonObject object = element.getAsJsonObject();
        if (object.size() == 1 && object.has("Ref") && config.parameters.containsKey(object.get("Ref").getAsString())) {
            return new JsonPrimitive(config.parameters.get(object.get("Ref").getAsString())).toString();
        }
        return "{" + object.keySet().stream().map(k -> new JsonPrimitive(k) + ":" + signature(object.get(k), config))
                .collect(Collectors.joining(",")) + "}";
    }

    private Config config(Map<String, String> params, Config previous) throws Exception {
        Config config = new Config();
        config.template = template(params, previous);
        config.parsed = parse(config.template);
        Map<String, String[]> given = new LinkedHashMap<>();
        for (int i = 1; params.containsKey("Parameters.member." + i + ".ParameterKey"); i++) {
            String prefix = "Parameters.member." + i + ".";
            given.put(params.get(prefix + "ParameterKey"), new String[] {params.get(prefix + "ParameterValue"),
                    params.get(prefix + "UsePreviousValue")});
        }
        JsonObject declared = object(config.parsed, "Parameters");
        Set<String> unknown = new LinkedHashSet<>(given.keySet());
        unknown.removeAll(declared.keySet());
        if (!unknown.isEmpty()) {
            throw validation("Parameters: " + unknown + " do not exist in the template");
        }
        List<String> missing = new ArrayList<>();
        for (String key : declared.keySet()) {
            String[] value = given.get(key);
            String resolved = value == null ? string(declared.getAsJsonObject(key).get("Default"))
                    : "true".equals(value[1]) && previous != null ? previous.parameters.get(key) : value[0];
            if (resolved == null) {
                missing.add(key);
            }
            config.parameters.put(key, resolved);
        }
        if (!missing.isEmpty()) {
            throw validation("Parameters: " + missing + " must have values");
        }
        if (params.containsKey("Tags") || params.containsKey("Tags.member.1.Key") || previous == null) {
            for (int i = 1; params.containsKey("Tags.member." + i + ".Key"); i++) {
                config.tags.put(params.get("Tags.member." + i + ".Key"), params.getOrDefault("Tags.member." + i + ".Value", ""));
            }
        } else {
            config.tags.putAll(previous.tags);
        }
        config.capabilities = list(params, "Capabilities");
        config.notificationArns = params.containsKey("NotificationARNs.member.1") || previous == null
                ? list(params, "NotificationARNs") : previous.notificationArns;
        config.roleArn = params.get("RoleARN");
        Set<String> required = new LinkedHashSet<>(requiredCapabilities(config.parsed).values());
        if (config.capabilities.contains("CAPABILITY_NAMED_IAM")) {
            required.remove("CAPABILITY_IAM");
        }
        required.removeAll(config.capabilities);
        if (!required.isEmpty()) {
            throw new AwsException(400, "InsufficientCapabilitiesException", "Requires capabilities : " + required);
        }
        return config;
    }

    private static String template(Map<String, String> params, Config previous) throws Exception {
        if (params.get("TemplateBody") != null) {
            return params.get("TemplateBody");
        }
        String url = params.get("TemplateURL");
        if (url != null) {
            Matcher s3 = S3_URL.matcher(url);
            String fetched = !s3.matches() ? url : AwsServer.endpoint() + "/" + (s3.group(1) != null ? s3.group(1) + "/" : "") + s3.group(2);
            HttpResponse<String> response;
            try {
                response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(fetched)).build(),
                        HttpResponse.BodyHandlers.ofString());
            } catch (IllegalArgumentException | java.io.IOException e) {
                throw validation("TemplateURL must be a supported URL.");
            }
            if (response.statusCode() != 200) {
                throw validation("Template could not be read from " + url + ": HTTP " + response.statusCode());
            }
            return response.body();
        }
        if ("true".equals(params.get("UsePreviousTemplate")) && previous != null) {
            return previous.template;
        }
        throw validation("Either Template URL or Template Body must be specified.");
    }

    private static JsonObject parse(String template) {
        JsonObject parsed;
        try {
            parsed = JsonParser.parseString(template).getAsJsonObject();
        } catch (RuntimeException e) {
            throw validation("Template format error: JSON not well-formed (the AWS stand-in reads JSON templates only)");
        }
        JsonObject resources = object(parsed, "Resources");
        if (resources.size() == 0) {
            throw validation("Template format error: At least one Resources member must be defined.");
        }
        for (String logicalId : resources.keySet()) {
            JsonElement resource = resources.get(logicalId);
            if (!resource.isJsonObject() || !resource.getAsJsonObject().has("Type")) {
                throw validation("Template format error: [/Resources/" + logicalId + "] Every Resources object must contain a Type member.");
            }
        }
        Set<String> unresolved = new LinkedHashSet<>();
        references(resources, unresolved);
        references(object(parsed, "Outputs"), unresolved);
        unresolved.removeAll(PSEUDO_PARAMETERS);
        unresolved.removeAll(resources.keySet());
        unresolved.removeAll(object(parsed, "Parameters").keySet());
        if (!unresolved.isEmpty()) {
            throw validation("Template format error: Unresolved resource dependencies " + unresolved + " in the Resources block of the template");
        }
        return parsed;
    }

    private static void references(JsonElement element, Set<String> names) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> references(e, names));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("Ref") && object.get("Ref").isJsonPrimitive()) {
                names.add(object.get("Ref").getAsString());
            }
            object.keySet().forEach(k -> references(object.get(k), names));
        }
    }

    /** IAM resource types of the template, each with the capability it needs (named ones need CAPABILITY_NAMED_IAM). */
    private static Map<String, String> requiredCapabilities(JsonObject template) {
        Map<String, String> required = new LinkedHashMap<>();
        JsonObject resources = object(template, "Resources");
        for (String logicalId : resources.keySet()) {
            JsonObject resource = resources.getAsJsonObject(logicalId);
            String type = resource.get("Type").getAsString();
            if (type.startsWith("AWS::IAM::")) {
                boolean named = object(resource, "Properties").keySet().stream().anyMatch(k -> k.endsWith("Name"));
                required.put(type, named ? "CAPABILITY_NAMED_IAM" : "CAPABILITY_IAM");
            }
        }
        return required;
    }

    private Stack newStack(Request request, String name) {
        Stack stack = new Stack("arn:" + request.partition() + ":cloudformation:" + request.region + ":" + account(request)
                + ":stack/" + name + "/" + UUID.randomUUID(), name, request.region);
        stacks.put(stack.id, stack);
        return stack;
    }

    private Stack live(Request request, String name) {
        return stacks.values().stream().filter(s -> s.name.equals(name) && s.region.equals(request.region)
                && !s.status.equals("DELETE_COMPLETE")).findFirst().orElse(null);
    }

    /** A stack by name (not deleted) or by id (also deleted). */
    private Stack stack(Request request, String nameOrId) {
        Stack stack = nameOrId == null ? null : nameOrId.startsWith("arn:") ? stacks.get(nameOrId) : live(request, nameOrId);
        if (stack == null || !stack.region.equals(request.region)) {
            throw validation("Stack with id " + nameOrId + " does not exist");
        }
        return stack;
    }

    private ChangeSet changeSet(Request request, String nameOrArn, String stackName) {
        ChangeSet changeSet;
        if (nameOrArn.startsWith("arn:")) {
            changeSet = changeSets.get(nameOrArn);
        } else {
            if (stackName == null) {
                throw validation("StackName must be specified if ChangeSetName is not specified as an ARN.");
            }
            Stack stack = stack(request, stackName);
            changeSet = changeSets.values().stream().filter(c -> c.stack == stack && c.name.equals(nameOrArn)).findFirst().orElse(null);
        }
        if (changeSet == null) {
            throw new AwsException(404, "ChangeSetNotFound", "ChangeSet [" + nameOrArn + "] does not exist");
        }
        return changeSet;
    }

    private static void updatable(Stack stack) {
        if (!UPDATABLE.contains(stack.status)) {
            throw validation("Stack:" + stack.id + " is in " + stack.status + " state and can not be updated.");
        }
    }

    private String stackXml(Stack stack) {
        Config config = stack.config != null ? stack.config : new Config();
        return "<member>" + el("StackId", stack.id) + el("StackName", stack.name) + el("ChangeSetId", stack.changeSetId)
                + el("Description", config.parsed != null ? string(config.parsed.get("Description")) : null)
                + parametersXml(config.parameters) + el("CreationTime", stack.created) + el("DeletionTime", stack.deleted)
                + el("LastUpdatedTime", stack.updated) + el("StackStatus", stack.status) + el("StackStatusReason", stack.reason)
                + members("NotificationARNs", config.notificationArns) + el("TimeoutInMinutes", stack.timeout)
                + members("Capabilities", config.capabilities) + "<Outputs>" + stack.outputs.entrySet().stream()
                .map(o -> "<member>" + el("OutputKey", o.getKey()) + el("OutputValue", o.getValue()[0])
                        + el("Description", o.getValue()[1]) + "</member>").collect(Collectors.joining()) + "</Outputs>"
                + el("RoleARN", config.roleArn) + tagsXml(config.tags) + "</member>";
    }

    private static String parametersXml(Map<String, String> parameters) {
        return "<Parameters>" + parameters.entrySet().stream().map(p -> "<member>" + el("ParameterKey", p.getKey())
                + el("ParameterValue", p.getValue()) + "</member>").collect(Collectors.joining()) + "</Parameters>";
    }

    private static String tagsXml(Map<String, String> tags) {
        return "<Tags>" + tags.entrySet().stream().map(t -> "<member>" + el("Key", t.getKey()) + el("Value", t.getValue())
                + "</member>").collect(Collectors.joining()) + "</Tags>";
    }

    private static String members(String name, Collection<String> values) {
        return values == null ? "" : "<" + name + ">" + values.stream().map(v -> el("member", v)).collect(Collectors.joining())
                + "</" + name + ">";
    }

    private static List<String> list(Map<String, String> params, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(name + ".member." + i); i++) {
            values.add(params.get(name + ".member." + i));
        }
        return values;
    }

    private static JsonObject object(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : new JsonObject();
    }

    private static String string(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static String account(Request request) {
        return AwsServer.sts().identity(request).account();
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static AwsException validation(String message) {
        return new AwsException(400, "ValidationError", message);
    }
}
