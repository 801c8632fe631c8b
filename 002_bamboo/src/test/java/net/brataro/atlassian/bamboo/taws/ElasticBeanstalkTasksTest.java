package net.brataro.atlassian.bamboo.taws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import standin.host.TaskRun;

/** The Elastic Beanstalk application, version and environment tasks against the AWS stand-in. */
public class ElasticBeanstalkTasksTest {

    private static final String APP = "aws.elasticbeanstalk.application";
    private static final String VERSION = "aws.elasticbeanstalk.applicationversion";
    private static final String ENV = "aws.elasticbeanstalk.environment";
    private static final String STACK = "64bit Amazon Linux 2023 v4.1.0 running Corretto 17";
    private static final List<String> FORM = List.of("applicationName", "applicationDescription", "applicationResourceLifecycleConfigJson",
            "applicationVersionLabel", "applicationVersionDescription", "sourceBundleBucket", "sourceBundleKey", "environmentName",
            "environmentNameOrId", "environmentDescription", "environmentTags", "cnamePrefix", "sourceEnvironmentNameOrId",
            "destinationEnvironmentNameOrId", "solutionStackName", "templateName", "platformArn", "optionSettingsJson");

    private static ElasticBeanstalkClient eb;

    @BeforeClass
    public static void start() throws Exception {
        TawsTestHost.host();
        eb = ElasticBeanstalkClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIDTEST", "test"))).build();
    }

    private static Map<String, String> fields(String action, String... pairs) {
        Map<String, String> defaults = new HashMap<>(Map.of("skipCredentialsValidationInline", "true", "environmentTierIndex", "0", "configurationSource", "configurationSourceSolutionStack", "waitForGreenHealthTimeout", "5",
                "verifyGreenHealthPeriod", "0"));
        FORM.forEach(field -> defaults.put(field, ""));
        return TawsTestHost.fields(defaults, action, pairs);
    }

    private static TaskRun run(String task, String action, String... pairs) throws Exception {
        return TawsTestHost.runBehindLicence(task, fields(action, pairs), Map.of("custom.aws.awaitTransitionInterval", "10"));
    }

    private static String variable(TaskRun run, String key) {
        return run.getLocalVariables().get("custom.aws.elasticbeanstalk." + key);
    }

    private static void assertSuccess(TaskRun run) {
        assertEquals(run.toString(), TaskState.SUCCESS, run.getState());
    }

    private static void assertFailed(TaskRun run, String logged) {
        assertEquals(run.toString(), TaskState.ERROR, run.getState());
        assertTrue(run.toString(), String.join("\n", run.getLog()).contains(logged));
    }

    private static TaskRun environment(String app, String name, String label) throws Exception {
        run(VERSION, "Create", "applicationName", app, "autoCreateApplication", "true", "applicationVersionLabel", label,
                "sourceBundleBucket", "bundles", "sourceBundleKey", label + ".zip");
        return run(ENV, "Create", "applicationName", app, "environmentName", name, "cnamePrefix", name, "applicationVersionLabel", label,
                "solutionStackName", STACK);
    }

    @Test
    public void theStartShowsTheLicenceRefusal() throws Exception {
        TaskRun refused = TawsTestHost.run(APP, fields("Create", "applicationName", "unlicensed"), Map.of());
        assertFailed(refused, "There is no license for Tasks for AWS");
        assertTrue(eb.describeApplications(b -> b.applicationNames("unlicensed")).applications().isEmpty());
    }

    @Test
    public void createApplicationOrUpdateItWhenItExists() throws Exception {
        TaskRun created = run(APP, "Create", "applicationName", "shop", "applicationDescription", "Shop",
                "applicationResourceLifecycleConfigJson", "{\"VersionLifecycleConfig\":{\"MaxCountRule\":{\"Enabled\":true,\"MaxCount\":10}}}");
        assertSuccess(created);
        assertEquals("shop", variable(created, "application.resources"));
        assertEquals("Shop", variable(created, "application.first.Description"));
        assertFailed(run(APP, "Create", "applicationName", "shop", "applicationDescription", "Shop"), "Application shop already exists.");
        TaskRun updated = run(APP, "Create", "applicationName", "shop", "applicationDescription", "Shop 2", "updateIfExists", "true");
        assertTrue(updated.getLog().contains("Application 'shop' already exists, updating instead ..."));
        assertEquals("Shop 2", variable(updated, "application.resources.shop.Description"));
    }

