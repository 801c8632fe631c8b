// Stand-in for AWS Systems Manager (awsJson 1.1): Parameter Store parameters with their versions and labels
// (SecureString values encrypted with a key of the run), and automation executions, which finish at once
// in Auto mode and wait for a signal in Interactive mode.
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ssm extends JsonService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, List<JsonObject>> parameters = new LinkedHashMap<>();
    private final Map<String, JsonObject> executions = new LinkedHashMap<>();
    private final SecretKey key;

    public Ssm() throws Exception {
        super("1.1");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey();
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) throws Exception {
        JsonObject out = new JsonObject();
        switch (operation) {
            case "PutParameter": {
                String name = str(in, "Name");
                List<JsonObject> versions = parameters.getOrDefault(name, new ArrayList<>());
                JsonObject latest = versions.isEmpty() ? null : versions.get(versions.size() - 1);
                if (latest != null && !(in.has("Overwrite") && in.get("Overwrite").getAsBoolean())) {
                    throw new AwsException(400, "ParameterAlreadyExists", "The parameter already exists. To overwrite "
                            + "this value, set the overwrite option in the request to true.");
                }
                String type = in.has("Type") ? str(in, "Type") : latest != null ? str(latest, "Type") : null;
                if (type == null) {
                    throw new AwsException(400, "ValidationException", "A parameter type is required when you create "
                            + "a parameter.");
                }
                if (in.has("AllowedPattern") && !str(in, "Value").matches(str(in, "AllowedPattern"))) {
                    throw new AwsException(400, "ParameterPatternMismatchException", "Parameter value, cannot be "
                            + "validated against allowedPattern: " + str(in, "AllowedPattern"));
                }
                JsonObject parameter = new JsonObject();
                parameter.addProperty("Name", name);
                parameter.addProperty("Type", type);
                parameter.addProperty("Value", type.equals("SecureString") ? encrypt(str(in, "Value")) : str(in, "Value"));
                parameter.addProperty("Version", versions.size() + 1);
                parameter.addProperty("LastModifiedDate", now());
                parameter.addProperty("ARN", "arn:" + request.partition() + ":ssm:" + request.region + ":"
                        + AwsServer.sts().identity(request).account() + ":parameter" + (name.startsWith("/") ? "" : "/") + name);
                parameter.addProperty("DataType", in.has("DataType") ? str(in, "DataType") : "text");
                parameter.addProperty("Tier", in.has("Tier") && !str(in, "Tier").equals("Intelligent-Tiering")
                        ? str(in, "Tier") : latest != null ? str(latest, "Tier") : "Standard");
                parameter.add("Labels", new JsonArray());
                versions.add(parameter);
                parameters.put(name, versions);
                out.add("Version", parameter.get("Version"));
                out.add("Tier", parameter.get("Tier"));
                return out;
            }
            case "GetParameter": {
                String name = str(in, "Name");
                int colon = name.lastIndexOf(':');
                String selector = colon > 0 ? name.substring(colon + 1) : null;
                JsonObject stored = version(colon > 0 ? name.substring(0, colon) : name, selector);
                JsonObject parameter = new JsonObject();
                for (String key : new String[]{"Name", "Type", "Value", "Version", "LastModifiedDate", "ARN", "DataType"}) {
                    parameter.add(key, stored.get(key));
                }
                if (selector != null) {
                    parameter.addProperty("Selector", ":" + selector);
                }
                if (str(stored, "Type").equals("SecureString") && in.has("WithDecryption")
                        && in.get("WithDecryption").getAsBoolean()) {
                    parameter.addProperty("Value", decrypt(str(stored, "Value")));
                }
                out.add("Parameter", parameter);
                return out;
            }
            case "DeleteParameter":
                if (parameters.remove(str(in, "Name")) == null) {
                    throw parameterNotFound(str(in, "Name"));
                }
                return out;
            case "LabelParameterVersion": {
                String name = str(in, "Name");
                JsonObject parameter = version(name, in.has("ParameterVersion") ? str(in, "ParameterVersion") : null);
                JsonArray invalid = new JsonArray();
                for (JsonElement label : in.getAsJsonArray("Labels")) {
                    String text = label.getAsString();
                    if (text.length() > 100 || !text.matches("[a-zA-Z0-9_.\\-]+") || text.matches("(?i)(aws|ssm|[0-9]).*")) {
                        invalid.add(label);
                        continue;
                    }
                    parameters.get(name).forEach(version -> version.getAsJsonArray("Labels").remove(label));
                    parameter.getAsJsonArray("Labels").add(label);
                }
                out.add("InvalidLabels", invalid);
                out.add("ParameterVersion", parameter.get("Version"));
                return out;
            }
            case "StartAutomationExecution": {
                JsonObject execution = new JsonObject();
                String id = UUID.randomUUID().toString();
                execution.addProperty("AutomationExecutionId", id);
                execution.addProperty("DocumentName", str(in, "DocumentName"));
                execution.addProperty("DocumentVersion", in.has("DocumentVersion") ? str(in, "DocumentVersion") : "1");
                execution.addProperty("ExecutionStartTime", now());
                execution.addProperty("Mode", in.has("Mode") ? str(in, "Mode") : "Auto");
                execution.addProperty("ExecutedBy", AwsServer.sts().identity(request).arn());
                for (String key : new String[]{"Parameters", "Targets", "TargetMaps", "TargetLocations",
                        "TargetParameterName", "MaxConcurrency", "MaxErrors"}) {
                    if (in.has(key)) {
                        execution.add(key, in.get(key));
                    }
                }
                if (str(execution, "Mode").equals("Interactive")) {
                    execution.addProperty("AutomationExecutionStatus", "Waiting");
                    execution.addProperty("CurrentAction", "aws:approve");
                } else {
                    finish(execution, "Success", null);
                }
                executions.put(id, execution);
                out.addProperty("AutomationExecutionId", id);
                return out;
            }
            case "GetAutomationExecution":
                out.add("AutomationExecution", execution(in));
                return out;
            case "StopAutomationExecution": {
                JsonObject execution = execution(in);
                if (execution.has("ExecutionEndTime")) {
                    throw new AwsException(400, "InvalidAutomationStatusUpdateException", "Automation execution "
                            + str(in, "AutomationExecutionId") + " is already in a final state");
                }
                finish(execution, "Complete".equals(str(in, "Type")) ? "Success" : "Cancelled", null);
                return out;
            }
            case "SendAutomationSignal": {
                JsonObject execution = execution(in);
                if (!"Waiting".equals(str(execution, "AutomationExecutionStatus"))) {
                    throw new AwsException(400, "InvalidAutomationSignalException", "Automation execution "
                            + str(in, "AutomationExecutionId") + " is not waiting for a signal");
                }
                String signal = str(in, "SignalType");
                finish(execution, signal.equals("Reject") ? "Failed" : signal.equals("StopStep") ? "Cancelled" : "Success",
                        signal.equals("Reject") ? "Step was rejected" : null);
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    private static void finish(JsonObject execution, String status, String failureMessage) {
        execution.addProperty("AutomationExecutionStatus", status);
        execution.addProperty("ExecutionEndTime", now());
        execution.remove("CurrentAction");
        if (failureMessage != null) {
            execution.addProperty("FailureMessage", failureMessage);
        }
    }

    /** The version a selector (version number or label) names, else the latest. */
    private JsonObject version(String name, String selector) {
        List<JsonObject> versions = parameters.get(name);
        if (versions == null) {
            throw parameterNotFound(name);
        }
        if (selector == null) {
            return versions.get(versions.size() - 1);
        }
        for (JsonObject version : versions) {
            if (selector.equals(str(version, "Version")) || version.getAsJsonArray("Labels").toString()
                    .contains("\"" + selector + "\"")) {
                return version;
            }
        }
        throw new AwsException(400, "ParameterVersionNotFound", "Systems Manager could not find version " + selector
                + " of " + name + ". Verify the version and try again.");
    }

    private JsonObject execution(JsonObject in) {
        JsonObject execution = executions.get(str(in, "AutomationExecutionId"));
        if (execution == null) {
            throw new AwsException(400, "AutomationExecutionNotFoundException", "Automation execution "
                    + str(in, "AutomationExecutionId") + " not found");
        }
        return execution;
    }

    private String encrypt(String value) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    private String decrypt(String value) throws Exception {
        byte[] data = Base64.getDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static AwsException parameterNotFound(String name) {
        return new AwsException(400, "ParameterNotFound", "Parameter " + name + " not found.");
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static double now() {
        return Instant.now().toEpochMilli() / 1000.0;
    }
}
