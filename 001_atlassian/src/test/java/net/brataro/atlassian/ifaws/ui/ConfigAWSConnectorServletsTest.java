package net.brataro.atlassian.ifaws.ui;

import static net.brataro.atlassian.ifaws.IfawsTestHost.http;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static net.brataro.atlassian.ifaws.IfawsTestHost.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.brataro.atlassian.dry.GroupAccessor;
import net.brataro.atlassian.ifaws.AWSConnectorValidationResult;
import net.brataro.atlassian.ifaws.AWSConnectorValidator;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connector overview, edit and delete pages, and the validation the edit page rests on. */
public class ConfigAWSConnectorServletsTest {

    private static final String PAGES = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
    private static final String FORM = "application/x-www-form-urlencoded";

    private static String account;

    @BeforeClass
    public static void account() throws Exception {
        AWSAccountPersistenceService accounts = plugin().bean(AWSAccountPersistenceService.class);
        Map<String, Object> properties = accounts.createEmptyPropertyMap();
        properties.remove("ID");
        properties.remove("V1_ID");
        properties.putAll(Map.of("NAME", "production", "AWS_ACCESS_KEY_ID", "AKIAPRODUCTION000001", "AWS_SECRET_KEY", "production-secret", "CLOUD_PROVIDER_KEY", "aws"));
        account = accounts.create(properties).getId();
    }

    /** The edit page's form fields, as its HTML form posts them. */
    private static Map<String, String> form(String name, String type, String... more) throws Exception {
        Map<String, String> form = new HashMap<>(Map.of("name", name, "type", type, "awsAccountId", account, "roleArn", "",
                "externalId", "", "iamPolicy", "", "durationSecondsMax", ""));
        for (int i = 0; i < more.length; i += 2) {
            form.put(more[i], more[i + 1]);
        }
        return form;
    }

    /** The hash code the edit page gives a group in its form. */
    private static String group(String name) throws Exception {
        return plugin().bean(GroupAccessor.class).getGroupsMapKeyedByName().get(name);
    }

