// Stand-in for AWS Elastic Beanstalk (query protocol): applications, versions, environments and their events
// kept for the run. An operation puts an environment in a transitional status, which one look later
// (DescribeEnvironments) completes: Ready with Green health, or Terminated.
package standin.aws;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static standin.aws.Xml.el;

public class ElasticBeanstalk extends QueryService {

    private static final List<String> SEVERITIES = List.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class App {
        String name;
        String description;
        Instant created;
        Instant updated;
    }

    static final class Version {
        String app;
        String label;
        String description;
        String bucket;
        String key;
        Instant created;
        Instant updated;
    }

    static final class Env {
        String id;
        String name;
        String app;
        String description;
        String cname;
        String endpoint;
        String versionLabel;
        String solutionStack;
        String platformArn;
        String templateName;
        String[] tier;
        String status;
        String health;
        Instant created;
        Instant updated;
        String next;
        String completion;
        String requestId;
    }

    record Event(Instant date, String app, String env, String requestId, String severity, String message) {
    }

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Version> versions = new ConcurrentHashMap<>();
    private final Map<String, Env> envs = new ConcurrentHashMap<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public ElasticBeanstalk() {
        super("http://elasticbeanstalk.amazonaws.com/docs/2010-12-01/");
    }

    @Override
    protected synchronized String call(String action, Map<String, String> p, Request request) {
        String name = p.get("ApplicationName");
        switch (action) {
            case "DescribeApplications": {
                StringBuilder xml = new StringBuilder("<Applications>");
                List<String> names = list(p, "ApplicationNames");
                apps.values().stream().filter(a -> names.isEmpty() || names.contains(a.name))
                        .forEach(a -> xml.append("<member>").append(appXml(a)).append("</member>"));
                return xml.append("</Applications>").toString();
            }
            case "CreateApplication": {
                if (apps.containsKey(name)) {
                    throw invalid("Application " + name + " already exists.");
                }
                return "<Application>" + appXml(createApp(name, p.get("Description"))) + "</Application>";
            }
            case "UpdateApplication": {
                App app = app(name);
                if (p.containsKey("Description")) {
                    app.description = p.get("Description");
                }
                app.updated = now();
                return "<Application>" + appXml(app) + "</Application>";
            }
            case "DeleteApplication":
                app(name);
                apps.remove(name);
                versions.values().removeIf(v -> v.app.equals(name));
                return "";
            case "UpdateApplicationResourceLifecycle":
                return el("ApplicationName", app(name).name);
            case "DescribeApplicationVersions": {
                StringBuilder xml = new StringBuilder("<ApplicationVersions>");
                List<String> labels = list(p, "VersionLabels");
                versions.values().stream().filter(v -> (name == null || v.app.equals(name))
                                && (labels.isEmpty() || labels.contains(v.label)))
                        .forEach(v -> xml.append("<member>").append(versionXml(v)).append("</member>"));
                return xml.append("</ApplicationVersions>").toString();
            }
            case "CreateApplicationVersion": {
                if (!apps.containsKey(name) && "true".equals(p.get("AutoCreateApplication"))) {
                    createApp(name, null);
                }
                app(name);
                String label = p.get("VersionLabel");
                if (versions.containsKey(name + "/" + label)) {
                    throw invalid("Application Version " + label + " already exists.");
                }
                Version v = new Version();
                v.app = name;
                v.label = label;
                v.description = p.get("Description");
                v.bucket = p.getOrDefault("SourceBundle.S3Bucket", "elasticbeanstalk-samples-" + request.region);
                v.key = p.getOrDefault("SourceBundle.S3Key", "sample.zip");
                v.created = now();
                v.updated = v.created;
                versions.put(name + "/" + label, v);
                return "<ApplicationVersion>" + versionXml(v) + "</ApplicationVersion>";
            }
            case "UpdateApplicationVersion": {
                Version v = version(name, p.get("VersionLabel"));
                if (p.containsKey("Description")) {
                    v.description = p.get("Description");
                }
                v.updated = now();
                return "<ApplicationVersion>" + versionXml(v) + "</ApplicationVersion>";
            }
            case "DeleteApplicationVersion":
                versions.remove(version(name, p.get("VersionLabel")).app + "/" + p.get("VersionLabel"));
                return "";
            case "DescribeEnvironments":
                return describeEnvironments(p);
            case "DescribeEvents": {
                int minimum = SEVERITIES.indexOf(p.getOrDefault("Severity", "TRACE"));
                StringBuilder xml = new StringBuilder("<Events>");
                for (int i = events.size() - 1; i >= 0; i--) {
                    Event e = events.get(i);
                    if ((p.get("RequestId") == null || p.get("RequestId").equals(e.requestId()))
                            && SEVERITIES.indexOf(e.severity()) >= minimum) {
                        xml.append("<member>").append(el("EventDate", e.date())).append(el("Message", e.message()))
                                .append(el("ApplicationName", e.app())).append(el("EnvironmentName", e.env()))
                                .append(el("RequestId", e.requestId())).append(el("Severity", e.severity())).append("</member>");
                    }
                }
                return xml.append("</Events>").toString();
            }
            case "CreateEnvironment":
                return environmentXml(createEnvironment(p, request));
            case "UpdateEnvironment": {
                Env env = env(p);
                String label = p.get("VersionLabel");
                if (label != null) {
                    version(env.app, label);
                    env.versionLabel = label;
                }
                if (p.containsKey("Description")) {
                    env.description = p.get("Description");
                }
                configurationSource(env, p);
                transition(env, "Updating", "Ready", request, "Environment update is starting.",
                        "Environment update completed successfully.");
                return environmentXml(env);
            }
            case "RebuildEnvironment":
                transition(env(p), "Updating", "Ready", request, "rebuildEnvironment is starting.",
                        "rebuildEnvironment completed successfully.");
                return "";
            case "RestartAppServer":
                transition(env(p), "Updating", "Ready", request, "restartAppServer is starting.",
                        "restartAppServer completed successfully.");
                return "";
            case "SwapEnvironmentCNAMEs": {
                Env source = env(p.get("SourceEnvironmentId"), p.get("SourceEnvironmentName"));
                Env destination = env(p.get("DestinationEnvironmentId"), p.get("DestinationEnvironmentName"));
                String cname = source.cname;
                source.cname = destination.cname;
                destination.cname = cname;
                for (Env env : List.of(source, destination)) {
                    transition(env, "Updating", "Ready", request, "swapEnvironmentCNAMEs is starting.",
                            "Completed swapping CNAMEs for environments '" + source.name + "' and '" + destination.name + "'.");
                }
                return "";
            }
            case "TerminateEnvironment": {
                Env env = env(p);
                transition(env, "Terminating", "Terminated", request, "terminateEnvironment is starting.",
                        "terminateEnvironment completed successfully.");
                env.health = "Grey";
                return environmentXml(env);
            }
            default:
                throw unknown(action);
        }
    }

