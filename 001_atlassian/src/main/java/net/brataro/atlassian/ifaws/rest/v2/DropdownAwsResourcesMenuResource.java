/*
 * Renders the HTML for a dropdown menu of AWS console links and returns it wrapped in a JSON DTO.
 * The connectors offered for console login come from an AWSConsoleLoginConnectorFilter built over
 * AWSConnectorService2. They go into a Velocity template context, together with servlet paths
 * derived from the host's relative base URL and a localized message for an empty list. Any
 * exception during rendering or wrapping becomes a 500 response whose body names only the
 * exception's class.
 */
package net.brataro.atlassian.ifaws.rest.v2;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.ifaws.AWSConsoleLoginConnectorFilter;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.rest.common.ErrorResponseDTO;

@Path("/dropdown/aws-resources-menu")
public class DropdownAwsResourcesMenuResource {

    private final TemplateRenderer renderer;
    private final I18nResolver i18n;
    private final ApplicationProperties applicationProperties;
    private final AWSConnectorService2 awsConnectorService2;

    @Inject
    public DropdownAwsResourcesMenuResource(
            TemplateRenderer renderer,
            I18nResolver i18n,
            ApplicationProperties applicationProperties,
            AWSConnectorService2 awsConnectorService2
    ) {
        this.renderer = renderer;
        this.i18n = i18n;
        this.applicationProperties = applicationProperties;
        this.awsConnectorService2 = awsConnectorService2;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMenuMarkup() {
        // Nothing in this method adds to messages, so the template always receives an empty list
        // under "messages".
        List<AUIMessage> messages = new ArrayList<>();
        List<AWSConnectorDTO2> availableConnectors = new ArrayList<>();

        // A new filter is built on each request, so the connector list reflects the service's
        // state at call time.
        AWSConsoleLoginConnectorFilter loginConnectorFilter = new AWSConsoleLoginConnectorFilter(awsConnectorService2);
        availableConnectors = loginConnectorFilter.getAvailableSSOConnectors();

        Map<String, Object> context = new HashMap<>();
        context.put("messages", messages);
        context.put("availableConnectors", availableConnectors);


        // RELATIVE mode gives a path without scheme or host, so the links stay on the current
        // origin. For example, a context path "/jira" yields
        // "/jira/plugins/servlet/identity-federation-for-aws".
        String pluginServletPathWithContext = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/plugins/servlet/identity-federation-for-aws";

        // Both template links share the same servlet prefix and differ only in the sub-path.
        context.put("pathToProxyServlet", pluginServletPathWithContext + "/aws-console-login");
        context.put("pathToOverviewServlet", pluginServletPathWithContext + "/configuration/aws-connector");
        context.put("emptyConnectorMessage", i18n.getText("ifaws.awsResourceSection.message.noLinks"));

        // Rendering writes into this in-memory buffer, and the complete markup is read out only
        // after render returns.
        StringWriter stringWriter = new StringWriter();
        try {
            // Rendering happens inside the try, so a template or context error becomes the 500
            // response below instead of propagating.
            renderer.render("net/brataro/atlassian/ifaws/templates/awsConsoleLinkDropdown.vm", context, stringWriter);
            String menuMarkup = stringWriter.toString();

            // The markup is wrapped in a DTO so that the JSON endpoint returns an object rather
            // than a bare HTML string.
            MarkupFragmentDTO markupFragmentDTO = MarkupFragmentDTO.fromString(menuMarkup);

            return Response.ok(markupFragmentDTO).build();

        } catch (Exception e) {
            // Only the simple class name, such as "NullPointerException", reaches the client; the
            // exception message and stack trace are not included.
            ErrorResponseDTO responseEntity = new ErrorResponseDTO(
                    Status.INTERNAL_SERVER_ERROR,
                    "500",
                    e.getClass().getSimpleName()
            );
            return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
        }
    }
}