    @Test
    public void updateApplicationOrCreateItWhenMissing() throws Exception {
        assertFailed(run(APP, "Update", "applicationName", "cart", "applicationDescription", "Cart"), "No Application named 'cart' found.");
        TaskRun created = run(APP, "Update", "applicationName", "cart", "applicationDescription", "Cart", "createIfNotExists", "true");
        assertTrue(created.getLog().contains("Application 'cart' does not exist yet, creating instead ..."));
        TaskRun updated = run(APP, "Update", "applicationName", "cart", "applicationDescription", "Cart 2");
        assertEquals("Cart 2", variable(updated, "application.first.Description"));
        assertEquals("Cart 2", eb.describeApplications(b -> b.applicationNames("cart")).applications().get(0).description());
    }

    @Test
    public void deleteApplication() throws Exception {
        run(APP, "Create", "applicationName", "old", "applicationDescription", "");
        assertSuccess(run(APP, "Delete", "applicationName", "old"));
        assertTrue(eb.describeApplications(b -> b.applicationNames("old")).applications().isEmpty());
        assertFailed(run(APP, "Delete", "applicationName", "old"), "ElasticBeanstalk request rejected by AWS!");
    }

    @Test
    public void updateResourceLifecycleNeedsItsJson() throws Exception {
        run(APP, "Create", "applicationName", "aged", "applicationDescription", "");
        assertSuccess(run(APP, "UpdateResourceLifecycle", "applicationName", "aged",
                "applicationResourceLifecycleConfigJson", "{\"VersionLifecycleConfig\":{\"MaxAgeRule\":{\"Enabled\":true,\"MaxAgeInDays\":30}}}"));
        assertEquals(List.of("The application resource lifecycle config JSON is required."),
                run(APP, "UpdateResourceLifecycle", "applicationName", "aged").getErrors().get("applicationResourceLifecycleConfigJson"));
        assertEquals(List.of("Please enter a valid application name."), run(APP, "Create", "applicationName", "").getErrors().get("applicationName"));
    }

    @Test
    public void createApplicationVersionOnceOrKeepTheExistingOne() throws Exception {
        TaskRun created = run(VERSION, "Create", "applicationName", "web", "autoCreateApplication", "true", "applicationVersionLabel", "v1",
                "applicationVersionDescription", "first", "sourceBundleBucket", "bundles", "sourceBundleKey", "web-v1.zip");
        assertSuccess(created);
        assertEquals("web-v1.zip", variable(created, "applicationversion.first.SourceBundle.S3Key"));
        assertFailed(run(VERSION, "Create", "applicationName", "web", "applicationVersionLabel", "v1"), "Application Version v1 already exists.");
        TaskRun kept = run(VERSION, "Create", "applicationName", "web", "applicationVersionLabel", "v1", "applicationVersionDescription", "again",
                "doNotFailIfAlreadyExists", "true");
        assertTrue(kept.getLog().contains("Application version 'v1' already exists, skipping creation to prevent task failure."));
        assertEquals("first", variable(kept, "applicationversion.first.Description"));
    }

    @Test
    public void updateThenDeleteApplicationVersion() throws Exception {
        run(VERSION, "Create", "applicationName", "api", "autoCreateApplication", "true", "applicationVersionLabel", "v7");
        TaskRun updated = run(VERSION, "Update", "applicationName", "api", "applicationVersionLabel", "v7", "applicationVersionDescription", "hotfix");
        assertEquals("hotfix", variable(updated, "applicationversion.resources.v7.Description"));
        assertSuccess(run(VERSION, "Delete", "applicationName", "api", "applicationVersionLabel", "v7", "deleteSourceBundle", "true"));
        assertTrue(eb.describeApplicationVersions(b -> b.applicationName("api")).applicationVersions().isEmpty());
    }

