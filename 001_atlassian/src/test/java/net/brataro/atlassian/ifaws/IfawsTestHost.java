package net.brataro.atlassian.ifaws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.sal.api.user.UserKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.ifaws.AWSRuntimeTaskDataProvider;
import net.brataro.atlassian.bamboo.ifaws.BaseTask;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService2Impl;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService2ImplBase;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginProxy;
import standin.aws.AwsServer;
import standin.host.BambooHost;
import standin.host.HostPlugin;
import standin.host.HostSettings;
import standin.host.TaskRun;

import software.amazon.awssdk.services.sts.model.Credentials;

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

    /** Stores an AWS account and a connector of it, as the connector edit page stores them; returns the connector id. */
    public static String createConnector(String name, String type, String roleArn, AWSConnectorScope scope, String... groups) throws Exception {
        AWSAccountPersistenceService accounts = plugin().bean(AWSAccountPersistenceService.class);
        Map<String, Object> account = accounts.createEmptyPropertyMap();
        account.remove("ID");
        account.remove("V1_ID");
        account.putAll(Map.of("NAME", name + " account", "AWS_ACCESS_KEY_ID", "AKIAIOSFODNN7EXAMPLE", "AWS_SECRET_KEY", "secret-of-" + name, "CLOUD_PROVIDER_KEY", "aws"));
        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        Map<String, Object> connector = connectors.createEmptyPropertyMap();
        connector.remove("ID");
        connector.remove("V1_ID");
        connector.remove("GROUPS");
        connector.put("NAME", name);
        connector.put("TYPE", type);
        connector.put("ROLE_ARN", roleArn);
        connector.put("SCOPE", scope);
        connector.put("AWS_ACCOUNTID", accounts.create(account).getId());
        return connectors.updateGroups(connectors.create(connector), groups).getId();
    }

    /**
     * AWSConnectorService2 answering as its implementation does after its licence check, for the signed-in user (null
     * in a build): the stored connectors its access rule lets through, and their STS credentials.
     */
    public static AWSConnectorService2 connectorServiceBehindLicence(String user) throws Exception {
        AWSConnectorService2ImplBase service = (AWSConnectorService2ImplBase) plugin().bean(AWSConnectorService2.class);
        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        AWSSecurityTokenClientProxy sts = plugin().bean(AWSSecurityTokenClientProxy.class);
        Method hasAccess = AWSConnectorService2ImplBase.class.getDeclaredMethod("hasAccess", UserKey.class, AWSConnectorEntity.class, AWSConnectorScope.class);
        hasAccess.setAccessible(true);
        UserKey userKey = user == null ? null : new UserKey(user);
        return (AWSConnectorService2) Proxy.newProxyInstance(IfawsTestHost.class.getClassLoader(), new Class<?>[] {AWSConnectorService2.class}, (proxy, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            AWSConnectorScope scope = a.length > 0 && a[a.length - 1] instanceof AWSConnectorScope ? (AWSConnectorScope) a[a.length - 1] : null;
            if (method.getName().equals("getConnectors")) {
                List<AWSConnectorDTO2> found = new ArrayList<>();
                for (AWSConnectorEntity connector : scope == null ? connectors.findAll() : connectors.findByScope(scope)) {
                    if ((Boolean) hasAccess.invoke(service, userKey, connector, null)) {
                        found.add(AWSConnectorService2Impl.createAWSConnectorDTO2(connector));
                    }
                }
                return found;
            }
            AWSConnectorEntity connector = connectors.getById((String) a[0]);
            if (connector == null) {
                return null;
            } else if (!(Boolean) hasAccess.invoke(service, userKey, connector, scope)) {
                throw new NotAuthorizedException("Requesting user is not authorized to access this Connector");
            } else if (method.getName().equals("getConnector")) {
                return AWSConnectorService2Impl.createAWSConnectorDTO2(connector);
            }
            Credentials credentials = sts.getSecurityToken(connector, a.length > 1 && a[1] instanceof Integer ? (Integer) a[1] : null, user != null ? user : "SYSTEM");
            return new STSCredentialsDTO(credentials.accessKeyId(), credentials.secretAccessKey(), credentials.sessionToken(),
                    credentials.expiration(), connector.getCloudProvider().getPartitionKey());
        });
    }

    /** A new module of the plugin (servlet, REST resource, provider) whose connector service answers as behind its licence check. */
    public static <T> T createBehindLicence(Class<T> type, String user) throws Exception {
        T module = plugin().create(type);
        for (Field field : type.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == AWSConnectorService2.class) {
                field.set(module, connectorServiceBehindLicence(user));
            } else if (field.getType() == AWSConsoleLoginProxy.class) {
                field.set(module, new AWSConsoleLoginProxy(connectorServiceBehindLicence(user)));
            }
        }
        return module;
    }

    /** The runtime task data as AWSRuntimeTaskDataProvider gives it with the connector service behind its licence check. */
    private static void populateRuntimeTaskDataBehindLicence(TaskRun run) throws Exception {
        AWSRuntimeTaskDataProvider provider = createBehindLicence(AWSRuntimeTaskDataProvider.class, null);
        Map<String, String> data = provider.populateRuntimeTaskData(run.getRuntimeTaskDefinitions().get(0), run);
        run.getRuntimeTaskContext().clear();
        run.getRuntimeTaskContext().putAll(data);
    }

    private static TaskState executeBehindLicence(Object task, TaskRun run) throws Exception {
        populateRuntimeTaskDataBehindLicence(run);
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

    /** Calls a servlet's or resource's own (private) step by name, as its request handler does after the licence check. */
    public static Object step(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = BaseTask.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
