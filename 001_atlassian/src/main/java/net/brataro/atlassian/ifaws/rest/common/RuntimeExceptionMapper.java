/*
 * Catch-all mapper for RuntimeException. It passes through responses already carried by a
 * WebApplicationException and hands exceptions whose direct cause is an AWS SDK exception to the
 * matching AWS mapper. Anything else gets a 500 naming the exception class and message, and its
 * stack trace is logged.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default RuntimeException mapper to handle RuntimeException that is not handled by any other mapper.
 */
@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {
    private static final Logger log = LoggerFactory.getLogger(RuntimeExceptionMapper.class);

    private I18nResolver i18n;

    @Inject
    public void setI18n(I18nResolver i18n) {
        this.i18n = i18n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(RuntimeException re) {
        // Return the response carried by a WebApplicationException.
        if (re instanceof WebApplicationException webEx) {
			// Only a carried 500 is logged as an error with the stack trace; other statuses, such
			// as 404, are logged at debug level and returned unchanged.
			if (webEx.getResponse().getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                log.error("Server Error in REST: " + webEx.getResponse().getStatus() + ": " + webEx.getResponse(), re);
            } else {
                log.debug("REST response: {}: {}", webEx.getResponse().getStatus(), webEx.getResponse());
            }

            return webEx.getResponse();
        }

        // If the cause of the RuntimeException is an AmazonServiceException, then use the 
        // AmazonServiceException mapper:
        if ((null != re.getCause()) && (re.getCause() instanceof AmazonServiceException)) {
            // This check must stay before the AmazonClientException one, because in the AWS SDK
            // AmazonServiceException extends AmazonClientException and would otherwise lose its
            // status and error code. Only the immediate cause is examined, not deeper causes.
            AmazonServiceExceptionMapper mapper = new AmazonServiceExceptionMapper();
            return mapper.toResponse((AmazonServiceException)re.getCause());
        }
        
        // If the cause of the RuntimeException is an AmazonClientException, then use the
        // AmazonClientException mapper:
        if ((null != re.getCause()) && (re.getCause() instanceof AmazonClientException)) {
            // The mapper is created directly rather than injected, since it uses no resolver.
            AmazonClientExceptionMapper mapper = new AmazonClientExceptionMapper();
            return mapper.toResponse((AmazonClientException)re.getCause());
        }
        
        // The error code is the runtime class's simple name, e.g. "IllegalStateException", and its
        // message is the error.
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.INTERNAL_SERVER_ERROR, re.getClass().getSimpleName(), re.getMessage());

        log.error("Unhandled exception in REST: " + re.getClass().getSimpleName(), re);

        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }
}