    @Test
    public void createEnvironmentWaitsForReadyAndGreen() throws Exception {
        run(VERSION, "Create", "applicationName", "blog", "autoCreateApplication", "true", "applicationVersionLabel", "b1");
        TaskRun created = run(ENV, "Create", "applicationName", "blog", "environmentName", "blog-prod", "cnamePrefix", "blog-prod",
                "applicationVersionLabel", "b1", "solutionStackName", STACK, "environmentTags", "[{\"Key\":\"team\",\"Value\":\"blog\"}]",
                "optionSettingsJson", "[{\"Namespace\":\"aws:autoscaling:asg\",\"OptionName\":\"MinSize\",\"Value\":\"1\"}]", "verifyGreenHealthPeriod", "1");
        assertSuccess(created);
        assertTrue(created.getLog().contains("Confirmed expected health status 'Green' after 1 seconds"));
        assertEquals("Ready", variable(created, "environment.first.Status"));
        assertEquals("blog-prod.us-east-1.elasticbeanstalk.com", variable(created, "environment.first.CNAME"));
        assertFailed(run(ENV, "Create", "applicationName", "blog", "environmentName", "blog-prod", "solutionStackName", STACK),
                "Environment blog-prod already exists.");
        assertEquals(List.of("Please enter a valid environment name."),
                run(ENV, "Create", "applicationName", "blog", "environmentName", "x").getErrors().get("environmentName"));
    }

    @Test
    public void rebuildAndRestartEnvironment() throws Exception {
        String id = variable(environment("wiki", "wiki-prod", "w1"), "environment.first.EnvironmentId");
        TaskRun rebuilt = run(ENV, "Rebuild", "environmentNameOrId", id);
        assertTrue(rebuilt.getLog().stream().anyMatch(line -> line.endsWith("[INFO] rebuildEnvironment completed successfully.")));
        assertEquals("Ready", variable(rebuilt, "environment.first.Status"));
        TaskRun restarted = run(ENV, "Restart", "environmentNameOrId", "wiki-prod");
        assertTrue(restarted.getLog().stream().anyMatch(line -> line.endsWith("[INFO] restartAppServer completed successfully.")));
        assertEquals("Green", variable(restarted, "environment.first.Health"));
    }

    @Test
    public void updateEnvironmentByCnameDeploysTheVersion() throws Exception {
        environment("mail", "mail-prod", "m1");
        run(VERSION, "Create", "applicationName", "mail", "applicationVersionLabel", "m2");
        TaskRun updated = run(ENV, "Update", "environmentNameOrId", "mail-prod.us-east-1.elasticbeanstalk.com", "applicationVersionLabel", "m2",
                "environmentDescription", "second");
        assertSuccess(updated);
        assertEquals("m2", variable(updated, "environment.first.VersionLabel"));
        assertFailed(run(ENV, "Update", "environmentNameOrId", "nope-prod.us-east-1.elasticbeanstalk.com"),
                "Failed looking up environment id by CNAME 'nope-prod.us-east-1.elasticbeanstalk.com'");
    }

    @Test
    public void swapEnvironmentCnames() throws Exception {
        environment("site", "site-blue", "s1");
        environment("site", "site-green", "s1");
        TaskRun swapped = run(ENV, "Swap", "sourceEnvironmentNameOrId", "site-blue", "destinationEnvironmentNameOrId", "site-green");
        assertSuccess(swapped);
        assertEquals("site-green.us-east-1.elasticbeanstalk.com", variable(swapped, "environment.source.CNAME"));
        assertEquals("Ready", variable(swapped, "environment.destination.Status"));
    }

    @Test
    public void terminateEnvironmentUnlessAlreadyGone() throws Exception {
        environment("temp", "temp-prod", "t1");
        TaskRun terminated = run(ENV, "Terminate", "environmentNameOrId", "temp-prod", "terminateResources", "true");
        assertEquals("Terminated", variable(terminated, "environment.first.Status"));
        TaskRun skipped = run(ENV, "Terminate", "environmentNameOrId", "temp-prod", "doNotFailIfNotExists", "true");
        assertSuccess(skipped);
        assertTrue(skipped.getLog().contains("Environment 'temp-prod' does not exist, skipping terminate to prevent task failure."));
        assertFailed(run(ENV, "Terminate", "environmentNameOrId", "temp-prod"), "No Environment found for EnvironmentName = 'temp-prod'.");
    }
}
