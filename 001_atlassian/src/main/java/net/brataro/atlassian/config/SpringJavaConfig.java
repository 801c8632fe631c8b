/*
 * Wires the plugin's Spring context. It imports host services from the OSGi registry, builds the
 * plugin's own components from them, and exports the AWS connector services so other bundles can
 * look them up. Spring supplies each bean method's parameters from the other beans, matching them
 * by type. The order of the methods in the file therefore has no effect; only the dependency graph
 * matters. Most chains start at an imported host service, pass through persistence, licensing and
 * configuration helpers, and end at the connector services and configuration servlets.
 */
package net.brataro.atlassian.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brataro.atlassian.dry.AccessServletFilterAdmin;
import net.brataro.atlassian.dry.AccessServletFilterUser;
import net.brataro.atlassian.dry.AccessServletFilterUserReadAdminWrite;
import net.brataro.atlassian.dry.ExtendedApplicationProperties;
import net.brataro.atlassian.dry.ExtendedApplicationPropertiesImpl;
import net.brataro.atlassian.dry.GroupAccessor;
import net.brataro.atlassian.dry.GroupAccessorImpl;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.PluginDetector;
import net.brataro.atlassian.dry.PluginFileStorage;
import net.brataro.atlassian.dry.PluginFileStorageImpl;
import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.dry.StaticComponentAccessor;
import net.brataro.atlassian.ifaws.AWSConnectorValidator;
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.EncryptionHandler;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceServiceImpl;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceServiceImpl;
import net.brataro.atlassian.ifaws.api.AWSConnectorService;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService21;
import net.brataro.atlassian.ifaws.api.AWSConnectorService22;
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsService;
import net.brataro.atlassian.ifaws.api.ECRCredentialsService;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService21Impl;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService22Impl;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService2Impl;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorServiceImpl;
import net.brataro.atlassian.ifaws.api.impl.CodeArtifactCredentialsServiceImpl;
import net.brataro.atlassian.ifaws.api.impl.ECRCredentialsServiceImpl;
import net.brataro.atlassian.ifaws.api.impl.ExternalCredentialsProviderServiceImpl;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginProxy;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;
import net.brataro.atlassian.ifaws.ui.AWSConsoleLinkSelectionServlet;
import net.brataro.atlassian.ifaws.ui.AWSConsoleLoginProxyServlet;
import net.brataro.atlassian.ifaws.ui.ConfigAWSConnectorDeleteServlet;
import net.brataro.atlassian.ifaws.ui.ConfigAWSConnectorEditServlet;
import net.brataro.atlassian.ifaws.ui.ConfigAWSConnectorOverviewServlet;
import net.brataro.atlassian.ifaws.ui.ConfigFeaturesServlet;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * All beans here use the default singleton scope. A component that is injected into several beans,
 * such as LicenseHelper, PluginConfiguration or AWSConnectorPersistenceService, is one shared
 * instance and not a copy per consumer. Constructor-style injection through method parameters
 * cannot resolve a cycle. A new parameter that closes a loop, such as making PluginConfiguration
 * depend on a service built from it, would stop the context from starting.
 */
@Configuration
public class SpringJavaConfig {

    //Imports

    @Bean
    public ActiveObjects ao() {
        // Each import bean wraps a host service as a local bean of the same interface, so the rest
        // of the file can request it as an ordinary parameter. The method name becomes the bean
        // name ("ao" here), but consumers are matched by type.
        return OsgiServices.importOsgiService(ActiveObjects.class);
    }

