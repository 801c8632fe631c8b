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
import software.amazon.awssdk.services.sts.StsClient;
import standin.host.TaskRun;

/** App Runner deployment, pause and resume, waiting on the operation, against the AWS stand-in. */
public class AppRunnerServiceTaskTest {

    private static final String KEY = "AKIAIOSFODNN7EXAMPLE";
    private static final Map<String, String> FAST = Map.of("custom.aws.awaitTransitionInterval", "10");

    private static String account;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        account = StsClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, "x")))
                .build().getCallerIdentity().account();
    }

    private static String arn(String name) {
        return "arn:aws:apprunner:us-east-1:" + account + ":service/" + name + "/8fe1e10304f84fd2b0df550fe98a71fa";
    }

    private static TaskRun run(String action, String serviceArn) throws Exception {
        return TawsTestHost.runBehindLicence("aws.apprunner.service", TawsTestHost.fields(Map.of("skipCredentialsValidationInline", "true"),
                action, "serviceArn", serviceArn, "waitForTargetStatusTimeout", "5"), FAST);
    }

    private static String var(TaskRun run, String key) {
        return run.getLocalVariables().get("custom.aws.apprunner.service." + key);
    }

    @Test
    public void startDeploymentWaitsForTheOperation() throws Exception {
        TaskRun run = run("StartDeployment", arn("web-app"));
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        String operation = var(run, "resources");
        assertTrue(run.getLog().contains("... operation " + operation + " reached desired status"));
        assertEquals("START_DEPLOYMENT", var(run, "resources." + operation + ".Type"));
        assertEquals("SUCCEEDED", var(run, "first.Status"));
    }

    @Test
    public void pauseThenPauseAgainReportsTheLastOperation() throws Exception {
        TaskRun pause = run("PauseService", arn("api-svc"));
        assertEquals(pause.toString(), TaskState.SUCCESS, pause.getState());
        assertEquals("PAUSE_SERVICE", var(pause, "first.Type"));
        TaskRun again = run("PauseService", arn("api-svc"));
        assertEquals(again.toString(), TaskState.SUCCESS, again.getState());
        assertTrue(again.getLog().contains("... AWS response indicates operation would be a no-op, using last operation results."));
        assertEquals(var(pause, "resources"), var(again, "resources"));
    }

    @Test
    public void resumeAfterPause() throws Exception {
        run("PauseService", arn("jobs"));
        TaskRun run = run("ResumeService", arn("jobs"));
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
        assertEquals("RESUME_SERVICE", var(run, "first.Type"));
        assertEquals(arn("jobs"), var(run, "first.TargetArn"));
    }

    @Test
    public void serviceOfAnotherAccountIsRejected() throws Exception {
        TaskRun run = run("ResumeService", arn("other").replace(account, "123456789012"));
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.getLog().get(run.getLog().size() - 1).startsWith("error App runner request rejected by AWS!"));
    }

    @Test
    public void malformedServiceArnGetsTheFormMessage() throws Exception {
        assertEquals(List.of("Please enter a valid service ARN."), run("StartDeployment", "arn:aws:apprunner:us-east-1:service/web").getErrors().get("serviceArn"));
    }
}
