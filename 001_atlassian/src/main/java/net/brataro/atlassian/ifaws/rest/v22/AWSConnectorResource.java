/*
 * Serves the /connectors REST endpoints: create, read, update and delete of AWS connector records,
 * plus per-connector STS credentials, caller identity and console login URL. Reads go through
 * AWSConnectorService22, which returns DTOs, while writes load and save entities through
 * AWSConnectorPersistenceService. Create and update both turn the request DTO into a property map
 * with createConnectorValueMap, run it through AWSConnectorValidator, and then either persist it
 * or convert the validation errors into an ErrorResponseDTO. A connector that cannot be found
 * produces a GenericRestException carrying 404.
 */
package net.brataro.atlassian.ifaws.rest.v22;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.AWSConnectorValidationResult;
import net.brataro.atlassian.ifaws.AWSConnectorValidator;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO22;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService22;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService22Impl;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;
import net.brataro.atlassian.ifaws.rest.common.ErrorResponseDTO;
import net.brataro.atlassian.ifaws.rest.common.GenericRestException;
import net.brataro.atlassian.ifaws.rest.v2.ConsoleUrlDTO;
import net.brataro.atlassian.ifaws.rest.v2.CustomStatus;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;

import org.apache.commons.lang3.StringUtils;

@Path("/connectors")
public class AWSConnectorResource {
    private final AWSConnectorService22 awsConnectorService22;
    private final LicenseHelper licenseHelper;
    private final AWSConnectorPersistenceService awsConnectorPersistenceService;
    private final AWSConnectorValidator awsConnectorValidator;
    private final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator;

