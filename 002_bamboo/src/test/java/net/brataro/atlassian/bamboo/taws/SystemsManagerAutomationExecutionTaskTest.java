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
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.AutomationExecution;
import standin.host.TaskRun;

/** The Systems Manager Automation Execution task's actions, with the wait on the execution's status. */
public class SystemsManagerAutomationExecutionTaskTest {

    private static final String TASK = "aws.systemsmanager.automationexecution";
    private static final String FIRST = "custom.aws.systemsmanager.automationexecution.first.";

    private static SsmClient ssm;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        ssm = SsmClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static TaskRun run(String action, String... pairs) throws Exception {
        Map<String, String> fields = TawsTestHost.fields(Map.of("automationExecutionMode", "Auto", "stopType", "Cancel", "signalType", "Approve",
                "waitForTargetStatusTimeout", "600", "targetType", "TargetMaps"), action, pairs);
        return TawsTestHost.runBehindLicence(TASK, fields, Map.of("custom.aws.awaitTransitionInterval", "100"));
    }

    private static String waiting() {
        return ssm.startAutomationExecution(b -> b.documentName("AWS-ApproveRelease").mode("Interactive")).automationExecutionId();
    }

    private static AutomationExecution execution(String id) {
        return ssm.getAutomationExecution(b -> b.automationExecutionId(id)).automationExecution();
    }

    private static void failed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), run.toString().contains(logged));
    }

    @Test
    public void startAutomationExecutionWaitsForSuccess() throws Exception {
        TaskRun start = run("StartAutomationExecution", "documentName", "AWS-RestartEC2Instance",
                "parametersJson", "{\"InstanceId\":[\"i-0123456789abcdef0\"]}", "maxConcurrency", "1", "maxErrors", "0");
        assertEquals(start.toString(), TaskState.SUCCESS, start.getState());
        Map<String, String> variables = start.getLocalVariables();
        assertEquals("Success", variables.get(FIRST + "AutomationExecutionStatus"));
        assertEquals("AWS-RestartEC2Instance", variables.get(FIRST + "DocumentName"));
        assertTrue(variables.get(FIRST + "ExecutedBy").endsWith(":user/AKIAIOSFODNN7EXAMPLE"));
        assertEquals(List.of("i-0123456789abcdef0"), execution(variables.get(FIRST + "AutomationExecutionId")).parameters().get("InstanceId"));
    }

    @Test
    public void startAutomationExecutionTreatsWaitingAsSuccessOnlyWhenAsked() throws Exception {
        TaskRun accepted = run("StartAutomationExecution", "documentName", "AWS-ApproveRelease", "automationExecutionMode", "Interactive",
                "treatWaitingAsSuccess", "true");
        assertEquals(accepted.toString(), TaskState.SUCCESS, accepted.getState());
        assertEquals("Waiting", accepted.getLocalVariables().get(FIRST + "AutomationExecutionStatus"));
        failed(run("StartAutomationExecution", "documentName", "AWS-ApproveRelease", "automationExecutionMode", "Interactive",
                "waitForTargetStatusTimeout", "1"), "Did not reach desired status Success within configured timeout of 1 seconds.");
    }

    @Test
    public void stopAutomationExecutionCancelsIt() throws Exception {
        String id = waiting();
        TaskRun stop = run("StopAutomationExecution", "automationExecutionId", id);
        assertEquals(stop.toString(), TaskState.SUCCESS, stop.getState());
        assertEquals("Cancelled", execution(id).automationExecutionStatusAsString());
        assertEquals("Cancelled", stop.getLocalVariables().get(FIRST + "AutomationExecutionStatus"));
        failed(run("StopAutomationExecution", "automationExecutionId", id), "is already in a final state");
    }

    @Test
    public void sendAutomationSignalApprovesAWaitingExecution() throws Exception {
        String id = waiting();
        TaskRun approve = run("SendAutomationSignal", "automationExecutionId", id, "signalPayloadJson", "{\"Comment\":[\"ship it\"]}");
        assertEquals(approve.toString(), TaskState.SUCCESS, approve.getState());
        assertTrue(approve.getLog().contains("Sent automation signal Approve to " + id + ":"));
        assertEquals("Success", execution(id).automationExecutionStatusAsString());
        failed(run("SendAutomationSignal", "automationExecutionId", id), "is not waiting for a signal");
    }

    @Test
    public void theStartShowsTheLicenceRefusalAndTheConfiguratorItsFieldErrors() throws Exception {
        TaskRun refused = TawsTestHost.run(TASK, TawsTestHost.fields(Map.of(), "StartAutomationExecution", "documentName", "AWS-RestartEC2Instance",
                "automationExecutionMode", "Auto", "targetType", "TargetMaps", "waitForTargetStatusTimeout", "600"), Map.of());
        assertTrue(refused.getLog().get(0), refused.getLog().get(0).startsWith("error License error for 'Tasks for AWS' plugin: "));
        Map<String, List<String>> errors = run("StartAutomationExecution", "documentName", "", "parametersJson", "{",
                "waitForTargetStatusTimeout", "later").getErrors();
        assertEquals(List.of("Please enter a valid document name."), errors.get("documentName"));
        assertEquals(List.of("The wait for target status timeout must be a whole number."), errors.get("waitForTargetStatusTimeout"));
        assertTrue(errors.get("parametersJson").get(0).startsWith("The parameters JSON is not valid JSON: "));
    }
}
