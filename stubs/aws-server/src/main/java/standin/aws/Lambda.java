// Stand-in for AWS Lambda (restJson): functions with their versions, aliases, policies, tags and reserved
// concurrency, layers and event source mappings, kept for the run. Code comes from the S3 stand-in; functions
// are Active and updates Successful at once; an invocation returns its event (an identity function) unless the
// handler's module is missing from the code package.
package standin.aws;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Lambda implements Service {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .withZone(ZoneOffset.UTC);
    private static final List<String> SETTINGS = List.of("Role", "Handler", "Description", "Timeout", "MemorySize",
            "Runtime", "KMSKeyArn", "DeadLetterConfig", "Environment", "TracingConfig", "Architectures", "PackageType");

    static final class Function {
        final Map<String, JsonObject> versions = new LinkedHashMap<>();
        final Map<String, byte[]> code = new LinkedHashMap<>();
        final Map<String, JsonObject> aliases = new LinkedHashMap<>();
        final Map<String, Map<String, JsonObject>> policies = new LinkedHashMap<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        Integer concurrency;
        int lastVersion;
        boolean changed = true;
    }

    static final class Layer {
        final Map<Long, JsonObject> versions = new LinkedHashMap<>();
        final Map<Long, Map<String, JsonObject>> policies = new LinkedHashMap<>();
        final Map<Long, String> revisions = new LinkedHashMap<>();
        long lastVersion;
    }

    private final S3 s3;
    private final Map<String, Function> functions = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, JsonObject> mappings = new LinkedHashMap<>();

    public Lambda(S3 s3) {
        this.s3 = s3;
    }

    @Override
    public synchronized Response handle(Request r) throws Exception {
        String[] path = r.path.split("/");
        StringBuilder route = new StringBuilder(r.method + " " + (path.length > 2 ? path[2] : ""));
        for (int i = 3; i < path.length; i++) {
            route.append('/').append(i % 2 == 1 ? "*" : path[i]);
        }
        JsonObject in = r.body.length == 0 || route.toString().endsWith("invocations") ? new JsonObject()
                : JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        String arn = "arn:" + r.partition() + ":lambda:" + r.region + ":" + AwsServer.sts().identity(r).account() + ":";
        try {
            switch (route.toString()) {
                case "POST functions":
                    return json(201, createFunction(arn, in));
                case "GET functions/*/configuration":
                    return json(200, configuration(function(arn, path[3]), qualifier(path[3], r.query.get("Qualifier"))));
                case "PUT functions/*/configuration":
                    return json(200, updateConfiguration(arn, path[3], in));
                case "PUT functions/*/code":
                    return json(200, updateCode(arn, path[3], in));
                case "GET functions/*": {
                    Function function = function(arn, path[3]);
                    JsonObject out = new JsonObject();
                    out.add("Configuration", configuration(function, qualifier(path[3], r.query.get("Qualifier"))));
                    out.add("Tags", strings(function.tags));
                    return json(200, out);
                }
                case "DELETE functions/*":
                    deleteFunction(arn, path[3], qualifier(path[3], r.query.get("Qualifier")));
                    return new Response(204, null, null);
                case "POST functions/*/versions":
                    return json(201, publishVersion(function(arn, path[3]), in));
                case "POST functions/*/aliases":
                case "PUT functions/*/aliases/*":
                    return json(r.method.equals("POST") ? 201 : 200, alias(function(arn, path[3]),
                            path.length > 5 ? path[5] : str(in, "Name"), in, r.method.equals("POST")));
                case "DELETE functions/*/aliases/*":
                    if (function(arn, path[3]).aliases.remove(path[5]) == null) {
                        throw notFound("Alias not found: " + arn + "function:" + name(path[3]) + ":" + path[5]);
                    }
                    return new Response(204, null, null);
                case "POST functions/*/policy":
                case "DELETE functions/*/policy/*":
                    return permission(arn, path, in, r.query.get("Qualifier"));
                case "POST tags/*":
                case "DELETE tags/*": {
                    Function function = function(arn, path[3]);
                    if (r.method.equals("POST")) {
                        in.getAsJsonObject("Tags").entrySet().forEach(e -> function.tags.put(e.getKey(), e.getValue()
                                .getAsString()));
                    } else {
                        r.queryValues("tagKeys").forEach(function.tags::remove);
                    }
                    return new Response(204, null, null);
                }
                case "PUT functions/*/concurrency":
                case "DELETE functions/*/concurrency": {
                    Function function = function(arn, path[3]);
                    function.concurrency = r.method.equals("PUT") ? in.get("ReservedConcurrentExecutions").getAsInt() : null;
                    JsonObject out = new JsonObject();
                    out.addProperty("ReservedConcurrentExecutions", function.concurrency);
                    return r.method.equals("PUT") ? json(200, out) : new Response(204, null, null);
                }
                case "POST functions/*/invocations":
                    return invoke(arn, path[3], r);
                case "POST layers/*/versions":
                    return json(201, publishLayerVersion(arn, path[3], in));
                case "DELETE layers/*/versions/*": {
                    Layer layer = layers.get(name(path[3]));
                    if (layer != null) {
                        layer.versions.remove(Long.parseLong(path[5]));
                    }
                    return new Response(204, null, null);
                }
                case "POST layers/*/versions/*/policy":
                case "DELETE layers/*/versions/*/policy/*":
                    return layerPermission(arn, path, in, r.query.get("RevisionId"));
                case "POST event-source-mappings":
                    return json(202, createMapping(arn, in));
                case "GET event-source-mappings/*":
                case "PUT event-source-mappings/*":
                case "DELETE event-source-mappings/*":
                    return json(r.method.equals("DELETE") ? 202 : 200, mapping(arn, path[3], r.method, in));
                default:
                    throw new AwsException(404, "UnknownOperationException", "The stand-in does not serve " + route);
            }
        } catch (AwsException e) {
            JsonObject error = new JsonObject();
            error.addProperty("Type", "User");
            error.addProperty("message", e.getMessage());
            return new Response(e.status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8))
                    .header("x-amzn-ErrorType", e.code);
        }
    }

    private JsonObject createFunction(String arn, JsonObject in) throws Exception {
        String name = name(str(in, "FunctionName"));
        if (functions.containsKey(name)) {
            throw new AwsException(409, "ResourceConflictException", "Function already exist: " + name);
        }
        if (!in.has("Role")) {
            throw invalid("Role is required");
        }
        boolean image = "Image".equals(str(in, "PackageType"));
        if (!image && !(in.has("Runtime") && in.has("Handler"))) {
            throw invalid("Runtime and Handler are mandatory parameters for functions created with deployment packages.");
        }
        Function function = new Function();
        JsonObject config = new JsonObject();
        config.addProperty("FunctionName", name);
        config.addProperty("FunctionArn", arn + "function:" + name);
        config.addProperty("Version", "$LATEST");
        config.addProperty("Description", "");
        config.addProperty("Timeout", 3);
        config.addProperty("MemorySize", 128);
        config.add("Architectures", strings(List.of("x86_64")));
        config.addProperty("PackageType", "Zip");
        JsonObject tracing = new JsonObject();
        tracing.addProperty("Mode", "PassThrough");
        config.add("TracingConfig", tracing);
        config.addProperty("State", "Active");
        config.addProperty("LastUpdateStatus", "Successful");
        settings(config, in);
        function.versions.put("$LATEST", config);
        code(function, config, in.getAsJsonObject("Code"));
        changed(function, config);
        if (in.has("Tags")) {
            in.getAsJsonObject("Tags").entrySet().forEach(e -> function.tags.put(e.getKey(), e.getValue().getAsString()));
        }
        functions.put(name, function);
        return in.has("Publish") && in.get("Publish").getAsBoolean() ? publishVersion(function, new JsonObject()) : config;
    }

    private JsonObject updateConfiguration(String arn, String ref, JsonObject in) {
        Function function = function(arn, ref);
        JsonObject config = function.versions.get("$LATEST");
        settings(config, in);
        changed(function, config);
        return config;
    }

    private JsonObject updateCode(String arn, String ref, JsonObject in) throws Exception {
        Function function = function(arn, ref);
        JsonObject config = function.versions.get("$LATEST");
        if (in.has("Architectures")) {
            config.add("Architectures", in.get("Architectures"));
        }
        code(function, config, in);
        changed(function, config);
        return in.has("Publish") && in.get("Publish").getAsBoolean() ? publishVersion(function, new JsonObject()) : config;
    }

    private void settings(JsonObject config, JsonObject in) {
        SETTINGS.stream().filter(in::has).forEach(key -> config.add(key, in.get(key)));
        if (in.has("VpcConfig")) {
            JsonObject vpc = in.getAsJsonObject("VpcConfig").deepCopy();
            vpc.addProperty("VpcId", "vpc-" + Integer.toHexString(vpc.get("SubnetIds").toString().hashCode()));
            config.add("VpcConfig", vpc);
        }
        if (in.has("ImageConfig")) {
            JsonObject image = new JsonObject();
            image.add("ImageConfig", in.get("ImageConfig"));
            config.add("ImageConfigResponse", image);
        }
        if (in.has("Layers")) {
            JsonArray used = new JsonArray();
            for (JsonElement layerVersionArn : in.getAsJsonArray("Layers")) {
                String[] parts = layerVersionArn.getAsString().split(":");
                Layer layer = parts.length == 8 ? layers.get(parts[6]) : null;
                JsonObject version = layer == null ? null : layer.versions.get(Long.parseLong(parts[7]));
                if (version == null) {
                    throw invalid("Layer version " + layerVersionArn.getAsString() + " does not exist.");
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("Arn", layerVersionArn.getAsString());
                entry.add("CodeSize", version.getAsJsonObject("Content").get("CodeSize"));
                used.add(entry);
            }
            config.add("Layers", used);
        }
    }

    /** Takes the code package from ZipFile, an S3 object of the S3 stand-in, or an image URI. */
    private void code(Function function, JsonObject config, JsonObject code) throws Exception {
        byte[] data;
        if (code.has("ZipFile")) {
            data = Base64.getDecoder().decode(code.get("ZipFile").getAsString());
        } else if (code.has("ImageUri")) {
            data = code.get("ImageUri").getAsString().getBytes(StandardCharsets.UTF_8);
            config.addProperty("PackageType", "Image");
        } else {
            data = s3Object(code);
        }
        function.code.put("$LATEST", data);
        config.addProperty("CodeSha256", sha256(data));
        config.addProperty("CodeSize", code.has("ImageUri") ? 0 : data.length);
    }

    private byte[] s3Object(JsonObject location) {
        try {
            return s3.object(str(location, "S3Bucket"), str(location, "S3Key")).data();
        } catch (AwsException e) {
            throw invalid("Error occurred while GetObject. S3 Error Code: " + e.code + ". S3 Error Message: "
                    + e.getMessage());
        }
    }

    private void changed(Function function, JsonObject config) {
        config.addProperty("LastModified", DATE.format(Instant.now()));
        config.addProperty("RevisionId", UUID.randomUUID().toString());
        config.addProperty("LastUpdateStatus", "Successful");
        function.changed = true;
    }

    private JsonObject publishVersion(Function function, JsonObject in) {
        JsonObject latest = function.versions.get("$LATEST");
        if (in.has("CodeSha256") && !str(in, "CodeSha256").equals(str(latest, "CodeSha256"))) {
            throw invalid("CodeSHA256 (" + str(in, "CodeSha256") + ") is different from current CodeSHA256 in $LATEST ("
                    + str(latest, "CodeSha256") + "). Please try again with the CodeSHA256 in $LATEST.");
        }
        if (!function.changed) {
            return function.versions.get(String.valueOf(function.lastVersion));
        }
        String version = String.valueOf(++function.lastVersion);
        JsonObject config = latest.deepCopy();
        config.addProperty("Version", version);
        config.addProperty("FunctionArn", str(latest, "FunctionArn") + ":" + version);
        config.addProperty("RevisionId", UUID.randomUUID().toString());
        if (in.has("Description")) {
            config.add("Description", in.get("Description"));
        }
        function.versions.put(version, config);
        function.code.put(version, function.code.get("$LATEST"));
        function.changed = false;
        return config;
    }

    private void deleteFunction(String arn, String ref, String qualifier) {
        Function function = function(arn, ref);
        if (qualifier == null) {
            functions.remove(name(ref));
        } else if (qualifier.equals("$LATEST")) {
            throw invalid("$LATEST version cannot be deleted without deleting the function.");
        } else if (function.versions.remove(qualifier) == null) {
            throw notFound("Function not found: " + arn + "function:" + name(ref) + ":" + qualifier);
        }
    }

    private JsonObject alias(Function function, String name, JsonObject in, boolean create) {
        JsonObject alias = function.aliases.get(name);
        String functionArn = str(function.versions.get("$LATEST"), "FunctionArn");
        if (create && alias != null) {
            throw new AwsException(409, "ResourceConflictException", "Alias already exists: " + functionArn + ":" + name);
        } else if (!create && alias == null) {
            throw notFound("Alias not found: " + functionArn + ":" + name);
        }
        if (in.has("FunctionVersion") && !function.versions.containsKey(str(in, "FunctionVersion"))) {
            throw notFound("Function not found: " + functionArn + ":" + str(in, "FunctionVersion"));
        }
        alias = create ? new JsonObject() : alias;
        alias.addProperty("AliasArn", functionArn + ":" + name);
        alias.addProperty("Name", name);
        for (String key : List.of("FunctionVersion", "Description", "RoutingConfig")) {
            if (in.has(key)) {
                alias.add(key, in.get(key));
            }
        }
        alias.addProperty("RevisionId", UUID.randomUUID().toString());
        function.aliases.put(name, alias);
        return alias;
    }

    private Response permission(String arn, String[] path, JsonObject in, String qualifier) {
        Function function = function(arn, path[3]);
        String version = qualifier == null ? "$LATEST" : version(function, qualifier);
        if (version == null) {
            throw notFound("Function not found: " + arn + "function:" + name(path[3]) + ":" + qualifier);
        }
        Map<String, JsonObject> policy = function.policies.computeIfAbsent(qualifier == null ? "" : qualifier,
                q -> new LinkedHashMap<>());
        if (path.length > 5) {
            if (policy.remove(path[5]) == null) {
                throw notFound("Statement " + path[5] + " is not found in resource policy.");
            }
            return new Response(204, null, null);
        }
        String sid = str(in, "StatementId");
        if (policy.containsKey(sid)) {
            throw new AwsException(409, "ResourceConflictException", "The statement id (" + sid + ") provided already "
                    + "exists. Please provide a new statement id, or remove the existing statement.");
        }
        JsonObject statement = statement(sid, str(in, "Principal"), str(in, "Action"),
                str(function.versions.get("$LATEST"), "FunctionArn") + (qualifier == null ? "" : ":" + qualifier));
        JsonObject condition = new JsonObject();
        if (in.has("SourceAccount")) {
            condition.add("StringEquals", single("AWS:SourceAccount", in.get("SourceAccount")));
        }
        if (in.has("SourceArn")) {
            condition.add("ArnLike", single("AWS:SourceArn", in.get("SourceArn")));
        }
        if (condition.size() > 0) {
            statement.add("Condition", condition);
        }
        policy.put(sid, statement);
        JsonObject out = new JsonObject();
        out.addProperty("Statement", statement.toString());
        return json(201, out);
    }

    private Response invoke(String arn, String ref, Request r) throws Exception {
        Function function = function(arn, ref);
        String qualifier = qualifier(ref, r.query.get("Qualifier"));
        String version = qualifier == null ? "$LATEST" : version(function, qualifier);
        if (version == null) {
            throw notFound("Function not found: " + arn + "function:" + name(ref) + ":" + qualifier);
        }
        String event = r.body.length == 0 ? "{}" : new String(r.body, StandardCharsets.UTF_8);
        try {
            JsonParser.parseString(event);
        } catch (RuntimeException e) {
            throw new AwsException(400, "InvalidRequestContentException", "Could not parse request body into json");
        }
        String type = r.header("X-Amz-Invocation-Type") == null ? "RequestResponse" : r.header("X-Amz-Invocation-Type");
        if (!type.equals("RequestResponse")) {
            return new Response(type.equals("Event") ? 202 : 204, null, null);
        }
        JsonObject config = function.versions.get(version);
        String module = missingModule(config, function.code.get(version));
        String payload = event;
        if (module != null) {
            JsonObject error = new JsonObject();
            error.addProperty("errorMessage", "Unable to import module '" + module + "'");
            error.addProperty("errorType", "Runtime.ImportModuleError");
            payload = error.toString();
        }
        String id = UUID.randomUUID().toString();
        String log = "START RequestId: " + id + " Version: " + version + "\nEND RequestId: " + id + "\nREPORT RequestId: "
                + id + "\tDuration: 1.00 ms\tBilled Duration: 1 ms\tMemory Size: " + config.get("MemorySize") + " MB\n";
        return new Response(200, "application/json", payload.getBytes(StandardCharsets.UTF_8))
                .header("X-Amz-Executed-Version", version)
                .header("X-Amz-Function-Error", module != null ? "Unhandled" : null)
                .header("X-Amz-Log-Result", "Tail".equals(r.header("X-Amz-Log-Type"))
                        ? Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)) : null);
    }

    /** The handler's module when a Python or Node.js code package does not hold it, else null. */
    private static String missingModule(JsonObject config, byte[] code) throws Exception {
        String runtime = str(config, "Runtime") == null ? "" : str(config, "Runtime");
        String handler = str(config, "Handler");
        if (!(runtime.startsWith("python") || runtime.startsWith("nodejs")) || handler == null || !handler.contains(".")) {
            return null;
        }
        String module = handler.substring(0, handler.lastIndexOf('.'));
        Set<String> files = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(code))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.add(entry.getName());
            }
        }
        List<String> candidates = runtime.startsWith("python") ? List.of(module.replace('.', '/') + ".py")
                : List.of(module + ".js", module + ".mjs", module + ".cjs");
        return candidates.stream().anyMatch(files::contains) ? null : module;
    }

    private JsonObject publishLayerVersion(String arn, String ref, JsonObject in) throws Exception {
        String name = name(ref);
        JsonObject content = in.getAsJsonObject("Content");
        byte[] data = content.has("ZipFile") ? Base64.getDecoder().decode(str(content, "ZipFile")) : s3Object(content);
        Layer layer = layers.computeIfAbsent(name, n -> new Layer());
        long version = ++layer.lastVersion;
        JsonObject out = new JsonObject();
        JsonObject stored = new JsonObject();
        stored.addProperty("Location", "s3://" + str(content, "S3Bucket") + "/" + str(content, "S3Key"));
        stored.addProperty("CodeSha256", sha256(data));
        stored.addProperty("CodeSize", data.length);
        out.add("Content", stored);
        out.addProperty("LayerArn", arn + "layer:" + name);
        out.addProperty("LayerVersionArn", arn + "layer:" + name + ":" + version);
        out.addProperty("CreatedDate", DATE.format(Instant.now()));
        out.addProperty("Version", version);
        for (String key : List.of("Description", "LicenseInfo", "CompatibleRuntimes", "CompatibleArchitectures")) {
            if (in.has(key)) {
                out.add(key, in.get(key));
            }
        }
        layer.versions.put(version, out);
        return out;
    }

    private Response layerPermission(String arn, String[] path, JsonObject in, String revisionId) {
        Layer layer = layers.get(name(path[3]));
        long version = Long.parseLong(path[5]);
        if (layer == null || !layer.versions.containsKey(version)) {
            throw notFound("Layer version " + arn + "layer:" + name(path[3]) + ":" + version + " does not exist.");
        }
        Map<String, JsonObject> policy = layer.policies.computeIfAbsent(version, v -> new LinkedHashMap<>());
        if (revisionId != null && !revisionId.equals(layer.revisions.get(version))) {
            throw new AwsException(412, "PreconditionFailedException", "The RevisionId provided does not match the "
                    + "latest RevisionId for the layer version policy.");
        }
        JsonObject out = new JsonObject();
        if (path.length > 7) {
            if (policy.remove(path[7]) == null) {
                throw notFound("Statement " + path[7] + " is not found in resource policy.");
            }
        } else {
            String sid = str(in, "StatementId");
            if (policy.containsKey(sid)) {
                throw new AwsException(409, "ResourceConflictException", "The statement id (" + sid + ") provided "
                        + "already exists. Please provide a new statement id, or remove the existing statement.");
            }
            JsonObject statement = statement(sid, str(in, "Principal"), str(in, "Action"),
                    arn + "layer:" + name(path[3]) + ":" + version);
            if (in.has("OrganizationId")) {
                JsonObject condition = new JsonObject();
                condition.add("StringEquals", single("aws:PrincipalOrgID", in.get("OrganizationId")));
                statement.add("Condition", condition);
            }
            policy.put(sid, statement);
            out.addProperty("Statement", statement.toString());
        }
        layer.revisions.put(version, UUID.randomUUID().toString());
        out.addProperty("RevisionId", layer.revisions.get(version));
        return path.length > 7 ? new Response(204, null, null) : json(201, out);
    }

    private JsonObject createMapping(String arn, JsonObject in) {
        String source = str(in, "EventSourceArn");
        String functionArn = functionArn(arn, str(in, "FunctionName"));
        for (JsonObject mapping : mappings.values()) {
            if (source.equals(str(mapping, "EventSourceArn")) && functionArn.equals(str(mapping, "FunctionArn"))) {
                throw new AwsException(409, "ResourceConflictException", "The event source arn (\" " + source
                        + " \") and function (\" " + str(in, "FunctionName") + " \") provided mapping already exists. "
                        + "Please update or delete the existing mapping with UUID " + str(mapping, "UUID"));
            }
        }
        if (!source.contains(":sqs:") && !in.has("StartingPosition")) {
            throw invalid("1 validation error detected: Value null at 'startingPosition' failed to satisfy constraint: "
                    + "Member must not be null");
        }
        JsonObject mapping = new JsonObject();
        mapping.addProperty("UUID", UUID.randomUUID().toString());
        mapping.addProperty("EventSourceArn", source);
        mapping.addProperty("FunctionArn", functionArn);
        mapping.addProperty("BatchSize", in.has("BatchSize") ? in.get("BatchSize").getAsInt() : source.contains(":sqs:")
                ? 10 : 100);
        for (String key : List.of("StartingPosition", "StartingPositionTimestamp")) {
            if (in.has(key)) {
                mapping.add(key, in.get(key));
            }
        }
        mapping.addProperty("LastProcessingResult", "No records processed");
        mappings.put(str(mapping, "UUID"), mapping);
        return transition(mapping, !in.has("Enabled") || in.get("Enabled").getAsBoolean(), "Creating");
    }

    private JsonObject mapping(String arn, String uuid, String method, JsonObject in) {
        JsonObject mapping = mappings.get(uuid);
        if (mapping == null) {
            throw notFound("The resource you requested does not exist.");
        }
        switch (method) {
            case "GET":
                return mapping;
            case "DELETE":
                mappings.remove(uuid);
                return transition(mapping.deepCopy(), false, "Deleting");
            default:
                if (in.has("FunctionName")) {
                    mapping.addProperty("FunctionArn", functionArn(arn, str(in, "FunctionName")));
                }
                if (in.has("BatchSize")) {
                    mapping.add("BatchSize", in.get("BatchSize"));
                }
                return transition(mapping, in.has("Enabled") ? in.get("Enabled").getAsBoolean()
                        : "Enabled".equals(str(mapping, "State")), "Updating");
        }
    }

    /** Sets the state the mapping reaches at once and returns a copy showing the transitional one. */
    private static JsonObject transition(JsonObject mapping, boolean enabled, String state) {
        mapping.addProperty("State", enabled ? "Enabled" : "Disabled");
        mapping.addProperty("StateTransitionReason", "USER_INITIATED");
        mapping.addProperty("LastModified", Instant.now().toEpochMilli() / 1000.0);
        JsonObject out = mapping.deepCopy();
        out.addProperty("State", state);
        return out;
    }

    private String functionArn(String arn, String ref) {
        Function function = function(arn, ref);
        String qualifier = qualifier(ref, null);
        if (qualifier != null && version(function, qualifier) == null) {
            throw notFound("Function not found: " + arn + "function:" + name(ref) + ":" + qualifier);
        }
        return str(function.versions.get("$LATEST"), "FunctionArn") + (qualifier == null ? "" : ":" + qualifier);
    }

    private Function function(String arn, String ref) {
        Function function = functions.get(name(ref));
        if (function == null) {
            throw notFound("Function not found: " + arn + "function:" + name(ref));
        }
        return function;
    }

    private JsonObject configuration(Function function, String qualifier) {
        String version = qualifier == null ? "$LATEST" : version(function, qualifier);
        if (version == null) {
            throw notFound("Function not found: " + str(function.versions.get("$LATEST"), "FunctionArn") + ":" + qualifier);
        }
        return function.versions.get(version);
    }

    /** The version a qualifier (version or alias) names, or null. */
    private static String version(Function function, String qualifier) {
        JsonObject alias = function.aliases.get(qualifier);
        String version = alias != null ? str(alias, "FunctionVersion") : qualifier;
        return function.versions.containsKey(version) ? version : null;
    }

    /** The function name of a name, a partial ARN or an ARN, each with an optional qualifier. */
    private static String name(String ref) {
        String[] parts = ref.split(":");
        return parts[ref.startsWith("arn:") ? 6 : parts.length > 2 ? 2 : 0];
    }

    private static String qualifier(String ref, String given) {
        String[] parts = ref.split(":");
        int index = ref.startsWith("arn:") ? 7 : parts.length > 2 ? 3 : 1;
        String qualifier = parts.length > index ? parts[index] : null;
        if (qualifier != null && given != null && !qualifier.equals(given)) {
            throw invalid("The derived qualifier from the function name does not match the specified qualifier.");
        }
        return qualifier != null ? qualifier : given;
    }

    private static JsonObject statement(String sid, String principal, String action, String resource) {
        JsonObject statement = new JsonObject();
        statement.addProperty("Sid", sid);
        statement.addProperty("Effect", "Allow");
        if (principal.equals("*") || principal.matches("\\d{12}") || principal.startsWith("arn:")) {
            statement.add("Principal", single("AWS", new JsonPrimitive(principal)));
        } else {
            statement.add("Principal", single("Service", new JsonPrimitive(principal)));
        }
        statement.addProperty("Action", action);
        statement.addProperty("Resource", resource);
        return statement;
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonElement strings(Object values) {
        return new Gson().toJsonTree(values);
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String sha256(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static Response json(int status, JsonObject body) {
        return new Response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static AwsException notFound(String message) {
        return new AwsException(404, "ResourceNotFoundException", message);
    }

    private static AwsException invalid(String message) {
        return new AwsException(400, "InvalidParameterValueException", message);
    }
}