    @Bean
    public ApplicationProperties applicationProperties() {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public CrowdService crowdService() {
        return OsgiServices.importOsgiService(CrowdService.class);
    }

    @Bean
    public HostLicenseInformation hostLicenseInformation() {
        // Only pluginInfo consumes this import. Together with LicenseHandler, it feeds host
        // license data into PluginInfo.
        return OsgiServices.importOsgiService(HostLicenseInformation.class);
    }

    @Bean
    public I18nResolver i18n() {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }

    @Bean
    public LicenseHandler licenseHandler() {
        return OsgiServices.importOsgiService(LicenseHandler.class);
    }

    @Bean
    public LoginUriProvider loginUriProvider() {
        return OsgiServices.importOsgiService(LoginUriProvider.class);
    }

    @Bean
    public PluginAccessor pluginAccessor() {
        // PluginDetector and PluginInfo both receive this accessor.
        return OsgiServices.importOsgiService(PluginAccessor.class);
    }

    @Bean
    public PluginLicenseManager licenseManager() {
        // The bean is named "licenseManager" but it is looked up by its PluginLicenseManager type.
        // Its only consumer here is licenseHelper.
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        // PluginConfiguration is built from this factory. Every filter, servlet and connector
        // service that takes PluginConfiguration depends on it indirectly.
        return OsgiServices.importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public TemplateRenderer renderer() {
        return OsgiServices.importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public UserManager userManager() {
        // Injected into the first four connector service implementations and into all three access
        // filters.
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public WebSudoManager webSudoManager() {
        // Each of the four config servlets receives this manager. The overview, edit, delete and
        // features pages all share it.
        return OsgiServices.importOsgiService(WebSudoManager.class);
    }

    //Exports

    @Bean
    public AWSConnectorService awsConnectorService(LicenseHelper licenseHelper, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSSecurityTokenClientProxy tokenClientProxy, UserManager userManager) {
        // The first connector service takes no PluginConfiguration, unlike the 2, 21 and 22
        // variants below. All four variants share the same LicenseHelper, persistence service and
        // AWSSecurityTokenClientProxy singletons.
        return new AWSConnectorServiceImpl(licenseHelper, awsConnectorPersistenceService, tokenClientProxy, userManager);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportAWSConnectorService(
            AWSConnectorService awsConnectorService
    ) {
        // The export wraps the singleton built above in a FactoryBean. When Spring initialises
        // that factory, it registers the instance in the OSGi registry under the
        // AWSConnectorService interface only, which is the name other bundles must look it up by.
        return OsgiServices.exportOsgiService(awsConnectorService, ExportOptions.as(
                AWSConnectorService.class
        ));
    }

    @Bean
    public AWSConnectorService2 awsConnectorService2(LicenseHelper licenseHelper, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSSecurityTokenClientProxy tokenClientProxy, UserManager userManager, PluginConfiguration pluginConfiguration) {
        // This variant is the one the plugin itself depends on. The console link servlet, login
        // proxy, features servlet, and the CodeArtifact and ECR credential services all take
        // AWSConnectorService2.
        return new AWSConnectorService2Impl(licenseHelper, awsConnectorPersistenceService, tokenClientProxy, userManager, pluginConfiguration);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportAWSConnectorService2(
            AWSConnectorService2 awsConnectorService2
    ) {
        // Registered under AWSConnectorService2 only, so a lookup by AWSConnectorService does not
        // return this instance.
        return OsgiServices.exportOsgiService(awsConnectorService2, ExportOptions.as(
                AWSConnectorService2.class
        ));
    }

    @Bean
    public AWSConnectorService21 awsConnectorService21(LicenseHelper licenseHelper, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSSecurityTokenClientProxy tokenClientProxy, UserManager userManager, PluginConfiguration pluginConfiguration) {
        return new AWSConnectorService21Impl(licenseHelper, awsConnectorPersistenceService, tokenClientProxy, userManager, pluginConfiguration);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportAWSConnectorService21(
            AWSConnectorService21 awsConnectorService21
    ) {
        return OsgiServices.exportOsgiService(awsConnectorService21, ExportOptions.as(
                AWSConnectorService21.class
        ));
    }

    @Bean
    public AWSConnectorService22 awsConnectorService22(LicenseHelper licenseHelper, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSSecurityTokenClientProxy tokenClientProxy, UserManager userManager, PluginConfiguration pluginConfiguration) {
        // Built like variants 2 and 21. Within this file it is consumed only by its export below,
        // not by any local bean.
        return new AWSConnectorService22Impl(licenseHelper, awsConnectorPersistenceService, tokenClientProxy, userManager, pluginConfiguration);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportAWSConnectorService22(
            AWSConnectorService22 awsConnectorService22
    ) {
        return OsgiServices.exportOsgiService(awsConnectorService22, ExportOptions.as(
                AWSConnectorService22.class
        ));
    }

    // Servlet Filter

    @Bean
    public AccessServletFilterAdmin accessServletFilterAdmin(UserManager userManager, LoginUriProvider loginUriProvider, PluginConfiguration pluginConfiguration) {
        // The three filters take the same three dependencies and differ only in class. Changing
        // what one of them needs means adding a parameter here and to its constructor.
        return new AccessServletFilterAdmin(userManager, loginUriProvider, pluginConfiguration);
    }

    @Bean
    public AccessServletFilterUser accessServletFilterUser(UserManager userManager, LoginUriProvider loginUriProvider, PluginConfiguration pluginConfiguration) {
        return new AccessServletFilterUser(userManager, loginUriProvider, pluginConfiguration);
    }

    @Bean
    public AccessServletFilterUserReadAdminWrite accessServletFilterUserReadAdminWrite(UserManager userManager, LoginUriProvider loginUriProvider, PluginConfiguration pluginConfiguration) {
        return new AccessServletFilterUserReadAdminWrite(userManager, loginUriProvider, pluginConfiguration);
    }

    // Services

    @Bean
    public AWSAccountPersistenceService awsAccountPersistenceService(ActiveObjects ao, EncryptionHandler encryptionHandler) {
        // Account persistence is the only persistence service that receives the EncryptionHandler.
        // Through it, this service reaches PluginFileStorage, ExtendedApplicationProperties and
        // ApplicationProperties.
        return new AWSAccountPersistenceServiceImpl(ao, encryptionHandler);
    }

    @Bean
    public AWSConnectorPersistenceService awsConnectorPersistenceService(ActiveObjects ao) {
        // Connector persistence needs only ActiveObjects. The connector services, the validator
        // and three of the config servlets all share this one instance.
        return new AWSConnectorPersistenceServiceImpl(ao);
    }

    @Bean
    public AWSConnectorValidator awsConnectorValidator(I18nResolver i18n, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSAccountPersistenceService awsAccountPersistenceService, ExternalCredentialsProviderService externalCredentialsProviderService) {
        // The validator draws on both persistence services and the external credentials provider,
        // plus I18nResolver. It is injected only into the edit servlet.
        return new AWSConnectorValidator(i18n, awsConnectorPersistenceService, awsAccountPersistenceService, externalCredentialsProviderService);
    }

    @Bean
    public AWSConsoleLinkSelectionServlet awsConsoleLinkSelectionServlet(LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, AWSConnectorService2 awsConnectorService2) {
        return new AWSConsoleLinkSelectionServlet(licenseHelper, renderer, i18n, awsConnectorService2);
    }

    @Bean
    public AWSConsoleLoginProxy awsConsoleLoginProxy(AWSConnectorService2 awsConnectorService2) {
        // The proxy sits between AWSConnectorService2 and the login proxy servlet. The servlet
        // reaches the connector service only through this bean.
        return new AWSConsoleLoginProxy(awsConnectorService2);
    }

    @Bean
    public AWSConsoleLoginProxyServlet awsConsoleLoginProxyServlet(LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, AWSConsoleLoginProxy awsConsoleLoginProxy) {
        return new AWSConsoleLoginProxyServlet(licenseHelper, renderer, i18n, awsConsoleLoginProxy);
    }

    @Bean
    public AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator(ApplicationProperties applicationProperties) {
        return new AWSConsoleLoginUrlCreator(applicationProperties);
    }

    @Bean
    public AWSSecurityTokenClientProxy awsSecurityTokenClientProxy() {
        // The only bean built with no arguments. The single instance is passed to every connector
        // service implementation that takes a token client proxy.
        return new AWSSecurityTokenClientProxy();
    }

    @Bean
    public CodeArtifactCredentialsService codeArtifactCredentialsService(LicenseHelper licenseHelper, AWSConnectorService2 awsConnectorService2) {
        return new CodeArtifactCredentialsServiceImpl(licenseHelper, awsConnectorService2);
    }

    @Bean
    public ConfigAWSConnectorDeleteServlet configAWSConnectorDeleteServlet(WebSudoManager webSudoManager, LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, AWSConnectorPersistenceService awsConnectorPersistenceService) {
        // The delete servlet gets connector persistence but not account persistence, validator or
        // configuration, unlike the edit servlet.
        return new ConfigAWSConnectorDeleteServlet(webSudoManager, licenseHelper, renderer, i18n, awsConnectorPersistenceService);
    }

    @Bean
    public ConfigAWSConnectorEditServlet configAWSConnectorEditServlet(WebSudoManager webSudoManager, LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSAccountPersistenceService awsAccountPersistenceService, PluginConfiguration pluginConfiguration, GroupAccessor groupAccessor, AWSConnectorValidator awsConnectorValidator, ExternalCredentialsProviderService externalCredentialsProviderService) {
        // The edit servlet has the widest dependency set in the file. It combines both persistence
        // services, the validator, GroupAccessor (backed by CrowdService), the external
        // credentials provider and PluginConfiguration.
        return new ConfigAWSConnectorEditServlet(webSudoManager, licenseHelper, renderer, i18n, awsConnectorPersistenceService, awsAccountPersistenceService, pluginConfiguration, groupAccessor, awsConnectorValidator, externalCredentialsProviderService);
    }

    @Bean
    public ConfigAWSConnectorOverviewServlet configAWSConnectorOverviewServlet(WebSudoManager webSudoManager, LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, AWSConnectorPersistenceService awsConnectorPersistenceService, PluginConfiguration pluginConfiguration, AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator) {
        // Only the overview servlet receives AWSConsoleLoginUrlCreator, which is built from
        // ApplicationProperties.
        return new ConfigAWSConnectorOverviewServlet(webSudoManager, licenseHelper, renderer, i18n, awsConnectorPersistenceService, pluginConfiguration, awsConsoleLoginUrlCreator);
    }

    @Bean
    public ConfigFeaturesServlet configFeaturesServlet(WebSudoManager webSudoManager, LicenseHelper licenseHelper, TemplateRenderer renderer, I18nResolver i18n, PluginConfiguration pluginConfiguration, AWSConnectorService2 awsConnectorService2, ExternalCredentialsProviderService externalCredentialsProviderService) {
        // The features servlet combines PluginConfiguration with both AWSConnectorService2 and the
        // external credentials provider.
        return new ConfigFeaturesServlet(webSudoManager, licenseHelper, renderer, i18n, pluginConfiguration, awsConnectorService2, externalCredentialsProviderService);
    }

    @Bean
    public ECRCredentialsService ecrCredentialsService(LicenseHelper licenseHelper, AWSConnectorService2 awsConnectorService2) {
        // The ECR and CodeArtifact services are built the same way, from LicenseHelper and
        // AWSConnectorService2.
        return new ECRCredentialsServiceImpl(licenseHelper, awsConnectorService2);
    }

    @Bean
    public EncryptionHandler encryptionHandler(PluginFileStorage pluginFileStorage) {
        // The handler's only dependency is PluginFileStorage. It is shared by account persistence
        // and StaticComponentAccessor.
        return new EncryptionHandler(pluginFileStorage);
    }

    @Bean
    public ExtendedApplicationProperties extendedApplicationProperties(ApplicationProperties applicationProperties) {
        // Wraps the imported ApplicationProperties. PluginFileStorage is its only consumer here.
        return new ExtendedApplicationPropertiesImpl(applicationProperties);
    }

    @Bean
    public GroupAccessor groupAccessor(CrowdService crowdService) {
        // GroupAccessor is the only consumer of the imported CrowdService.
        return new GroupAccessorImpl(crowdService);
    }

    @Bean
    public ExternalCredentialsProviderService externalCredentialsProviderService(PluginConfiguration pluginConfiguration, AWSAccountPersistenceService awsAccountPersistenceService) {
        // Both the validator and the edit servlet, and the features servlet, receive this same
        // provider instance. It depends on account persistence, so it is created after the
        // encryption chain.
        return new ExternalCredentialsProviderServiceImpl(pluginConfiguration, awsAccountPersistenceService);
    }

    @Bean
    public LicenseHelper licenseHelper(PluginLicenseManager licenseManager, PluginInfo pluginInfo, ApplicationProperties applicationProperties, I18nResolver i18n, PluginDetector pluginDetector) {
        // Every servlet and connector service that checks licensing shares this one helper. It
        // pulls together the plugin license manager, PluginInfo, ApplicationProperties,
        // I18nResolver and PluginDetector.
        return new LicenseHelper(licenseManager, pluginInfo, applicationProperties, i18n, pluginDetector);
    }

    @Bean
    public PluginConfiguration pluginConfiguration(PluginSettingsFactory pluginSettingsFactory) {
        // One PluginConfiguration instance backs the filters, servlets, connector services 2 to
        // 22, the credentials provider and StaticComponentAccessor. All of them observe the same
        // object.
        return new PluginConfiguration(pluginSettingsFactory);
    }

    @Bean
    public PluginDetector pluginDetector(PluginAccessor pluginAccessor, ApplicationProperties applicationProperties) {
        // PluginDetector is injected only into LicenseHelper.
        return new PluginDetector(pluginAccessor, applicationProperties);
    }

    @Bean
    public PluginFileStorage pluginFileStorage(ExtendedApplicationProperties extendedApplicationProperties) {
        // The storage implementation depends on ExtendedApplicationProperties, not directly on
        // ApplicationProperties.
        return new PluginFileStorageImpl(extendedApplicationProperties);
    }

    @Bean
    public PluginInfo pluginInfo(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor, HostLicenseInformation hostLicenseInformation, LicenseHandler licenseHandler) {
        // PluginInfo is the only consumer of both HostLicenseInformation and LicenseHandler.
        // LicenseHelper is its only consumer.
        return new PluginInfo(applicationProperties, pluginAccessor, hostLicenseInformation, licenseHandler);
    }

    @Bean
    public StaticComponentAccessor staticComponentAccessor(EncryptionHandler encryptionHandler, PluginConfiguration pluginConfiguration) {
        // No other bean in this file takes StaticComponentAccessor as a parameter. It is still
        // created, because a Spring context instantiates non-lazy singletons at startup. Its
        // constructor then receives the shared EncryptionHandler and PluginConfiguration.
        return new StaticComponentAccessor(encryptionHandler, pluginConfiguration);
    }
}
