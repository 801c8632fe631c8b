/*
 * Turns an AmazonServiceException into a REST response carrying an ErrorResponseDTO. The status is
 * chosen from the exception's error type, and the body copies the service error code and message.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.amazonaws.AmazonServiceException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps an AmazonServiceException to a REST response whose status depends on the error type.
 */
@Provider
public class AmazonServiceExceptionMapper implements ExceptionMapper<AmazonServiceException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(AmazonServiceException ase) {
        // generate status:
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        // Only the Client error type yields 400; Service, Unknown and any other type all give 500.
        switch (ase.getErrorType()) {
            case Client:
                status = Response.Status.BAD_REQUEST;
                break;
            case Service:
                status = Response.Status.INTERNAL_SERVER_ERROR;
                break;
            case Unknown:
                status = Response.Status.INTERNAL_SERVER_ERROR;
                break;
            default:
                status = Response.Status.INTERNAL_SERVER_ERROR;
                break;
        }
        // The error code is taken from the service exception rather than the status number, so the
        // body's code is whatever code string the service supplied.
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(status, ase.getErrorCode(), AmazonServiceException.class.getSimpleName());
        
        if (null != ase.getErrorMessage()) {
            responseEntity.addErrorMessage(ase.getErrorMessage());
        }

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
