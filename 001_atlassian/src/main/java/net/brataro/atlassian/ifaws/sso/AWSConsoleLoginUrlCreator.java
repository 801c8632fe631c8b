/*
 * Builds links to this application's AWS console login servlet and derives a console service name
 * and an icon URL from AWS console URLs. The login URL uses the absolute base URL, while icon URLs
 * use the relative one; extractServiceFromConsoleUrl is static and needs no application
 * properties.
 */
package net.brataro.atlassian.ifaws.sso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.brataro.atlassian.ifaws.aws.AWSIcons;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSConsoleLoginUrlCreator {
    private static final Logger log = LoggerFactory.getLogger(AWSConsoleLoginUrlCreator.class);

    private final ApplicationProperties applicationProperties;

    // servlet path, relative to the application base URL, that performs the AWS console login
    public final static String AWS_CONSOLE_LOGIN_SERVLET_PATH = "/plugins/servlet/identity-federation-for-aws/aws-console-login/";

    // console URL paths below this suite path carry the actual service as their second path segment
    private final static String CONSOLE_URL_PATH_PART_CODESUITE = "codesuite";

    public AWSConsoleLoginUrlCreator(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public String createConsoleLoginUrl(String connectorId) {
        return createConsoleLoginUrl(connectorId, null);
    }

    public String createConsoleLoginUrl(String connectorId, String destinationUrl) {
        String consoleURL = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + AWS_CONSOLE_LOGIN_SERVLET_PATH + connectorId;
        if (StringUtils.isNotBlank(destinationUrl)) {
            try {
                String encodedDestinationUrl = URLEncoder.encode(destinationUrl, "UTF-8");
                // The destination is fully URL-encoded so its own query and slashes stay inside
                // one destination parameter; if encoding fails, the error is logged and the URL is
                // returned without it.
                consoleURL = consoleURL.concat("?destination=").concat(encodedDestinationUrl);
            } catch (UnsupportedEncodingException e) {
                String message = String.format("Failed to encode destination URL '%s'", destinationUrl);
                log.error(message, e);
            }
        }
        return consoleURL;
    }

    /**
     * Returns the first path segment, or the second when the first is codesuite: /ec2/home gives
     * ec2, /codesuite/codebuild/home gives codebuild, and /codesuite alone gives codesuite.
     * Returns null for a malformed URL or a path with no segments.
     */
    public static String extractServiceFromConsoleUrl(String urlString) {
        String service = null;
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            if (!StringUtils.isBlank(path)) {
                String[] pathParts = StringUtils.split(path, "/");
                if (0 < pathParts.length) {
                    service = pathParts[0];
                    if (CONSOLE_URL_PATH_PART_CODESUITE.equals(service) && 1 < pathParts.length) {
                        service = pathParts[1];
                    }
                }
            }
        } catch (MalformedURLException e) {
            log.debug("Could not parse {} as URL", urlString);
        }
        return service;
    }

    /**
     * @param service the service part of an AWS console URL path
     */
    public String getIconUrlForService(String service) {
        String internalUrl = AWSIcons.getIconUrlForService(service);
        // Uses the relative base URL, unlike the login URL, so the result is a path rather than a
        // full URL.
        String url = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + internalUrl;
        return url;
    }

}