    @Inject
    public AWSConnectorResource(AWSConnectorService22 awsConnectorService22, LicenseHelper licenseHelper, AWSConnectorPersistenceService awsConnectorPersistenceService, AWSConnectorValidator awsConnectorValidator, AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator) {
        this.awsConnectorService22 = awsConnectorService22;
        this.licenseHelper = licenseHelper;
        this.awsConnectorPersistenceService = awsConnectorPersistenceService;
        this.awsConnectorValidator = awsConnectorValidator;
        this.awsConsoleLoginUrlCreator = awsConsoleLoginUrlCreator;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConnectors(@QueryParam("scope") String scopeParam) {
        // A blank or absent scope becomes null and is passed to the service unchanged; an
        // unrecognised value throws ParameterValidationException before any lookup runs.
        AWSConnectorScope scope = parseScopeParam(scopeParam);
        List<AWSConnectorDTO22> connectors = awsConnectorService22.getConnectors(scope);

        // Get the collection into a nice JSON shape
        DTOCollection<AWSConnectorDTO22> connectorCollection = new DTOCollectionImpl<>(connectors);

        return Response.ok(connectorCollection).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response post(AWSConnectorDTO22 connectorData, @Context HttpServletRequest request) {
        // Only the write endpoints (post, put, delete) call ensureValidLicense; the read endpoints
        // do not.
        licenseHelper.ensureValidLicense();

        Map<String, Object> valueMap = createConnectorValueMap(connectorData);
        // Any client-supplied ID is dropped before validation, so create never receives it.
        valueMap.remove("ID");
        AWSConnectorValidationResult validationResult = awsConnectorValidator.validateValueMap(valueMap, true, true);
        if (!validationResult.hasErrors()) {
            // Account and groups are not plain entity columns; groups are stored separately below
            valueMap.remove("AWS_ACCOUNT");
            valueMap.remove("GROUPS");
            // Only the keys left after the removals above reach create, and groups are attached to
            // the new entity in a second step.
            AWSConnectorEntity connector = awsConnectorPersistenceService.create(valueMap);
            // The entity returned by updateGroups, not the earlier one, is used to build the
            // response DTO.
            connector = awsConnectorPersistenceService.updateGroups(connector, connectorData.getGroups());
            return Response.ok(AWSConnectorService22Impl.createAWSConnectorDTO22(connector)).build();
        }

        // Otherwise prepare error response
        Response.StatusType responseStatus;
        // Only consistency errors give 422; any other error, even when mixed with consistency
        // errors, gives 400.
        if (validationResult.hasConsistencyErrorsOnly()) {
            responseStatus = CustomStatus.UNPROCESSABLE_ENTITY;
        } else {
            responseStatus = Response.Status.BAD_REQUEST;
        }
        // The code is passed as text, such as "400", together with the status's reason phrase.
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(responseStatus, String.valueOf(responseStatus.getStatusCode()), responseStatus.getReasonPhrase());
        for (Map.Entry<String, String> entry : validationResult.getAllErrors().entrySet()) {
            // Each error becomes one "KEY - message" line, taken from the map returned by
            // getAllErrors.
            responseEntity.addErrorMessage(entry.getKey() + " - " + entry.getValue());
        }
        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response getConnector(@PathParam("id") String connectorId) {
        AWSConnectorDTO22 connector = null;
        connector = awsConnectorService22.getConnector(connectorId);

        if (null == connector) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }

        return Response.ok(connector).build();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response put(@PathParam("id") String connectorId, AWSConnectorDTO22 connectorData, @Context HttpServletRequest request) {
        licenseHelper.ensureValidLicense();

        AWSConnectorEntity connector = null;
        // Update reads the entity through the persistence service, not the DTO service used by
        // getConnector, because it needs the entity to modify.
        connector = awsConnectorPersistenceService.getById(connectorId);

        if (null == connector) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }

        // The existence check runs first, so an unknown id gives 404 even if the ids differ. A
        // body with no id makes equals return false and gives 409.
        if (!connectorId.equals(connectorData.getId())) {
            throw new GenericRestException().withResponseStatus(Response.Status.CONFLICT);
        }

        Map<String, Object> valueMap = createConnectorValueMap(connectorData);
        // Unlike post, the ID stays in the map here, and the first flag passed to the validator is
        // false.
        AWSConnectorValidationResult validationResult = awsConnectorValidator.validateValueMap(valueMap, false, true);
        if (!validationResult.hasErrors()) {
            connector.setName((String) valueMap.get("NAME"));
            connector.setType((String) valueMap.get("TYPE"));
            connector.setScope((AWSConnectorScope) valueMap.get("SCOPE"));
            // createConnectorValueMap never sets AWS_ACCOUNT, so the value read here is whatever
            // the validator left under that key, or null.
            connector.setAWSAccount((AWSAccountEntity) valueMap.get("AWS_ACCOUNT"));
            connector.setRoleArn((String) valueMap.get("ROLE_ARN"));
            connector.setExternalId((String) valueMap.get("EXTERNAL_ID"));
            connector.setIAMPolicy((String) valueMap.get("IAM_POLICY"));
            connector.setIAMPolicyArns((String) valueMap.get("IAM_POLICY_ARNS"));
            // A null DURATION_SECONDS_MAX casts without error and is stored as null.
            connector.setDurationSecondsMax((Integer) valueMap.get("DURATION_SECONDS_MAX"));

            // The scalar fields are saved first, and groups are then applied to the saved entity.
            connector = awsConnectorPersistenceService.save(connector);
            connector = awsConnectorPersistenceService.updateGroups(connector, connectorData.getGroups());
            return Response.ok(AWSConnectorService22Impl.createAWSConnectorDTO22(connector)).build();
        }
        // Otherwise prepare error response
        Response.StatusType responseStatus;
        // Same status choice as in post: only consistency errors give 422, anything else gives
        // 400.
        if (validationResult.hasConsistencyErrorsOnly()) {
            responseStatus = CustomStatus.UNPROCESSABLE_ENTITY;
        } else {
            responseStatus = Response.Status.BAD_REQUEST;
        }
        ErrorResponseDTO responseEntity = new ErrorResponseDTO(responseStatus, String.valueOf(responseStatus.getStatusCode()), responseStatus.getReasonPhrase());
        for (Map.Entry<String, String> entry : validationResult.getAllErrors().entrySet()) {
            responseEntity.addErrorMessage(entry.getKey() + " - " + entry.getValue());
        }
        return Response.status(responseEntity.getStatus()).entity(responseEntity).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response delete(@PathParam("id") String connectorId) {
        licenseHelper.ensureValidLicense();

        AWSConnectorEntity connector = null;
        connector = awsConnectorPersistenceService.getById(connectorId);

        if (null == connector) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }

        // The response is 200 with no body.
        awsConnectorPersistenceService.delete(connector);

        return Response.ok().build();
    }

    /**
     * Returns null for null or blank input. valueOf needs the exact constant name, case included,
     * and the query value is not trimmed here, so a padded value fails and throws.
     */
    private AWSConnectorScope parseScopeParam(String scopeParam) throws ParameterValidationException {
        AWSConnectorScope scope = null;
        if (StringUtils.isNotBlank(scopeParam)) {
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
    public Response getCredentials(@PathParam("id") String connectorId, @QueryParam("durationSeconds") Integer durationSeconds) {
        // durationSeconds is null when the parameter is absent and is forwarded as is; a null
        // result from the service is reported as 404.
        STSCredentialsDTO credentials = awsConnectorService22.getCredentials(connectorId, durationSeconds);
        if (null == credentials) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }
        return Response.ok(credentials).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/caller-identity")
    public Response getCallerIdentity(@PathParam("id") String connectorId) {
        // A null result from the service is reported as 404.
        STSCallerIdentityDTO stsCallerIdentityDTO = awsConnectorService22.getCallerIdentity(connectorId);
        if (null == stsCallerIdentityDTO) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }
        return Response.ok(stsCallerIdentityDTO).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/console/url")
    public Response getConsoleUrl(@PathParam("id") String connectorId, @QueryParam("destination") List<String> destination) {
        AWSConnectorDTO22 connector = null;
        // This lookup only confirms the connector exists; the URL itself is built from the id.
        connector = awsConnectorService22.getConnector(connectorId);

        if (null == connector) {
            throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
        }

        // JAX-RS gives an empty list when the parameter is absent, so the size here is 0, 1 or
        // more. Two destination parameters give 400.
        if (destination.size() > 1) {
            throw new GenericRestException("Only one destination parameter allowed").withResponseStatus(Response.Status.BAD_REQUEST);
        }

        String destinationUrl = null;
        // A single blank destination is treated like no destination, leaving destinationUrl null.
        if (destination.size() == 1 && StringUtils.isNotBlank(destination.get(0))) {
            destinationUrl = destination.get(0);
        }

        // The connector id, not the DTO, is handed to the URL creator.
        String consoleURL = awsConsoleLoginUrlCreator.createConsoleLoginUrl(connectorId, destinationUrl);
        ConsoleUrlDTO consoleUrlDTO = ConsoleUrlDTO.fromUrl(consoleURL);

        return Response.ok(consoleUrlDTO).build();
    }

    /**
     * Starts from the persistence service's empty property map, so any key not set below keeps the
     * value that map provides. V1_ID and AWS_ACCOUNT are removed so they never reach the validator
     * from here. StringUtils.trim turns null into null, so absent fields stay null.
     */
    private Map<String, Object> createConnectorValueMap(AWSConnectorDTO22 connectorData) {
        Map<String, Object> propertyMap = awsConnectorPersistenceService.createEmptyPropertyMap();
        propertyMap.remove("V1_ID");
        propertyMap.remove("AWS_ACCOUNT");
        // ID is added only when the DTO has one; otherwise any ID entry from the empty map is left
        // as it was.
        if (null != connectorData.getId()) {
            propertyMap.put("ID", StringUtils.trim(connectorData.getId()));
        }
        propertyMap.put("NAME", StringUtils.trim(connectorData.getName()));
        propertyMap.put("AWS_ACCOUNTID", StringUtils.trim(connectorData.getAccountId()));
        propertyMap.put("DURATION_SECONDS_MAX", connectorData.getDurationSecondsMax());
        propertyMap.put("EXTERNAL_ID", StringUtils.trim(connectorData.getExternalId()));
        // GROUPS holds the DTO's group list untouched. Create removes it before persisting, and
        // both create and update store groups through updateGroups.
        propertyMap.put("GROUPS", connectorData.getGroups());
        propertyMap.put("IAM_POLICY", StringUtils.trim(connectorData.getIamPolicy()));
        propertyMap.put("IAM_POLICY_ARNS", StringUtils.trim(connectorData.getIamPolicyArns()));
        propertyMap.put("ROLE_ARN", StringUtils.trim(connectorData.getRoleArn()));
        // The scope is trimmed before parsing, so a padded value is accepted here, unlike the
        // query parameter in getConnectors. An unknown scope throws ParameterValidationException
        // while the map is being built, so it never appears in the validator's error response.
        propertyMap.put("SCOPE", parseScopeParam(StringUtils.trim(connectorData.getScope())));
        propertyMap.put("TYPE", StringUtils.trim(connectorData.getType()));
        return propertyMap;
    }

    @VisibleForTesting
    public Map<String, Object> testCreateConnectorValueMap(AWSConnectorDTO22 connectorData) {
        return createConnectorValueMap(connectorData);
    }
}
