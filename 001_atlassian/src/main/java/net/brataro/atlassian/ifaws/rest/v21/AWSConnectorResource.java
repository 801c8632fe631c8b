/*
 * Exposes AWS connectors as a JSON REST resource for listing, creating, reading, updating and
 * deleting connectors, and for getting STS credentials, the caller identity and an AWS console
 * login URL through a connector. Reads go through AWSConnectorService21, which returns DTOs, while
 * create, update and delete work on AWSConnectorEntity objects through
 * AWSConnectorPersistenceService. Create and update first call the license check, then turn the
 * incoming DTO into a trimmed key/value map with createConnectorValueMap, run it through
 * AWSConnectorValidator, and persist only when there are no errors. Groups are always written in a
 * separate updateGroups call after the entity itself is stored.
 */
package net.brataro.atlassian.ifaws.rest.v21;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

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
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO21;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService21;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.atlassian.ifaws.api.impl.AWSConnectorService21Impl;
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

/**
 * AWSConnectorResource is a ReST resource of AWS connectors.
 * 
 * Available URI's:
 * <ul>
 * <li>GET /connectors : list all connectors</li>
 * <li>POST /connectors : create new connector</li>
 * <li>GET /connectors/{id} : get connector with given id/key and its details</li>
 * <li>PUT /connectors/{id} : modify connector with given id/key and its details</li>
 * <li>DELETE /connectors/{id} : delete connector with given id/key and its details</li>
 * <li>GET /connectors/{id}/credentials : get STS credentials for this connector</li>
 * <li>GET /connectors/{id}/caller-identity : get caller identity for this connector</li>
 * <li>GET /connectors/{id}/console/url : get URL to open AWS console using this connector</li>
 * </ul>
 */
@Path("/connectors")
public class AWSConnectorResource {
	
	/**
	 * Read-side service: lists connectors and gets a connector, its credentials or its caller
	 * identity by id, always as DTOs.
	 */
	private final AWSConnectorService21 awsConnectorService21;
	private final LicenseHelper licenseHelper;
	/**
	 * Write-side service: supplies the empty property map and creates, loads, saves, deletes and
	 * regroups connector entities.
	 */
	private final AWSConnectorPersistenceService awsConnectorPersistenceService;
	/**
	 * Checks the value map built by createConnectorValueMap; its result decides between persisting
	 * and an error response.
	 */
	private final AWSConnectorValidator awsConnectorValidator;
	private final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator;
	
	
	/**
	 * All collaborators are injected once and kept in final fields, so the resource holds no state
	 * of its own between requests.
	 */
	@Inject
	public AWSConnectorResource(
			final AWSConnectorService21 awsConnectorService21,
			final LicenseHelper licenseHelper,
			final AWSConnectorPersistenceService awsConnectorPersistenceService,
			final AWSConnectorValidator awsConnectorValidator,
			final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator) {
		super();
		this.awsConnectorService21 = awsConnectorService21;
		this.licenseHelper = licenseHelper;
		this.awsConnectorPersistenceService = awsConnectorPersistenceService;
		this.awsConnectorValidator = awsConnectorValidator;
		this.awsConsoleLoginUrlCreator = awsConsoleLoginUrlCreator;
	}

