/*
 * Exposes read-only GET endpoints under /connectors for listing connectors and fetching a single
 * one. Others return a connector's STS credentials, its STS caller identity, or an AWS console
 * login URL. Each endpoint delegates to AWSConnectorService2; the console URL endpoint first looks
 * up the connector through it and then calls AWSConsoleLoginUrlCreator. A null connector,
 * credentials or identity becomes a not-found error. Query values are checked only where they
 * change behaviour: the scope name must match an AWSConnectorScope constant, and destination may
 * appear at most once.
 */
package net.brataro.atlassian.ifaws.rest.v20;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;
import net.brataro.atlassian.ifaws.rest.common.GenericRestException;
import net.brataro.atlassian.ifaws.rest.v2.ConsoleUrlDTO;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;

import org.apache.commons.lang3.StringUtils;

@Path("/connectors")
public class AWSConnectorResource {

    private final AWSConnectorService2 awsConnectorService2;
    private final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator;

    @Inject
    public AWSConnectorResource(
            AWSConnectorService2 awsConnectorService2,
            AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator
    ) {
        this.awsConnectorService2 = awsConnectorService2;
        this.awsConsoleLoginUrlCreator = awsConsoleLoginUrlCreator;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConnectors(
            @QueryParam("scope") String scopeParam
    ) {
        // A missing or blank scope yields null, which getConnectors receives unchanged.
        AWSConnectorScope scope = parseScopeParam(scopeParam);

        List<AWSConnectorDTO2> connectors = awsConnectorService2.getConnectors(scope);

        // The list is wrapped so the response is a JSON collection object rather than a bare
        // array.
        DTOCollection<AWSConnectorDTO2> connectorCollection = new DTOCollectionImpl<>(connectors);

        return Response.ok(connectorCollection).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response getConnector(
            @PathParam("id") String connectorId
    ) {
        AWSConnectorDTO2 connector = null;

        connector = awsConnectorService2.getConnector(connectorId);

        if(null == connector) {
            // An unknown id gives a not-found error instead of a null body.
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        return Response.ok(connector).build();
    }

    /**
     * valueOf is case-sensitive and matches the constant name exactly, so a lowercase spelling of
     * a valid name fails here. The raw value is echoed in the error message.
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
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/credentials")
    public Response getCredentials(
        @PathParam("id") String connectorId,
        @QueryParam("durationSeconds") Integer durationSeconds
    ) {
        // durationSeconds gets no range check here; JAX-RS leaves it null when it is absent, and a
        // non-integer value fails conversion before this method is entered.
        STSCredentialsDTO credentials = awsConnectorService2.getCredentials(connectorId, durationSeconds);

        if(null == credentials) {
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        return Response.ok(credentials).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/caller-identity")
    public Response getCallerIdentity(
        @PathParam("id") String connectorId
    ) {
        // The service is asked for the identity of the given connector; a null result means there
        // is nothing to report for this id.
        STSCallerIdentityDTO stsCallerIdentityDTO = awsConnectorService2.getCallerIdentity(connectorId);

        if(null == stsCallerIdentityDTO) {
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        return Response.ok(stsCallerIdentityDTO).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/console/url")
    public Response getConsoleUrl(
        @PathParam("id") String connectorId,
        @QueryParam("destination") List<String> destination
    ) {
        AWSConnectorDTO2 connector = null;

        // The connector is looked up first, so an unknown id gives not-found before the
        // destination parameter is examined.
        connector = awsConnectorService2.getConnector(connectorId);

        if(null == connector) {
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        // For example, "?destination=a&destination=b" gives a list of size 2 and is rejected with
        // 400 Bad Request.
        if(destination.size() > 1) {
            throw new GenericRestException("Only one destination parameter allowed").withResponseStatus(Status.BAD_REQUEST);
        }

        String destinationUrl = null;
        // An absent or blank destination leaves destinationUrl null, so createConsoleLoginUrl
        // receives null rather than an empty string.
        if(destination.size() == 1 && StringUtils.isNotBlank(destination.get(0))) {
            destinationUrl = destination.get(0);
        }

        String consoleURL = awsConsoleLoginUrlCreator.createConsoleLoginUrl(
                connectorId, destinationUrl);

        // The URL is wrapped in a DTO so the response is a JSON object rather than a plain string.
        ConsoleUrlDTO consoleUrlDTO = ConsoleUrlDTO.fromUrl(consoleURL);

        return Response.ok(consoleUrlDTO).build();
    }
}
