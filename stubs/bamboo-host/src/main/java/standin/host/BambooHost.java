/*
 * Stand-in for Bamboo: the start. Loads the plugins (one class loader each), builds their Spring contexts with the
 * host services, runs their upgrade tasks, sends PluginEnabledEvent, serves them over HTTP and runs their build tasks.
 */
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.collections.ActionParametersMapImpl;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskConfigurator;
import com.atlassian.bamboo.task.TaskConfiguratorHelperImpl;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;


import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

public class BambooHost implements PluginAccessor, PluginEventManager, PluginController {

    private static final Logger log = LoggerFactory.getLogger(BambooHost.class);
    private static final List<String> EXPORTED_PACKAGES = List.of("net.brataro.atlassian.ifaws.api");

    private final HostSettings settings;
    private final int port;
    private final HostApplication application;
    private final HostI18n i18n = new HostI18n();
    private final HostVariables variables;
    private final HostPlans plans = new HostPlans();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> exports = new ConcurrentHashMap<>();
    private final Map<String, HostPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, ClassLoader> exporters = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<HostPlugin> starting = new ThreadLocal<>();
    private final AtomicLong ids = new AtomicLong();
    private final HostUsers users;
    private HostWeb web;

    public BambooHost(HostSettings settings) throws IOException {
        this.settings = settings;
        port = settings.port() != 0 ? settings.port() : freePort();
        application = new HostApplication(port, settings.home());
        users = new HostUsers(readUsers(), HostApplication.CONTEXT_PATH);
        Map<String, String> globals = new HashMap<>();
        for (String name : settings.names()) {
            if (name.startsWith(HostSettings.VARIABLE_PREFIX)) {
                globals.put(name.substring(HostSettings.VARIABLE_PREFIX.length()), settings.get(name));
            }
        }
        variables = new HostVariables(globals);
        Stream.of(application, users, i18n, variables, plans, new HostLicensing(), new TaskConfiguratorHelperImpl(), this)
                .forEach(this::addService);
        services.put(EncryptionService.class, new HostCrypto(settings.home().resolve("keys/encryption.key")));
        services.put(SecretEncryptionService.class, new HostCrypto(settings.home().resolve("keys/secret.key")));
        services.put(BundleContext.class, HostBundleContext.create(type -> exports.entrySet().stream()
                .filter(e -> e.getKey().getName().equals(type)).flatMap(e -> e.getValue().stream()).collect(Collectors.toList())));
    }

    public static BambooHost start(HostSettings settings) throws Exception {
        BambooHost host = new BambooHost(settings);
        host.start(true);
        return host;
    }

    /** Loads and enables the plugins, runs their upgrade tasks and, when serve is set, serves them over HTTP. */
    public void start(boolean serve) throws Exception {
        HostServices.setLookup(this::lookup);
        HostServices.setExporter((type, service) -> exports.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(service));
        AwsStandIn.start(settings);
        for (String source : settings.plugins()) {
            load(source);
        }
        for (HostPlugin plugin : plugins.values()) {
            enable(plugin);
        }
        for (HostPlugin plugin : plugins.values()) {
            send(new PluginEnabledEvent(plugin));
        }
        runUpgradeTasks();
        if (serve) {
            web = new HostWeb(this, users, port);
            web.start();
        }
    }

    public void stop() throws Exception {
        if (web != null) {
            web.stop();
        }
        for (HostPlugin plugin : plugins.values()) {
            if (plugin.context != null) {
                plugin.context.close();
            }
            if (plugin.getClassLoader() instanceof PluginClassLoader) {
                ((PluginClassLoader) plugin.getClassLoader()).close();
            }
            plugin.setPluginState(PluginState.UNINSTALLED);
        }
        try (Connection connection = DriverManager.getConnection(settings.database(), "sa", "")) {
            connection.createStatement().execute("SHUTDOWN");
        }
        AwsStandIn.stop();
    }

