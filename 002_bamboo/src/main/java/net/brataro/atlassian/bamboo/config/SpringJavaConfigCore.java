/*
 * Imports the host services the plugin's other beans and its modules (tasks, configurators,
 * servlet, runtime task data provider) are built from, as OSGi service imports.
 */
package net.brataro.atlassian.bamboo.config;

import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringJavaConfigCore {

	@Bean
	public ApplicationProperties applicationProperties() {
		return OsgiServices.importOsgiService(ApplicationProperties.class);
	}
	@Bean
	public CustomVariableContext customVariableContext() {
		return OsgiServices.importOsgiService(CustomVariableContext.class);
	}
	@Bean
	public I18nBeanFactory i18nBeanFactory() {
		return OsgiServices.importOsgiService(I18nBeanFactory.class);
	}
	@Bean
	public I18nResolver i18n() {
		return OsgiServices.importOsgiService(I18nResolver.class);
	}
	@Bean
	public PluginAccessor pluginAccessor() {
		return OsgiServices.importOsgiService(PluginAccessor.class);
	}
	@Bean
	public PluginSettingsFactory pluginSettingsFactory() {
		return OsgiServices.importOsgiService(PluginSettingsFactory.class);
	}
	@Bean
	public TransactionTemplate transactionTemplate() {
		return OsgiServices.importOsgiService(TransactionTemplate.class);
	}
}
