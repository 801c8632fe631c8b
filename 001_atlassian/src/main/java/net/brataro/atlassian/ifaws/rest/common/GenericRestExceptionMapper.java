/*
 * Builds the REST response for a GenericRestException from the status it carries, using the
 * numeric code and the reason phrase as the body's code and error.
 */
package net.brataro.atlassian.ifaws.rest.common;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Exception mapper to handle GenericRestException.
 *
 */
@Provider
public class GenericRestExceptionMapper implements ExceptionMapper<GenericRestException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(GenericRestException gre) {
        Response.Status status = gre.getResponseStatus();
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(status, String.valueOf(status.getStatusCode()), status.getReasonPhrase());
        
        // With a null message the body shows only the constructed text, e.g. "404: Not Found".
        if (null != gre.getMessage()) {
            responseEntity.addErrorMessage(gre.getMessage());
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
