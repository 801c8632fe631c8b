/*
 * Shows and saves the plugin-wide feature flags and whether two external credentials provider
 * sources are enabled, and only after an active web-sudo session is confirmed. GET renders the
 * form. POST applies every checkbox and redirects to the connector overview; if anything other
 * than a web-sudo failure is thrown, it re-renders the form with an error message instead. Both
 * renders build their model through prepareCommonRenderingContext, which reads the current flags
 * and, for each provider source, whether it is supported, whether it is enabled and whether it may
 * still be changed. A provider source is touched on POST only when its companion
 * "was...OptionEnabled" parameter is "true".
 */
package net.brataro.atlassian.ifaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.model.ExternalCredentialsProviderType;

/**
 * One instance serves both the form display and its submission; the dependencies it receives are
 * held in final fields.
 */
public class ConfigFeaturesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final WebSudoManager webSudoManager;
    private final LicenseHelper licenseHelper;
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18n;
    private final PluginConfiguration pluginConfiguration;
    /**
     * isConnectorAvailable treats a null value here as "no connectors" rather than failing.
     */
    private final AWSConnectorService2 awsConnectorService2;
    private final ExternalCredentialsProviderService externalCredentialsProviderService;

    public ConfigFeaturesServlet(final WebSudoManager webSudoManager,
                                 final LicenseHelper licenseHelper,
                                 final TemplateRenderer templateRenderer,
                                 final I18nResolver i18n,
                                 final PluginConfiguration pluginConfiguration,
                                 final AWSConnectorService2 awsConnectorService2,
                                 final ExternalCredentialsProviderService externalCredentialsProviderService) {
        this.webSudoManager = webSudoManager;
        this.templateRenderer = templateRenderer;
        this.i18n = i18n;
        this.pluginConfiguration = pluginConfiguration;
        this.awsConnectorService2 = awsConnectorService2;
        this.externalCredentialsProviderService = externalCredentialsProviderService;
        this.licenseHelper = licenseHelper;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            webSudoManager.willExecuteWebSudoRequest(request);
            final List<AUIMessage> messages = new ArrayList<>();
            // The list starts empty; the context builder may add a license warning to it.
            Map<String, Object> context = prepareCommonRenderingContext(request, messages);

            // Set before getWriter so the template output is written as UTF-8.
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("net/brataro/atlassian/ifaws/templates/configFeatures.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // requires an active web-sudo session
            webSudoManager.willExecuteWebSudoRequest(request);
            // A browser submits a checkbox only when it is checked, so the mere presence of the
            // parameter turns a flag on, whatever its value. A POST that lacks one of these four
            // parameters switches that flag off.
            if (null != request.getParameter("enableGovCloud")) {
                pluginConfiguration.enableFeature(FeatureFlag.ENABLE_GOV_CLOUD);
            } else {
                pluginConfiguration.disableFeature(FeatureFlag.ENABLE_GOV_CLOUD);
            }
            if (null != request.getParameter("enableChinaPartition")) {
                pluginConfiguration.enableFeature(FeatureFlag.ENABLE_CHINA_PARTITION);
            } else {
                pluginConfiguration.disableFeature(FeatureFlag.ENABLE_CHINA_PARTITION);
            }
            // The flag itself is negative: checking this box enables
            // DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE.
            if (null != request.getParameter("disableImplicitAdminConnectorUsage")) {
                pluginConfiguration.enableFeature(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE);
            } else {
                pluginConfiguration.disableFeature(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE);
            }
            if (null != request.getParameter("enableRestrictedAdminConnectorManagement")) {
                pluginConfiguration.enableFeature(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);
            } else {
                pluginConfiguration.disableFeature(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);
            }
            // Boolean.valueOf returns true only for "true", ignoring case, and returns false for
            // null. Without this guard, a source whose option was not offered as changeable would
            // be disabled just because its checkbox is absent.
            if (Boolean.valueOf(request.getParameter("wasIAMRoleForEC2CredentialsProviderOptionEnabled"))) {
                if (null != request.getParameter("enableIAMRoleForEC2CredentialsProvider")) {
                    externalCredentialsProviderService.enableExternalCredentialsProviderSource(ExternalCredentialsProviderType.IAMRoleForEC2AndECS);
                } else {
                    externalCredentialsProviderService.disableExternalCredentialsProviderSource(ExternalCredentialsProviderType.IAMRoleForEC2AndECS);
                }
            }
            if (Boolean.valueOf(request.getParameter("wasWebIdentityTokenCredentialsProviderOptionEnabled"))) {
                if (null != request.getParameter("enableWebIdentityTokenCredentialsProvider")) {
                    externalCredentialsProviderService.enableExternalCredentialsProviderSource(ExternalCredentialsProviderType.WebIdentityToken);
                } else {
                    externalCredentialsProviderService.disableExternalCredentialsProviderSource(ExternalCredentialsProviderType.WebIdentityToken);
                }
            }
            // After a successful save, the browser is redirected to the connector overview, the
            // same path shown as "connectorOverviewPath" on the page.
            response.sendRedirect(createConnectorOverviewPath(request));
            return;
        }
        catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
        catch (Exception e) {
            final List<AUIMessage> messages = new ArrayList<>();
            // The exception message is used as-is as the detail text and may be null.
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.configGeneric.genericErrorMessage.title"),
                    e.getMessage());
            messages.add(message);

            Map<String, Object> context = prepareCommonRenderingContext(request, messages);

            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("net/brataro/atlassian/ifaws/templates/configFeatures.vm", context, response.getWriter());
        }
    }

    private Map<String, Object> prepareCommonRenderingContext(HttpServletRequest request, final List<AUIMessage> messages) {
        Map<String, Object> context = new HashMap<>();
        // LicenseException must be unchecked, since isConnectorAvailable declares nothing. When it
        // is thrown, "isConnectorAvailable" is left out of the context entirely and a warning
        // message is added instead.
        try {
            context.put("isConnectorAvailable", isConnectorAvailable());
        } catch (LicenseException le) {
            messages.add(licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING));
        }
        context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
        context.put("urlModeRelative", UrlMode.RELATIVE);

        context.put("pluginKey", PluginInfo.PLUGIN_KEY);
        context.put("connectorOverviewPath", createConnectorOverviewPath(request));
        context.put("enableGovCloud", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD));
        context.put("enableChinaPartition", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION));
        context.put("disableImplicitAdminConnectorUsage", pluginConfiguration.isFeatureEnabled(FeatureFlag.DISABLE_IMPLICIT_ADMIN_CONNECTOR_USAGE));
        context.put("enableRestrictedAdminConnectorManagement", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT));
        // Each helper adds four keys for its provider source: enabled, supported, whether change
        // is allowed, and a reason text.
        addIAMRoleForEC2ContextEntries(context);
        addWebIdentityTokenContextEntries(context);
        context.put("messages", messages);
        return context;
    }

    /**
     * Change is allowed when the source is supported. If the source is already enabled, that
     * answer is replaced by canDeletePlaceholderAccount, and the "in use" text replaces any reason
     * set before. For example, supported and enabled with the deletion check false gives
     * allowed=false with the "in use" text; unsupported and not enabled gives allowed=false with
     * the "not supported" text.
     */
    private void addIAMRoleForEC2ContextEntries(Map<String, Object> context) {
        boolean isIAMRoleForEC2OrECSEnabled = externalCredentialsProviderService.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.IAMRoleForEC2AndECS);
        context.put("enableIAMRoleForEC2CredentialsProvider", isIAMRoleForEC2OrECSEnabled);
        // Support is checked through a static method on the service type, not through the injected
        // instance.
        boolean isIAMRoleForEC2OrECSSupported = ExternalCredentialsProviderService.isExternalCredentialsProviderSourceSupported(ExternalCredentialsProviderType.IAMRoleForEC2AndECS);
        context.put("isIAMRoleForEC2OrECSSupported", isIAMRoleForEC2OrECSSupported);
        boolean allowIAMRoleForEC2CredentialsProviderOptionChange = isIAMRoleForEC2OrECSSupported;
        String iamRoleForEC2DisabledReason = "";
        if (!isIAMRoleForEC2OrECSSupported) {
            iamRoleForEC2DisabledReason = i18n.getText("ifaws.configFeaturesServlet.feature.enableIAMRoleForEC2CredentialsProvider.disabled.explanationNotSupported");
        }
        if (isIAMRoleForEC2OrECSEnabled) {
            // if the IAMRoleForEC2AndECS support is already enabled, we should only allow removal or modification
            // of that support if there are no connectors using IAMRoleForEC2AndECS yet
            allowIAMRoleForEC2CredentialsProviderOptionChange = externalCredentialsProviderService.canDeletePlaceholderAccount(ExternalCredentialsProviderType.IAMRoleForEC2AndECS);
            iamRoleForEC2DisabledReason = i18n.getText("ifaws.configFeaturesServlet.feature.enableIAMRoleForEC2CredentialsProvider.disabled.explanationInUse");
        }
        context.put("allowIAMRoleForEC2CredentialsProviderOptionChange", allowIAMRoleForEC2CredentialsProviderOptionChange);
        context.put("disabledIAMRoleForEC2CredentialsProviderOptionChangeDescription", iamRoleForEC2DisabledReason);
    }

    /**
     * Follows the same rules as the IAM role helper above, applied to the WebIdentityToken source
     * and its own context keys and message texts.
     */
    private void addWebIdentityTokenContextEntries(Map<String, Object> context) {
        boolean isWebIdentityTokenEnabled = externalCredentialsProviderService.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.WebIdentityToken);
        context.put("enableWebIdentityTokenCredentialsProvider", isWebIdentityTokenEnabled);
        boolean isWebIdentityTokenSupported = ExternalCredentialsProviderService.isExternalCredentialsProviderSourceSupported(ExternalCredentialsProviderType.WebIdentityToken);
        context.put("isWebIdentityTokenSupported", isWebIdentityTokenSupported);
        boolean allowWebIdentityTokenCredentialsProviderOptionChange = isWebIdentityTokenSupported;
        String webIdentityTokenDisabledReason = "";
        if (!isWebIdentityTokenSupported) {
            webIdentityTokenDisabledReason = i18n.getText("ifaws.configFeaturesServlet.feature.enableWebIdentityTokenCredentialsProvider.disabled.explanationNotSupported");
        }
        if (isWebIdentityTokenEnabled) {
            // if the WebIdentityToken support is already enabled, we should only allow removal or modification
            // of that support if there are no connectors using WebIdentityToken yet
            allowWebIdentityTokenCredentialsProviderOptionChange = externalCredentialsProviderService.canDeletePlaceholderAccount(ExternalCredentialsProviderType.WebIdentityToken);
            webIdentityTokenDisabledReason = i18n.getText("ifaws.configFeaturesServlet.feature.enableWebIdentityTokenCredentialsProvider.disabled.explanationInUse");
        }
        context.put("allowWebIdentityTokenCredentialsProviderOptionChange", allowWebIdentityTokenCredentialsProviderOptionChange);
        context.put("disabledWebIdentityTokenCredentialsProviderOptionChangeDescription", webIdentityTokenDisabledReason);
    }

    private String createConnectorOverviewPath(HttpServletRequest request) {
        // For context path "/ctx" this returns
        // "/ctx/plugins/servlet/identity-federation-for-aws/configuration/aws-connector".
        return request.getContextPath() + "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
    }

    /**
     * Returns true only when the connector service is present and returns a non-empty list.
     */
    private boolean isConnectorAvailable() {
        boolean isAvailable = false;
        if (null != awsConnectorService2) {
            List<AWSConnectorDTO2> connectors = awsConnectorService2.getConnectors();
            isAvailable = !connectors.isEmpty();
        }
        return isAvailable;
    }
}
