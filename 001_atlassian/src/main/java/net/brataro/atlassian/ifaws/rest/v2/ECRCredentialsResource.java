/*
 * Serves a GET endpoint that returns ECR registry credentials for a connector, always as a
 * collection. When registry-id query values are given, they are passed to ECRCredentialsService
 * together. Otherwise the single-registry overload chooses the registry, and its result is put
 * into a one-element list. An invalid region is rejected before the service is called, and an
 * empty result list becomes a not-found error.
 */
package net.brataro.atlassian.ifaws.rest.v2;

import java.util.ArrayList;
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
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;
import net.brataro.atlassian.ifaws.api.ECRCredentialsService;
import net.brataro.atlassian.ifaws.aws.AWS;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;
import net.brataro.atlassian.ifaws.rest.common.GenericRestException;

@Path("/connectors/{id}/ecr/credentials")
public class ECRCredentialsResource {
    private final ECRCredentialsService ecrCredentialsService;

    @Inject
    public ECRCredentialsResource(
        ECRCredentialsService ecrCredentialsService
    ) {
        this.ecrCredentialsService = ecrCredentialsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCredentials(
        @PathParam("id") String connectorId,
        @QueryParam("registry-id") List<String> registryIds,
        @QueryParam("region") String regionName
    ) {
        // The else branch below adds to this list; the registry-id branch replaces it with the
        // service's list.
        List<ECRCredentialsDTO> credentialsCollection = new ArrayList<>();

        // validate optional region parameter
        if(
            null != regionName
            && !AWS.isValidRegionName(regionName)
        ) {
            // Only a null region skips validation; an empty "region=" is still checked.
            throw new ParameterValidationException("Parameter 'region' does not represent a valid region");
        }

        // JAX-RS injects an empty list, not null, when registry-id is absent, so size() needs no
        // null check. Repeating the parameter, as in "?registry-id=a&registry-id=b", gives two
        // entries.
        if(registryIds.size() > 0) {
            // one or more specific registry-id(s) requested, pass them on to the service
            credentialsCollection = ecrCredentialsService.getCredentials(connectorId, registryIds, regionName);
        } else {
            // no registry-id requested, let the service determine the registry
            ECRCredentialsDTO credentials = ecrCredentialsService.getCredentials(connectorId, regionName);
            credentialsCollection.add(credentials);
        }

        // This can only be reached with an empty list from the registry-id branch, since the else
        // branch always adds exactly one element.
        if(credentialsCollection.size() < 1) {
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        // Wrapping the list keeps the JSON shape the same whether one registry or several were
        // returned.
        DTOCollection<ECRCredentialsDTO> responseCollection = new DTOCollectionImpl<>(credentialsCollection);

        return Response.ok(responseCollection).build();
    }
}
