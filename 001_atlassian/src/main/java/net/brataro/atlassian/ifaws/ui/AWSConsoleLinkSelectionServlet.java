package net.brataro.atlassian.ifaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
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
import net.brataro.atlassian.ifaws.AWSConsoleLoginConnectorFilter;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.LicenseException;

/**
 * This servlet writes a list of AWS Connectors for which the current user has
 * permission to generate an AWS Console Login URL. The user can follow a link
 * (actually to a {@link AWSConsoleLoginProxyServlet}) to generate a URL
 * that authenticates their current user in AWS.
 */
public class AWSConsoleLinkSelectionServlet extends HttpServlet {

    public static final String AWS_CONNECTOR_OVERVIEW_SERVLET_PATH = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";

    private static final long serialVersionUID = 1L;
    private final LicenseHelper licenseHelper;
    private final TemplateRenderer renderer;
    private final I18nResolver i18n;
    private final AWSConnectorService2 awsConnectorService2;

    /**
    * Constructs a new {@code AWSConsoleLinkSelectionServlet} with dependencies injected.
    * @param licenseHelper methods for managing licenses and exceptions
    * @param renderer the renderer which will output our templates
    * @param i18n the internationalization resolver
    * @param awsConnectorService2 provides access to AWSConnectorDTO2 objects
    */
   public AWSConsoleLinkSelectionServlet(final LicenseHelper licenseHelper,
               final TemplateRenderer renderer,
               final I18nResolver i18n,
               final AWSConnectorService2 awsConnectorService2) {
       this.licenseHelper = licenseHelper;
       this.renderer = renderer;
       this.i18n = i18n;
       this.awsConnectorService2 = awsConnectorService2;
   }


    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        List<AUIMessage> messages  = new ArrayList<>();
        List<AWSConnectorDTO2> availableConnectors = new ArrayList<>();
        try {
            AWSConsoleLoginConnectorFilter loginConnectorFilter = new AWSConsoleLoginConnectorFilter(awsConnectorService2);
            availableConnectors = loginConnectorFilter.getAvailableSSOConnectors();
        } catch (LicenseException le) {
            messages.add(licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING));
        }

        if (availableConnectors.isEmpty()) {
           AUIMessage message = new AUIMessage(AUIMessage.Type.HINT)
                 .setTitle(i18n.getText("ifaws.awsConsoleLinkSelection.noLinksAvailableHint"));
           messages.add(message);
        }


        // Build the template context
        //
        Map<String,Object> context = new HashMap<>();
        context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
        context.put("urlModeRelative", UrlMode.RELATIVE);
        context.put("messages", messages);

        context.put("availableConnectors", availableConnectors);

        context.put("pathToProxyServlet", request.getContextPath() + "/plugins/servlet/identity-federation-for-aws/aws-console-login/");
        context.put("pathToOverviewServlet", request.getContextPath() + AWS_CONNECTOR_OVERVIEW_SERVLET_PATH);
        context.put("pluginKey", PluginInfo.PLUGIN_KEY);


        // render the template
        //
        response.setContentType("text/html;charset=utf-8");
        renderer.render("net/brataro/atlassian/ifaws/templates/awsConsoleLinkSelection.vm", context, response.getWriter());
    }

}
