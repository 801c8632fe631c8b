/*
 * Holds an HTTP status, an error code, an error text and a list of messages, read through public
 * getters when bound to XML or JSON as the body of an error response. Callers build it with one of
 * the constructors, may chain addErrorMessage, and then read getStatus to set the response status.
 */
package net.brataro.atlassian.bamboo.taws.rest.common;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data Transfer Object for an error response to be delivered with a non-OK HTTP response status.
 */
@XmlRootElement (name="error-response")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ErrorResponseDTO
{
	private final Response.Status status;
	private final String errorCode;
	private final String error;
	// Starts empty and is only ever appended to; while it is empty, getErrorMessages returns a
	// one-entry fallback instead.
	private final List<String> errorMessages = new ArrayList<String>();


	public ErrorResponseDTO(final Response.Status status, final String errorCode, final String error)
	{
		this.status = status;
		this.errorCode = errorCode;
		this.error = error;
	}

	public ErrorResponseDTO(final Response.Status status, final String errorCode, final String error,
		final String errorMessage)
	{
		// Delegates first so the three fields are set, then adds the single message; a null
		// message is stored as a null entry.
		this(status, errorCode, error);
		addErrorMessage(errorMessage);
	}

	public ErrorResponseDTO addErrorMessage(String errorMessage)
	{
		errorMessages.add(errorMessage);
		return this;
	}

	public int getStatusCode()
	{
		return status.getStatusCode();
	}

	public Response.Status getStatus()
	{
		return status;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getError()
	{
		return error;
	}

	// Example: with no added messages, errorCode "NotAuthorizedException" and error "denied" give
	// a new list ["NotAuthorizedException: denied"]. Otherwise the stored list itself is returned.
	public List<String> getErrorMessages()
	{
		if (errorMessages.isEmpty())
		{
			// never return an empty list (of error messages)
			List<String> constructedMessages = new ArrayList<String>();
			constructedMessages.add(errorCode + ": " + error);
			return constructedMessages;
		}

		return errorMessages;
	}
}
