/*
 * Turns a connector id into a federated AWS console sign-in URL, or into an error plus a fallback
 * URL. createSSORedirectUrl validates the request, then buildTempAWSConsoleLoginURI fetches the
 * connector's temporary STS credentials. It exchanges them for a sign-in token over HTTP via
 * tryGetSigninToken and assembles the login URL for the credentials' partition. Exceptions on that
 * path are caught at the top and returned in the response rather than thrown. The only mutable
 * state is the preset token, which replaces the network call for as long as it is non-null.
 */
package net.brataro.atlassian.ifaws.sso;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.core.exception.SdkClientException;

public class AWSConsoleLoginProxy {

    private final AWSConnectorService2 awsConnectorService2;
    /**
     * When non-null, tryGetSigninToken returns this value and makes no HTTP request, but
     * credentials are still fetched and the login URL is still built around it.
     */
    private String signInTokenForOfflineTesting = null; // for unit testing only

    public AWSConsoleLoginProxy(final AWSConnectorService2 awsConnectorService2) {
        this.awsConnectorService2 = awsConnectorService2;
    }

    public void setSignInTokenForOfflineTesting(String testToken) {
        signInTokenForOfflineTesting = testToken;
    }

    /**
     * Exceptions raised while validating or building are stored on the response along with a
     * fallback URL, so callers check hasError() instead of catching.
     */
    public CreateSSORedirectUrlResponse createSSORedirectUrl(CreateSSORedirectUrlRequest request) {
        CreateSSORedirectUrlResponse response = new CreateSSORedirectUrlResponse();
        try {
            validateSSORedirectUrlRequest(request);
            String ssoUrl = buildTempAWSConsoleLoginURI(request.getConnectorId(),
                    request.getIssuerUrl(),
                    request.getDestinationUrl());
            response.setSSOUrl(ssoUrl);
        } catch (Exception e) {
            response.setError(e);
            response.setNonSSOFallbackUrl(createNonSSOFallbackUrl(request, e));
        }
        return response;
    }

    /**
     * Checks the destination before the connector id, so a request with both a foreign destination
     * and a blank id fails as a destination error and therefore gets no fallback URL.
     */
    private void validateSSORedirectUrlRequest(CreateSSORedirectUrlRequest request) {
        if (StringUtils.isNotBlank(request.getDestinationUrl())) {
            verifyAwsConsoleUrlOnly(request.getDestinationUrl());
        }

        if (StringUtils.isBlank(request.getConnectorId())) {
            throw new MissingConnectorIdException();
        }
    }

    /**
     * Rejected destinations yield null, so a URL that failed validation is not offered as a
     * fallback; other failures fall back to the requested destination, or else to the default AWS
     * console.
     */
    private String createNonSSOFallbackUrl(CreateSSORedirectUrlRequest request, Exception e) {
        if (e instanceof NonAwsDestinationUrlException || e instanceof InvalidDestinationUrlException) {
            return null;
        } else if (StringUtils.isNotBlank(request.getDestinationUrl())) {
            return request.getDestinationUrl();
        } else {
            return DefaultCloudProvider.AWS.getManagementConsoleURL();
        }
    }

