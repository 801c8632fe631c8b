/*
 * Serves create, read, update and delete for stored AWS accounts as JSON under /accounts,
 * addressing each account by its V1 id. Every handler first calls
 * licenseHelper.ensureValidLicense(), then reads or writes through AWSAccountPersistenceService.
 * Each entity is turned into an AWSAccountDTO by fromAWSAccount before it is returned. The real
 * secret key is never sent out: responses carry a fixed placeholder string instead, and an update
 * that sends that placeholder back keeps the stored secret. A missing account yields a plain 404
 * response.
 */
package net.brataro.atlassian.ifaws.rest.v1;

import java.util.ArrayList;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSAccountDTO;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;

@Path("/accounts")
public class AWSAccountResource {

	private final LicenseHelper licenseHelper;
	private final AWSAccountPersistenceService awsAccountPersistenceService;

	@Inject
	public AWSAccountResource(LicenseHelper licenseHelper, AWSAccountPersistenceService awsAccountPersistenceService) {
		this.licenseHelper = licenseHelper;
		this.awsAccountPersistenceService = awsAccountPersistenceService;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response findAccounts() {
		// Every handler makes this call before touching the store, so the license check always
		// comes before any read or write.
		licenseHelper.ensureValidLicense();
		AWSAccountEntity[] accounts = awsAccountPersistenceService.findAll();
		// Each entity goes through fromAWSAccount, so the list never holds a real secret key; an
		// empty store gives an empty collection.
		List<AWSAccountDTO> accountDataList = new ArrayList<AWSAccountDTO>();
		for(AWSAccountEntity account : accounts) {
			accountDataList.add(fromAWSAccount(account));
		}
		DTOCollection<AWSAccountDTO> accountDataCollection = new DTOCollectionImpl<AWSAccountDTO>(accountDataList);
		return Response.ok(accountDataCollection).build();
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response post(final AWSAccountDTO accountData, @Context HttpServletRequest request) {
		licenseHelper.ensureValidLicense();
		// Starts from the service's empty property map and removes ID and V1_ID, so create
		// receives no id values from this map; the new ids come back on the created entity.
		Map<String, Object> propertyMap = awsAccountPersistenceService.createEmptyPropertyMap();
		propertyMap.remove("ID");
		propertyMap.remove("V1_ID");
		// All four fields are trimmed before storing, so each must be present in the request body.
		propertyMap.put("NAME", accountData.getName().trim());
		propertyMap.put("AWS_ACCESS_KEY_ID", accountData.getAWSAccessKeyId().trim());
		propertyMap.put("AWS_SECRET_KEY", accountData.getAWSSecretKey().trim());
		propertyMap.put("CLOUD_PROVIDER_KEY", accountData.getCloudProviderKey().trim());

		AWSAccountEntity account = awsAccountPersistenceService.create(propertyMap);
		return Response.ok(fromAWSAccount(account)).build();
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response getAccount(@PathParam("id") Integer accountId) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		// The lookup uses the V1 id, not the primary id that the DTO carries as id2.
		account = awsAccountPersistenceService.getByV1Id(accountId);
		if(null == account) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		return Response.ok(fromAWSAccount(account)).build();
	}

	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response put(@PathParam("id") final Integer accountId, final AWSAccountDTO accountData, @Context HttpServletRequest request) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getByV1Id(accountId);
		if(null == account) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// The id in the body must match the id in the path, or the request gets 409 and nothing is
		// changed.
		if(accountData.getId() != accountId) {
			return Response.status(Response.Status.CONFLICT).build();
		}
		account.setName(accountData.getName().trim());
		account.setAWSAccessKeyId(accountData.getAWSAccessKeyId().trim());
		// The placeholder that fromAWSAccount sends out means "keep the stored secret". The
		// comparison is made before trimming, so only the exact string skips setAWSSecretKey.
		boolean secretKeyChanged = !accountData.getAWSSecretKey().equals("Secret key intentionally retained");
		if(secretKeyChanged) {
			account.setAWSSecretKey(accountData.getAWSSecretKey().trim());
		}
		account.setCloudProviderKey(accountData.getCloudProviderKey().trim());
		// save receives secretKeyChanged along with the entity, and the entity it returns, not the
		// local one, is mapped for the reply.
		account = awsAccountPersistenceService.save(account, secretKeyChanged);
		return Response.ok(fromAWSAccount(account)).build();
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response delete(@PathParam("id") Integer accountId) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getByV1Id(accountId);
		if(null == account) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		awsAccountPersistenceService.delete(account);
		return Response.ok().build();
	}

	/**
	 * Maps an entity to the DTO: id is the V1 id, id2 is the primary id, and the secret is always
	 * the placeholder. isDeletable is true only with no connectors: for example, 0 connectors
	 * gives 1 > 0, which is true, and 2 connectors gives false.
	 */
	public static AWSAccountDTO fromAWSAccount(AWSAccountEntity awsAccount) {
		AWSAccountDTO awsAccountData = new AWSAccountDTO();
		awsAccountData.setId(awsAccount.getV1Id());
		awsAccountData.setId2(awsAccount.getId());
		awsAccountData.setName(awsAccount.getName());
		awsAccountData.setAWSAccessKeyId(awsAccount.getAWSAccessKeyId());
		awsAccountData.setAWSSecretKey("Secret key intentionally retained");
		awsAccountData.setCloudProviderKey(awsAccount.getCloudProviderKey());
		awsAccountData.setIsDeletable(1 > awsAccount.getAWSConnectors().length);
		return awsAccountData;
	}

}
