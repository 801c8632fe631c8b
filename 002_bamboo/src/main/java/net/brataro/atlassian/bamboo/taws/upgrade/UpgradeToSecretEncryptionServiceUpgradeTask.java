/*
 * Upgrade task that re-encrypts the inline "secretKey" field of this plugin's task configurations,
 * across every job of every top-level plan and every environment of every deployment project.
 * doUpgrade handles plan tasks first, then deployment tasks. Both paths keep only tasks whose
 * plugin key has this plugin's module prefix and hand each configuration map to
 * reencryptSecureFields, which uses the encryption facade to decide, decrypt and re-encrypt, and
 * then stamps the current plugin version. Plan changes are saved once per job through the build
 * definition manager; deployment changes are saved once per task through the environment task
 * service.
 */
package net.brataro.atlassian.bamboo.taws.upgrade;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.TopLevelPlan;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.brataro.atlassian.bamboo.taws.dry.BambooEncryptionServiceFacade;
import net.brataro.atlassian.bamboo.taws.dry.PluginInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeToSecretEncryptionServiceUpgradeTask implements PluginUpgradeTask
{
    private static final Logger log = LoggerFactory.getLogger(UpgradeToSecretEncryptionServiceUpgradeTask.class);

    private final DeploymentProjectService deploymentProjectService;
    private final EnvironmentTaskService environmentTaskService;
    private final PlanManager planManager;
    private final BuildDefinitionManager buildDefinitionManager;
    private final BambooEncryptionServiceFacade bambooEncryptionServiceFacade;
    private final PluginInfo pluginInfo;

    public UpgradeToSecretEncryptionServiceUpgradeTask(BuildDefinitionManager buildDefinitionManager, DeploymentProjectService deploymentProjectService, EnvironmentTaskService environmentTaskService, PlanManager planManager, BambooEncryptionServiceFacade bambooEncryptionServiceFacade, PluginInfo pluginInfo)
    {
        this.buildDefinitionManager = buildDefinitionManager;
        this.deploymentProjectService = deploymentProjectService;
        this.environmentTaskService = environmentTaskService;
        this.planManager = planManager;
        this.bambooEncryptionServiceFacade = bambooEncryptionServiceFacade;
        this.pluginInfo = pluginInfo;
    }

    @Override
    public int getBuildNumber()
    {
        // SAL compares this number with the data build number it has recorded for the plugin to
        // decide whether the task still has to run, so it must stay above that of any earlier
        // upgrade task.
        return 220001;
    }

    @Override
    public String getShortDescription()
    {
        return "Upgrade inline AWS credentials secret key field from deprecated EncryptionService to replacement SecretEncryptionService";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception
    {

        log.info("Reencrypt inline AWS credentials secret key fields for Tasks for AWS tasks");

        Collection<Message> messages = new ArrayList<>();

        log.info("... checking tasks in plans");

        reencryptTaskInPlans(messages);

        log.info("... checking tasks in deployments");

        reencryptTaskInDeployments(messages);

        return messages;

    }

    private void reencryptTaskInPlans(Collection<Message> messages)
    {

        // A one-element array lets the lambda below increment the counter, because captured locals
        // must be effectively final.
        int[] count = {0};

        for (TopLevelPlan plan : planManager.getAllPlansUnrestricted())
        {
            for (Job job : plan.getAllJobs())
            {
                int beforeUpdate = count[0];

                BuildDefinition buildDefinition = job.getBuildDefinition();

                buildDefinition.getTaskDefinitions()
                        .stream()
                        .filter(isTAWSTask())
                        .forEach(taskDefinition -> {
                            // The map returned here is changed in place and then passed back with
                            // setConfiguration.
                            Map<String, String> taskConfig = taskDefinition.getConfiguration();
                            boolean updated = reencryptSecureFields(taskConfig);
                            if (updated) // only update configuration if a field has been updated
                            {
                                taskDefinition.setConfiguration(taskConfig);
                                count[0]++;
                            }
                        });

                // The job and its build definition are saved once, after all of its tasks have
                // been processed, instead of once per task.
                if (beforeUpdate < count[0]) {
                    // only update job/build definition if a field has been updated
                    buildDefinitionManager.savePlanAndDefinition(job, buildDefinition);
                }
            }
        }

        log.info("Reencrypted inline AWS credentials secret key fields in Tasks for AWS tasks in build plans. Updated " + count[0] + " tasks.");
    }

    private void reencryptTaskInDeployments(Collection<Message> messages)
    {

        int[] count = {0};

        for (DeploymentProject deploymentProject : deploymentProjectService.getAllDeploymentProjects())
        {
            for (Environment environment : deploymentProject.getEnvironments())
            {

                environment.getTaskDefinitions()
                        .stream()
                        .filter(isTAWSTask())
                        .forEach(taskDefinition -> {
                            // The task is edited on a copy. The change is persisted only through
                            // editTask, which also passes the existing description and enabled
                            // flag, so those values stay the same.
                            Map<String, String> configuration = new HashMap<>(taskDefinition.getConfiguration());
                            boolean updated = reencryptSecureFields(configuration);
                            if (updated) // only update configuration if a field has been updated
                            {
                                environmentTaskService.editTask(environment.getId(), taskDefinition.getId(),taskDefinition.getUserDescription(), taskDefinition.isEnabled(),configuration);
                                count[0]++;
                            }
                        });

            }

        }

        log.info("Reencrypted inline AWS credentials secret key fields for Tasks for AWS tasks in deployment plans. Updated " + count[0] + " tasks.");
    }

    /**
     * Returns true whenever the facade reports that the stored version needs re-encryption, even
     * when there is no key or the key is empty, because the version stamp still changes. Example:
     * with pluginVersionOnSave blank and secretKey "x", decrypt("x", blank) is called, its result
     * is re-encrypted and stored, and the version is set to the current one.
     */
    private boolean reencryptSecureFields(Map<String, String> configuration) {

        boolean updated = false;

        String pluginVersionOnSave = configuration.get("pluginVersionOnSave");

        boolean needsUpating = bambooEncryptionServiceFacade.needsReencryption(pluginVersionOnSave);

        if (needsUpating) {

            if (configuration.containsKey("secretKey")) {

                String oldEncryptedValue = configuration.get("secretKey");

                // A null or empty key is left as it is; only the version stamp is updated.
                if (StringUtils.isNotEmpty(oldEncryptedValue)) {

                    String decryptedValue = bambooEncryptionServiceFacade.decrypt(oldEncryptedValue,pluginVersionOnSave);

                    // Both branches only log. How the stored value is actually read for each
                    // stored version is decided inside the facade's decrypt.
                    if (StringUtils.isBlank(pluginVersionOnSave)) {
                        log.debug("PluginVersion on save not set");
                        log.debug("... assuming unencrypted key, using as is ...");
                    } else {
                        log.debug("PluginVersion on save is set, but prior to 2.20.0");
                        log.debug("... assuming key with deprecated encryption, decrypting ...");
                    }

                    String newEncryptedValue = bambooEncryptionServiceFacade.encrypt(decryptedValue);
                    configuration.put("secretKey", newEncryptedValue);
                }
            }

            // The stamp is written even when there is no key, so on later runs needsReencryption
            // receives the current plugin version instead of the old one.
            configuration.put("pluginVersionOnSave", pluginInfo.getPluginVersion()); // plugin version on save marks which encryption the stored key uses
            updated = true;
        }

        return updated;
    }

    private Predicate<TaskDefinition> isTAWSTask() {
        // The prefix is the plugin key plus ":". For example,
        // "net.brataro.atlassian.bamboo.tasks-for-aws:task" matches, while a key from a plugin
        // whose key merely begins with the same text, such as "...tasks-for-aws-extra:task", does
        // not.
        return taskDefinition -> taskDefinition.getPluginKey().startsWith(getPluginModuleKey());
    }

    public String getPluginKey() {
        return "net.brataro.atlassian.bamboo.tasks-for-aws";
    }

    public String getPluginModuleKey() {
        return getPluginKey().concat(":");
    }
}
