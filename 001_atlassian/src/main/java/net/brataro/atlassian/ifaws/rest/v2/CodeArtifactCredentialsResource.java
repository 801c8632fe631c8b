/*
 * Serves a GET endpoint that returns CodeArtifact credentials for the connector named in the path.
 * Query parameters are checked in a fixed order: domain, domain-owner, duration-seconds, then
 * region. The first failure throws a ParameterValidationException, so the service is only called
 * once every supplied value has passed. The values then go to CodeArtifactCredentialsService, and
 * a null result becomes a not-found error instead of an empty body.
 */
package net.brataro.atlassian.ifaws.rest.v2;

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
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsDTO;
import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsService;
import net.brataro.atlassian.ifaws.aws.AWS;
import net.brataro.atlassian.ifaws.aws.CodeArtifact;
import net.brataro.atlassian.ifaws.rest.common.GenericRestException;

import org.apache.commons.lang3.StringUtils;

@Path("/connectors/{id}/codeartifact/credentials")
public class CodeArtifactCredentialsResource {
    private final CodeArtifactCredentialsService codeArtifactCredentialsService;

    @Inject
    public CodeArtifactCredentialsResource(
        CodeArtifactCredentialsService codeArtifactCredentialsService
    ) {
        this.codeArtifactCredentialsService = codeArtifactCredentialsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCredentials(
        @PathParam("id") String connectorId,
        @QueryParam("domain") String domain,
        @QueryParam("domain-owner") String domainOwner,
        @QueryParam("duration-seconds") String durationSecondsString,
        @QueryParam("region") String regionName
    ) {
        // check for mandatory parameter 'domain'
        if (StringUtils.isBlank(domain)) {
            // Blank covers null, "" and whitespace-only values, so "?domain=%20" is rejected here
            // rather than by the format check below.
            throw new ParameterValidationException("Parameter 'domain' is required");
        }

        // validate domain parameter
        if(!CodeArtifact.isValidDomain(domain)) {
            throw new ParameterValidationException("Invalid 'domain'");
        }

        // validate optional domain-owner parameter
        if(StringUtils.isNotBlank(domainOwner) && !CodeArtifact.isValidDomainOwner(domainOwner)) {
            throw new ParameterValidationException("Invalid 'domain-owner'");
        }

        // validate optional duration-seconds parameter
        Integer durationSeconds = null;
        // A missing or blank value leaves durationSeconds null, so the range check below is
        // skipped and the service receives null.
        if(StringUtils.isNotBlank(durationSecondsString)) {
            try {
                // parseInt does not trim, so " 900" fails. Decimals such as "900.5" and values
                // beyond int range such as "99999999999" also fail, and all of them end in the
                // exception below.
                durationSeconds = Integer.parseInt(durationSecondsString);
            } catch (NumberFormatException nfe) {
                throw new ParameterValidationException("Parameter 'duration-seconds' is not parseable as an integer");
            }
        }
        // Parsing and range checking are separate steps, so a non-numeric value and an
        // out-of-range number produce different messages.
        if(
            null != durationSeconds
            && !CodeArtifact.isValidDurationSeconds(durationSeconds) // Also accepts '0'
        ) {
            throw new ParameterValidationException("Parameter 'duration-seconds' must be within in range of 900 - 43200, or 0");
        }

        // validate optional region parameter
        if(
            null != regionName
            && !AWS.isValidRegionName(regionName)
        ) {
            // Only a null region skips this check; an empty "region=" is non-null and still has to
            // pass validation.
            throw new ParameterValidationException("Parameter 'region' does not represent a valid region");
        }

        // domainOwner is passed exactly as received, including a blank string, because only
        // non-blank values were validated; durationSeconds and regionName may be null.
        CodeArtifactCredentialsDTO codeArtifactCredentialsDTO = codeArtifactCredentialsService.getCredentials(connectorId, domain, domainOwner, durationSeconds, regionName);

        if(null == codeArtifactCredentialsDTO) {
            // A null DTO from the service is reported as not found rather than serialized as an
            // empty response.
            throw new GenericRestException().withResponseStatus(Status.NOT_FOUND);
        }

        return Response.ok(codeArtifactCredentialsDTO).build();
    }
}
