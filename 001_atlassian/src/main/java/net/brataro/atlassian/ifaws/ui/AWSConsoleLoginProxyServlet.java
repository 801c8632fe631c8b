package net.brataro.atlassian.ifaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.dry.EncryptionFailureException;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.NotAuthorizedException;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginProxy;
import net.brataro.atlassian.ifaws.sso.CreateSSORedirectUrlRequest;
import net.brataro.atlassian.ifaws.sso.CreateSSORedirectUrlResponse;
import net.brataro.atlassian.ifaws.sso.InvalidDestinationUrlException;
import net.brataro.atlassian.ifaws.sso.MissingConnectorIdException;
import net.brataro.atlassian.ifaws.sso.MultipleDestinationParametersException;
import net.brataro.atlassian.ifaws.sso.NonAwsDestinationUrlException;
import net.brataro.atlassian.ifaws.sso.UnknownConnectorIdException;

import org.apache.commons.lang3.StringUtils;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * This servlet takes an {@code id} in its path to identify a particular 
 * AWSConnectorDTO2 object, and then employs an instance of
 * {@code AWSConsoleLoginProxy} to generate a URL which will sign the user 
 * into the AWS Console associated with that AWSConnectorDTO2.
 */
public class AWSConsoleLoginProxyServlet extends HttpServlet {

    private static final String QUERY_PARAM_DESTINATION = "destination";
    private static final long serialVersionUID = 1L;

    private final LicenseHelper licenseHelper;
    private final TemplateRenderer renderer;
    private final I18nResolver i18n;
    private final AWSConsoleLoginProxy awsConsoleLoginProxy;

    /**
    * Constructs a new {@code AWSConsoleLoginProxyServlet} with dependencies injected.
    * @param licenseHelper methods for managing licenses and exceptions
    * @param renderer the renderer which will output our templates
    * @param i18n the internationalization resolver
    * @param awsConsoleLoginProxy SSO proxy for creating SSO redirects to the AWS Console
    */
   public AWSConsoleLoginProxyServlet(final LicenseHelper licenseHelper,
               final TemplateRenderer renderer,
               final I18nResolver i18n,
               final AWSConsoleLoginProxy awsConsoleLoginProxy) {
       this.licenseHelper = licenseHelper;
       this.renderer = renderer;
       this.i18n = i18n;
       this.awsConsoleLoginProxy = awsConsoleLoginProxy;
   }





    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        List<AUIMessage> messages  = new ArrayList<>();
        String nonSSOFallbackUrl = null;

