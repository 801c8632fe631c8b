package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.codedeploy.CodeDeployClient;
import software.amazon.awssdk.services.codedeploy.model.ApplicationDoesNotExistException;
import software.amazon.awssdk.services.codedeploy.model.DeploymentGroupDoesNotExistException;
import standin.host.TaskRun;

/** The CodeDeploy application, deployment group and deployment tasks against the AWS stand-in. */
public class CodeDeployTasksTest {

    private static final String APP = "aws.codedeploy.application";
    private static final String GROUP = "aws.codedeploy.deploymentgroup";
    private static final String DEPLOYMENT = "aws.codedeploy.deployment";
    private static final String ROLE = "arn:aws:iam::123456789012:role/CodeDeploy";
    private static final String TAGS = "[{\"Key\":\"env\",\"Value\":\"prod\",\"Type\":\"KEY_AND_VALUE\"}]";
    private static final List<String> FORM = List.of("applicationName", "newApplicationName", "deploymentGroupName", "newDeploymentGroupName",
            "deploymentConfigName", "autoScalingGroupsJson", "ec2TagFiltersJson", "triggerConfigJson", "serviceRoleArn", "description",
            "s3LocationBucket", "s3LocationKey", "s3LocationBundleType", "s3LocationBundleETag", "s3LocationVersion", "gitHubLocationRepository",
            "gitHubLocationCommitId", "deploymentId");

    private static CodeDeployClient codeDeploy;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        codeDeploy = CodeDeployClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static Map<String, String> fields(String action, String... pairs) {
        Map<String, String> defaults = new HashMap<>(Map.of("skipCredentialsValidationInline", "true", "revisionLocationType", "S3"));
        FORM.forEach(field -> defaults.put(field, ""));
        return TawsTestHost.fields(defaults, action, pairs);
    }

    private static TaskRun run(String task, String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(task, fields(action, pairs), Map.of("custom.aws.awaitTransitionInterval", "10"));
    }

    private static String variable(TaskRun run, String key) {
        return run.getLocalVariables().get("custom.aws.codedeploy." + key);
    }

