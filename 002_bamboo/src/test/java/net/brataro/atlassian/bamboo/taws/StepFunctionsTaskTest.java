package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.sfn.SfnClient;
import software.amazon.awssdk.services.sfn.model.StateMachineDoesNotExistException;
import standin.host.TaskRun;

/** The Step Functions task's actions, with the wait on an execution's result. */
public class StepFunctionsTaskTest {

    private static final String TASK = "aws.stepfunctions.statemachine";
    private static final String MACHINE = "custom.aws.stepfunctions.statemachine.first.";
    private static final String EXECUTION = "custom.aws.stepfunctions.execution.first.";
    private static final String ROLE = "arn:aws:iam::123456789012:role/states";
    private static final String PASS = "{\"StartAt\":\"Price\",\"States\":{\"Price\":{\"Type\":\"Pass\",\"Result\":{\"total\":42},\"End\":true}}}";
    private static final String WAIT = "{\"StartAt\":\"Hold\",\"States\":{\"Hold\":{\"Type\":\"Wait\",\"Seconds\":%d,\"Next\":\"Done\"},"
            + "\"Done\":{\"Type\":\"Succeed\"}}}";
    private static final String FAIL = "{\"StartAt\":\"Stop\",\"States\":{\"Stop\":{\"Type\":\"Fail\",\"Error\":\"OutOfStock\",\"Cause\":\"none left\"}}}";

    private static SfnClient sfn;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        sfn = SfnClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        Map<String, String> fields = TawsTestHost.fields(Map.of("stateMachineType", "STANDARD", "waitForExecutionResultTimeout", "10"), action, pairs);
        return TawsTestHost.runBehindLicence(TASK, fields, Map.of("custom.aws.awaitTransitionInterval", "200"));
    }

    private static String machine(String name, String definition, String type) {
        return sfn.createStateMachine(b -> b.name(name).roleArn(ROLE).definition(definition).type(type)).stateMachineArn();
    }

    private static Map<String, String> ok(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        return run.getLocalVariables();
    }

    private static void failed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), run.toString().contains(logged));
    }

    @Test
    public void createStateMachineDefinesIt() throws Exception {
        Map<String, String> variables = ok(run("CreateStateMachine", "stateMachineName", "pricing", "stateMachineRoleArn", ROLE,
                "stateMachineDefinitionJson", PASS));
        assertTrue(variables.get(MACHINE + "StateMachineArn").endsWith(":stateMachine:pricing"));
        assertEquals("STANDARD", sfn.describeStateMachine(b -> b.stateMachineArn(variables.get(MACHINE + "StateMachineArn"))).typeAsString());
        failed(run("CreateStateMachine", "stateMachineName", "broken", "stateMachineRoleArn", ROLE, "stateMachineDefinitionJson",
                "{\"StartAt\":\"Nowhere\",\"States\":{}}"), "Invalid State Machine Definition");
    }

    @Test
    public void updateStateMachineChangesTheRole() throws Exception {
        String arn = machine("rerouted", PASS, "STANDARD");
        Map<String, String> variables = ok(run("UpdateStateMachine", "stateMachineArn", arn, "stateMachineRoleArn", ROLE + "2"));
        assertTrue(variables.containsKey(MACHINE + "UpdateDate"));
        assertEquals(ROLE + "2", sfn.describeStateMachine(b -> b.stateMachineArn(arn)).roleArn());
    }

    @Test(expected = StateMachineDoesNotExistException.class)
    public void deleteStateMachineRemovesIt() throws Exception {
        String arn = machine("retired", PASS, "STANDARD");
        ok(run("DeleteStateMachine", "stateMachineArn", arn));
        sfn.describeStateMachine(b -> b.stateMachineArn(arn));
    }

    @Test
    public void startExecutionWaitsForTheResult() throws Exception {
        String arn = machine("holding", String.format(WAIT, 1), "STANDARD");
        TaskRun start = run("StartExecution", "stateMachineArn", arn, "executionName", "order-1", "startExecutionInputJson", "{\"id\":1}");
        Map<String, String> variables = ok(start);
        assertTrue(start.getLog().contains("... current execution status: RUNNING"));
        assertEquals("SUCCEEDED", variables.get(EXECUTION + "Status"));
        assertEquals("{\"id\":1}", variables.get(EXECUTION + "Output"));
        assertTrue(variables.get(EXECUTION + "ExecutionArn").endsWith(":execution:holding:order-1"));
    }

    @Test
    public void startExecutionRulesForFailuresNoWaitAndExpressMachines() throws Exception {
        TaskRun failing = run("StartExecution", "stateMachineArn", machine("failing", FAIL, "STANDARD"));
        failed(failing, "Reached non successful execution result status: FAILED");
        assertEquals("FAILED", failing.getLocalVariables().get(EXECUTION + "Status"));
        TaskRun unwaited = run("StartExecution", "stateMachineArn", machine("slow", String.format(WAIT, 60), "STANDARD"),
                "waitForExecutionResultTimeout", "0");
        assertEquals("RUNNING", ok(unwaited).get(EXECUTION + "Status"));
        TaskRun express = run("StartExecution", "stateMachineArn", machine("fast", PASS, "EXPRESS"));
        assertTrue(ok(express).containsKey(EXECUTION + "StartDate"));
        assertTrue(express.getLog().contains("... execution result unavailable for express workflows"));
    }

    @Test
    public void startSyncExecutionReturnsTheOutputOfAnExpressMachine() throws Exception {
        Map<String, String> variables = ok(run("StartSyncExecution", "stateMachineArn", machine("quote", PASS, "EXPRESS"),
                "startExecutionInputJson", "{\"items\":3}"));
        assertEquals("{\"total\":42}", variables.get(EXECUTION + "Output"));
        assertEquals("SUCCEEDED", variables.get(EXECUTION + "Status"));
        failed(run("StartSyncExecution", "stateMachineArn", machine("refusing", FAIL, "EXPRESS")), "failed with status 'FAILED'");
    }

    @Test
    public void stopExecutionAbortsARunningExecution() throws Exception {
        String arn = machine("waiting", String.format(WAIT, 300), "STANDARD");
        String executionArn = sfn.startExecution(b -> b.stateMachineArn(arn).name("long")).executionArn();
        Map<String, String> variables = ok(run("StopExecution", "executionArn", executionArn, "stopExecutionError", "Cancelled",
                "stopExecutionCause", "release withdrawn"));
        assertEquals("ABORTED", variables.get(EXECUTION + "Status"));
        assertTrue(variables.containsKey(EXECUTION + "StopDate"));
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, TawsTestHost.fields(Map.of(), "DeleteStateMachine",
                "stateMachineArn", "arn:aws:states:us-east-1:123456789012:stateMachine:x"), Map.of());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        Map<String, List<String>> errors = run("StartExecution", "stateMachineArn", "arn:aws:states:us-east-1:1:stateMachine:x",
                "executionName", "a b", "waitForExecutionResultTimeout", "soon").getErrors();
        assertEquals(List.of("Please enter a valid state machine ARN."), errors.get("stateMachineArn"));
        assertEquals(List.of("Please enter a valid execution name."), errors.get("executionName"));
        assertEquals(List.of("The wait for execution result timeout must be a whole number."), errors.get("waitForExecutionResultTimeout"));
    }
}
