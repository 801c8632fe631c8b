package net.brataro.atlassian.ifaws.rest;

import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static net.brataro.atlassian.ifaws.IfawsTestHost.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.http.HttpResponse;
import java.util.Map;

import net.brataro.atlassian.ifaws.AWSSecurityTokenClientProxy;
import net.brataro.atlassian.ifaws.EncryptionHandler;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSAccountDTO;
import net.brataro.atlassian.ifaws.api.AWSAccountDTO2;
import net.brataro.atlassian.ifaws.api.STSCallerIdentityDTO;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;

import org.junit.Test;

/** AWS accounts over REST v1 and v2, their secret stored encrypted, checked and described by STS. */
public class AWSAccountResourceTest {

    private static final String REST = "/rest/identity-federation-for-aws/";
    private static final String JSON = "application/json";

    /** The property map the resources' POST builds from the account's JSON, stored as they store it. */
    private static AWSAccountEntity create(String name, String accessKeyId, String secretKey) throws Exception {
        AWSAccountPersistenceService accounts = plugin().bean(AWSAccountPersistenceService.class);
        Map<String, Object> properties = accounts.createEmptyPropertyMap();
        properties.remove("ID");
        properties.remove("V1_ID");
        properties.putAll(Map.of("NAME", name, "AWS_ACCESS_KEY_ID", accessKeyId, "AWS_SECRET_KEY", secretKey, "CLOUD_PROVIDER_KEY", "aws"));
        return accounts.create(properties);
    }

    private static String refusal(HttpResponse<String> response) {
        return response.statusCode() + " " + response.body();
    }

    @Test
    public void v1AccountsKeepTheirSecretEncrypted() throws Exception {
        String body = "{\"name\":\"legacy\",\"awsAccessKeyId\":\"AKIALEGACY0000000001\",\"awsSecretKey\":\"legacy-secret\",\"cloudProviderKey\":\"aws\"}";
        assertTrue(refusal(http("POST", REST + "1.0/accounts", "admin", JSON, body)).startsWith("503 {\"status\":\"SERVICE_UNAVAILABLE\",\"errorCode\":\"LicenseException\""));
        assertEquals(403, http("GET", REST + "1.0/accounts", "user", null, null).statusCode());

        AWSAccountPersistenceService accounts = plugin().bean(AWSAccountPersistenceService.class);
        AWSAccountEntity account = accounts.getByV1Id(create("legacy", "AKIALEGACY0000000001", "legacy-secret").getV1Id());
        String stored = account.getAWSAccountEntity().getAWSSecretKey();
        assertFalse(stored.contains("legacy-secret"));
        assertEquals("legacy-secret", plugin().bean(EncryptionHandler.class).decryptToString(stored));
        AWSAccountDTO dto = net.brataro.atlassian.ifaws.rest.v1.AWSAccountResource.fromAWSAccount(account);
        assertEquals(account.getId(), dto.getId2());
        assertEquals("Secret key intentionally retained", dto.getAWSSecretKey());
        assertTrue(dto.getId() > 0 && dto.getIsDeletable());

        account.setName("legacy renamed");
        account = accounts.save(account, false);
        assertEquals("legacy-secret", account.getAWSCredentials().secretAccessKey());
        account.setAWSSecretKey("rotated-secret");
        assertEquals("rotated-secret", accounts.save(account, true).getAWSCredentials().secretAccessKey());
        accounts.delete(account);
        assertNull(accounts.getByV1Id(dto.getId()));
    }

    @Test
    public void v2AccountsAreCheckedWithStsUnlessSkipped() throws Exception {
        String body = "{\"name\":\"checked\",\"awsAccessKeyId\":\"AKIACHECKED000000001\",\"awsSecretKey\":\"checked-secret\",\"cloudProviderKey\":\"aws\"}";
        assertTrue(refusal(http("POST", REST + "2.0/accounts", "admin", JSON, body)).contains("\"errorMessages\":[\"The plugin has no license.\"]"));

        Object resource = plugin().create(net.brataro.atlassian.ifaws.rest.v2.AWSAccountResource.class);
        step(resource, "validateAccessKeyId", "AKIACHECKED000000001");
        STSCallerIdentityDTO identity = (STSCallerIdentityDTO) step(resource, "validateViaCallerIdentityRequest", "AKIACHECKED000000001", "checked-secret", "aws");
        assertEquals("arn:aws:iam::" + identity.getAccount() + ":user/AKIACHECKED000000001", identity.getArn());
        AWSAccountEntity account = create("checked", "AKIACHECKED000000001", "checked-secret");
        AWSAccountDTO2 dto = net.brataro.atlassian.ifaws.rest.v2.AWSAccountResource.fromAWSAccount(account);
        assertEquals(account.getId(), dto.getId());
        assertEquals("Secret key intentionally retained", dto.getAWSSecretKey());

        assertEquals(true, step(resource, "accountWithNameExists", "CHECKED", null));
        assertEquals(false, step(resource, "accountWithNameExists", "CHECKED", account.getId()));
        assertEquals("The access key id belongs to temporary credentials (ASIA). Use long-term credentials of an IAM user.",
                refusedStep(resource, "validateAccessKeyId", "ASIACHECKED000000001"));
        assertEquals("The access key id is not valid. It must start with AKIA.", refusedStep(resource, "validateAccessKeyId", "checked"));
    }

    @Test
    public void callerIdentityOfAStoredAccount() throws Exception {
        AWSAccountEntity account = create("described", "AKIADESCRIBED0000001", "described-secret");
        assertEquals(503, http("GET", REST + "2.2/accounts/" + account.getId() + "/caller-identity", "admin", null, null).statusCode());

        STSCallerIdentityDTO identity = plugin().bean(AWSSecurityTokenClientProxy.class).getCallerIdentity(account.getAWSCredentials(), account.getCloudProvider());
        assertTrue(identity.getArn(), identity.getArn().matches("arn:aws:iam::\\d{12}:user/AKIADESCRIBED0000001"));
        assertEquals(identity.getArn().split(":")[4], identity.getAccount());
    }

    private static String refusedStep(Object target, String name, Object... args) throws Exception {
        try {
            step(target, name, args);
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause().getMessage();
        }
    }
}
