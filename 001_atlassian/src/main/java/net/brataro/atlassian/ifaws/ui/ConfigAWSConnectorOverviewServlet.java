/*
 * Renders the admin page that lists AWS connectors matching a search term, and only after an
 * active web-sudo session is confirmed. GET (always an empty term) and POST (the submitted term)
 * both funnel into searchAndRender. That method checks the license, runs one fuzzy search capped
 * by DEFAULT_PAGE_LIMIT, and derives two maps from the result, each keyed by connector id: audit
 * links into CloudTrail event history, and Base64-encoded JSON for a credentials dialog. A failed
 * license check does not block the page; it makes the view read-only and adds a warning.
 */
package net.brataro.atlassian.ifaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.api.TemporaryCredentialsDataStateDTO;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the AWS Connector overview page available within the
 * administration console. Handles GET and POST requests. Accesses
 * AWSConnectorPersistenceService directly to retrieve the AWS Connector entities.
 */
public class ConfigAWSConnectorOverviewServlet extends HttpServlet {
	private final static Logger log = LoggerFactory.getLogger(ConfigAWSConnectorOverviewServlet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the limit to every fuzzy search this servlet runs.
	 */
	private final static int DEFAULT_PAGE_LIMIT = 1000;
    private final WebSudoManager webSudoManager;
    private final LicenseHelper licenseHelper;
    private final TemplateRenderer renderer;
    private final I18nResolver i18n;
    private final AWSConnectorPersistenceService awsConnectorPersistenceService;
    private final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator;
    private final PluginConfiguration pluginConfiguration;
    /**
     * One mapper is built in the constructor and shared by all requests; Jackson allows concurrent
     * writes once a mapper is configured.
     */
    private final ObjectMapper objectMapper;
    
	public ConfigAWSConnectorOverviewServlet(WebSudoManager webSudoManager, LicenseHelper licenseHelper,
			TemplateRenderer renderer, I18nResolver i18n, 
			AWSConnectorPersistenceService awsConnectorPersistenceService, PluginConfiguration pluginConfiguration,
			AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator) {
		this.webSudoManager = webSudoManager;
		this.licenseHelper = licenseHelper;
		this.renderer = renderer;
		this.i18n = i18n;
		this.awsConnectorPersistenceService = awsConnectorPersistenceService;
		this.pluginConfiguration = pluginConfiguration;
		this.awsConsoleLoginUrlCreator = awsConsoleLoginUrlCreator;
		this.objectMapper = new ObjectMapper();
	}

	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // Throws WebSudoSessionException when the request has no web-sudo session, so the
            // catch below starts web-sudo authentication instead of rendering anything.
            webSudoManager.willExecuteWebSudoRequest(request);
            // A GET never carries a filter, so the search always receives the empty string here.
            String searchTerm = "";
            searchAndRender(searchTerm, request, response);
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // requires an active web-sudo session
            webSudoManager.willExecuteWebSudoRequest(request);
            // A missing parameter yields null, which is passed unchanged to the search and to the
            // template context.
            String searchTerm = request.getParameter("searchTerm");
            searchAndRender(searchTerm, request, response);
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

	private void searchAndRender(String searchTerm, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		List<AUIMessage> messages = new ArrayList<>();
		// The page still renders when the license is invalid; this flag lets the template turn off
		// changes instead.
		Boolean readOnly = false;
        try {
            licenseHelper.ensureValidLicense();
        } catch (LicenseException le) {
            readOnly = true;
            messages.add(licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING, true));
        }
        // The result is fetched once and backs the connector list, the audit links and the dialog
        // data, so all three describe the same connectors.
        Iterable<AWSConnectorEntity> foundConnectors = findConnectors(searchTerm);
		// populate template context
		Map<String, Object> context = new HashMap<>();
		context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
		context.put("urlModeRelative", UrlMode.RELATIVE);
		context.put("searchTerm", searchTerm);
		context.put("awsConnectorList", foundConnectors);
		context.put("auditLinks", createAuditLinks(foundConnectors));
		context.put("credentialsDialogData", createCredentialsDialogData(foundConnectors));
		// For context path "/ctx" this gives "/ctx/plugins/servlet/identity-federation-for-aws",
		// and the overview path becomes that plus "/configuration/aws-connector".
		String pluginServletPathWithContext = request.getContextPath() + "/plugins/servlet/identity-federation-for-aws";
        context.put("pathToOverviewServlet", pluginServletPathWithContext + "/configuration/aws-connector");
        context.put("pathToEditServlet", pluginServletPathWithContext + "/configuration/aws-connector/");
        context.put("pathToFeatureServlet", pluginServletPathWithContext + "/configuration");
		context.put("messages", messages);
		context.put("readOnly", readOnly);
		context.put("pluginKey", PluginInfo.PLUGIN_KEY);
		context.put("showPartitionInfo", showPartitionInfo());
		// render response
		response.setContentType("text/html;charset=utf-8");
        renderer.render("net/brataro/atlassian/ifaws/templates/configAWSConnectorOverview.vm", context,
                response.getWriter());
	}

