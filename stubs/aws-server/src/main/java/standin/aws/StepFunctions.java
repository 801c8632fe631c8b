// Stand-in for AWS Step Functions (awsJson 1.0): state machines and their executions, kept for the run.
// An execution runs its definition's Pass, Wait, Succeed and Fail states at once (other state types fail
// with States.Runtime); it stays RUNNING until the seconds of its Wait states have passed.
package standin.aws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StepFunctions extends JsonService {

    private final Map<String, JsonObject> machines = new LinkedHashMap<>();
    private final Map<String, JsonObject> executions = new LinkedHashMap<>();

    public StepFunctions() {
        super("1.0");
    }

    @Override
    protected synchronized JsonObject call(String operation, JsonObject in, Request request) {
        String arn = "arn:" + request.partition() + ":states:" + request.region + ":"
                + AwsServer.sts().identity(request).account() + ":";
        JsonObject out = new JsonObject();
        switch (operation) {
            case "CreateStateMachine": {
                String machineArn = arn + "stateMachine:" + str(in, "name");
                JsonObject machine = new JsonObject();
                machine.addProperty("stateMachineArn", machineArn);
                machine.addProperty("name", str(in, "name"));
                machine.addProperty("status", "ACTIVE");
                machine.addProperty("type", in.has("type") ? str(in, "type") : "STANDARD");
                machine.addProperty("creationDate", now());
                update(machine, in);
                JsonObject existing = machines.get(machineArn);
                if (existing != null) {
                    for (String key : new String[]{"definition", "roleArn", "type"}) {
                        if (!machine.get(key).equals(existing.get(key))) {
                            throw new AwsException(400, "StateMachineAlreadyExists",
                                    "State Machine Already Exists: '" + machineArn + "'");
                        }
                    }
                    machine = existing;
                }
                machines.put(machineArn, machine);
                out.add("stateMachineArn", machine.get("stateMachineArn"));
                out.add("creationDate", machine.get("creationDate"));
                return out;
            }
            case "UpdateStateMachine": {
                JsonObject machine = machine(in);
                if (!in.has("definition") && !in.has("roleArn") && !in.has("loggingConfiguration")) {
                    throw new AwsException(400, "MissingRequiredParameter",
                            "Either the definition, the role ARN, the LoggingConfiguration, or the TracingConfiguration must be specified");
                }
                update(machine, in);
                out.addProperty("updateDate", now());
                out.addProperty("revisionId", UUID.randomUUID().toString());
                return out;
            }
            case "DeleteStateMachine":
                arn(in, "stateMachineArn", ":stateMachine:");
                machines.remove(str(in, "stateMachineArn"));
                return out;
            case "DescribeStateMachine":
                return machine(in);
            case "StartExecution":
            case "StartSyncExecution": {
                JsonObject machine = machine(in);
                boolean express = "EXPRESS".equals(str(machine, "type"));
                if (operation.equals("StartSyncExecution") && !express) {
                    throw new AwsException(400, "StateMachineTypeNotSupported",
                            "This operation is not supported by this type of state machine");
                }
                String name = in.has("name") ? str(in, "name") : UUID.randomUUID().toString();
                String executionArn = arn + (express ? "express:" : "execution:") + str(machine, "name") + ":" + name
                        + (express ? ":" + UUID.randomUUID() : "");
                if (executions.containsKey(executionArn)) {
                    throw new AwsException(400, "ExecutionAlreadyExists", "Execution Already Exists: '" + executionArn + "'");
                }
                String input = in.has("input") ? str(in, "input") : "{}";
                JsonElement data;
                try {
                    data = JsonParser.parseString(input);
                } catch (RuntimeException e) {
                    throw new AwsException(400, "InvalidExecutionInput", "Invalid State Machine Execution Input: '"
                            + e.getMessage() + "'");
                }
                JsonObject execution = run(JsonParser.parseString(str(machine, "definition")).getAsJsonObject(), data);
                execution.addProperty("executionArn", executionArn);
                execution.addProperty("stateMachineArn", str(machine, "stateMachineArn"));
                execution.addProperty("name", name);
                execution.addProperty("input", input);
                if (operation.equals("StartSyncExecution")) {
                    execution.remove("finishAt");
                    return execution;
                }
                if (!express) {
                    executions.put(executionArn, execution);
                }
                out.addProperty("executionArn", executionArn);
                out.add("startDate", execution.get("startDate"));
                return out;
            }
            case "DescribeExecution":
                return describe(execution(in));
            case "StopExecution": {
                JsonObject execution = describe(execution(in));
                if ("RUNNING".equals(str(execution, "status"))) {
                    JsonObject stopped = executions.get(str(in, "executionArn"));
                    stopped.addProperty("status", "ABORTED");
                    stopped.addProperty("stopDate", now());
                    stopped.remove("output");
                    stopped.remove("finishAt");
                    for (String key : new String[]{"error", "cause"}) {
                        stopped.remove(key);
                        if (in.has(key)) {
                            stopped.add(key, in.get(key));
                        }
                    }
                    execution = stopped;
                }
                out.add("stopDate", execution.get("stopDate"));
                return out;
            }
            default:
                throw unknown(operation);
        }
    }

    private static void update(JsonObject machine, JsonObject in) {
        if (in.has("definition")) {
            try {
                JsonObject definition = JsonParser.parseString(str(in, "definition")).getAsJsonObject();
                if (!definition.getAsJsonObject("States").has(str(definition, "StartAt"))) {
                    throw new IllegalArgumentException("MISSING_TRANSITION_TARGET: Missing 'StartAt' target");
                }
            } catch (RuntimeException e) {
                throw new AwsException(400, "InvalidDefinition", "Invalid State Machine Definition: '" + e.getMessage() + "'");
            }
        }
        for (String key : new String[]{"definition", "roleArn", "loggingConfiguration"}) {
            if (in.has(key)) {
                machine.add(key, in.get(key));
            }
        }
    }

    /** Runs the definition from StartAt; the result holds status, output or error and cause, and the dates. */
    private static JsonObject run(JsonObject definition, JsonElement data) {
        JsonObject result = new JsonObject();
        double start = now();
        double seconds = 0;
        String name = str(definition, "StartAt");
        for (int transitions = 0; result.size() == 0; transitions++) {
            JsonObject state = definition.getAsJsonObject("States").getAsJsonObject(name);
            String type = state == null || transitions > 25000 ? "missing" : str(state, "Type");
            switch (type) {
                case "Pass":
                    data = state.has("Result") ? state.get("Result") : data;
                    break;
                case "Wait":
                    seconds += state.has("Seconds") ? state.get("Seconds").getAsDouble() : 0;
                    break;
                case "Succeed":
                    break;
                case "Fail":
                    result.addProperty("status", "FAILED");
                    result.add("error", state.get("Error"));
                    result.add("cause", state.get("Cause"));
                    break;
                default:
                    result.addProperty("status", "FAILED");
                    result.addProperty("error", "States.Runtime");
                    result.addProperty("cause", "The stand-in does not run the state '" + name + "' of type " + type);
            }
            if (result.size() == 0 && (type.equals("Succeed") || state.has("End") && state.get("End").getAsBoolean())) {
                result.addProperty("status", "SUCCEEDED");
                result.addProperty("output", data.toString());
            } else if (result.size() == 0) {
                name = str(state, "Next");
            }
        }
        result.addProperty("startDate", start);
        result.addProperty("stopDate", start + seconds);
        result.addProperty("finishAt", start + seconds);
        return result;
    }

    /** The execution as seen now: RUNNING, without its result, until its Wait states have passed. */
    private static JsonObject describe(JsonObject execution) {
        JsonObject seen = execution.deepCopy();
        if (seen.has("finishAt") && seen.remove("finishAt").getAsDouble() > now()) {
            seen.addProperty("status", "RUNNING");
            for (String key : new String[]{"stopDate", "output", "error", "cause"}) {
                seen.remove(key);
            }
        }
        return seen;
    }

    private JsonObject machine(JsonObject in) {
        JsonObject machine = machines.get(arn(in, "stateMachineArn", ":stateMachine:"));
        if (machine == null) {
            throw new AwsException(400, "StateMachineDoesNotExist",
                    "State Machine Does Not Exist: '" + str(in, "stateMachineArn") + "'");
        }
        return machine;
    }

    private JsonObject execution(JsonObject in) {
        JsonObject execution = executions.get(arn(in, "executionArn", ":execution:"));
        if (execution == null) {
            throw new AwsException(400, "ExecutionDoesNotExist",
                    "Execution Does Not Exist: '" + str(in, "executionArn") + "'");
        }
        return execution;
    }

    private static String arn(JsonObject in, String key, String resource) {
        String arn = str(in, key);
        if (arn == null || !arn.startsWith("arn:") || !arn.contains(resource)) {
            throw new AwsException(400, "InvalidArn", "Invalid Arn: 'Resource type not valid in this context: " + arn + "'");
        }
        return arn;
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static double now() {
        return Instant.now().toEpochMilli() / 1000.0;
    }
}
