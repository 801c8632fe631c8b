package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.regions.Region;
import standin.aws.AwsServer;
import standin.host.BambooHost;
import standin.host.HostSettings;
import standin.host.TaskRun;

/** The start as the job tests use it: the AWS stand-in, and the Bamboo stand-in with ifaws (its jar) and taws (this module). */
public final class TawsTestHost {
    public static final String IFAWS = "net.brataro.atlassian.bamboo.identity-federation-for-aws-bamboo";
    public static final String TAWS = "net.brataro.atlassian.bamboo.tasks-for-aws";

    private static BambooHost host;

    private TawsTestHost() {
    }

    public static synchronized BambooHost host() throws Exception {
        if (host == null) {
            AwsServer.start(0);
            System.getProperties().putAll(AwsServer.sdkSettings());
            System.setProperty("aws.region", "us-east-1");
            host = BambooHost.start(new HostSettings().set(HostSettings.PORT, "0")
                    .set(HostSettings.HOME, Files.createTempDirectory("taws-host").toString())
                    .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:taws")
                    .set(HostSettings.PLUGINS, "../001_atlassian/target,classpath:" + TAWS));
        }
        return host;
    }

    /** Form fields of a task with inline credentials in us-east-1: the given defaults, the action, then the fields given. */
    public static Map<String, String> fields(Map<String, String> defaults, String action, String... pairs) {
        Map<String, String> fields = new HashMap<>(defaults);
        fields.putAll(Map.of("awsCredentialsSource", "INLINE", "accessKey", "AKIAIOSFODNN7EXAMPLE", "secretKey", "wJalrXUtnFEMI",
                "resourceRegion", "us-east-1", "resourceAction", action));
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    /** A run from the start: form fields through the configurator, the runtime data providers, then Bamboo's execute. */
    public static TaskRun run(String taskKey, Map<String, String> fields, Map<String, String> variables) throws Exception {
        return host().runTask(TAWS + ":" + taskKey, fields, variables);
    }

    /** The same run with the task's code behind the licence check: AWSTask.execute's own steps after that check. */
    public static TaskRun runBehindLicence(String taskKey, Map<String, String> fields, Map<String, String> variables) throws Exception {
        return host().runTask(TAWS + ":" + taskKey, fields, variables, TawsTestHost::executeBehindLicence);
    }

    static TaskState executeBehindLicence(Object task, TaskRun run) throws Exception {
        TaskResultBuilder builder = TaskResultBuilder.newBuilder(run);
        ConfigurationMap configuration = run.getConfigurationMap();
        BuildLogger logger = run.getBuildLogger();
        call(task, "initializeVariablesParams", new Class<?>[] {CommonTaskContext.class, BuildLogger.class}, run, logger);
        call(task, "initializeAWSInteractionParams", new Class<?>[] {CommonTaskContext.class, BuildLogger.class}, run, logger);
        Object credentials = call(task, "createCredentialsProvider",
                new Class<?>[] {CommonTaskContext.class, ConfigurationMap.class, BuildLogger.class, TaskResultBuilder.class}, run, configuration, logger, builder);
        if (TaskState.ERROR == builder.getTaskState()) {
            return builder.build().getTaskState();
        }
        Object clientConfiguration = call(task, "createDefaultClientConfiguration", new Class<?>[0]);
        Region region = Region.of(AWSTaskConfigurator.extractRegionFromConfigurationMap(configuration));
        for (Method execute : AWSTask.class.getDeclaredMethods()) {
            if (execute.getName().equals("execute") && execute.getParameterCount() == 8) {
                execute.setAccessible(true);
                Object result = execute.invoke(task, builder, configuration, logger, run, credentials, clientConfiguration, region,
                        configuration.get("resourceAction"));
                return ((com.atlassian.bamboo.task.TaskResult) result).getTaskState();
            }
        }
        throw new IllegalStateException("AWSTask has no execute(..., resourceAction)");
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = AWSTask.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
