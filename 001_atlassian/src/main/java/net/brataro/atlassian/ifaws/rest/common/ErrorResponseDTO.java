/*
 * Holds the body of an error REST response: a status, a short error code, an error text and a list
 * of detail messages that the exception mappers fill in. The mappers read getStatus to set the
 * response status and send the whole object as the entity. When no detail message was added,
 * getErrorMessages builds one from the code and error, so the returned list always has at least
 * one entry.
 */
package net.brataro.atlassian.ifaws.rest.common;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO to represent an error condition as needed for REST.
 *
 */
@XmlRootElement(name = "error-response")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ErrorResponseDTO {
    private final Response.StatusType status;
    private final String errorCode;
    private final String error;
    /**
     * Starts empty and only grows through addErrorMessage, keeping insertion order.
     */
    private final List<String> errorMessages = new ArrayList<String>();
    
    /**
     * Constructor
     * @param status The REST request status
     * @param errorCode Error code to represent this scenario (ex. when an Exception is being represented,
     * this may represent the short name of the Exception class)
     * @param error Error (ex. possible more descriptive error message)
     */
    public ErrorResponseDTO(Response.StatusType status, String errorCode, String error) {
        this.status                 = status;
        this.errorCode              = errorCode;
        this.error                  = error;
    }

    /**
     * Constructor 
     * @param status The REST request status
     * @param errorCode Error code to represent this scenario (ex. when an Exception is being represented,
     * this may represent the short name of the Exception class)
     * @param error Error (ex. possible more descriptive error message, which might otherwise be quick to
     * consume by some code).
     * @param errorMessage A detailed error message, which might contain more descriptive information,
     * but not necessarily as useful for automated consumption.
     */
    public ErrorResponseDTO(Response.StatusType status, String errorCode, String error, String errorMessage) {
        this(status, errorCode, error);
        addErrorMessage(errorMessage);
    }

    /**
     * Add an arbitrary number of error messages
     * @param errorMessage A message
     * @return This ErrorResponseDTO
     */
    public ErrorResponseDTO addErrorMessage(String errorMessage) {
        this.errorMessages.add(errorMessage);
        // Returning this lets callers chain several addErrorMessage calls on one instance.
        return this;
    }

    /**
     * Get the status code for this error
     * @return A status code
     */
    public int getStatusCode() {
        // Derived from the stored status, e.g. 403 for Response.Status.FORBIDDEN.
        return status.getStatusCode();
    }

    /**
     * Get the REST request status
     * @return REST request status
     */
    public Response.StatusType getStatus() {
        return status;
    }

    /**
     * Get the error code
     * @return The error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Get the error
     * @return The error
     */
    public String getError() {
        return error;
    }

    /**
     * Get the error messages
     * @return The accumulated error messages for this response
     */
    public List<String> getErrorMessages() {
        // If there are no explicit error messages, then construct an error message from the 
        // errorCode and error.
        if (errorMessages.isEmpty()) {
            // A fresh list is built on each call and nothing is stored, so a later addErrorMessage
            // call replaces this fallback. For example, code "400" and error "Bad Request" give
            // "400: Bad Request"; null parts print as "null".
            List<String> constructedMessages = new ArrayList<String>();
            constructedMessages.add(errorCode + ": " + error);
            return constructedMessages;
        }
        
        return errorMessages;
    }
}
