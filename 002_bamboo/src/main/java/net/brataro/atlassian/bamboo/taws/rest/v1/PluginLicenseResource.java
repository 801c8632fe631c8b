package net.brataro.atlassian.bamboo.taws.rest.v1;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import net.brataro.atlassian.bamboo.taws.dry.LicenseException;
import net.brataro.atlassian.bamboo.taws.dry.LicenseHelper;

/**
 * REST endpoint for the plugin's licensing state, allowing anonymous (unauthenticated) access. With a
 * valid license, answers HTTP Status 200 (ok) for logged in users and HTTP Status 401 (unauthorized)
 * otherwise; without a valid license, answers HTTP Status 402 (payment required).
 */
@Path("/status/license")
@AnonymousSiteAccess
public class PluginLicenseResource {

    /**
     * Helper for licensing feature.
     */
    private final LicenseHelper licenseHelper;

    /**
     * For retrieving the authenticated user.
     */
    protected final UserManager userManager;

    @Inject
    public PluginLicenseResource(LicenseHelper licenseHelper, UserManager userManager) {
        this.licenseHelper = licenseHelper;
        this.userManager = userManager;
    }

    @HEAD
    public Response headPluginLicense() {
        final int responseStatus = this.getResponseStatus();
        Response.ResponseBuilder responseBuilder = Response.noContent();
        responseBuilder.status(responseStatus);
        return responseBuilder.build();
    }

    @GET
    public Response getPluginLicense() {
        final int responseStatus = this.getResponseStatus();
        ResponseBuilder responseBuilder;

        if (Status.OK.getStatusCode() == responseStatus) {
            // response with empty JSON document
            responseBuilder = Response.ok("{}");
        } else {
            // no authorization or no valid license
            responseBuilder = Response.noContent();
            responseBuilder.status(responseStatus);
        }
        return responseBuilder.build();
    }

    /**
     * Determine the response status to return.
     *
     * @return int  The HTTP status code to answer.
     */
    private int getResponseStatus() {
        boolean isLicensed = false;
        try {
            this.licenseHelper.ensureValidLicense();
            // no exception means we have licensed installation here
            isLicensed = true;
        } catch (LicenseException le) {
            // no license present or not valid
            isLicensed = false;
        }

        if (isLicensed) {
            // check for logged in user
            UserKey userKey = this.userManager.getRemoteUserKey();
            boolean isLoggedInUser = (userKey != null);
            if (isLoggedInUser) {
                return Status.OK.getStatusCode();
            } else {
                // not logged in, so 401
                return Status.UNAUTHORIZED.getStatusCode();
            }
        } else {
            // no or no valid license
            return 402; // PaymentRequired
        }

    }

}
