/*
 * Registers Spring beans for the plugin. Most are host services pulled in as OSGi service imports,
 * and the rest are plugin objects built from them. Spring resolves each @Bean method parameter by
 * type from the context, so declaration order here does not matter: the container creates
 * dependencies first, for example pluginInfo before licenseHelper and before the upgrade task. The
 * whole class is skipped unless the BambooOnly condition matches. The one outbound flow is the
 * upgrade task, which is built from imported services and the encryption facade and then published
 * back to OSGi as a PluginUpgradeTask.
 */
package net.brataro.atlassian.bamboo.config;

import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.BambooOnly;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brataro.atlassian.bamboo.taws.PluginConfiguration;
import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.dry.BambooEncryptionServiceFacade;
import net.brataro.atlassian.bamboo.taws.dry.LicenseHelper;
import net.brataro.atlassian.bamboo.taws.dry.PluginInfo;
import net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceAccessorImpl;
import net.brataro.atlassian.bamboo.taws.upgrade.UpgradeToSecretEncryptionServiceUpgradeTask;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(BambooOnly.class)
public class SpringJavaConfigCoreBambooOnly {

	/**
	 * Each import bean here returns the reference that OsgiServices.importOsgiService gives for
	 * the interface, so calls reach the host's implementation rather than an object this plugin
	 * constructs.
	 */
	@Bean
	public ArtifactDefinitionManager artifactDefinitionManager() {
    	return OsgiServices.importOsgiService(ArtifactDefinitionManager.class);
	}
	@Bean
	public BambooAuthenticationContext bambooAuthenticationContext() {
	    return OsgiServices.importOsgiService(BambooAuthenticationContext.class);
	}
	@Bean
	public BuildDefinitionManager buildDefinitionManager() {
	    return OsgiServices.importOsgiService(BuildDefinitionManager.class);
	}
	@Bean
	public CachedPlanManager cachedPlanManager() {
		return OsgiServices.importOsgiService(CachedPlanManager.class);
	}
	@Bean
	public DeploymentProjectService deploymentProjectService() {
	    return OsgiServices.importOsgiService(DeploymentProjectService.class);
	}
	
	@Bean
	public EncryptionService encryptionService() {
	    return OsgiServices.importOsgiService(EncryptionService.class);
	}
	@Bean
	public EnvironmentTaskService environmentTaskService() {
		return OsgiServices.importOsgiService(EnvironmentTaskService.class);
	}
	@Bean
	public LoginUriProvider loginUriProvider() {
		return OsgiServices.importOsgiService(LoginUriProvider.class);
	}
	@Bean
	public PlanManager planManager() {
	    return OsgiServices.importOsgiService(PlanManager.class);
	}
	/**
	 * Spring injects the context's PluginSettingsFactory bean by type, and the aws bean below
	 * takes the resulting PluginConfiguration.
	 */
	@Bean
	public PluginConfiguration pluginConfiguration(PluginSettingsFactory pluginSettingsFactory) {
	    return new PluginConfiguration(pluginSettingsFactory);
	}
	@Bean
	public PluginController pluginController() {
	    return OsgiServices.importOsgiService(PluginController.class);
	}
	@Bean
	public PluginLicenseManager pluginLicenseManager() {
	    return OsgiServices.importOsgiService(PluginLicenseManager.class);
	}
	@Bean
	public SecretEncryptionService secretEncryptionService() {
	    return OsgiServices.importOsgiService(SecretEncryptionService.class);
	}
	@Bean
	public TemplateRenderer templateRenderer() {
	    return OsgiServices.importOsgiService(TemplateRenderer.class);
	}
	@Bean
	public UserManager userManager() {
		return OsgiServices.importOsgiService(UserManager.class);
	}
	@Bean
	public VariableDefinitionManager variableDefinitionManager() {
	    return OsgiServices.importOsgiService(VariableDefinitionManager.class);
	}

	/**
	 * Built from beans of this class: the build, deployment, environment and plan services, the
	 * encryption facade and pluginInfo. Spring therefore creates all six before this task.
	 */
	@Bean
	public UpgradeToSecretEncryptionServiceUpgradeTask upgradeToSecretEncryptionServiceUpgradeTask(
		BuildDefinitionManager buildDefinitionManager,
		DeploymentProjectService deploymentProjectService,
		EnvironmentTaskService environmentTaskService,
		PlanManager planManager,
		BambooEncryptionServiceFacade bambooEncryptionServiceFacade,
		PluginInfo pluginInfo) {
	    return new UpgradeToSecretEncryptionServiceUpgradeTask(
    		buildDefinitionManager,
    		deploymentProjectService,
    		environmentTaskService,
    		planManager,
    		bambooEncryptionServiceFacade,
    		pluginInfo);
	}
	/**
	 * Returns a FactoryBean rather than the registration itself. When Spring instantiates it, the
	 * upgrade task is published to OSGi under the PluginUpgradeTask interface, so lookups by that
	 * interface find it.
	 */
	@Bean
	public FactoryBean<ServiceRegistration> exportUpgradeToSecretEncryptionServiceUpgradeTask(
		UpgradeToSecretEncryptionServiceUpgradeTask upgradeToSecretEncryptionServiceUpgradeTask
	) {
		return OsgiServices.exportOsgiService(
			upgradeToSecretEncryptionServiceUpgradeTask,
			ExportOptions.as(PluginUpgradeTask.class)
		);
	}

	// local services in domain
	@Bean
	public AWS aws(PluginConfiguration pluginConfiguration) {
		return new AWS(pluginConfiguration);
	}
	/**
	 * Receives the whole ApplicationContext, so the accessor is handed the container itself rather
	 * than specific dependencies.
	 */
	@Bean
	public AWSConnectorServiceAccessor awsConnectorServiceAccessor(ApplicationContext applicationContext) {
		return new AWSConnectorServiceAccessorImpl(applicationContext);
	}
	/**
	 * Combines the SecretEncryptionService and the EncryptionService in one object. The upgrade
	 * task above receives this facade rather than either service directly.
	 */
	@Bean
	public BambooEncryptionServiceFacade bambooEncryptionServiceFacade(
		SecretEncryptionService secretEncryptionService,
		EncryptionService encryptionService) {
		return new BambooEncryptionServiceFacade(secretEncryptionService, encryptionService);
	}
	/**
	 * Depends on pluginInfo from this class, plus ApplicationProperties and I18nResolver, which
	 * Spring resolves by type from the context.
	 */
	@Bean
	public LicenseHelper licenseHelper(
		PluginLicenseManager licenseManager,
		PluginInfo pluginInfo,
		ApplicationProperties applicationProperties,
		I18nResolver i18n) {
		return new LicenseHelper(licenseManager, pluginInfo, applicationProperties, i18n);
	}
	/**
	 * Shared by licenseHelper and the upgrade task; as a singleton bean, both receive the same
	 * instance.
	 */
	@Bean
	public PluginInfo pluginInfo(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
		return new PluginInfo(applicationProperties, pluginAccessor);
	}

}
