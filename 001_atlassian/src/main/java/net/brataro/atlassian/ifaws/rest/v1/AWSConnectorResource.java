/*
 * Read-only JSON endpoints for connectors under /connectors, with every lookup passed to
 * AWSConnectorService. The list endpoint turns the optional scope query parameter into an
 * AWSConnectorScope through parseScopeParam and wraps the result in a DTOCollection. The
 * single-connector and credentials endpoints return 404 when the service returns null. None of
 * these handlers makes a license check.
 */
package net.brataro.atlassian.ifaws.rest.v1;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;

import org.apache.commons.lang3.StringUtils;

@Path("/connectors")
public class AWSConnectorResource {

	private final AWSConnectorService awsConnectorService;

	@Inject
	public AWSConnectorResource(AWSConnectorService awsConnectorService) {
		this.awsConnectorService = awsConnectorService;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getConnectors(@QueryParam("scope") String scopeParam) {
		// A blank or absent scope becomes null and is passed to getConnectors unchanged.
		AWSConnectorScope scope = parseScopeParam(scopeParam);

		List<AWSConnectorDTO> connectors = awsConnectorService.getConnectors(scope);
		DTOCollection<AWSConnectorDTO> connectorCollection = new DTOCollectionImpl<AWSConnectorDTO>(connectors);
		return Response.ok(connectorCollection).build();
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response getConnector(@PathParam("id") Integer connectorId) {
		AWSConnectorDTO connector = null;
		connector = awsConnectorService.getConnector(connectorId);
		if(null == connector) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(connector).build();
	}

	/**
	 * Null, empty or whitespace-only input yields null. Any other input must match an
	 * AWSConnectorScope constant name exactly, case included, because Enum.valueOf is
	 * case-sensitive. Any other value becomes a ParameterValidationException that names the bad
	 * value.
	 */
	private AWSConnectorScope parseScopeParam(String scopeParam) throws ParameterValidationException {
		AWSConnectorScope scope = null;
		if(StringUtils.isNotBlank(scopeParam)) {
			try {
				scope = AWSConnectorScope.valueOf(scopeParam);
			} catch (IllegalArgumentException iae) {
				throw new ParameterValidationException("Unknown scope value: " + scopeParam);
			}
		}
		return scope;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}/credentials")
	public Response getCredentials(@PathParam("id") Integer connectorId, @QueryParam("durationSeconds") Integer durationSeconds) {
		// durationSeconds is optional; when it is omitted it reaches the service as null.
		STSCredentialsDTO credentials = awsConnectorService.getCredentials(connectorId, durationSeconds);
		if(null == credentials) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(credentials).build();
	}
}