	/**
	 * Partition details are shown when at least one of the GovCloud or China partition flags is
	 * on.
	 */
	private boolean showPartitionInfo() {
		return pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD) ||
				pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION);
	}

	private Iterable<AWSConnectorEntity> findConnectors(String searchTerm) {
		// The persistence service returns an array; Arrays.asList wraps it as a fixed-size list
		// that can be iterated several times.
		return Arrays.asList(awsConnectorPersistenceService.findByFuzzySearch(searchTerm, DEFAULT_PAGE_LIMIT));
	}

	/**
	 * Creates the map of links used by the aws-connector-overview.
	 * Uses either the plain CloudTrail link or an AWS console SSO URL. 
	 * @param foundConnectors
	 * @return a Map of connector.ID - URL 
	 */
	private Map<String, String> createAuditLinks(Iterable<AWSConnectorEntity> foundConnectors) {
		Map<String, String> auditLinks = new HashMap<>();
		for (AWSConnectorEntity awsConnector : foundConnectors) {
			String auditTargetLink = createAuditTargetLink(awsConnector);
			String auditLink = auditTargetLink;
			// session token connectors do not use Management Console SSO.
			if (!AWSConnectorType.SESSION_TOKEN.name().equals(awsConnector.getType())) {
				auditLink = awsConsoleLoginUrlCreator.createConsoleLoginUrl(awsConnector.getId(), auditTargetLink);
			}
			auditLinks.put(awsConnector.getId(), auditLink);
		}
		return auditLinks;
	}

	// CloudTrail event history filtered by the account's access key id
	private String createAuditTargetLink(AWSConnectorEntity awsConnector) {
		// There is no separator between the two placeholders, so the console URL must end in "/".
		// For URL "X/" and key id "K1" the result is "X/cloudtrail/home?#/events?AccessKeyId=K1".
		// The key id is inserted without URL encoding.
		String targetLinkTemplate = "%scloudtrail/home?#/events?AccessKeyId=%s";
		String managementConsoleUrl = awsConnector.getCloudProvider().getManagementConsoleURL();
		String accessKeyId = awsConnector.getAWSAccount().getAWSAccessKeyId();
		return String.format(targetLinkTemplate, managementConsoleUrl, accessKeyId);
	}

	/**
	 * For the credentials dialog!
	 * @param foundConnectors
	 * @return map of: ID, Base64 encoded JSON representation of dto object
	 */
	private Map<String,String> createCredentialsDialogData(Iterable<AWSConnectorEntity> foundConnectors) {
		Map<String,String> dialogDataStates = new HashMap<>();
		for (AWSConnectorEntity awsConnector : foundConnectors) {
			// A connector whose DTO fails to serialize still gets an entry, with an empty string,
			// so a lookup by its id in the template still finds a key.
			String dialogDataState = "";
			try {
				dialogDataState = createCredentialsDialogData(awsConnector);
			} catch (JsonProcessingException e) {
				// This calls the servlet's inherited log method, which writes to the container
				// log, not to the SLF4J logger field.
				log("Failed to create dialogDataState entry", e);
			}
			dialogDataStates.put(awsConnector.getId(), dialogDataState);
		}
		return dialogDataStates;
	}

	private String createCredentialsDialogData(AWSConnectorEntity awsConnector) throws JsonProcessingException {
		TemporaryCredentialsDataStateDTO dto = new TemporaryCredentialsDataStateDTO();
		dto.setId(awsConnector.getId());
		dto.setName(awsConnector.getName());

		// Connectors without a scope are shown with the fixed label "Default".
		String scopeDisplayName = "Default";
		if (null != awsConnector.getScope()) {
			scopeDisplayName = awsConnector.getScope().getDisplayName();
		}
		dto.setScope(scopeDisplayName);

		// The key is built from the raw type string; type "SESSION_TOKEN" looks up
		// "ifaws.AWSConnectorType.displayName.SESSION_TOKEN".
		String typeDisplayName = i18n.getText("ifaws.AWSConnectorType.displayName." + awsConnector.getType());
		dto.setType(typeDisplayName);

		// With no maximum stored on the connector, the type's default is used. If the stored type
		// string has no matching enum value, the error is logged and 0 is used.
		Integer durationSecondsMax = awsConnector.getDurationSecondsMax();
		if (null == durationSecondsMax) {
			try {
				durationSecondsMax = awsConnector.getTypeAsEnum().getDurationSecondsDefault();
			} catch (IllegalArgumentException e) {
				log.error("Could not evaluate connector type entry as enum value: " + awsConnector.getType());
				durationSecondsMax = 0;
			}
		}
		dto.setDurationSecondsMax(durationSecondsMax);

		dto.setAwsAccountId("not implemented");
		dto.setCredentialsProvider(awsConnector.getAWSAccount().getName());
		// The JSON is encoded as UTF-8 and then as Base64, whose output is pure ASCII, so reading
		// it back as UTF-8 changes nothing. For example, JSON "{}" becomes "e30=".
		String serialized = objectMapper.writeValueAsString(dto);
		byte[] encodedBytes = Base64.getEncoder().encode(serialized.getBytes(StandardCharsets.UTF_8));
		return new String(encodedBytes, StandardCharsets.UTF_8);
	}
}
