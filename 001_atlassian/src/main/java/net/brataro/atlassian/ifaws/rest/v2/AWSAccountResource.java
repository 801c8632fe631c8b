/*
 * Serves account create, read, update and delete as JSON under /accounts, keyed by the string
 * primary id and returning AWSAccountDTO2. Unless skipValidation=true, create and update validate
 * the submitted keys before storing them. The access key id must start with AKIA, and the key pair
 * is tested by asking AWSSecurityTokenClientProxy for the caller identity against the chosen cloud
 * provider. Names must be unique ignoring case, and EC2 placeholder accounts cannot be updated or
 * deleted. Failures are thrown as GenericRestException with localized messages, and the secret key
 * is masked by a placeholder both on output and as the "unchanged" marker on input.
 */
package net.brataro.atlassian.ifaws.rest.v2;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.ao.IAMRoleForEC2AndECSService;
import net.brataro.atlassian.ifaws.api.AWSAccountDTO2;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.rest.common.DTOCollection;
import net.brataro.atlassian.ifaws.rest.common.DTOCollectionImpl;
import net.brataro.atlassian.ifaws.rest.common.GenericRestException;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;

@Path("/accounts")
public class AWSAccountResource {
	private final LicenseHelper licenseHelper;
	private final AWSAccountPersistenceService awsAccountPersistenceService;
	/**
	 * Used both to test submitted key pairs and to report the caller identity of a stored account.
	 */
	private final AWSSecurityTokenClientProxy tokenClientProxy;
	/**
	 * Resolves the message key for every error thrown here.
	 */
	private final I18nResolver i18n;