    public String getBaseUrl() {
        return application.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /** The working directory of the build that runs the tasks. */
    public Path workingDirectory() {
        return settings.home().resolve("build-dir/HOST-RUN-JOB1");
    }

    public HostPlans plans() {
        return plans;
    }

    public HostPlugin plugin(String key) {
        return plugins.get(key);
    }

    Iterable<HostPlugin> plugins() {
        return plugins.values();
    }

    private void addService(Object service) {
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> api : type.getInterfaces()) {
                if (api.getName().startsWith("com.atlassian.")) {
                    services.putIfAbsent(api, service);
                }
            }
        }
    }

    private Object lookup(Class<?> type) {
        HostPlugin plugin = starting.get();
        if (plugin != null && type == ActiveObjects.class) {
            return activeObjects(plugin);
        }
        if (plugin != null && type == TemplateRenderer.class) {
            return plugin.templateRenderer;
        }
        Object service = services.get(type);
        return service != null || !exports.containsKey(type) ? service : exports.get(type).get(0);
    }

    private HostPlugin load(String source) throws IOException {
        ClassLoader loader;
        URL descriptor = null;
        if (source.startsWith("classpath")) {
            loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("atlassian-plugin.xml"))) {
                if (descriptor == null && (!source.startsWith("classpath:") || keyOf(url).equals(source.substring(10)))) {
                    descriptor = url;
                }
            }
        } else {
            Path path = Paths.get(source);
            Path jar = Files.isDirectory(path) ? pluginJar(path) : path;
            List<URL> urls = new ArrayList<>(List.of(jar.toUri().toURL()));
            Path lib = jar.resolveSibling("plugin-lib");
            if (Files.isDirectory(lib)) {
                try (Stream<Path> libs = Files.list(lib)) {
                    for (Path file : (Iterable<Path>) libs.sorted()::iterator) {
                        urls.add(file.toUri().toURL());
                    }
                }
            }
            PluginClassLoader pluginLoader = new PluginClassLoader(urls.toArray(new URL[0]), BambooHost.class.getClassLoader(), exporters::get);
            descriptor = pluginLoader.findResource("atlassian-plugin.xml");
            loader = pluginLoader;
        }
        if (descriptor == null) {
            throw new IOException("No atlassian-plugin.xml in " + source);
        }
        HostPlugin plugin = new HostPlugin(loader, descriptor);
        for (String packageName : EXPORTED_PACKAGES) {
            if (!exporters.containsKey(packageName) && plugin.hasPackage(packageName)) {
                exporters.put(packageName, loader);
            }
        }
        plugins.put(plugin.getKey(), plugin);
        return plugin;
    }

    private static String keyOf(URL descriptor) throws IOException {
        try (InputStream in = descriptor.openStream()) {
            return new SAXReader().read(in).getRootElement().attributeValue("key");
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    private static Path pluginJar(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(f -> f.toString().endsWith(".jar") && !f.getFileName().toString().matches(".*-(sources|tests|javadoc)\\.jar|original-.*"))
                    .findFirst().orElseThrow(() -> new IOException("No plugin jar in " + directory));
        }
    }

    private void enable(HostPlugin plugin) throws Exception {
        for (Element resource : plugin.getDescriptor().elements("resource")) {
            if ("i18n".equals(resource.attributeValue("type"))) {
                i18n.add(plugin.getClassLoader(), resource.attributeValue("location"));
            }
        }
        plugin.templateRenderer = new HostTemplateRenderer(plugin.getClassLoader(), i18n);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setDisplayName(plugin.getKey());
        context.setClassLoader(plugin.getClassLoader());
        services.forEach((type, service) -> context.getBeanFactory().registerResolvableDependency(type, service));
        context.getBeanFactory().registerResolvableDependency(TemplateRenderer.class, plugin.templateRenderer);
        context.getBeanFactory().registerResolvableDependency(ActiveObjects.class, (ObjectFactory<ActiveObjects>) () -> activeObjects(plugin));
        context.register(plugin.classes(plugin.classNames("", m -> m.hasAnnotation(Configuration.class.getName()))).toArray(new Class<?>[0]));
        plugin.context = context;
        inPlugin(plugin, () -> {
            context.refresh();
            for (Element component : plugin.getDescriptor().elements("component")) {
                plugin.create(component.attributeValue("class"));
            }
            return null;
        });
        plugin.setPluginState(PluginState.ENABLED);
        log.info("Plugin {} enabled", plugin.getKey());
    }

    private synchronized ActiveObjects activeObjects(HostPlugin plugin) {
        if (plugin.activeObjects == null) {
            List<Class<?>> entities = new ArrayList<>();
            for (Element ao : plugin.getDescriptor().elements("ao")) {
                for (Element entity : ao.elements("entity")) {
                    entities.addAll(plugin.classes(List.of(entity.getTextTrim())));
                }
            }
            plugin.activeObjects = new HostActiveObjects(settings.database(), entities);
        }
        return plugin.activeObjects;
    }

    /** Runs the action as Bamboo runs plugin code: the plugin's loader as context class loader, its imports answered. */
    <T> T inPlugin(HostPlugin plugin, Callable<T> action) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        HostPlugin previousPlugin = starting.get();
        thread.setContextClassLoader(plugin.getClassLoader());
        starting.set(plugin);
        try {
            return action.call();
        } finally {
            thread.setContextClassLoader(previousLoader);
            starting.set(previousPlugin);
        }
    }

    private void runUpgradeTasks() {
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        exports.getOrDefault(PluginUpgradeTask.class, List.of()).forEach(task -> tasks.add((PluginUpgradeTask) task));
        tasks.sort(Comparator.comparing(PluginUpgradeTask::getPluginKey).thenComparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            String doneKey = task.getPluginKey() + ":build";
            Object done = application.get(doneKey);
            if (done != null && Integer.parseInt(done.toString()) >= task.getBuildNumber()) {
                continue;
            }
            try {
                log.info("Upgrade task {} of {}: {}", task.getBuildNumber(), task.getPluginKey(), task.getShortDescription());
                HostPlugin plugin = plugins.values().stream().filter(p -> p.getClassLoader() == task.getClass().getClassLoader())
                        .findFirst().orElse(plugins.get(task.getPluginKey()));
                log.info("Upgrade task messages: {}", plugin == null ? task.doUpgrade() : inPlugin(plugin, task::doUpgrade));
                application.put(doneKey, String.valueOf(task.getBuildNumber()));
            } catch (Exception e) {
                log.error("Upgrade task {} of {} failed", task.getBuildNumber(), task.getPluginKey(), e);
            }
        }
    }

    /** Runs a build task as a plan does: the task's configurator, its runtime task data providers, then the task. */
    public TaskRun runTask(String taskKey, Map<String, String> fields, Map<String, String> buildVariables) throws Exception {
        return runTask(taskKey, fields, buildVariables, (task, run) -> ((CommonTaskType) task).execute(run).getTaskState());
    }

    /** How a run calls the task: Bamboo calls its execute(CommonTaskContext); a test may call the code behind it. */
    public interface TaskExecutor {
        TaskState execute(Object task, TaskRun run) throws Exception;
    }

    public TaskRun runTask(String taskKey, Map<String, String> fields, Map<String, String> buildVariables, TaskExecutor executor) throws Exception {
        String pluginKey = taskKey.substring(0, taskKey.indexOf(':'));
        HostPlugin plugin = plugins.get(pluginKey);
        Element taskType = plugin == null ? null : plugin.module(taskKey.substring(pluginKey.length() + 1));
        if (taskType == null || !"taskType".equals(taskType.getName())) {
            throw new IllegalArgumentException("No task " + taskKey);
        }
        long id = ids.incrementAndGet();
        Map<String, String> systemVariables = new LinkedHashMap<>();
        systemVariables.put("agentId", "1");
        systemVariables.put("buildNumber", String.valueOf(id));
        systemVariables.put("buildResultKey", "HOST-RUN-JOB1-" + id);
        Path workingDirectory = workingDirectory();
        Files.createDirectories(workingDirectory);
        systemVariables.put("build.working.directory", workingDirectory.toString());
        systemVariables.putAll(buildVariables);
        HostVariables.Values values = variables.newValues(systemVariables);
        TaskRun run = new TaskRun(values, workingDirectory.toFile());
        variables.setCurrent(values);
        try {
            return inPlugin(plugin, () -> {
                ActionParametersMapImpl params = new ActionParametersMapImpl(fields);
                Map<String, String> configuration = new HashMap<>(fields);
                Element configurationElement = taskType.element("configuration");
                if (configurationElement != null) {
                    TaskConfigurator configurator = (TaskConfigurator) plugin.create(configurationElement.attributeValue("class"));
                    SimpleErrorCollection errors = new SimpleErrorCollection();
                    configurator.validate(params, errors);
                    if (errors.hasAnyErrors()) {
                        run.setErrors(errors.getFieldErrors());
                        return run;
                    }
                    configuration = configurator.generateTaskConfigMap(params, null);
                }
                run.setTaskDefinition(new TaskDefinitionImpl(id, taskKey, "run-task", true, configuration));
                List<RuntimeTaskDataProvider> providers = new ArrayList<>();
                for (Element providerElement : taskType.elements("runtimeTaskDataProvider")) {
                    RuntimeTaskDataProvider provider = (RuntimeTaskDataProvider) plugin.create(providerElement.attributeValue("class"));
                    run.getRuntimeTaskContext().putAll(provider.populateRuntimeTaskData(run.runtimeTaskDefinition(), run));
                    provider.createRuntimeTaskData(run.runtimeTaskDefinition(), run);
                    providers.add(provider);
                }
                run.setState(executor.execute(plugin.create(taskType.attributeValue("class")), run));
                for (RuntimeTaskDataProvider provider : providers) {
                    provider.processRuntimeTaskData(run.runtimeTaskDefinition(), run);
                }
                return run;
            });
        } finally {
            variables.setCurrent(null);
        }
    }

    private Properties readUsers() throws IOException {
        Properties users = new Properties();
        String file = settings.get(HostSettings.USERS);
        try (InputStream in = file != null ? Files.newInputStream(Paths.get(file)) : BambooHost.class.getResourceAsStream("/users.properties")) {
            users.load(in);
        }
        return users;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    private void send(Object event) throws Exception {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginEventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** serve | run-task pluginKey:taskKey [field=value ...] [bamboo.variable=value ...] */
    public static void main(String[] args) throws Exception {
        HostSettings settings = HostSettings.load();
        BambooHost host = new BambooHost(settings);
        if (args.length > 0 && args[0].equals("serve")) {
            host.start(true);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    host.stop();
                } catch (Exception e) {
                    log.warn("Stopping the Bamboo stand-in failed", e);
                }
            }));
            System.out.println("Bamboo stand-in serving " + host.getBaseUrl() + " with " + host.plugins.keySet());
            host.web.join();
        } else if (args.length > 1 && args[0].equals("run-task")) {
            host.start(false);
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, String> buildVariables = new LinkedHashMap<>();
            for (String arg : List.of(args).subList(2, args.length)) {
                String[] pair = arg.split("=", 2);
                (pair[0].startsWith("bamboo.") ? buildVariables : fields).put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            TaskRun run = null;
            try {
                run = host.runTask(args[1], fields, buildVariables);
                System.out.print(run);
            } catch (Exception e) {
                System.err.println("run-task failed: " + e);
            }
            host.stop();
            System.exit(run != null && run.getState() == TaskState.SUCCESS ? 0 : 1);
        } else {
            System.err.println("Usage: serve | run-task <pluginKey:taskKey> [field=value ...] [bamboo.<variable>=value ...]");
            System.exit(2);
        }
    }
}
