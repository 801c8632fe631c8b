package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.ECS;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.ContainerDefinition;
import standin.host.TaskRun;

/** The ECS cluster, service, task definition and task tasks against the AWS stand-in. */
public class ECSTasksTest {

    private static final String KEY = "AKIAIOSFODNN7EXAMPLE";
    private static final Map<String, String> FAST = Map.of("custom.aws.awaitTransitionInterval", "10");

    private static EcsClient ecs;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        ecs = EcsClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, "x"))).build();
    }

    private static TaskRun run(String task, String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(task, TawsTestHost.fields(Map.of("skipCredentialsValidationInline", "true"), action, pairs), FAST);
    }

    /** A cluster with a registered task definition family, made directly through the SDK. */
    private static void cluster(String cluster, String family) {
        ecs.createCluster(b -> b.clusterName(cluster));
        ecs.registerTaskDefinition(b -> b.family(family).containerDefinitions(ContainerDefinition.builder().name("app").image("nginx").build()));
    }

    private static String var(TaskRun run, String key) {
        return run.getLocalVariables().get("custom.aws." + key);
    }

    private static void assertSuccess(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
    }

    @Test
    public void createCluster() throws Exception {
        TaskRun run = run("aws.ecs.cluster", "Create", "clusterName", "ci-cluster", "resourceTagsJson", "[{\"Key\":\"team\",\"Value\":\"ci\"}]");
        assertSuccess(run);
        assertEquals("ACTIVE", var(run, "ecs.cluster.first.Status"));
        assertTrue(var(run, "ecs.cluster.resources.ci-cluster.ClusterARN").endsWith(":cluster/ci-cluster"));
    }

    @Test
    public void deleteCluster() throws Exception {
        ecs.createCluster(b -> b.clusterName("old-cluster"));
        TaskRun run = run("aws.ecs.cluster", "Delete", "clusterNameOrArn", "old-cluster");
        assertSuccess(run);
        assertTrue(run.getLog().toString(), run.getLog().stream().anyMatch(l -> l.matches("Deleted cluster 'old-cluster' with ARN 'arn:aws:ecs:.*:cluster/old-cluster'")));
    }

    @Test
    public void createServiceWaitsForActiveThenSteadyState() throws Exception {
        cluster("svc-cluster", "web");
        TaskRun run = run("aws.ecs.service", "Create", "serviceName", "web", "clusterNameOrArn", "svc-cluster", "ecsTaskDefinition", "web",
                "desiredCount", "2", "deploymentConfigurationJson", "{\"maximumPercent\":200,\"minimumHealthyPercent\":50}",
                "waitForSteadyStateTimeout", "5", "verifySteadyStatePeriod", "1");
        assertSuccess(run);
        assertTrue(run.getLog().containsAll(List.of("... current status is ACTIVE", "... reached steady state",
                "... confirmed steady state after 1 seconds")));
        assertEquals("2", var(run, "ecs.service.first.RunningCount"));
        assertTrue(var(run, "ecs.service.resources.web.TaskDefinition").endsWith(":task-definition/web:1"));
    }

    @Test
    public void updateServiceRedeploysNewRevision() throws Exception {
        cluster("upd-cluster", "api");
        ecs.createService(b -> b.cluster("upd-cluster").serviceName("api").taskDefinition("api").desiredCount(1));
        cluster("upd-cluster", "api"); // revision 2
        TaskRun run = run("aws.ecs.service", "Update", "serviceName", "api", "clusterNameOrArn", "upd-cluster", "ecsTaskDefinition", "api:2",
                "desiredCount", "3", "forceNewDeployment", "true", "waitForSteadyStateTimeout", "5", "verifySteadyStatePeriod", "0");
        assertSuccess(run);
        assertTrue(var(run, "ecs.service.first.TaskDefinition").endsWith(":task-definition/api:2"));
        assertEquals("3", var(run, "ecs.service.first.DesiredCount"));
    }

    @Test
    public void deleteServiceWaitsForInactive() throws Exception {
        cluster("del-cluster", "job");
        ecs.createService(b -> b.cluster("del-cluster").serviceName("job").taskDefinition("job").desiredCount(0));
        TaskRun run = run("aws.ecs.service", "Delete", "serviceName", "job", "clusterNameOrArn", "del-cluster");
        assertSuccess(run);
        assertEquals("INACTIVE", var(run, "ecs.service.first.Status"));
    }

    @Test
    public void updateOfUnknownServiceFails() throws Exception {
        cluster("none-cluster", "none");
        TaskRun run = run("aws.ecs.service", "Update", "serviceName", "ghost", "clusterNameOrArn", "none-cluster",
                "waitForSteadyStateTimeout", "5", "verifySteadyStatePeriod", "0");
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.getLog().toString(), run.getLog().stream().anyMatch(l -> l.contains("Failed to fetch resource from AWS!")
                && l.contains("Expected DescribeServicesRequest for service 'ghost' to return exactly 1 result, but got '0'")));
    }

    @Test
    public void registerTaskDefinition() throws Exception {
        String containers = "[{\"Name\":\"site\",\"IMAGE\":\"nginx:1.27\",\"portMappings\":[{\"ContainerPort\":80}]}]";
        ContainerDefinition parsed = ECS.parseContainerDefinitionsJson(containers).get(0);
        assertEquals(List.of("site", "nginx:1.27", 80), List.of(parsed.name(), parsed.image(), parsed.portMappings().get(0).containerPort()));
        TaskRun run = run("aws.ecs.taskdefinition", "Register", "family", "site", "containerDefinitionsJson", containers,
                "networkMode", "awsvpc", "requiresCompatibilities", "[\"FARGATE\"]", "cpu", "256", "memory", "512",
                "executionRoleArn", "arn:aws:iam::123456789012:role/ecsTaskExecutionRole");
        assertSuccess(run);
        assertEquals("1", var(run, "ecs.taskdefinition.first.Revision"));
        assertEquals("awsvpc", var(run, "ecs.taskdefinition.resources.site.NetworkMode"));
        assertTrue(var(run, "ecs.taskdefinition.first.TaskDefinitionARN").endsWith(":task-definition/site:1"));
        TaskRun byVariables = TawsTestHost.runBehindLicence("aws.ecs.taskdefinition", TawsTestHost.fields(Map.of("skipCredentialsValidationInline", "true"),
                "Register", "family", "site", "containerDefinitionsJson", containers, "networkMode", "awsvpc", "cpu", "useCpuVariable", "cpuModeVariable", "${bamboo.ecsCpu}",
                "memory", "memoryCpuVariable", "memoryModeVariable", "${bamboo.ecsMemory}"), Map.of("ecsCpu", "512", "ecsMemory", "1024"));
        assertSuccess(byVariables);
        assertEquals(List.of("512", "1024"), List.of(var(byVariables, "ecs.taskdefinition.first.Cpu"), var(byVariables, "ecs.taskdefinition.first.Memory")));
    }

    @Test
    public void deregisterTaskDefinition() throws Exception {
        cluster("td-cluster", "batch");
        TaskRun run = run("aws.ecs.taskdefinition", "Deregister", "ecsTaskDefinition", "batch:1");
        assertSuccess(run);
        assertTrue(run.getLog().contains("Deregistered task definition 'batch'"));
    }

    @Test
    public void runTasksWaitsForRunning() throws Exception {
        cluster("run-cluster", "worker");
        TaskRun run = run("aws.ecs.task", "Run", "clusterNameOrArn", "run-cluster", "ecsTaskDefinition", "worker", "count", "2",
                "launchType", "FARGATE", "networkConfigurationJson", "{\"awsvpcConfiguration\":{\"subnets\":[\"subnet-1\"]}}",
                "overridesJson", "{\"containerOverrides\":[{\"name\":\"app\",\"command\":[\"run\"]}]}",
                "startedBy", "ci", "targetStatus", "RUNNING", "waitForTargetStatusTimeout", "5");
        assertSuccess(run);
        assertTrue(run.getLog().contains("... 2 tasks reached desired status"));
        assertEquals(2, var(run, "ecs.task.resources").split(";").length);
        assertEquals("RUNNING", var(run, "ecs.task.first.LastStatus"));
    }

    @Test
    public void startTaskOnContainerInstance() throws Exception {
        cluster("start-cluster", "agent");
        TaskRun run = run("aws.ecs.task", "Start", "clusterNameOrArn", "start-cluster", "ecsTaskDefinition", "agent:1",
                "containerInstancesJson", "[\"ci-0001\"]", "targetStatus", "RUNNING_OR_STOPPED", "waitForTargetStatusTimeout", "5");
        assertSuccess(run);
        assertTrue(var(run, "ecs.task.first.ContainerInstanceArn").endsWith(":container-instance/start-cluster/ci-0001"));
    }

    @Test
    public void stopTaskWaitsForStopped() throws Exception {
        cluster("stop-cluster", "cron");
        String arn = ecs.runTask(b -> b.cluster("stop-cluster").taskDefinition("cron")).tasks().get(0).taskArn();
        TaskRun run = run("aws.ecs.task", "Stop", "clusterNameOrArn", "stop-cluster", "taskUuidOrArn", ECS.extractTaskUuid(arn),
                "reason", "release done", "waitForTargetStatusTimeout", "5");
        assertSuccess(run);
        assertEquals("STOPPED", var(run, "ecs.task.first.LastStatus"));
        assertEquals("release done", var(run, "ecs.task.first.StoppedReason"));
    }

    @Test
    public void runningTaskNeverReachesStoppedWithinTimeout() throws Exception {
        cluster("batch-cluster", "once");
        TaskRun run = run("aws.ecs.task", "Run", "clusterNameOrArn", "batch-cluster", "ecsTaskDefinition", "once",
                "targetStatus", "STOPPED", "waitForTargetStatusTimeout", "1");
        assertEquals(TaskState.ERROR, run.getState());
        assertTrue(run.getLog().contains("error Task failed: Did not reach desired status STOPPED within configured timeout of 1 seconds."));
        assertEquals("RUNNING", var(run, "ecs.task.first.LastStatus"));
    }

    @Test
    public void formMistakesGetTheConfiguratorsMessages() throws Exception {
        assertEquals(List.of("Please enter a valid cluster name or ARN."),
                run("aws.ecs.cluster", "Delete", "clusterNameOrArn", "").getErrors().get("clusterNameOrArn"));
        assertEquals(List.of("Please enter a valid service name."), run("aws.ecs.service", "Create", "serviceName", "web app",
                "ecsTaskDefinition", "web", "desiredCount", "1", "waitForSteadyStateTimeout", "600", "verifySteadyStatePeriod", "60")
                .getErrors().get("serviceName"));
        assertEquals(List.of("The container definitions JSON is not valid JSON: Parsing error - Parsed JSON did not contain entry for property: image"),
                run("aws.ecs.taskdefinition", "Register", "family", "x", "networkMode", "bridge", "containerDefinitionsJson", "[{\"name\":\"app\"}]")
                        .getErrors().get("containerDefinitionsJson"));
        assertEquals(List.of("Please enter a valid task UUID or ARN."), run("aws.ecs.task", "Stop", "clusterNameOrArn", "", "reason", "",
                "taskUuidOrArn", "not-a-task", "waitForTargetStatusTimeout", "600").getErrors().get("taskUuidOrArn"));
    }
}