	@Inject
	public AWSAccountResource(
			LicenseHelper licenseHelper,
			AWSAccountPersistenceService awsAccountPersistenceService,
			AWSSecurityTokenClientProxy tokenClientProxy,
			I18nResolver i18n
	) {
		this.licenseHelper = licenseHelper;
		this.awsAccountPersistenceService = awsAccountPersistenceService;
		this.tokenClientProxy = tokenClientProxy;
		this.i18n = i18n;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response findAccounts() {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity[] accounts = awsAccountPersistenceService.findAll();
		List<AWSAccountDTO2> accountDataList = new ArrayList<AWSAccountDTO2>();
		for(AWSAccountEntity account : accounts) {
			accountDataList.add(fromAWSAccount(account));
		}
		DTOCollection<AWSAccountDTO2> accountDataCollection = new DTOCollectionImpl<AWSAccountDTO2>(accountDataList);
		return Response.ok(accountDataCollection).build();
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response post(@DefaultValue("false") @QueryParam("skipValidation") boolean skipValidation, final AWSAccountDTO2 accountData, @Context HttpServletRequest request) {
		licenseHelper.ensureValidLicense();
		// The duplicate-name check runs before credential validation. It passes a null id, so any
		// existing account with the name counts as a conflict.
		if(accountWithNameExists(accountData.getName(), null)) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.duplicateName")).withResponseStatus(Response.Status.CONFLICT);
		}
		// skipValidation defaults to false, so validation runs unless the query sets it to true.
		if(!skipValidation) {

			validateAccessKeyId(accountData.getAWSAccessKeyId().trim());

			try {
				// AwsServiceException is caught first because it extends SdkException.
				// A rejection by the service maps to the invalid-credentials message, and any
				// other client failure maps to the unable-to-validate message.
				validateViaCallerIdentityRequest(accountData.getAWSAccessKeyId().trim(), accountData.getAWSSecretKey().trim(), accountData.getCloudProviderKey().trim());
				// Success!
			} catch(AwsServiceException ase) {
				throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.invalidCredentials"));
			} catch(SdkException ace) {
				throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.unableToValidate"));
			}
		}
		// The entity is only built after all checks pass. ID and V1_ID are removed so create
		// receives no id values from this map.
		Map<String, Object> propertyMap = awsAccountPersistenceService.createEmptyPropertyMap();
		propertyMap.remove("ID");
		propertyMap.remove("V1_ID");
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
	public Response getAccount(@PathParam("id") String accountId) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getById(accountId);
		if(null == account) {
			// A missing account is signalled by throwing GenericRestException with NOT_FOUND, not
			// by returning a response.
			throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
		}

		return Response.ok(fromAWSAccount(account)).build();
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}/caller-identity")
	public Response getCallerIdentity(@PathParam("id") String accountId) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getById(accountId);
		if(null == account) {
			throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
		}
		STSCallerIdentityDTO stsCallerIdentityDTO = null;
		// Uses the stored credentials and provider, so the result reflects the saved keys.
		// Exceptions from the proxy are not caught here.
		stsCallerIdentityDTO = tokenClientProxy.getCallerIdentity(account.getAWSCredentials(), account.getCloudProvider());
		return Response.ok(stsCallerIdentityDTO).build();
	}


	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response put(@DefaultValue("false") @QueryParam("skipValidation") boolean skipValidation, @PathParam("id") final String accountId, final AWSAccountDTO2 accountData, @Context HttpServletRequest request) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getById(accountId);
		if(null == account) {
			throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
		}
		// EC2 placeholder accounts are refused with 403 before the id and name checks run.
		if(IAMRoleForEC2AndECSService.isEC2PlaceholderAccount(account)) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.ec2PlaceholderAccount")).withResponseStatus(Response.Status.FORBIDDEN);
		}
		// Calling equals on the path value means a body without an id gets 409 rather than an
		// exception.
		if(!accountId.equals(accountData.getId())) {
			throw new GenericRestException().withResponseStatus(Response.Status.CONFLICT);
		}
		// Passing the account's own id lets it keep its current name; only a different account
		// holding the name causes a conflict.
		if(accountWithNameExists(accountData.getName(), account.getId())) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.duplicateName")).withResponseStatus(Response.Status.CONFLICT);
		}
		account.setName(accountData.getName().trim());
		account.setAWSAccessKeyId(accountData.getAWSAccessKeyId().trim());
		// secretKey ends up holding the key to validate: the new trimmed key, or the stored key
		// when the placeholder came back.
		String secretKey = null;
		boolean secretKeyChanged = !accountData.getAWSSecretKey().equals("Secret key intentionally retained");
		if(secretKeyChanged) {
			secretKey = accountData.getAWSSecretKey().trim();
			account.setAWSSecretKey(secretKey);
		} else {
			// The stored secret is read through getAWSCredentials, so validation can still run
			// even though the client never sees that secret.
			AwsCredentials persistedCredentials = account.getAWSCredentials();
			secretKey = persistedCredentials.secretAccessKey();
		}
		// All fields are set on the entity before validation, and save is reached only if
		// validation does not throw.
		account.setCloudProviderKey(accountData.getCloudProviderKey().trim());

		if(!skipValidation){
			validateAccessKeyId(accountData.getAWSAccessKeyId().trim());

			try {
				// Validates with secretKey, which is the stored secret when the client sent the
				// placeholder, so an update that only renames the account still tests real keys.
				validateViaCallerIdentityRequest(accountData.getAWSAccessKeyId().trim(), secretKey, accountData.getCloudProviderKey().trim());
				// Success!
			} catch(AwsServiceException ase) {
				throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.invalidCredentials"));
			} catch(SdkException ace) {
				throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.unableToValidate"));
			}
		}

		// save receives secretKeyChanged, and its returned entity is what gets mapped for the
		// reply.
		account = awsAccountPersistenceService.save(account, secretKeyChanged);

		return Response.ok(fromAWSAccount(account)).build();
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response delete(@PathParam("id") String accountId) {
		licenseHelper.ensureValidLicense();
		AWSAccountEntity account = null;
		account = awsAccountPersistenceService.getById(accountId);
		if(null == account) {
			throw new GenericRestException().withResponseStatus(Response.Status.NOT_FOUND);
		}
		// A placeholder account cannot be deleted even when it has no connectors.
		if(IAMRoleForEC2AndECSService.isEC2PlaceholderAccount(account)) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.ec2PlaceholderAccount")).withResponseStatus(Response.Status.FORBIDDEN);
		}
		awsAccountPersistenceService.delete(account);
		return Response.ok().build();
	}

	/**
	 * Builds static credentials from the submitted pair, resolves the provider by its key, and
	 * asks the proxy for the caller identity. Callers rely on this returning without an exception;
	 * failures surface as Amazon exceptions for them to catch.
	 */
	private STSCallerIdentityDTO validateViaCallerIdentityRequest(String accessKey, String secretKey, String cloudProviderKey) {
		final AwsCredentials awsCredentials = AwsBasicCredentials.create(accessKey, secretKey);
		DefaultCloudProvider cloudProvider = DefaultCloudProvider.getByKey(cloudProviderKey);
		STSCallerIdentityDTO stsCallerIdentityDTO = null;
		stsCallerIdentityDTO = tokenClientProxy.getCallerIdentity(awsCredentials, cloudProvider);
		return stsCallerIdentityDTO;
	}

	// True if an account other than the given one already uses this name (case-insensitive)
	private boolean accountWithNameExists(String name, String accountId) {
		// findByExactNameCI does the case-insensitive match. With a blank accountId any match
		// counts; otherwise a match counts only if its id differs. For example, if account "7"
		// keeps its name, only "7" is found and the result is false.
		AWSAccountEntity[] matches = awsAccountPersistenceService.findByExactNameCI(name);
		if(0 < matches.length) {
			if(StringUtils.isBlank(accountId)) {
				return true;
			}
			for(AWSAccountEntity match : matches) {
				if(!match.getId().equals(accountId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both prefix checks ignore case. ASIA is tested first so it gets its own temporary-key
	 * message; anything else not starting with AKIA, an empty id included, gets the generic
	 * message.
	 */
	private void validateAccessKeyId(String accessKeyId) {
		if(StringUtils.startsWithIgnoreCase(accessKeyId, "ASIA")) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.invalidAccessKeyIdTemporary"));
		}
		if(!StringUtils.startsWithIgnoreCase(accessKeyId, "AKIA")) {
			throw new GenericRestException(i18n.getText("ifaws.accountCRUD.errorMessage.invalidAccessKeyIdGeneric"));
		}
	}

	/**
	 * Sets only the primary id, and the secret is always the placeholder. isDeletable needs both
	 * no connectors and a non-placeholder account: a regular account with 0 connectors gives true,
	 * while 1 connector or the placeholder account gives false.
	 */
	public static AWSAccountDTO2 fromAWSAccount(AWSAccountEntity awsAccount) {
		AWSAccountDTO2 awsAccountData = new AWSAccountDTO2();
		awsAccountData.setId(awsAccount.getId());
		awsAccountData.setName(awsAccount.getName());
		awsAccountData.setAWSAccessKeyId(awsAccount.getAWSAccessKeyId());
		awsAccountData.setAWSSecretKey("Secret key intentionally retained");
		awsAccountData.setCloudProviderKey(awsAccount.getCloudProviderKey());
		final boolean hasConnectors           = 1 <= awsAccount.getAWSConnectors().length;
		final boolean isEC2PlaceholderAccount = IAMRoleForEC2AndECSService.isEC2PlaceholderAccount(awsAccount);
		awsAccountData.setIsDeletable(!hasConnectors && !isEC2PlaceholderAccount);
		return awsAccountData;
	}

}