	/**
	 * Get available AWSConnectors.
	 * 
	 * @param scopeParam the scope of AWSConnectors to return. If blank, will return all available AWSConnectors.
	 * @return available AWSConnectors
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConnectors(@QueryParam("scope")  String scopeParam) {
		// A missing or blank scope becomes null and is passed on as is, which the javadoc above
		// describes as returning all connectors; an unknown value throws before the service is
		// called.
		final AWSConnectorScope scope = parseScopeParam( scopeParam );
		final List<AWSConnectorDTO21> connectors = awsConnectorService21.getConnectors(scope);
		// The list is wrapped in a collection DTO rather than returned as a bare JSON array.
		final DTOCollection<AWSConnectorDTO21> connectorCollection = new DTOCollectionImpl<AWSConnectorDTO21>( connectors );
		
		return Response.ok(connectorCollection).build();
	}

	
	/**
	 * Creates new AWS connector.
	 * 
	 * @param connectorData AWS connector data
	 * @return created AWS connector
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response post( final AWSConnectorDTO21 connectorData, @Context HttpServletRequest request ) {
		// The license is checked before anything is read or validated; create, update and delete
		// all start with this call, while the read endpoints do not.
		licenseHelper.ensureValidLicense();

		final Map<String, Object> valueMap = createConnectorValueMap( connectorData );
		// A client-supplied id is dropped so it never takes part in validating or creating a new
		// connector.
		valueMap.remove("ID");
		// Create and update call the validator with the same map shape and differ only in the
		// second flag, true here and false in put.
		final AWSConnectorValidationResult validationResult = awsConnectorValidator.validateValueMap(valueMap, true, true);
    	
    	if ( !validationResult.hasErrors() ) {
    		// put reads AWS_ACCOUNT after validation even though createConnectorValueMap removes
    		// it, so any value here comes from validation; it is dropped before create, as are
    		// GROUPS, which updateGroups stores once the entity exists.
    		valueMap.remove("AWS_ACCOUNT");
    		valueMap.remove("GROUPS");
    		AWSConnectorEntity connector = awsConnectorPersistenceService.create(valueMap);
    		// updateGroups may return a different entity instance, so its result replaces the
    		// local reference before the DTO is built.
    		connector = awsConnectorPersistenceService.updateGroups( connector, connectorData.getGroups() );
    		
    		return Response.ok( AWSConnectorService21Impl.createAWSConnectorDTO21(connector) ).build();
    	}
    	else {
			// A result with only consistency errors gets the custom unprocessable-entity status;
			// any other error mix gets 400 Bad Request.
			final Response.StatusType responseStatus = validationResult.hasConsistencyErrorsOnly() ? CustomStatus.UNPROCESSABLE_ENTITY : Response.Status.BAD_REQUEST;
			final ErrorResponseDTO responseEntity = new ErrorResponseDTO( responseStatus, String.valueOf( responseStatus.getStatusCode() ), responseStatus.getReasonPhrase() );

			// Each error becomes one message of the form "key - message", so a NAME error reads
			// "NAME - <validator text>".
			for ( final Entry<String, String> entry : validationResult.getAllErrors().entrySet() ) {
				responseEntity.addErrorMessage( entry.getKey() + " - " + entry.getValue() );
			}
			
    		return Response.status( responseEntity.getStatus() ).entity( responseEntity ).build();
    	}
	}
	
	
	/**
	 * Return AWSConnector specified by given id.
	 *
	 * @param connectorId identifier of AWSConnector to return.
	 * @return Specified AWSConnector; responds with 404 if not found.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	public Response getConnector(@PathParam("id") String connectorId) {
		// The service returns null for an unknown id, which becomes 404 instead of an empty 200
		// body.
		AWSConnectorDTO21 connector = null;
		connector = awsConnectorService21.getConnector(connectorId);
		
		if ( null == connector ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}
		
		return Response.ok(connector).build();
	}
	
    
    /**
     * Updates an existing AWSConnector and then returns the updated one.
     * 
     * @param connectorId the id of the AWSConnector to update, from the url.
     * @param connectorData the DTO containing data for an AWSConnector to update.
     * @param request the servlet context
     * 
     * @return the updated AWSConnector detail view 
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response put(@PathParam("id") String connectorId, final AWSConnectorDTO21 connectorData, @Context HttpServletRequest request) {
        licenseHelper.ensureValidLicense();

        AWSConnectorEntity connector = null;
        // The entity is loaded directly from persistence because its setters are applied to it
        // below and it is then saved.
        connector = awsConnectorPersistenceService.getById(connectorId);
		
		// The existence check comes before the id check, so an unknown path id gives 404 even when
		// the body id differs.
		if ( null == connector ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}		
		
		// The body id must equal the path id exactly; this comparison happens before any trimming,
		// so path "abc" with body id " abc" gives 409 Conflict even though createConnectorValueMap
		// would trim it to "abc".
		if ( !connectorId.equals( connectorData.getId() )) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.CONFLICT );
		}

		final Map<String, Object> valueMap = createConnectorValueMap( connectorData );
		// Unlike post, ID stays in the map here, so the validator sees the connector's own id.
		final AWSConnectorValidationResult validationResult = awsConnectorValidator.validateValueMap(valueMap, false, true);

		if ( !validationResult.hasErrors() ) {
			// Every field is overwritten from the map, so a field left out of the request body is
			// stored as null rather than kept.
			connector.setName( (String) valueMap.get("NAME") );
			connector.setType( (String) valueMap.get("TYPE") );
			connector.setScope( (AWSConnectorScope) valueMap.get("SCOPE") );
			connector.setAWSAccount( (AWSAccountEntity) valueMap.get("AWS_ACCOUNT") );
			connector.setRoleArn( (String) valueMap.get("ROLE_ARN") );
			connector.setExternalId( (String) valueMap.get("EXTERNAL_ID") );
			connector.setIAMPolicy( (String) valueMap.get("IAM_POLICY") );
			// The map holds DURATION_SECONDS_MAX as the DTO's value without conversion, so this
			// cast expects an Integer or null.
			connector.setDurationSecondsMax( (Integer) valueMap.get("DURATION_SECONDS_MAX") );

			// The entity is saved before its groups are updated, and the entity returned by save
			// is the one passed to updateGroups.
			connector = awsConnectorPersistenceService.save( connector );
			connector = awsConnectorPersistenceService.updateGroups( connector, connectorData.getGroups() );
			
			return Response.ok( AWSConnectorService21Impl.createAWSConnectorDTO21(connector) ).build();
		}
		else {
			// The error response is built the same way as in post: 422 for consistency-only
			// errors, otherwise 400, one "key - message" line per error.
			final Response.StatusType responseStatus = validationResult.hasConsistencyErrorsOnly() ? CustomStatus.UNPROCESSABLE_ENTITY : Response.Status.BAD_REQUEST;
			final ErrorResponseDTO responseEntity = new ErrorResponseDTO( responseStatus, String.valueOf( responseStatus.getStatusCode() ), responseStatus.getReasonPhrase() );

			for ( final Entry<String, String> entry : validationResult.getAllErrors().entrySet() ) {
				responseEntity.addErrorMessage( entry.getKey() + " - " + entry.getValue() );
			}
			
    		return Response.status( responseEntity.getStatus() ).entity( responseEntity ).build();
		}
	}
	
	
	/**
	 * Deletes an AWSConnector.
	 *
	 * @param connectorId the id of the AWSConnector.
	 * 
	 * @return the REST response
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	public Response delete(@PathParam("id") String connectorId) {
		licenseHelper.ensureValidLicense();

		AWSConnectorEntity connector = null;
		// Loading the entity first lets an unknown id give 404 instead of reaching delete with
		// null.
		connector = awsConnectorPersistenceService.getById(connectorId);
		
		if ( null == connector ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}
		
		awsConnectorPersistenceService.delete( connector );
		
		// A successful delete returns 200 with no body.
		return Response.ok().build();
	}	
	
	
	/**
	 * Converts scope string value to AWSConnectorScope enum instance.
	 * 
	 * @param scopeParam value to be converted
	 * @return AWSConnectorScope matching given value, null if given parameter is blank
	 * @throws ParameterValidationException if given value does not match any scope
	 */
	private AWSConnectorScope parseScopeParam( final String scopeParam ) 
		throws ParameterValidationException {
		AWSConnectorScope scope = null;
		
		// Blank input, including null, empty and whitespace-only strings, leaves scope null.
		if ( StringUtils.isNotBlank(scopeParam)) {
			try {
				// valueOf needs the exact, case-sensitive name of an enum constant, so a value in
				// a different case is rejected.
				scope = AWSConnectorScope.valueOf(scopeParam);
			}
			catch( IllegalArgumentException iae ) {
				// The IllegalArgumentException is replaced by ParameterValidationException
				// carrying the rejected text, so callers see a parameter error rather than a bare
				// enum failure.
				throw new ParameterValidationException("Unknown scope value: " + scopeParam);
			}
		}
		
		return scope;
	}
	
	
	/**
	 * Requests credentials from AWS for specified AWS connector. 
	 * 
	 * @param connectorId the id of the AWSConnector.
	 * @param durationSeconds credential duration in seconds, can be null.
	 * 
	 * @return 200 + STS credential data
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/credentials")
	public Response getCredentials(@PathParam("id") String connectorId, @QueryParam("durationSeconds") Integer durationSeconds) {
		// durationSeconds is null when the query parameter is absent and is passed on unchanged; a
		// null result becomes 404.
		STSCredentialsDTO credentials = awsConnectorService21.getCredentials(connectorId, durationSeconds);
		if ( null == credentials ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}
		
		return Response.ok(credentials).build();
	}	

	
	/**
	 * Returns the caller identity obtained through the given AWS connector.
	 * 
	 * @param connectorId the id of AWSConnector to use for calling AWS.
	 * @return 200 + identity
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/caller-identity")
	public Response getCallerIdentity(@PathParam("id") String connectorId) {
		// A null identity from the service, for example for an unknown connector id, becomes 404.
		STSCallerIdentityDTO stsCallerIdentityDTO = awsConnectorService21.getCallerIdentity(connectorId);
		if ( null == stsCallerIdentityDTO ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}
		
		return Response.ok(stsCallerIdentityDTO).build();
	}
	
	
	/**
	 * Returns URL to allow access to AWS console.
	 * 
	 * @param connectorId identifier of connector used to provide access
	 * @param destination optional destination to redirect to after single-sign-on - at most one, may be empty
	 * @return 200 + object containing url
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/console/url")
	public Response getConsoleUrl(@PathParam("id") String connectorId, @QueryParam("destination") List<String> destination) {
		AWSConnectorDTO21 connector = null;
		// The connector is fetched only to check that it exists; the URL creator below is given
		// the id, not this DTO.
		connector = awsConnectorService21.getConnector(connectorId);
		
		if ( null == connector ) {
			 throw new GenericRestException()
			 	.withResponseStatus( Response.Status.NOT_FOUND );
		}
		// JAX-RS gives an empty list when the parameter is absent, so only a repeated destination
		// parameter fails here, and only after the 404 check.
		if ( destination.size() > 1 ) {
			throw new GenericRestException("Only one destination parameter allowed")
			 	.withResponseStatus( Response.Status.BAD_REQUEST );
		}
		
		String destinationUrl = null;
		// The destination arrives decoded and is encoded once by the URL creator; a
		// blank single value is treated the same as none.
		if ( destination.size() == 1 && StringUtils.isNotBlank(destination.get(0)) ) {
			destinationUrl = destination.get(0);
		}
		
		final String consoleURL = awsConsoleLoginUrlCreator.createConsoleLoginUrl(connectorId, destinationUrl);
		ConsoleUrlDTO consoleUrlDTO = ConsoleUrlDTO.fromUrl(consoleURL);
		
		return Response.ok(consoleUrlDTO).build();
	}

	
	/**
	 * Creates value map containing data from DTO in format expected by {@link AWSConnectorValidator} and {@link AWSConnectorPersistenceService}.
	 * 
	 * @param connectorData DTO containing data to convert to value map
	 * @return value map used in validator and persistence service
	 */
	private Map<String, Object> createConnectorValueMap( final AWSConnectorDTO21 connectorData ) {
		// Starting from the persistence service's empty property map gives the validator the key
		// set it expects.
		final Map<String, Object> propertyMap = awsConnectorPersistenceService.createEmptyPropertyMap();
		// V1_ID is removed so the REST API never sets it.
		propertyMap.remove("V1_ID");
		// only the account id is passed on, not the account entity
		propertyMap.remove("AWS_ACCOUNT");		
		
		// ID is added only when the DTO carries one, so for post without an id the key is absent
		// and the later remove does nothing.
		if ( null != connectorData.getId() ) {
			propertyMap.put("ID", StringUtils.trim(connectorData.getId()));
		}

		// StringUtils.trim returns null for null, so missing text fields become null entries
		// rather than failing; for example " my-connector " is stored as "my-connector".
		propertyMap.put("NAME",                 StringUtils.trim(connectorData.getName())      );
		propertyMap.put("AWS_ACCOUNTID",        StringUtils.trim(connectorData.getAccountId()) );
		propertyMap.put("DURATION_SECONDS_MAX",                  connectorData.getDurationSecondsMax()               );
		propertyMap.put("EXTERNAL_ID",          StringUtils.trim(connectorData.getExternalId())                    );
		// Groups and the duration are stored without trimming.
		propertyMap.put("GROUPS",                                connectorData.getGroups()                           );
		propertyMap.put("IAM_POLICY",           StringUtils.trim(connectorData.getIamPolicy())                     );
		propertyMap.put("ROLE_ARN",             StringUtils.trim(connectorData.getRoleArn())                       );
		// An unknown scope throws ParameterValidationException here, during map building and
		// before the validator runs, while a blank scope is stored as null.
		propertyMap.put("SCOPE",                parseScopeParam( StringUtils.trim(connectorData.getScope()))       );
		propertyMap.put("TYPE",                 StringUtils.trim(connectorData.getType())                          );

		return propertyMap;
	}

	/**
	 * Used in tests.
	 * 
	 * @param connectorData DTO containing data to convert to value map
	 * @return value map used in validator and persistence service
	 */
	@VisibleForTesting
	public Map<String, Object> testCreateConnectorValueMap( final AWSConnectorDTO21 connectorData ) {
		// Calls the private map builder directly so tests can check trimming and key removal
		// without going through an endpoint.
		return createConnectorValueMap(connectorData);
	}

}
