/*
 * Turns a ParameterValidationException into a 400 response, with the exception message as the
 * error and a fixed localized detail message when an I18nResolver was injected.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.brataro.atlassian.dry.ParameterValidationException;

/**
 * Maps a ParameterValidationException to a BAD_REQUEST REST response.
 */
@Provider
public class ParameterValidationExceptionMapper implements ExceptionMapper<ParameterValidationException> {
    
    private I18nResolver i18n;
    
    @Inject
    public void setI18n(I18nResolver i18n) {
        this.i18n = i18n;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(ParameterValidationException pve) {
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.BAD_REQUEST, ParameterValidationException.class.getSimpleName(), pve.getMessage());
        
        if (null != i18n) {
            // The same localized text is used for every validation failure; the specific reason is
            // carried only in the error field, from the exception message.
            responseEntity.addErrorMessage(i18n.getText("ifaws.rest.errorMessage.parameterValidationException"));
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
