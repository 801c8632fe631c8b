/*
 * Stand-in for one build of a Bamboo task: its build log, task context and build context, and what came out of it.
 */
package standin.host;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.configuration.ConfigurationMapImpl;
import com.atlassian.bamboo.plan.artifact.ArtifactContext;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionContext;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionContext;
import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.VariableContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskRun implements TaskContext, BuildContext, BuildLogger, ArtifactContext {

    private final List<String> log = new ArrayList<>();
    private final Map<String, List<String>> errors = new HashMap<>();
    private final Map<String, String> runtimeTaskContext = new HashMap<>();
    private final HostVariables.Values variables;
    private final File workingDirectory;
    private TaskDefinition taskDefinition;
    private TaskState state;

    TaskRun(HostVariables.Values variables, File workingDirectory) {
        this.variables = variables;
        this.workingDirectory = workingDirectory;
    }

    void setTaskDefinition(TaskDefinition taskDefinition) {
        this.taskDefinition = taskDefinition;
    }

    void setErrors(Map<String, List<String>> errors) {
        this.errors.putAll(errors);
    }

    void setState(TaskState state) {
        this.state = state;
    }

    /** The build log, error entries marked "error". */
    public List<String> getLog() {
        return log;
    }

    /** The field errors of the configurator's validate; the task did not run when there are any. */
    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public TaskState getState() {
        return state;
    }

    public Map<String, String> getLocalVariables() {
        return variables.local;
    }

    public Map<String, String> getResultVariables() {
        return variables.result;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        errors.forEach((field, messages) -> out.append("invalid ").append(field).append(": ").append(messages).append('\n'));
        log.forEach(line -> out.append(line).append('\n'));
        out.append("result: ").append(state).append('\n');
        variables.local.forEach((key, value) -> out.append("local variable bamboo.").append(key).append('=').append(value).append('\n'));
        variables.result.forEach((key, value) -> out.append("result variable bamboo.").append(key).append('=').append(value).append('\n'));
        return out.toString();
    }

    @Override
    public ConfigurationMap getConfigurationMap() {
        ConfigurationMap configuration = new ConfigurationMapImpl();
        taskDefinition.getConfiguration().forEach((key, value) -> configuration.put(key, HostVariables.substitute(value, variables.all)));
        return configuration;
    }

    @Override
    public BuildLogger getBuildLogger() {
        return this;
    }

    @Override
    public Map<String, String> getRuntimeTaskContext() {
        return runtimeTaskContext;
    }

    @Override
    public BuildContext getCommonContext() {
        return this;
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public BuildContext getBuildContext() {
        return this;
    }

    @Override
    public ArtifactContext getArtifactContext() {
        return this;
    }

    @Override
    public VariableContext getVariableContext() {
        return variables;
    }

    @Override
    public List<RuntimeTaskDefinition> getRuntimeTaskDefinitions() {
        return List.of(runtimeTaskDefinition());
    }

    RuntimeTaskDefinition runtimeTaskDefinition() {
        return new RuntimeTaskDefinition() {
            @Override
            public Map<String, WhitelistedSerializable> getRuntimeData() {
                return new HashMap<>();
            }

            @Override
            public long getId() {
                return taskDefinition.getId();
            }

            @Override
            public String getPluginKey() {
                return taskDefinition.getPluginKey();
            }

            @Override
            public String getUserDescription() {
                return taskDefinition.getUserDescription();
            }

            @Override
            public boolean isEnabled() {
                return taskDefinition.isEnabled();
            }

            @Override
            public Map<String, String> getConfiguration() {
                return taskDefinition.getConfiguration();
            }

            @Override
            public void setConfiguration(Map<String, String> configuration) {
                taskDefinition.setConfiguration(configuration);
            }
        };
    }

    @Override
    public synchronized String addBuildLogEntry(String logString) {
        log.add(logString);
        return logString;
    }

    @Override
    public synchronized String addErrorLogEntry(String logString) {
        log.add("error " + logString);
        return logString;
    }

    @Override
    public void addErrorLogEntry(String logString, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        addErrorLogEntry(logString + "\n" + trace);
    }

    @Override
    public Collection<ArtifactDefinitionContext> getDefinitionContexts() {
        return List.of();
    }

    @Override
    public Collection<ArtifactSubscriptionContext> getSubscriptionContexts() {
        return List.of();
    }
}
