package net.brataro.atlassian.ifaws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import net.brataro.atlassian.bamboo.ifaws.BaseTask;
import standin.aws.AwsServer;
import standin.host.BambooHost;
import standin.host.HostPlugin;
import standin.host.HostSettings;
import standin.host.TaskRun;

/** The start as the job tests use it: the AWS stand-in, and the Bamboo stand-in with ifaws from this module. */
public final class IfawsTestHost {
    public static final String IFAWS = "net.brataro.atlassian.bamboo.identity-federation-for-aws-bamboo";

    private static BambooHost host;

    private IfawsTestHost() {
    }

    public static synchronized BambooHost host() throws Exception {
        if (host == null) {
            AwsServer.start(0);
            System.getProperties().putAll(AwsServer.sdkSettings());
            System.setProperty("aws.region", "us-east-1");
            host = BambooHost.start(new HostSettings().set(HostSettings.PORT, "0")
                    .set(HostSettings.HOME, Files.createTempDirectory("ifaws-host").toString())
                    .set(HostSettings.DATABASE, "jdbc:hsqldb:mem:ifaws")
                    .set(HostSettings.PLUGINS, "classpath:" + IFAWS));
        }
        return host;
    }

    public static HostPlugin plugin() throws Exception {
        return host().plugin(IFAWS);
    }

    /** An HTTP request to the start, signed in as user (bundled users: admin/admin, user/user), or anonymous when null. */
    public static HttpResponse<String> http(String method, String path, String user, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().getBaseUrl() + path))
                .header("Accept", "application/json, text/html")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A run from the start: form fields through the configurator, the runtime data providers, then Bamboo's execute. */
    public static TaskRun run(String taskKey, Map<String, String> fields, Map<String, String> variables) throws Exception {
        return host().runTask(IFAWS + ":" + taskKey, fields, variables);
    }

    /** The same run with the task's code behind the licence check: BaseTask.execute's own steps after that check. */
    public static TaskRun runBehindLicence(String taskKey, Map<String, String> fields, Map<String, String> variables) throws Exception {
        return host().runTask(IFAWS + ":" + taskKey, fields, variables, IfawsTestHost::executeBehindLicence);
    }

    private static TaskState executeBehindLicence(Object task, TaskRun run) throws Exception {
        TaskResultBuilder builder = TaskResultBuilder.newBuilder(run);
        ConfigurationMap configuration = run.getConfigurationMap();
        BuildLogger logger = run.getBuildLogger();
        Class<?>[] contextAndLogger = {CommonTaskContext.class, BuildLogger.class};
        call(task, "initializeAWSInteractionParams", contextAndLogger, run, logger);
        call(task, "initializeVariablesParams", contextAndLogger, run, logger);
        Class<?>[] providerArguments = {CommonTaskContext.class, ConfigurationMap.class, BuildLogger.class, TaskResultBuilder.class};
        Object credentials = call(task, "createCredentialsProvider", providerArguments, run, configuration, logger, builder);
        Object cloudProvider = call(task, "createCloudProvider", providerArguments, run, configuration, logger, builder);
        if (TaskState.ERROR == builder.getTaskState()) {
            return builder.build().getTaskState();
        }
        Object clientConfiguration = call(task, "createDefaultClientConfiguration", new Class<?>[0]);
        for (Method execute : BaseTask.class.getDeclaredMethods()) {
            if (execute.getName().equals("execute") && execute.getParameterCount() == 7) {
                execute.setAccessible(true);
                return ((TaskResult) execute.invoke(task, builder, configuration, logger, run, credentials, cloudProvider, clientConfiguration)).getTaskState();
            }
        }
        throw new IllegalStateException("BaseTask has no execute(..., clientConfiguration)");
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = BaseTask.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
