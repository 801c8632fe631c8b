/*
 * Stand-in for Bamboo's plan and deployment services (PlanManager, CachedPlanManager, BuildDefinitionManager,
 * DeploymentProjectService, EnvironmentTaskService, ArtifactDefinitionManager): plans, jobs and deployment environments
 * held in memory, their tasks as TaskDefinitions.
 */
package standin.host;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.TopLevelPlan;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ImmutableArtifactSubscription;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostPlans implements PlanManager, CachedPlanManager, BuildDefinitionManager, DeploymentProjectService,
        EnvironmentTaskService, ArtifactDefinitionManager {

    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<String, HostJob> jobs = new LinkedHashMap<>();
    private final List<DeploymentProject> deploymentProjects = new ArrayList<>();
    private final Map<Long, HostEnvironment> environments = new LinkedHashMap<>();

    public static class Plan implements TopLevelPlan, ImmutablePlan {
        private final String name;
        private final List<Job> jobs = new ArrayList<>();

        Plan(String name) {
            this.name = name;
        }

        @Override
        public List<Job> getAllJobs() {
            return jobs;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public static class HostJob implements Job, ImmutableJob, BuildDefinition {
        private final String name;
        private final List<TaskDefinition> tasks = new ArrayList<>();

        HostJob(String name) {
            this.name = name;
        }

        @Override
        public BuildDefinition getBuildDefinition() {
            return this;
        }

        @Override
        public List<TaskDefinition> getTaskDefinitions() {
            return tasks;
        }

        @Override
        public List<ImmutableArtifactSubscription> getArtifactSubscriptions() {
            return List.of();
        }

        @Override
        public List<ImmutableArtifactDefinition> getArtifactDefinitions() {
            return List.of();
        }

        @Override
        public String getName() {
            return name;
        }
    }

    static class HostEnvironment implements Environment {
        private final long id;
        private final List<TaskDefinition> tasks = new ArrayList<>();

        HostEnvironment(long id) {
            this.id = id;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public List<TaskDefinition> getTaskDefinitions() {
            return tasks;
        }
    }

    /** Adds a task to the job planKey-jobKey (both made if new). */
    public synchronized HostJob addPlanTask(String planKey, String jobKey, TaskDefinition task) {
        Plan plan = plans.computeIfAbsent(planKey, Plan::new);
        HostJob job = jobs.computeIfAbsent(planKey + "-" + jobKey, HostJob::new);
        if (!plan.jobs.contains(job)) {
            plan.jobs.add(job);
        }
        job.tasks.add(task);
        return job;
    }

    /** Adds a deployment project with one environment holding the given tasks. */
    public synchronized Environment addEnvironment(long environmentId, List<TaskDefinition> tasks) {
        HostEnvironment environment = new HostEnvironment(environmentId);
        environment.tasks.addAll(tasks);
        environments.put(environmentId, environment);
        deploymentProjects.add(() -> List.of(environment));
        return environment;
    }

    @Override
    public synchronized List<TopLevelPlan> getAllPlansUnrestricted() {
        return new ArrayList<>(plans.values());
    }

    @Override
    public synchronized ImmutablePlan getPlanByKey(PlanKey planKey) {
        ImmutablePlan plan = plans.get(planKey.getKey());
        return plan != null ? plan : jobs.get(planKey.getKey());
    }

    @Override
    public synchronized void savePlanAndDefinition(Job job, BuildDefinition buildDefinition) {
        HostJob hostJob = (HostJob) job;
        if (hostJob != buildDefinition) {
            hostJob.tasks.clear();
            hostJob.tasks.addAll(buildDefinition.getTaskDefinitions());
        }
    }

    @Override
    public synchronized List<DeploymentProject> getAllDeploymentProjects() {
        return new ArrayList<>(deploymentProjects);
    }

    @Override
    public synchronized TaskDefinition editTask(long environmentId, long taskId, String userDescription, boolean isEnabled,
                                                Map<String, String> configuration) {
        List<TaskDefinition> tasks = environments.get(environmentId).tasks;
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == taskId) {
                tasks.set(i, new TaskDefinitionImpl(taskId, tasks.get(i).getPluginKey(), userDescription, isEnabled, configuration));
                return tasks.get(i);
            }
        }
        throw new IllegalArgumentException("No task " + taskId + " in environment " + environmentId);
    }

    @Override
    public ArtifactDefinition findArtifactDefinition(long id) {
        return null;
    }
}
