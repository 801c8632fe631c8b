/*
 * Turns a NotAuthorizedException into a 403 response, using the exception message as the error and
 * a localized detail message when an I18nResolver is available.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.brataro.atlassian.ifaws.api.NotAuthorizedException;

/**
 * Maps a NotAuthorizedException to a FORBIDDEN REST response.
 */
@Provider
public class NotAuthorizedExceptionMapper implements ExceptionMapper<NotAuthorizedException> {
    
    /**
     * Stays null until setI18n is called through injection.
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
    public Response toResponse(NotAuthorizedException nae) {
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.FORBIDDEN, NotAuthorizedException.class.getSimpleName(), nae.getMessage());
        
        // Without an injected resolver no detail is added, so getErrorMessages falls back to
        // "NotAuthorizedException: " followed by the exception message.
        if (null != i18n) {
            responseEntity.addErrorMessage(i18n.getText("ifaws.rest.errorMessage.notAuthorizedException"));
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
