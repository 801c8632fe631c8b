/*
 * Turns an AmazonClientException that reaches the REST layer into a 400 response whose body is an
 * ErrorResponseDTO; RuntimeExceptionMapper also calls it directly when such an exception is the
 * cause of another.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.amazonaws.AmazonClientException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps an AmazonClientException to a BAD_REQUEST REST response.
 */
@Provider
public class AmazonClientExceptionMapper implements ExceptionMapper<AmazonClientException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(AmazonClientException  ace) {
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.BAD_REQUEST, String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), AmazonClientException.class.getSimpleName());
        
        // Without a message nothing is added, so the body falls back to the constructed message
        // "400: AmazonClientException".
        if (null != ace.getMessage()) {
            responseEntity.addErrorMessage(ace.getMessage());
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
