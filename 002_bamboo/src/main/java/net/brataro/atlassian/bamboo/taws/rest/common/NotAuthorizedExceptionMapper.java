/*
 * Turns a NotAuthorizedException raised by a REST resource into a 403 Forbidden response. The
 * response entity is an ErrorResponseDTO carrying the exception's simple class name and message.
 */
package net.brataro.atlassian.bamboo.taws.rest.common;

import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.brataro.atlassian.bamboo.taws.dry.NotAuthorizedException;

/**
 * Handles NotAuthorizedException, returning HTTP 403 forbidden status and an ErrorResponseDTO payload.
 */
@Provider
public class NotAuthorizedExceptionMapper implements ExceptionMapper<NotAuthorizedException>
{

	private I18nResolver i18n;

	@Inject
	public void setI18n(I18nResolver i18n)
	{
		this.i18n = i18n;
	}

	@Override
	public Response toResponse(final NotAuthorizedException nae)
	{
		ErrorResponseDTO responseEntity = new ErrorResponseDTO(Response.Status.FORBIDDEN,
			NotAuthorizedException.class.getSimpleName(), nae.getMessage());
		// The resolver arrives by setter injection and may be unset. In that case no localized
		// message is added, and the DTO falls back to "NotAuthorizedException: <exception
		// message>".
		if (null != i18n) {
			responseEntity.addErrorMessage(i18n.getText(
				"net.brataro.atlassian.bamboo.taws.rest.errorMessage.notAuthorizedException"));
		}

		return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
	}

}
