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
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

public class ConfigAWSConnectorDeleteServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final WebSudoManager webSudoManager;
    private final LicenseHelper licenseHelper;
    private final TemplateRenderer renderer;
    private final I18nResolver i18n;
    private final AWSConnectorPersistenceService awsConnectorPersistenceService;

    /**
     * Constructs a new {@code ConfigAWSConnectorDeleteServlet} with dependencies injected.
     * @param webSudoManager the web sudo manager to ensure that the user
     *      confirms their identity before performing an administrative action
     * @param licenseHelper methods for managing licenses and exceptions
     * @param renderer the renderer which will output our templates
     * @param i18n the internationalization resolver
     * @param awsConnectorPersistenceService the persistence service for AWS Connector model objects
     */
    public ConfigAWSConnectorDeleteServlet(final WebSudoManager webSudoManager,
            final LicenseHelper licenseHelper,
            final TemplateRenderer renderer,
            final I18nResolver i18n,
            final AWSConnectorPersistenceService awsConnectorPersistenceService) {
        this.webSudoManager = webSudoManager;
        this.licenseHelper = licenseHelper;
        this.renderer = renderer;
        this.i18n = i18n;
        this.awsConnectorPersistenceService = awsConnectorPersistenceService;
    }

    /**
     * Handles a GET request by rendering a form to delete an AWS Connector.
     * Enforces WebSudo mode and, with a valid license, shows a confirmation
     * warning before the deletion. See: {@link #doPost(HttpServletRequest, HttpServletResponse)}.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @throws IOException typically only when communicating with a stream
     * @throws ServletException when there is a problem handling the request
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            webSudoManager.willExecuteWebSudoRequest(request);

            String idParam = extractIdParam(request);
            if (null == idParam) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            AWSConnectorEntity awsConnector = getAWSConnector(idParam);
            if (null == awsConnector) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            List<AUIMessage> messages  = new ArrayList<>();
            Map<String,String> errors = new HashMap<>();

            Boolean readOnly = false;
            try {
                licenseHelper.ensureValidLicense();
            } catch (LicenseException le) {
                readOnly = true;
                messages.add(licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING, true));
            }

            if (!readOnly) {
                AUIMessage message = new AUIMessage(AUIMessage.Type.WARNING,
                        i18n.getText("ifaws.configAWSConnectorDelete.confirmation.title"),
                        i18n.getText("ifaws.configAWSConnectorDelete.confirmation.body"));
                messages.add(message);
            }

            // Build the template context
            //
            Map<String,Object> context = new HashMap<>();
            context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
            context.put("urlModeRelative", UrlMode.RELATIVE);
            context.put("awsConnector", awsConnector);
            context.put("messages", messages);
            context.put("errors", errors);
            context.put("readOnly", readOnly);

            context.put("pluginKey", PluginInfo.PLUGIN_KEY);


            // render the template
            //
            response.setContentType("text/html;charset=utf-8");
            renderer.render("net/brataro/atlassian/ifaws/templates/configAWSConnectorDelete.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
           // Redirect the user to re-authenticate and acknowledge their desire to delete a connector
           webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Handles a POST request by deleting the AWS Connector identified in the
     * path, once the user has entered WebSudo and confirmed the deletion.
     * An invalid license or a posted id that does not match the connector
     * results in a 409 (conflict) response.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @throws IOException typically only when communicating with a stream
     * @throws ServletException when there is a problem handling the request
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            webSudoManager.willExecuteWebSudoRequest(request);

            String idParam = extractIdParam(request);
            if (null == idParam) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            AWSConnectorEntity awsConnector = getAWSConnector(idParam);
            if (null == awsConnector) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            List<AUIMessage> messages  = new ArrayList<>();
            Map<String,String> errors = new HashMap<>();

            Boolean readOnly = false;
            try {
                licenseHelper.ensureValidLicense();
            } catch (LicenseException le) {
                readOnly = true;
                response.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }

            String postedIdParam = request.getParameter("id");
            if (null == postedIdParam || ! postedIdParam.equals(awsConnector.getId())) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }

            try {
                awsConnectorPersistenceService.delete(awsConnector);
                
                // Redirect back to the AWS Connector overview
                response.sendRedirect("../../aws-connector");
                return;
            } catch (RuntimeException e) {
                AUIMessage message = new AUIMessage(AUIMessage.Type.WARNING,
                        i18n.getText("ifaws.configAWSConnectorDelete.failure.title"),
                        e.getLocalizedMessage());
                messages.add(message);
            }

            // Build the template context
            //
            Map<String,Object> context = new HashMap<>();
            context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
            context.put("urlModeRelative", UrlMode.RELATIVE);
            context.put("awsConnector", awsConnector);
            context.put("messages", messages);
            context.put("errors", errors);
            context.put("readOnly", readOnly);

            context.put("pluginKey", PluginInfo.PLUGIN_KEY);


            // render the template
            //
            response.setContentType("text/html;charset=utf-8");
            renderer.render("net/brataro/atlassian/ifaws/templates/configAWSConnectorDelete.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
           // Redirect the user to re-authenticate and acknowledge their desire to delete a connector
           webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Extracts the connector id from the path following the servlet,
     * making sure the path has the expected number of parts - six.
     *
     * @param request the incoming request
     *
     * @return the connector id from the path, or null
     */
    private String extractIdParam(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (null == pathInfo) {
            return null;
        }

        // The pathInfo will start with a "/", so pathInfo.split("/") will
        // yield six elements, with the id at index 4.
        String[] pathInfoParts = pathInfo.split("/");
        if (pathInfoParts.length != 6) {
            return null;
        }

        return pathInfoParts[4];
    }

    /**
     * Gets the {@link AWSConnectorEntity} associated with an idParam
     * @param idParam identifies a particular AWS Connector model object
     * @return the AWSConnectorEntity, or null if the id is not a valid number
     */
    private AWSConnectorEntity getAWSConnector(String idParam) {
        try {
            return awsConnectorPersistenceService.getById(idParam);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
