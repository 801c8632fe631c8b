/*
 * Unchecked exception that REST code can throw to end a request with a chosen HTTP status;
 * GenericRestExceptionMapper reads getResponseStatus and the message to build the error response.
 * The status defaults to 400 and is changed by chaining withResponseStatus after construction,
 * e.g. new GenericRestException("x").withResponseStatus(Response.Status.NOT_FOUND).
 */
package net.brataro.atlassian.ifaws.rest.common;

import javax.ws.rs.core.Response;

/**
 * Generic REST exception. 
 *
 */
public class GenericRestException extends RuntimeException {
    private static final long serialVersionUID = -1962674317687424138L;

    /**
     * Package-private and not final, so it is set after construction; none of the constructors
     * change the 400 default.
     */
    Response.Status responseStatus = Response.Status.BAD_REQUEST;
    
    /**
     * Constructor
     */
    public GenericRestException() {
        super();
    }

    /**
     * Constructor
     * @param message The message
     */
    public GenericRestException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param cause The cause
     */
    public GenericRestException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * @param message The message
     * @param cause The cause
     */
    public GenericRestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor
     * @param message The message
     * @param cause The cause
     * @param enableSuppression Whether suppression is enabled
     * @param writableStackTrace whether stack trace should be writable
     */
    public GenericRestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // Passing false for writableStackTrace skips stack trace capture, following Throwable's
        // four-argument constructor.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Because this exception will be driven to a REST response, it might be good to
     * indicate what response code should be expected. A default will be provided, but
     * this method can be used to specify
     * @param responseStatus The desired response status
     * @return This GenericRestException for chaining
     */
    public GenericRestException withResponseStatus(Response.Status responseStatus) {
        // A null argument is ignored and the previous status is kept, so this method never makes
        // getResponseStatus return null.
        if (null != responseStatus) {
            this.responseStatus = responseStatus;
        }
        
        return this;
    }
    
    /**
     * What response status should be expected if this exception is driven to a REST response.
     * @return The desired, or default, response status
     */
    public Response.Status getResponseStatus() {
        return this.responseStatus;
    }
}