    private static void assertFailed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), String.join("\n", run.getLog()).contains(logged));
    }

    private static void group(String app, String group) {
        codeDeploy.createApplication(b -> b.applicationName(app));
        codeDeploy.createDeploymentGroup(b -> b.applicationName(app).deploymentGroupName(group).serviceRoleArn(ROLE)
                .autoScalingGroups("asg-" + group));
    }

    @Test
    public void theStartShowsTheLicenceRefusal() throws Exception {
        assertFailed(TawsTestHost.run(APP, fields("Create", "applicationName", "unlicensed"), Map.of()), "There is no license for Tasks for AWS");
        assertThrows(ApplicationDoesNotExistException.class, () -> codeDeploy.getApplication(b -> b.applicationName("unlicensed")));
    }

    @Test
    public void createApplicationOnce() throws Exception {
        TaskRun created = run(APP, "Create", "applicationName", "shop");
        assertEquals(TaskState.SUCCESS, created.getState());
        String id = codeDeploy.getApplication(b -> b.applicationName("shop")).application().applicationId();
        assertTrue(created.getLog().contains("... application created with id '" + id + "'"));
        assertEquals("shop", variable(created, "application.resources." + id + ".ApplicationName"));
        assertEquals("false", variable(created, "application.first.IsLinkedToGitHub"));
        assertFailed(run(APP, "Create", "applicationName", "shop"), "ApplicationAlreadyExistsException");
        assertEquals(List.of("Please enter a valid application name."), run(APP, "Create", "applicationName", "").getErrors().get("applicationName"));
    }

    @Test
    public void renameThenDeleteApplication() throws Exception {
        codeDeploy.createApplication(b -> b.applicationName("cart"));
        TaskRun renamed = run(APP, "Update", "applicationName", "cart", "newApplicationName", "basket");
        assertEquals("basket", variable(renamed, "application.first.ApplicationName"));
        assertEquals(TaskState.SUCCESS, run(APP, "Delete", "applicationName", "basket").getState());
        assertThrows(ApplicationDoesNotExistException.class, () -> codeDeploy.getApplication(b -> b.applicationName("basket")));
    }

    @Test
    public void createDeploymentGroupNeedsTargets() throws Exception {
        codeDeploy.createApplication(b -> b.applicationName("api"));
        TaskRun created = run(GROUP, "Create", "applicationName", "api", "deploymentGroupName", "prod", "deploymentConfigName",
                "CodeDeployDefault.AllAtOnce", "ec2TagFiltersJson", TAGS, "serviceRoleArn", ROLE);
        assertEquals(TaskState.SUCCESS, created.getState());
        assertEquals("CodeDeployDefault.AllAtOnce", variable(created, "deploymentgroup.first.DeploymentConfigName"));
        assertEquals(ROLE, variable(created, "deploymentgroup.first.ServiceRoleARN"));
        assertEquals(List.of("Please enter Auto Scaling groups or EC2 tag filters."), run(GROUP, "Create", "applicationName", "api",
                "deploymentGroupName", "test", "serviceRoleArn", ROLE).getErrors().get("ec2TagFiltersJson"));
    }

    @Test
    public void renameThenDeleteDeploymentGroup() throws Exception {
        group("web", "blue");
        TaskRun renamed = run(GROUP, "Update", "applicationName", "web", "deploymentGroupName", "blue", "newDeploymentGroupName", "green",
                "autoScalingGroupsJson", "[\"asg-green\"]", "serviceRoleArn", ROLE);
        assertTrue(renamed.getLog().contains("... deployment group successfully updated"));
        assertEquals("green", variable(renamed, "deploymentgroup.first.DeploymentGroupName"));
        assertEquals(TaskState.SUCCESS, run(GROUP, "Delete", "applicationName", "web", "deploymentGroupName", "green").getState());
        assertThrows(DeploymentGroupDoesNotExistException.class,
                () -> codeDeploy.getDeploymentGroup(b -> b.applicationName("web").deploymentGroupName("green")));
    }

    @Test
    public void createDeploymentWaitsForSuccess() throws Exception {
        group("blog", "live");
        TaskRun deployed = run(DEPLOYMENT, "Create", "applicationName", "blog", "deploymentGroupName", "live", "description", "release 1",
                "ignoreApplicationStopFailures", "true", "s3LocationBucket", "bundles", "s3LocationKey", "blog.zip", "s3LocationBundleType", "zip");
        assertEquals(deployed.toString(), TaskState.SUCCESS, deployed.getState());
        String id = variable(deployed, "deployment.resources");
        assertTrue(deployed.getLog().contains("Deployment '" + id + "' reached desired status 'Succeeded'"));
        assertEquals("Succeeded", variable(deployed, "deployment.first.Status"));
        assertEquals("release 1", variable(deployed, "deployment.resources." + id + ".Description"));
        assertFailed(run(DEPLOYMENT, "Create", "applicationName", "blog", "deploymentGroupName", "gone", "s3LocationBucket", "bundles",
                "s3LocationKey", "blog.zip", "s3LocationBundleType", "zip"), "DeploymentGroupDoesNotExistException");
    }

    @Test
    public void prepareRegistersGitHubRevision() throws Exception {
        codeDeploy.createApplication(b -> b.applicationName("docs"));
        TaskRun registered = run(DEPLOYMENT, "Prepare", "applicationName", "docs", "description", "docs build", "revisionLocationType", "GitHub",
                "gitHubLocationRepository", "org/docs", "gitHubLocationCommitId", "0123456789abcdef0123456789abcdef01234567");
        assertEquals(TaskState.SUCCESS, registered.getState());
        assertTrue(registered.getLog().contains("... revision registered"));
    }

    @Test
    public void stopRunningDeploymentOnly() throws Exception {
        group("mail", "live");
        String id = codeDeploy.createDeployment(b -> b.applicationName("mail").deploymentGroupName("live")
                .revision(r -> r.revisionType("S3").s3Location(s -> s.bucket("bundles").key("mail.zip").bundleType("zip")))).deploymentId();
        TaskRun stopped = run(DEPLOYMENT, "Stop", "deploymentId", id);
        assertEquals(stopped.toString(), TaskState.SUCCESS, stopped.getState());
        assertTrue(stopped.getLog().contains("... stop deployment request resulted in status 'Pending'"));
        assertEquals("Stopped", variable(stopped, "deployment.first.Status"));
        assertFailed(run(DEPLOYMENT, "Stop", "deploymentId", id), "DeploymentAlreadyCompletedException");
        assertEquals(List.of("Please enter a valid deployment ID."), run(DEPLOYMENT, "Stop", "deploymentId", "").getErrors().get("deploymentId"));
    }
}
