/*
 * Turns a LicenseException into a 503 response whose error names the extended license error. A
 * localized detail message is added when an I18nResolver has been injected.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.brataro.atlassian.ifaws.api.LicenseException;

/**
 * Maps a LicenseException to a SERVICE_UNAVAILABLE REST response.
 */
@Provider
public class LicenseExceptionMapper implements ExceptionMapper<LicenseException> {
    
    /**
     * Set by setter injection; it stays null if nothing is injected, and toResponse then adds no
     * message.
     */
    private I18nResolver i18n;
    
    @Inject
    public void setI18n(I18nResolver i18n) {
        this.i18n = i18n;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(LicenseException le) {
        String error = "License error: " + le.getLicenseErrorExtended().name();
        
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.SERVICE_UNAVAILABLE, LicenseException.class.getSimpleName(), error);
        
        if (null != i18n) {
            // The key is the fixed prefix plus a dot plus the error's name; for example, a name X
            // gives "ifaws.rest.errorMessage.licenseException.X".
            responseEntity.addErrorMessage(i18n.getText("ifaws.rest.errorMessage.licenseException" + "." + le.getLicenseErrorExtended().name()));
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