    private App createApp(String name, String description) {
        App app = new App();
        app.name = name;
        app.description = description;
        app.created = now();
        app.updated = app.created;
        apps.put(name, app);
        return app;
    }

    private Env createEnvironment(Map<String, String> p, Request request) {
        String name = p.get("EnvironmentName");
        Env env = new Env();
        env.app = app(p.get("ApplicationName")).name;
        if (envs.values().stream().anyMatch(e -> e.name.equals(name) && !e.status.equals("Terminated"))) {
            throw invalid("Environment " + name + " already exists.");
        }
        if (p.get("VersionLabel") != null) {
            env.versionLabel = version(env.app, p.get("VersionLabel")).label;
        }
        env.id = "e-" + random(10);
        env.name = name;
        env.description = p.get("Description");
        env.tier = new String[] {p.getOrDefault("Tier.Name", "WebServer"), p.getOrDefault("Tier.Type", "Standard"),
                p.getOrDefault("Tier.Version", "1.0")};
        if (env.tier[0].equals("WebServer")) {
            String prefix = p.getOrDefault("CNAMEPrefix", name + ".eba-" + random(8));
            env.cname = prefix + "." + request.region + ".elasticbeanstalk.com";
            if (envs.values().stream().anyMatch(e -> env.cname.equalsIgnoreCase(e.cname) && !e.status.equals("Terminated"))) {
                throw invalid("DNS name (" + env.cname + ") is not available.");
            }
            env.endpoint = "awseb-" + env.id + "." + request.region + ".elb.amazonaws.com";
        }
        configurationSource(env, p);
        env.created = now();
        env.health = "Grey";
        envs.put(env.id, env);
        transition(env, "Launching", "Ready", request, "createEnvironment is starting.",
                "Successfully launched environment: " + name);
        return env;
    }

    private void configurationSource(Env env, Map<String, String> p) {
        if (p.containsKey("SolutionStackName") || p.containsKey("PlatformArn") || p.containsKey("TemplateName")) {
            env.solutionStack = p.get("SolutionStackName");
            env.platformArn = p.get("PlatformArn");
            env.templateName = p.get("TemplateName");
        }
    }