        try {
            String idParam = extractIdParam(request);
            String destinationUrl = extractOptionalDestinationUrlParam(request);
            String issuerUrl = request.getRequestURL().toString();

            CreateSSORedirectUrlRequest ssoRedirectUrlRequest =
                    new CreateSSORedirectUrlRequest()
                            .withConnectorId(idParam)
                            .withDestinationUrl(destinationUrl)
                            .withIssuerUrl(issuerUrl)
                            ;

            CreateSSORedirectUrlResponse ssoRedirectUrlResponse =
                    awsConsoleLoginProxy.createSSORedirectUrl(ssoRedirectUrlRequest);

            if (!ssoRedirectUrlResponse.hasError()) {
                response.sendRedirect(ssoRedirectUrlResponse.getSSOUrl());
                return;
            } else if (null != ssoRedirectUrlResponse.getError()) {
                nonSSOFallbackUrl = ssoRedirectUrlResponse.getNonSSOFallbackUrl();
                throw ssoRedirectUrlResponse.getError();
            } else {
                String message = i18n.getText("ifaws.awsConsoleLoginProxy.undefinedErrorMessage");
                throw new RuntimeException(message);
            }

        } catch (LicenseException e) {
            messages.add(licenseHelper.createAUIErrorMessage(e, AUIMessage.Type.WARNING));
            
        } catch (NotAuthorizedException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.WARNING, i18n.getText("ifaws.awsConsoleLoginProxy.federationError"))
                  .setMessage(e.getLocalizedMessage());
            messages.add(message);
            
        } catch (MissingConnectorIdException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.requestError"))
                  .setMessage(i18n.getText("ifaws.awsConsoleLoginProxy.missingConnectorIdErrorMessage"));
            messages.add(message);
            
        } catch (UnknownConnectorIdException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.requestError"))
                  .setMessage(i18n.getText("ifaws.awsConsoleLoginProxy.unknownConnectorIdErrorMessage"));
            messages.add(message);
            
        } catch (MultipleDestinationParametersException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.requestError"))
                  .setMessage(i18n.getText("ifaws.awsConsoleLoginProxy.multipleDestinationErrorMessage"));
            messages.add(message);
        
        } catch (NonAwsDestinationUrlException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.requestError"))
                  .setMessage(i18n.getText("ifaws.awsConsoleLoginProxy.nonAwsDestinationErrorMessage"));
            messages.add(message);
        
        } catch (InvalidDestinationUrlException e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.requestError"))
                  .setMessage(i18n.getText("ifaws.awsConsoleLoginProxy.invalidDestinationErrorMessage"));
            messages.add(message);
        
        } catch (EncryptionFailureException e) {
            String errorMessageParagraphHtml = i18n.getText("ifaws.awsConsoleLoginProxy.encryptionFailureErrorMessage", new Serializable[]{e.getLocalizedMessage()});
            String kbLinkParagraphHtml = i18n.getText("ifaws.awsConsoleLoginProxy.encryptionFailureErrorMessageKBLink");
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.decryptionError"))
                  .addMessageParagraphHtml(errorMessageParagraphHtml)
                  .addMessageParagraphHtml(kbLinkParagraphHtml)
                  ;
            messages.add(message);

        } catch (Throwable e) {
            AUIMessage message = new AUIMessage(AUIMessage.Type.ERROR, i18n.getText("ifaws.awsConsoleLoginProxy.federationError"))
                  .setMessage(e.getLocalizedMessage());
            messages.add(message);
            
        }


        // Build the template context
        //
        Map<String,Object> context = new HashMap<>();
        context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
        context.put("urlModeRelative", UrlMode.RELATIVE);
        context.put("messages", messages);

        String nonSSOLinkFragment = createNonSSOLinkFallback(nonSSOFallbackUrl);
        context.put("nonSSOLinkFragmentAsHtml", nonSSOLinkFragment);

        context.put("pluginKey", PluginInfo.PLUGIN_KEY);

        // render the template
        //
        response.setContentType("text/html;charset=utf-8");
        renderer.render("net/brataro/atlassian/ifaws/templates/awsConsoleLoginProxy.vm", context, response.getWriter());
    }

    /**
     * See whether a fallback link is available.
     *
     * Based on the destination passed in, a non-SSO fallback link may be available
     * even if the SSO link is not. If the link is available, create a link fragment
     * that can be inserted into content.
     *
     * @param destinationUrl the URL for the {@code destination} query parameter
     * @return an HTML fragment for the fallback link
     */
    private String createNonSSOLinkFallback(String destinationUrl) {
        String link = i18n.getText("ifaws.awsConsoleLoginProxy.nonSSOLinkUnavailable");
        if (StringUtils.isNotBlank(destinationUrl)) {
            String untrustedLink = String.format("<a href=\"%s\" >%s</a>",
                    destinationUrl, destinationUrl);
            link = sanitizeLink(untrustedLink);
        }
        return link;
    }

    /**
     * Sanitize an HTML fragment which contains our fallback link.
     * The HTML fragment is assumed to be a single {@code <a>} with an
     * href which points to an HTTPS server.
     * @param untrustedLink the link to sanitize
     * @return the sanitized link
     */
    private String sanitizeLink(String untrustedLink) {
        PolicyFactory policy = new HtmlPolicyBuilder()
                .allowElements("a")                 // Only allow the <a> element
                .allowUrlProtocols("https")         // and only allow HTTPS links
                .allowAttributes("href").onElements("a")     // and only allow the href attribute
                .toFactory();
        return policy.sanitize(untrustedLink);
    }


    /**
     * Given this servlet has "connector-id" as a path parameter following the
     * servlet itself, we use this function to make sure we have the correct
     * number of path parts - two.
     *
     * @param request the incoming request
     *
     * @return the connector-id from the path
     */
    private String extractIdParam(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (null == pathInfo) {
            return null;
        }

        // Expected "/<id>". The pathInfo will start with a "/",
        // so pathInfo.split("/") will yield two elements.
        String[] pathInfoParts = pathInfo.split("/");
        if (pathInfoParts.length != 2) {
            return null;
        }

        return pathInfoParts[1];
    }

    /**
     * Gets the optional destination URL from the parameters passed to this servlet.
     * If destination is present, it is returned, otherwise null is returned.
     * However if there are multiple destination parameters passed to this
     * servlet, throw an exception.
     *
     * @return the destination URL, or null
     */
    private String extractOptionalDestinationUrlParam(HttpServletRequest request) {
        String[] destinations = request.getParameterValues(QUERY_PARAM_DESTINATION);
        if (null == destinations) {
            return null;
        }

        if (1 == destinations.length) {
            return destinations[0];
        }

        throw new MultipleDestinationParametersException();
    }

}