    /**
     * ConfigAWSConnectorEditServlet.doPost's own steps after its licence check: the property map from the form, the
     * validation, then create (id "add") or update. Returns the stored connector, or the field errors the page shows.
     */
    private static Object postBehindLicence(String id, Map<String, String> form) throws Exception {
        ConfigAWSConnectorEditServlet servlet = plugin().bean(ConfigAWSConnectorEditServlet.class);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> form.get(args[0]));
        @SuppressWarnings("unchecked")
        Map<String, Object> properties = (Map<String, Object>) step(servlet, "createPropertyMapFromRequest", id, request);
        AWSConnectorValidationResult result = plugin().bean(AWSConnectorValidator.class)
                .validateValueMapRemovingNonApplicableEntries(properties, "add".equals(id), form.containsKey("allowEmptyIamPolicy"));
        if (result.hasErrors()) {
            return result.getAllErrors();
        }
        return "add".equals(id) ? step(servlet, "createNewAWSConnector", properties)
                : step(servlet, "updateExistingAWSConnector", properties, plugin().bean(AWSConnectorPersistenceService.class).getById(id));
    }

    @Test
    public void overviewListsAndSearchesConnectors() throws Exception {
        AWSConnectorEntity role = (AWSConnectorEntity) postBehindLicence("add", form("deploy role", "ASSUME_ROLE",
                "roleArn", "arn:aws:iam::123456789012:role/deploy", "systemScope", "SYSTEM"));
        AWSConnectorEntity session = (AWSConnectorEntity) postBehindLicence("add", form("session of production", "SESSION_TOKEN"));

        String page = http("GET", PAGES, "admin", null, null).body();
        assertTrue(page, page.contains("Identity Federation for AWS has no license for Bamboo."));
        assertTrue(page.contains("<td>deploy role</td>") && page.contains("<td>session of production</td>"));
        assertTrue(page.contains("/bamboo/plugins/servlet/identity-federation-for-aws/aws-console-login/" + role.getId()
                + "?destination=https%3A%2F%2Fconsole.aws.amazon.com%2Fcloudtrail%2Fhome%3F%23%2Fevents%3FAccessKeyId%3DAKIAPRODUCTION000001"));
        assertTrue(page.contains("href=\"https://console.aws.amazon.com/cloudtrail/home?#/events?AccessKeyId=AKIAPRODUCTION000001\""));
        assertFalse(page.contains("/" + session.getId() + "/delete"));

        String found = http("POST", PAGES, "admin", FORM, "searchTerm=SESSION").body();
        assertTrue(found.contains("<td>session of production</td>") && !found.contains("<td>deploy role</td>"));
        assertEquals(302, http("GET", PAGES, "user", null, null).statusCode());
    }

    @Test
    public void editPageCreatesAndUpdatesConnector() throws Exception {
        Map<String, String> fields = form(" federated ", "FEDERATION_TOKEN", "policyArns", "arn:aws:iam::aws:policy/ReadOnlyAccess",
                "durationSecondsMax", "3600", "groups", group("developers"), "roleArn", "arn:aws:iam::123456789012:role/unused");
        assertEquals(409, http("POST", PAGES + "/add", "admin", FORM, "name=federated&type=FEDERATION_TOKEN&awsAccountId=" + account
                + "&roleArn=&externalId=&iamPolicy=&durationSecondsMax=").statusCode());

        AWSConnectorEntity created = (AWSConnectorEntity) postBehindLicence("add", fields);
        assertEquals("federated", created.getName());
        assertEquals("[{\"arn\":\"arn:aws:iam::aws:policy/ReadOnlyAccess\"}]", created.getIAMPolicyArns());
        assertEquals(Integer.valueOf(3600), created.getDurationSecondsMax());
        assertEquals("", created.getRoleArn());
        assertEquals("developers", String.join(",", created.getGroupNames()));

        String page = http("GET", PAGES + "/" + created.getId(), "admin", null, null).body();
        assertTrue(page, page.contains("<title> Edit AWS connector</title>") && page.contains("value=\"federated\""));
        assertTrue(page.contains("<option value=\"FEDERATION_TOKEN\" selected>") && page.contains("value=\"arn:aws:iam::aws:policy/ReadOnlyAccess\""));
        assertTrue(page.contains("<input type=\"hidden\" name=\"groups\" id=\"groups\" value=\"" + group("developers") + "\">"));

        fields.putAll(Map.of("name", "federated readers", "systemScope", "SYSTEM", "groups", group("bamboo-admin") + "," + group("developers")));
        AWSConnectorEntity updated = (AWSConnectorEntity) postBehindLicence(created.getId(), fields);
        assertEquals("federated readers", updated.getName());
        assertEquals(AWSConnectorScope.SYSTEM, updated.getScope());
        assertEquals(2, updated.getGroups().length);

        assertEquals(Map.of("name", "Enter a name.", "iamPolicy", "The IAM policy is not valid JSON."),
                postBehindLicence("add", form(" ", "ASSUME_ROLE", "roleArn", "arn:aws:iam::123456789012:role/x", "iamPolicy", "{\"Version\":")));
        assertEquals(404, http("GET", PAGES + "/no-such-connector", "admin", null, null).statusCode());
    }

    @Test
    public void validationRulesOfTheEditPage() throws Exception {
        postBehindLicence("add", form("taken", "SESSION_TOKEN"));
        assertEquals(Map.of("name", "An AWS connector with this name already exists."), postBehindLicence("add", form("TAKEN", "SESSION_TOKEN")));
        String needsPolicy = "A federation token needs an IAM policy or policy ARNs, unless an empty policy is allowed.";
        assertEquals(Map.of("iamPolicy", needsPolicy, "policyArns", needsPolicy), postBehindLicence("add", form("no policy", "FEDERATION_TOKEN")));
        assertTrue(postBehindLicence("add", form("no policy", "FEDERATION_TOKEN", "allowEmptyIamPolicy", "true")) instanceof AWSConnectorEntity);
        assertEquals(Map.of("roleArn", "Enter a role ARN.", "durationSecondsMax", "The maximum duration must be at most 43,200 seconds."),
                postBehindLicence("add", form("role", "ASSUME_ROLE", "durationSecondsMax", "43201")));
        assertEquals(Map.of("durationSecondsMax", "The maximum duration must be a whole number of seconds."),
                postBehindLicence("add", form("session", "SESSION_TOKEN", "durationSecondsMax", "1h")));
        Map<?, ?> errors = (Map<?, ?>) postBehindLicence("add", form("china", "FEDERATION_TOKEN", "policyArns", "arn:aws:iam::aws:role/Admin",
                "iamPolicy", "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:*\",\"Resource\":\"arn:aws-cn:s3:::b\"}]}"));
        assertEquals(errors.toString(), "[iamPolicy, policyArns]", errors.keySet().toString());
        assertTrue(errors.get("policyArns").toString().contains("Invalid policy ARN: arn:aws:iam::aws:role/Admin"));
        assertTrue(errors.get("iamPolicy").toString().contains("arn:aws-cn:"));
        assertEquals(Set.of("type", "awsAccountId"), ((Map<?, ?>) postBehindLicence("add", form("provided", "PROVIDED"))).keySet());
    }

    @Test
    public void deletePageConfirmsAndDeletesConnector() throws Exception {
        AWSConnectorEntity connector = (AWSConnectorEntity) postBehindLicence("add", form("to delete", "SESSION_TOKEN", "groups", group("developers")));
        String path = PAGES + "/" + connector.getId() + "/delete";
        String page = http("GET", path, "admin", null, null).body();
        assertTrue(page, page.contains("<h1>Delete AWS connector to delete</h1>") && page.contains("<button type=\"submit\" disabled>Delete</button>"));
        assertEquals(409, http("POST", path, "admin", FORM, "id=" + connector.getId()).statusCode());
        assertEquals(404, http("GET", PAGES + "/unknown/delete", "admin", null, null).statusCode());

        AWSConnectorPersistenceService connectors = plugin().bean(AWSConnectorPersistenceService.class);
        connectors.delete(connectors.getById(connector.getId()));
        assertEquals(null, connectors.getById(connector.getId()));
        assertFalse(http("GET", PAGES, "admin", null, null).body().contains("<td>to delete</td>"));
    }
}