    private void transition(Env env, String status, String next, Request request, String start, String completion) {
        env.status = status;
        env.next = next;
        env.completion = completion;
        env.requestId = request.id;
        env.updated = now();
        events.add(new Event(env.updated, env.app, env.name, request.id, "INFO", start));
    }

    private String describeEnvironments(Map<String, String> p) {
        List<String> ids = list(p, "EnvironmentIds");
        List<String> names = list(p, "EnvironmentNames");
        boolean includeDeleted = !"false".equals(p.get("IncludeDeleted"));
        List<Env> found = new ArrayList<>();
        for (Env env : envs.values()) {
            if ((ids.isEmpty() || ids.contains(env.id)) && (names.isEmpty() || names.contains(env.name))
                    && (p.get("ApplicationName") == null || p.get("ApplicationName").equals(env.app))
                    && (p.get("VersionLabel") == null || p.get("VersionLabel").equals(env.versionLabel))
                    && (includeDeleted || !env.status.equals("Terminated"))) {
                found.add(env);
            }
        }
        StringBuilder xml = new StringBuilder("<Environments>");
        for (Env env : found) {
            xml.append("<member>").append(environmentXml(env)).append("</member>");
            if (env.next != null) {
                env.status = env.next;
                env.health = env.next.equals("Ready") ? "Green" : "Grey";
                env.next = null;
                env.updated = now();
                events.add(new Event(env.updated, env.app, env.name, env.requestId, "INFO", env.completion));
            }
        }
        return xml.append("</Environments>").toString();
    }

    private App app(String name) {
        App app = name == null ? null : apps.get(name);
        if (app == null) {
            throw invalid("No Application named '" + name + "' found.");
        }
        return app;
    }

    private Version version(String app, String label) {
        Version version = versions.get(app + "/" + label);
        if (version == null) {
            throw invalid("No Application Version named '" + label + "' found.");
        }
        return version;
    }

    private Env env(Map<String, String> p) {
        return env(p.get("EnvironmentId"), p.get("EnvironmentName"));
    }

    private Env env(String id, String name) {
        for (Env env : envs.values()) {
            if ((env.id.equals(id) || env.name.equals(name)) && !env.status.equals("Terminated")) {
                return env;
            }
        }
        throw invalid("No Environment found for " + (id != null ? "EnvironmentId = '" + id : "EnvironmentName = '" + name) + "'.");
    }

    private String appXml(App app) {
        StringBuilder xml = new StringBuilder(el("ApplicationName", app.name) + el("Description", app.description)
                + el("DateCreated", app.created) + el("DateUpdated", app.updated) + "<Versions>");
        versions.values().stream().filter(v -> v.app.equals(app.name)).forEach(v -> xml.append(el("member", v.label)));
        return xml.append("</Versions>").toString();
    }

    private static String versionXml(Version v) {
        return el("ApplicationName", v.app) + el("VersionLabel", v.label) + el("Description", v.description)
                + "<SourceBundle>" + el("S3Bucket", v.bucket) + el("S3Key", v.key) + "</SourceBundle>"
                + el("DateCreated", v.created) + el("DateUpdated", v.updated) + el("Status", "PROCESSED");
    }

    private static String environmentXml(Env e) {
        return el("EnvironmentName", e.name) + el("EnvironmentId", e.id) + el("ApplicationName", e.app)
                + el("VersionLabel", e.versionLabel) + el("SolutionStackName", e.solutionStack)
                + el("PlatformArn", e.platformArn) + el("TemplateName", e.templateName) + el("Description", e.description)
                + el("EndpointURL", e.endpoint) + el("CNAME", e.cname) + el("DateCreated", e.created)
                + el("DateUpdated", e.updated) + el("Status", e.status) + el("Health", e.health)
                + el("HealthStatus", e.health.equals("Green") ? "Ok" : e.status.equals("Terminated") ? "Suspended" : "Pending")
                + "<Tier>" + el("Name", e.tier[0]) + el("Type", e.tier[1]) + el("Version", e.tier[2]) + "</Tier>";
    }

    /** The members of a query-protocol list parameter, {@code Name.member.1} onwards. */
    private static List<String> list(Map<String, String> p, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; p.containsKey(name + ".member." + i); i++) {
            values.add(p.get(name + ".member." + i));
        }
        return values;
    }

    private static AwsException invalid(String message) {
        return new AwsException(400, "InvalidParameterValue", message);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        }
        return s.toString();
    }
}