    /* builds a federated AWS console sign-in URL from the connector's temporary credentials */
    private String buildTempAWSConsoleLoginURI(String idParam, String issuerURL, String destinationUrlUnencoded) {
        STSCredentialsDTO stsCredentials = awsConnectorService2.getCredentials(idParam);
        if (null == stsCredentials) {
            String message = String.format("Could not retrieve credentials based on connector id '%s'", idParam);
            throw new UnknownConnectorIdException(message);
        }
        // The credentials' partition picks the provider, so the sign-in endpoint and the default
        // console destination both match that partition.
        DefaultCloudProvider cloudProvider = DefaultCloudProvider.getByPartitionKey(stsCredentials.getPartition());
        // The three credential parts become one JSON object, which is URL-encoded as a whole into
        // the Session query parameter.
        String sessionJson = String.format("{\"%1$s\":\"%2$s\",\"%3$s\":\"%4$s\",\"%5$s\":\"%6$s\"}",
                "sessionId", stsCredentials.getAccessKeyId(),
                "sessionKey", stsCredentials.getSecretAccessKey(),
                "sessionToken", stsCredentials.getSessionToken());

        String getSigninTokenURL;
        try {
            getSigninTokenURL = cloudProvider.getSigninURL() + "?Action=getSigninToken&SessionType=json&Session=" + URLEncoder.encode(sessionJson, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String signinToken = tryGetSigninToken(getSigninTokenURL);
        String signinTokenParameter;
        String issuerParameter;
        String destinationParameter;

        try {
            signinTokenParameter = "&SigninToken=" + URLEncoder.encode(signinToken, "UTF-8");
            issuerParameter = "";
            if (null != issuerURL) {
                issuerParameter = "&Issuer=" + URLEncoder.encode(issuerURL, "UTF-8");
            }
            String destinationUrlEncoded = URLEncoder.encode(cloudProvider.getManagementConsoleURL(), "UTF-8");
            // A blank destination keeps the provider's console URL; for example, with no issuer
            // and no destination the result is signinURL?Action=login&SigninToken=<encoded
            // token>&Destination=<encoded console URL>.
            if (StringUtils.isNotBlank(destinationUrlUnencoded)) {
                destinationUrlEncoded = URLEncoder.encode(destinationUrlUnencoded, "UTF-8");
            }
            destinationParameter = "&Destination=" + destinationUrlEncoded;
            String loginURL = cloudProvider.getSigninURL() + "?Action=login" + signinTokenParameter + issuerParameter + destinationParameter;
            return loginURL;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String tryGetSigninToken(String getSigninTokenURL) {
        // The preset token short-circuits everything below, including URL parsing, the connection
        // and the response checks.
        if (null != signInTokenForOfflineTesting) {
            return signInTokenForOfflineTesting;
        }

        URL url;
        try {
            url = new URL(getSigninTokenURL);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        URLConnection conn;
        try {
            conn = url.openConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        String returnContent;
        try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            returnContent = bufferReader.readLine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Map responseMap = fromJsonString(returnContent, Map.class);
        try {
            // A missing or blank SigninToken raises an error that carries the raw response, and a
            // non-string value surfaces as ClassCastException, rewrapped with the same response
            // text.
            String signinToken = (String) responseMap.get("SigninToken");
            if (StringUtils.isBlank(signinToken)) {
                throw new RuntimeException("Could not find signinToken in getSigninToken response: " + returnContent);
            }
            return signinToken;
        } catch (ClassCastException cce) {
            throw new RuntimeException("Could not extract signinToken string from getSigninToken response: " + returnContent, cce);
        }
    }

    /**
     * Convenience method to unmarshall a JSON string to an object of the given class.
     */
    private <T> T fromJsonString(final String json, final Class<T> clazz) {
        // A fresh mapper per call allows comments in the JSON and ignores properties the target
        // class lacks; null input yields null, and any parse failure becomes an SdkClientException
        // wrapping the cause.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (json == null) {
            return null;
        }

        try {
            return (T) objectMapper.readValue(json, clazz);
        } catch (Exception e) {
            throw SdkClientException.create("Unable to parse Json String.", e);
        }
    }

    /**
     * Accepts only a URL whose host equals a known provider's console host or is a subdomain of
     * it; otherwise throws the matching destination exception.
     */
    private void verifyAwsConsoleUrlOnly(String destinationUrl) {
        URI uri = null;
        try {
            uri = new URL(destinationUrl).toURI();
        } catch (MalformedURLException e) {
            throw new InvalidDestinationUrlException();
        } catch (URISyntaxException e) {
            throw new InvalidDestinationUrlException();
        }

        boolean isAwsConsoleUrl = false;
        String hostString = uri.getHost();

        if (StringUtils.isBlank(hostString)) {
            throw new InvalidDestinationUrlException();
        }

        for (DefaultCloudProvider defaultCloudProvider : DefaultCloudProvider.values()) {
            String nonRegionedHostString = defaultCloudProvider.getManagementConsoleURL().replace("https://", "").replace("/", "");
            // The leading dot in the suffix test means eu.console.example.com matches
            // console.example.com while xconsole.example.com does not; every provider is checked,
            // with no early exit.
            if (StringUtils.equalsIgnoreCase(hostString, nonRegionedHostString)
                    || StringUtils.endsWithIgnoreCase(hostString, "." + nonRegionedHostString)) {
                isAwsConsoleUrl = true;
            }
        }

        if (!isAwsConsoleUrl) {
            throw new NonAwsDestinationUrlException();
        }
    }
}
