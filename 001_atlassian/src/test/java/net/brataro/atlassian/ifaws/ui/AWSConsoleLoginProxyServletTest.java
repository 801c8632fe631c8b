package net.brataro.atlassian.ifaws.ui;

import static net.brataro.atlassian.ifaws.IfawsTestHost.createBehindLicence;
import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.rest.v2.DropdownAwsResourcesMenuResource;
import net.brataro.atlassian.ifaws.rest.v2.MarkupFragmentDTO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connectors a user may sign in to the AWS console with, and the sign-in through the proxy. */
public class AWSConsoleLoginProxyServletTest {

    private static final String SERVLETS = "/plugins/servlet/identity-federation-for-aws";
    private static String developers;
    private static String system;

    @BeforeClass
    public static void connectors() throws Exception {
        System.setProperty("aws.standin.signinPort", "443");
        System.setProperty("javax.net.ssl.trustStore", "target/signin-truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        system = createConnector("build", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/build", AWSConnectorScope.SYSTEM);
        developers = createConnector("developers", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/dev", null, "developers");
        createConnector("cli", "SESSION_TOKEN", "", null, "developers");
        createConnector("auditors", "FEDERATION_TOKEN", "", null, "developers");
    }

    /** Calls the servlet's doGet as the start would for GET <servlet path><pathInfo>?destination=...; returns redirect or page. */
    private static String get(HttpServlet servlet, String pathInfo, String... destinations) throws Exception {
        StringWriter page = new StringWriter();
        String[] redirect = {null};
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServlet.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getContextPath" -> "/bamboo";
                    case "getPathInfo" -> pathInfo;
                    case "getParameterValues" -> destinations.length == 0 ? null : destinations;
                    case "getRequestURL" -> new StringBuffer("http://127.0.0.1/bamboo" + SERVLETS + "/aws-console-login" + pathInfo);
                    default -> null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServlet.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getWriter" -> new PrintWriter(page);
                    case "sendRedirect" -> redirect[0] = (String) args[0];
                    default -> null;
                });
        servlet.getClass().getMethod("doGet", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, request, response);
        return redirect[0] != null ? redirect[0] : page.toString();
    }

    @Test
    public void linkSelectionListsConsoleConnectorsOfTheUser() throws Exception {
        String refused = http("GET", SERVLETS + "/aws-console-link-selection", "user", null, null).body();
        assertTrue(refused, refused.contains("License problem") && refused.contains("No AWS connector is available to you for the AWS console."));

        String page = get(createBehindLicence(AWSConsoleLinkSelectionServlet.class, "user"), null);
        assertTrue(page, page.contains("<li><a href=\"/bamboo" + SERVLETS + "/aws-console-login/" + developers + "\" target=\"_blank\">developers</a></li>"));
        assertTrue(page, page.indexOf(">auditors<") < page.indexOf(">developers<"));
        assertFalse(page, page.contains(">cli<") || page.contains(">build<") || page.contains("License problem"));
    }

    @Test
    public void consoleLoginRedirectsToTheSignInWithAToken() throws Exception {
        HttpResponse<String> refused = http("GET", SERVLETS + "/aws-console-login/" + developers, "user", null, null);
        assertTrue(refused.body(), refused.body().contains("License problem") && refused.body().contains("<a href=\"https://console.aws.amazon.com/\""));

        String destination = "https://eu-west-1.console.aws.amazon.com/ecs/v2/clusters?region=eu-west-1";
        String redirect = get(createBehindLicence(AWSConsoleLoginProxyServlet.class, "user"), "/" + developers, destination);
        assertTrue(redirect, redirect.matches("https://signin\\.aws\\.amazon\\.com/federation\\?Action=login&SigninToken=[\\w-]{200,}&Issuer=.*"));
        assertTrue(redirect, URLDecoder.decode(redirect, StandardCharsets.UTF_8).endsWith("&Issuer=http://127.0.0.1/bamboo" + SERVLETS
                + "/aws-console-login/" + developers + "&Destination=" + destination));
    }

    @Test
    public void consoleLoginChecksDestinationConnectorAndAccess() throws Exception {
        String nonAws = http("GET", SERVLETS + "/aws-console-login/" + developers + "?destination=https://example.com/", "user", null, null).body();
        assertTrue(nonAws, nonAws.contains("Invalid request") && nonAws.contains("The destination is not an AWS console URL."));
        assertTrue(nonAws, nonAws.contains("No link without sign-in is available."));
        AWSConsoleLoginProxyServlet servlet = createBehindLicence(AWSConsoleLoginProxyServlet.class, "user");
        String notAllowed = get(servlet, "/" + system);
        assertTrue(notAllowed, notAllowed.contains("AWS console sign-in failed") && notAllowed.contains("Requesting user is not authorized to access this Connector"));
        assertTrue(get(servlet, "/nope"), get(servlet, "/nope").contains("There is no AWS connector with this id."));
        assertTrue(get(servlet, "/" + developers, "https://console.aws.amazon.com/", "https://console.aws.amazon.com/s3").contains("The request has more than one destination."));
    }

    @Test
    public void resourcesMenuFragment() throws Exception {
        HttpResponse<String> refused = http("GET", "/rest/identity-federation-for-aws/2.0/dropdown/aws-resources-menu", "user", null, null);
        assertEquals(503, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("License error: MISSING"));

        MarkupFragmentDTO menu = (MarkupFragmentDTO) createBehindLicence(DropdownAwsResourcesMenuResource.class, "user").getMenuMarkup().getEntity();
        assertTrue(menu.getMarkup(), menu.getMarkup().contains("<li><a href=\"/bamboo" + SERVLETS + "/aws-console-login/" + developers + "\" target=\"_blank\">developers</a></li>"));
        assertTrue(menu.getMarkup(), menu.getMarkup().contains("<a href=\"/bamboo" + SERVLETS + "/configuration/aws-connector\">Manage AWS connectors</a>"));
        MarkupFragmentDTO empty = (MarkupFragmentDTO) createBehindLicence(DropdownAwsResourcesMenuResource.class, "nobody").getMenuMarkup().getEntity();
        assertTrue(empty.getMarkup(), empty.getMarkup().contains("<p>No AWS console links available.</p>"));
    }
}
