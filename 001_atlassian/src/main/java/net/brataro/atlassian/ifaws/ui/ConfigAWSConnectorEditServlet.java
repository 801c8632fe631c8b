/*
 * Renders and processes the admin form for creating or editing one AWS connector, addressed as
 * "/add" or "/<id>" in the servlet path info. doGet builds a property map from the stored entity,
 * or from an empty map with a default type for a new connector. doPost builds the map from request
 * parameters, validates it, then creates or updates the entity and either redirects to the
 * overview or renders the form again. Both handlers require a web sudo session and check the
 * license. Both then fill the same template context through shared helpers that turn the property
 * map into select options, checkbox states and CSV strings for the page.
 */
package net.brataro.atlassian.ifaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.ActiveObjectsException;
import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.dry.AUIMessage.Type;
import net.brataro.atlassian.dry.GroupAccessor;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.ifaws.AWSConnectorValidationResult;
import net.brataro.atlassian.ifaws.AWSConnectorValidator;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.IAMPolicyValidator;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.ao.AWSAccountPersistenceService;
import net.brataro.atlassian.ifaws.ao.AWSConnectorPersistenceService;
import net.brataro.atlassian.ifaws.ao.DefaultCloudProvider;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;
import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.api.LicenseException;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.model.ExternalCredentialsProviderType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sts.model.PolicyDescriptorType;

/**
 * Holds only final collaborators set in the constructor, so no per-request state is shared between
 * concurrent requests.
 */
public class ConfigAWSConnectorEditServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(ConfigAWSConnectorEditServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Path segment that selects create mode; it is compared case-insensitively, so "/ADD" also
	 * opens the blank form.
	 */
	private static final String ID_PARAM_ADD = "add";

	/**
	 * Fallback used by setDefaultValues when a new connector's empty map holds no valid TYPE name.
	 */
	private static final AWSConnectorType DEFAULT_TYPE = AWSConnectorType.ASSUME_ROLE;

	private final WebSudoManager webSudoManager;

	private final LicenseHelper licenseHelper;

	private final TemplateRenderer renderer;

	private final I18nResolver i18n;

	private final AWSConnectorPersistenceService awsConnectorPersistenceService;

	private final AWSAccountPersistenceService awsAccountPersistenceService;

	private final PluginConfiguration pluginConfiguration;

	private final GroupAccessor groupAccessor;

	private final AWSConnectorValidator awsConnectorValidator;

	private final ExternalCredentialsProviderService externalCredentialsProviderService;

	public ConfigAWSConnectorEditServlet(final WebSudoManager webSudoManager, final LicenseHelper licenseHelper, final TemplateRenderer renderer, final I18nResolver i18n,
			final AWSConnectorPersistenceService awsConnectorPersistenceService, final AWSAccountPersistenceService awsAccountPersistenceService,
			final PluginConfiguration pluginConfiguration,
			final GroupAccessor groupAccessor, final AWSConnectorValidator awsConnectorValidator, final ExternalCredentialsProviderService externalCredentialsProviderService) {
		this.webSudoManager = webSudoManager;
		this.licenseHelper = licenseHelper;
		this.renderer = renderer;
		this.i18n = i18n;
		this.awsConnectorPersistenceService = awsConnectorPersistenceService;
		this.awsAccountPersistenceService = awsAccountPersistenceService;
		this.pluginConfiguration = pluginConfiguration;
		this.groupAccessor = groupAccessor;
		this.awsConnectorValidator = awsConnectorValidator;
		this.externalCredentialsProviderService = externalCredentialsProviderService;
	}

	/**
	 * Shows the form for a new or existing connector; a missing id, an unknown id or a non-numeric
	 * id ends in 404 before anything is rendered.
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		try {
			// Must come first: without an elevated session this throws WebSudoSessionException,
			// which the outer catch turns into enforceWebSudoProtection, so nothing is read or
			// rendered.
			webSudoManager.willExecuteWebSudoRequest(request);
			final String idParam = extractIdParam(request);
			// extractIdParam returns null unless the path info has exactly one segment.
			if (null == idParam) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			AWSConnectorEntity awsConnector = null;
			Map<String, Object> awsConnectorProperties = null;
			final List<AUIMessage> messages = new ArrayList<>();
			final Map<String, String> errors = new HashMap<>();
			final Boolean isAddNew = idParam.equalsIgnoreCase(ID_PARAM_ADD);
			Boolean readOnly = false;
			// An invalid license does not block viewing; the form is marked read-only and the
			// license problem is shown as a warning.
			try {
				licenseHelper.ensureValidLicense();
			} catch (final LicenseException le) {
				readOnly = true;
				messages.add(licenseHelper.createAUIErrorMessage(le, Type.WARNING, true));
			}
			if (isAddNew) {
				awsConnectorProperties = awsConnectorPersistenceService.createEmptyPropertyMap();
			} else {
				awsConnector = getAWSConnector(idParam);
				if (null == awsConnector) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				awsConnectorProperties = awsConnectorPersistenceService.toPropertyMap(awsConnector);
			}

			final Map<String, Object> context = new HashMap<>();
			// Only a new connector gets a default type; an existing one keeps its stored TYPE.
			if (isAddNew) {
				setDefaultValues(awsConnectorProperties);
			}
			context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
			context.put("urlModeRelative", UrlMode.RELATIVE);
			context.put("awsConnector", awsConnectorProperties);
			context.put("awsConnectorTypeOptions", getAWSConnectorTypeOptions());
			final String awsConnectorTypeSelected = getAWSConnectorTypeSelected(awsConnectorProperties);
			context.put("awsConnectorTypeSelected", awsConnectorTypeSelected);
			// Pre-checked only for an existing FEDERATION_TOKEN connector whose stored inline
			// policy and policy ARN list are both blank; a new connector always starts unchecked.
			context.put("allowEmptyIamPolicyChecked",
					(!isAddNew && awsConnectorTypeSelected.equals(AWSConnectorType.FEDERATION_TOKEN.name())
							&& StringUtils.isBlank((String) awsConnectorProperties.get("IAM_POLICY"))
							&& StringUtils.isBlank((String) awsConnectorProperties.get("IAM_POLICY_ARNS"))));
			context.put("systemScopeValue", getAWSConnectorSystemScopeValue());
			context.put("systemScopeChecked", getAWSConnectorSystemScopeChecked(awsConnectorProperties));
			context.put("awsAccountOptions", getAWSAccountOptions(awsConnectorProperties));
			// A new connector has no entity, so no account is preselected.
			context.put("selectedAccountId", (null != awsConnector ? awsConnector.getAWSAccount().getId() : null));
			context.put("selectedGroupsMapKeyedByName", getSelectedGroupsMapKeyedByName(awsConnectorProperties));
			context.put("selectedGroupsHashCodeCsv", getSelectedGroupsAsHashCodeCsv(awsConnectorProperties));
			final Map<String, Boolean> groupOptions = getGroupOptions(awsConnectorProperties);
			context.put("groupOptions", groupOptions);
			context.put("groupCount", groupOptions.size());
			// Parsing the stored ARN JSON may add an error message to messages; it runs before
			// rendering, so the message still reaches the page through the list placed below.
			final String[] selectedPolicyArns = getSelectedPolicyArnsArray(awsConnectorProperties, messages);
			context.put("selectedPolicyArns", Arrays.asList(selectedPolicyArns));
			context.put("selectedPolicyArnsCsv", StringUtils.join(selectedPolicyArns, ","));
			context.put("messages", messages);
			context.put("errors", errors);
			context.put("isAddNew", isAddNew);
			context.put("readOnly", readOnly);
			context.put("enableGovCloud", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD));
			context.put("enableChinaPartition", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION));
			context.put("cloudProviderOptions", getCloudProviderOptions(awsConnectorProperties));
			context.put("pluginKey", PluginInfo.PLUGIN_KEY);

			// Ids of the placeholder accounts for the two external credential sources, exposed so
			// the template can tell them apart from real accounts.
			context.put("iamRoleForEC2PlaceholderAccountId",
					externalCredentialsProviderService.getPlaceholderAccountId(ExternalCredentialsProviderType.IAMRoleForEC2AndECS));
			context.put("webIdentityTokenPlaceholderAccountId",
					externalCredentialsProviderService.getPlaceholderAccountId(ExternalCredentialsProviderType.WebIdentityToken));

			response.setContentType("text/html;charset=utf-8");
			renderer.render("net/brataro/atlassian/ifaws/templates/configAWSConnectorEdit.vm", context, response.getWriter());
		} catch (final WebSudoSessionException wes) {
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	/**
	 * Saves the submitted form; on success it redirects to the overview, or for "submit and add"
	 * renders the form again with a success message. Validation and database errors re-render the
	 * form with the submitted values.
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		try {
			webSudoManager.willExecuteWebSudoRequest(request);
			final String idParam = extractIdParam(request);
			if (null == idParam) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			AWSConnectorEntity awsConnector = null;
			Map<String, Object> awsConnectorProperties = null;
			// The map is built before the license check, so it always holds the submitted values
			// as strings, with SCOPE as an enum or null and GROUPS as names.
			awsConnectorProperties = createPropertyMapFromRequest(idParam, request);
			final List<AUIMessage> messages = new ArrayList<>();
			final Boolean isAddNew = idParam.equalsIgnoreCase(ID_PARAM_ADD);
			Boolean readOnly = false;
			// The "submit and add" button is the only one that sends submitAndAdd; its absence
			// means save and leave the form.
			final Boolean shouldRedirectToOverview = (null == request.getParameter("submitAndAdd"));
			try {
				licenseHelper.ensureValidLicense();
			} catch (final LicenseException le) {
				readOnly = true;
				response.sendError(HttpServletResponse.SC_CONFLICT);
				return;
			}
			// Any non-blank value counts as checked; the same flag is echoed back to the form
			// further down.
			final boolean allowEmptyIamPolicy = StringUtils.isNotBlank(request.getParameter("allowEmptyIamPolicy"));
			// The validator gets the same map that is later saved and rendered, so whatever it
			// changes in the map is what gets persisted and shown.
			final AWSConnectorValidationResult validationResult = awsConnectorValidator.validateValueMapRemovingNonApplicableEntries(awsConnectorProperties, isAddNew,
					allowEmptyIamPolicy);
			if (!validationResult.hasErrors()) {
				if (isAddNew) {
					try {
						awsConnector = createNewAWSConnector(awsConnectorProperties);
						if (shouldRedirectToOverview) {
							response.sendRedirect("../aws-connector");
							return;
						}
						// After a create that stays on the form, the inputs are reset to an empty
						// map so the next connector can be entered.
						awsConnectorProperties = awsConnectorPersistenceService.createEmptyPropertyMap();
						final AUIMessage message = new AUIMessage(Type.SUCCESS,
								i18n.getText("ifaws.configAWSConnectorEdit.successMessage.title") + " " + awsConnector.getName());
						messages.add(message);
					} catch (final ActiveObjectsException e) {
						final AUIMessage message = new AUIMessage(Type.ERROR, i18n.getText("ifaws.configAWSConnectorEdit.databaseErrorMessage.title"), e.getMessage());
						messages.add(message);
					}
				} else {
					// Loaded again here because the connector may have been deleted since the form
					// was shown.
					awsConnector = getAWSConnector(idParam);
					if (null == awsConnector) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
					try {
						awsConnector = updateExistingAWSConnector(awsConnectorProperties, awsConnector);
						if (shouldRedirectToOverview) {
							response.sendRedirect("../aws-connector");
							return;
						}
						// Rebuilt from the saved entity, so the form shows the stored values
						// rather than the raw submission.
						awsConnectorProperties = awsConnectorPersistenceService.toPropertyMap(awsConnector);

					} catch (final ActiveObjectsException e) {
						final AUIMessage message = new AUIMessage(Type.ERROR, i18n.getText("ifaws.configAWSConnectorEdit.databaseErrorMessage.title"), e.getMessage());
						messages.add(message);
					}
				}
			} else {
				final AUIMessage message = new AUIMessage(Type.WARNING, i18n.getText("ifaws.configAWSConnectorEdit.validationErrorMessage.title"),
						i18n.getText("ifaws.configAWSConnectorEdit.validationErrorMessage.body"));
				messages.add(message);
			}

			final Map<String, Object> context = new HashMap<>();
			context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
			context.put("urlModeRelative", UrlMode.RELATIVE);
			context.put("awsConnector", awsConnectorProperties);
			context.put("awsConnectorTypeOptions", getAWSConnectorTypeOptions());
			context.put("awsConnectorTypeSelected", getAWSConnectorTypeSelected(awsConnectorProperties));
			context.put("allowEmptyIamPolicyChecked", allowEmptyIamPolicy);
			context.put("systemScopeValue", getAWSConnectorSystemScopeValue());
			context.put("systemScopeChecked", getAWSConnectorSystemScopeChecked(awsConnectorProperties));
			context.put("awsAccountOptions", getAWSAccountOptions(awsConnectorProperties));
			// Taken from the submitted parameter rather than an entity, so the chosen account
			// survives a failed validation.
			context.put("selectedAccountId", awsConnectorProperties.get("AWS_ACCOUNTID"));
			context.put("selectedGroupsMapKeyedByName", getSelectedGroupsMapKeyedByName(awsConnectorProperties));
			context.put("selectedGroupsHashCodeCsv", getSelectedGroupsAsHashCodeCsv(awsConnectorProperties));
			final Map<String, Boolean> groupOptions = getGroupOptions(awsConnectorProperties);
			context.put("groupOptions", groupOptions);
			context.put("groupCount", groupOptions.size());
			final String[] selectedPolicyArns = getSelectedPolicyArnsArray(awsConnectorProperties, messages);
			context.put("selectedPolicyArns", Arrays.asList(selectedPolicyArns));
			context.put("selectedPolicyArnsCsv", StringUtils.join(selectedPolicyArns, ","));
			context.put("messages", messages);
			context.put("errors", validationResult.getAllErrors());
			context.put("isAddNew", isAddNew);
			context.put("readOnly", readOnly);
			context.put("enableGovCloud", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD));
			context.put("enableChinaPartition", pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION));
			context.put("cloudProviderOptions", getCloudProviderOptions(awsConnectorProperties));
			context.put("pluginKey", PluginInfo.PLUGIN_KEY);

			context.put("iamRoleForEC2PlaceholderAccountId",
					externalCredentialsProviderService.getPlaceholderAccountId(ExternalCredentialsProviderType.IAMRoleForEC2AndECS));
			context.put("webIdentityTokenPlaceholderAccountId",
					externalCredentialsProviderService.getPlaceholderAccountId(ExternalCredentialsProviderType.WebIdentityToken));

			response.setContentType("text/html;charset=utf-8");
			renderer.render("net/brataro/atlassian/ifaws/templates/configAWSConnectorEdit.vm", context, response.getWriter());
		} catch (final WebSudoSessionException wes) {
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	/**
	 * Starts from the empty property map, so any key not set here keeps its empty default. ID is
	 * the raw path segment, for example "add" for a new connector.
	 */
	private Map<String, Object> createPropertyMapFromRequest(final String idParam, final HttpServletRequest request) {
		final Map<String, Object> awsConnectorProperties = awsConnectorPersistenceService.createEmptyPropertyMap();
		awsConnectorProperties.put("ID", idParam);
		awsConnectorProperties.put("NAME", request.getParameter("name").trim());
		awsConnectorProperties.put("TYPE", request.getParameter("type"));
		awsConnectorProperties.put("SCOPE", parseScope(request, "systemScope"));
		awsConnectorProperties.put("AWS_ACCOUNTID", request.getParameter("awsAccountId"));
		awsConnectorProperties.put("ROLE_ARN", request.getParameter("roleArn").trim());
		awsConnectorProperties.put("EXTERNAL_ID", request.getParameter("externalId").trim());
		awsConnectorProperties.put("IAM_POLICY", request.getParameter("iamPolicy").trim());
		awsConnectorProperties.put("DURATION_SECONDS_MAX", request.getParameter("durationSecondsMax").trim());

		// The policy ARNs arrive as one CSV string. StringUtils.split drops empty tokens, so
		// "a,,b" gives two descriptors, which are serialized into the stored format. An absent or
		// blank parameter leaves an empty string.
		String serializedPolicyArns = "";
		if (null != request.getParameter("policyArns")) {
			final String policyArnsCsv = request.getParameter("policyArns").trim();
			final String[] policyArnStrings = StringUtils.split(policyArnsCsv, ",");
			if (policyArnStrings.length > 0) {
				final Collection<PolicyDescriptorType> policyArns = new ArrayList<>();
				for (final String arn : policyArnStrings) {
					policyArns.add(PolicyDescriptorType.builder().arn(arn).build());
				}
				serializedPolicyArns = IAMPolicyValidator.serializePolicyArns(policyArns);
			}
		}
		awsConnectorProperties.put("IAM_POLICY_ARNS", serializedPolicyArns);

		// The form posts groups as hash codes, not names; they are mapped back to names, and
		// GROUPS is an empty array when the parameter is absent.
		String[] groups = new String[0];
		if (null != request.getParameter("groups")) {
			final String csvGroupHashcodes = request.getParameter("groups").trim();
			groups = findGroupsByHashCodeCsv(csvGroupHashcodes);
		}
		awsConnectorProperties.put("GROUPS", groups);

		return awsConnectorProperties;
	}

	/**
	 * Looks up each hash code in the group accessor's map and keeps the CSV order. Unknown codes
	 * are logged and skipped, so "h1,h9" with only h1 known yields one name.
	 */
	private String[] findGroupsByHashCodeCsv(final String csvGroupHashcodes) {
		String[] resultGroups = new String[0];
		final String[] groupHashCodes = StringUtils.split(csvGroupHashcodes, ",");
		// StringUtils.split returns null for null input, which this guard covers.
		if (null != groupHashCodes && groupHashCodes.length > 0) {
			final Map<String, String> groupsMapKeyedByHashCode = groupAccessor.getGroupsMapKeyedByHashCode();
			final List<String> groupList = new ArrayList<>(groupHashCodes.length);
			for (final String groupHashCode : groupHashCodes) {
				final String groupName = groupsMapKeyedByHashCode.get(groupHashCode);
				if (null != groupName) {
					groupList.add(groupName);
				} else {
					log.error("Could not find expected group name for hashCode: " + groupHashCode);
				}
			}
			// Passing the zero-length array lets toArray allocate a String array of the right
			// size.
			resultGroups = groupList.toArray(resultGroups);
		}
		return resultGroups;
	}

	/**
	 * Returns null when the parameter is absent or names no constant; valueOf is case-sensitive,
	 * so "system" gives null while "SYSTEM" gives SYSTEM.
	 */
	private AWSConnectorScope parseScope(final HttpServletRequest request, final String parameterName) {
		AWSConnectorScope scope = null;
		final String scopeParam = request.getParameter(parameterName);
		if (null != scopeParam) {
			try {
				scope = AWSConnectorScope.valueOf(scopeParam);
			} catch (final IllegalArgumentException e) {
				// unknown scope name leaves the scope unset
			}
		}
		return scope;
	}

	/**
	 * valueOf throws NullPointerException for a null name and IllegalArgumentException for an
	 * unknown one; both fall back to DEFAULT_TYPE, so TYPE always ends up as a valid constant
	 * name.
	 */
	private void setDefaultValues(final Map<String, Object> awsConnectorProperties) {
		final String typeName = (String) awsConnectorProperties.get("TYPE");
		AWSConnectorType type = null;
		try {
			type = AWSConnectorType.valueOf(typeName);
		} catch (final IllegalArgumentException iae) {
			type = DEFAULT_TYPE;
		} catch (final NullPointerException npe) {
			type = DEFAULT_TYPE;
		}
		awsConnectorProperties.put("TYPE", type.name());
	}

	/**
	 * Copies each field from the map onto the entity, saves it, then applies the groups in a
	 * separate call. The casts rely on the map holding these types by this point, which is why
	 * doPost calls this only after validation passes.
	 */
	private AWSConnectorEntity updateExistingAWSConnector(final Map<String, Object> awsConnectorProperties, AWSConnectorEntity awsConnector) {
		awsConnector.setName((String) awsConnectorProperties.get("NAME"));
		awsConnector.setType((String) awsConnectorProperties.get("TYPE"));
		awsConnector.setScope((AWSConnectorScope) awsConnectorProperties.get("SCOPE"));
		awsConnector.setAWSAccount((AWSAccountEntity) awsConnectorProperties.get("AWS_ACCOUNT"));
		awsConnector.setRoleArn((String) awsConnectorProperties.get("ROLE_ARN"));
		awsConnector.setExternalId((String) awsConnectorProperties.get("EXTERNAL_ID"));
		awsConnector.setIAMPolicy((String) awsConnectorProperties.get("IAM_POLICY"));
		awsConnector.setIAMPolicyArns((String) awsConnectorProperties.get("IAM_POLICY_ARNS"));
		awsConnector.setDurationSecondsMax((Integer) awsConnectorProperties.get("DURATION_SECONDS_MAX"));
		awsConnector = awsConnectorPersistenceService.save(awsConnector);
		awsConnector = saveGroups(awsConnector, (String[]) awsConnectorProperties.get("GROUPS"));
		return awsConnector;
	}

	/**
	 * Works on a copy, so the caller's map keeps its ID and GROUPS. ID (for example "add"), V1_ID,
	 * AWS_ACCOUNT and GROUPS are removed before create, and the groups are applied only once the
	 * entity exists.
	 */
	private AWSConnectorEntity createNewAWSConnector(final Map<String, Object> awsConnectorProperties) {
		final Map<String, Object> clonedConnectorProperties = new HashMap<String, Object>(awsConnectorProperties);
		clonedConnectorProperties.remove("ID");
		clonedConnectorProperties.remove("V1_ID");
		clonedConnectorProperties.remove("AWS_ACCOUNT");
		final Object groups = clonedConnectorProperties.remove("GROUPS");
		AWSConnectorEntity awsConnector = awsConnectorPersistenceService.create(clonedConnectorProperties);
		awsConnector = saveGroups(awsConnector, (String[]) groups);
		return awsConnector;
	}

	private AWSConnectorEntity saveGroups(AWSConnectorEntity awsConnector, final String[] groups) {
		awsConnector = awsConnectorPersistenceService.updateGroups(awsConnector, groups);
		return awsConnector;
	}

	/**
	 * A NumberFormatException from the lookup is treated like a missing connector, so callers
	 * answer 404.
	 */
	private AWSConnectorEntity getAWSConnector(final String idParam) {
		try {
			return awsConnectorPersistenceService.getById(idParam);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/**
	 * String.split drops trailing empty strings. "/add" splits to ["", "add"] and gives "add", and
	 * "/5/" also gives "5". "/5/x" has three parts and "/" has none, so both give null.
	 */
	private String extractIdParam(final HttpServletRequest request) {
		final String pathInfo = request.getPathInfo();
		if (null == pathInfo) {
			return null;
		}
		final String[] pathInfoParts = pathInfo.split("/");
		if (pathInfoParts.length != 2) {
			return null;
		}
		return pathInfoParts[1];
	}

	/**
	 * Maps every available group to whether it is selected, ordered by the locale Collator. If
	 * listing groups throws UnsupportedOperationException, an empty map is returned, so groupCount
	 * becomes 0.
	 */
	private Map<String, Boolean> getGroupOptions(final Map<String, Object> awsConnectorProperties) {
		final Map<String, Boolean> groupOptions = new TreeMap<>(Collator.getInstance());
		final Set<String> selectedGroups = getSelectedGroups(awsConnectorProperties);
		try {

			final Iterable<String> availableGroups = getAvailableGroups();
			for (final String availableGroup : availableGroups) {
				groupOptions.put(availableGroup, selectedGroups.contains(availableGroup));
			}
		} catch (final UnsupportedOperationException e) {
			return new HashMap<>();
		}
		return groupOptions;
	}

	/**
	 * Collator ordering matches the option list; a null map gives an empty set.
	 */
	private SortedSet<String> getSelectedGroups(final Map<String, Object> awsConnectorProperties) {
		final TreeSet<String> selectedGroups = new TreeSet<>(Collator.getInstance());
		if (null != awsConnectorProperties) {
			final String[] groupNames = (String[]) awsConnectorProperties.get("GROUPS");
			Collections.addAll(selectedGroups, groupNames);
		}
		return selectedGroups;
	}

	/**
	 * Maps each selected group name to its hash code, ordered by name. Names that are no longer
	 * among the available groups are left out.
	 */
	private SortedMap<String, String> getSelectedGroupsMapKeyedByName(final Map<String, Object> awsConnectorProperties) {
		final TreeMap<String, String> selectedGroups = new TreeMap<>(Collator.getInstance());
		final Map<String, String> allGroupsMap = getAvailableGroupsMapKeyedByName();
		if (null != awsConnectorProperties) {
			final String[] groupNames = (String[]) awsConnectorProperties.get("GROUPS");
			for (final String groupName : groupNames) {
				final String groupHashCode = allGroupsMap.get(groupName);
				if (null != groupHashCode) {
					selectedGroups.put(groupName, groupHashCode);
				}
			}
		}
		return selectedGroups;
	}

	/**
	 * Produces the hash code CSV that the page posts back as "groups", where
	 * findGroupsByHashCodeCsv turns it into names again.
	 */
	private String getSelectedGroupsAsHashCodeCsv(final Map<String, Object> awsConnectorProperties) {
		final SortedMap<String, String> selectedGroups = getSelectedGroupsMapKeyedByName(awsConnectorProperties);
		return StringUtils.join(selectedGroups.values(), ",");
	}

	/**
	 * Parses the stored ARN JSON and returns the ARNs sorted. A blank value or an empty list gives
	 * an empty array. A parse failure also gives an empty array plus an error message, so the page
	 * still renders.
	 */
	private String[] getSelectedPolicyArnsArray(final Map<String, Object> awsConnectorProperties, final List<AUIMessage> messages) {
		String[] selectedPolicyArns = new String[0];
		final String policyArnsJson = (String) awsConnectorProperties.get("IAM_POLICY_ARNS");
		if (StringUtils.isNotBlank(policyArnsJson)) {
			try {
				final Collection<PolicyDescriptorType> parsedPolicyArns = IAMPolicyValidator.parsePolicyArns(policyArnsJson);
				if (parsedPolicyArns.size() > 0) {
					selectedPolicyArns = parsedPolicyArns.stream().map(ppa -> ppa.arn()).sorted().toArray(String[]::new);
				}
			} catch (final RuntimeException e) {
				final AUIMessage message = new AUIMessage(Type.ERROR, i18n.getText("ifaws.configAWSConnectorEdit.validationError.invalidPolicyArnsJSON"), e.getMessage());
				messages.add(message);
			}
		}
		return selectedPolicyArns;
	}

	private Iterable<String> getAvailableGroups() {
		return groupAccessor.getGroups();
	}

	private Map<String, String> getAvailableGroupsMapKeyedByName() {
		return groupAccessor.getGroupsMapKeyedByName();
	}

	/**
	 * Maps account name to id. Regular accounts are sorted by name in case-sensitive natural
	 * order. Placeholder accounts are appended after them in HashMap order. Accounts sharing a
	 * name collapse to the last one seen, since names are the keys.
	 */
	private Map<String, String> getAWSAccountOptions(final Map<String, Object> awsConnectorProperties) {
		final Map<String, String> awsAccountOptions = new HashMap<>();
		final AWSAccountEntity[] avaliableAccounts = awsAccountPersistenceService.findAll();
		final Map<String, String> placeholderAccountOptions = new HashMap<>();
		for (final AWSAccountEntity awsAccount : avaliableAccounts) {
			if (ExternalCredentialsProviderService.isPlaceholderAccount(awsAccount)) {
				placeholderAccountOptions.put(awsAccount.getName(), awsAccount.getId());
			} else {
				awsAccountOptions.put(awsAccount.getName(), awsAccount.getId());
			}
		}
		final Map<String, String> awsAccountOptionsSorted = awsAccountOptions.entrySet().stream().sorted(Entry.comparingByKey(Comparator.naturalOrder()))
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(), (oldValue, newValue) -> oldValue, LinkedHashMap::new));
		// placeholder accounts are listed after the sorted regular accounts
		if (0 < placeholderAccountOptions.size()) {
			awsAccountOptionsSorted.putAll(placeholderAccountOptions);
		}
		return awsAccountOptionsSorted;
	}

	/**
	 * Lists the types in valuesOrdered order with translated labels. PROVIDED is removed when
	 * neither external credential source is enabled.
	 */
	private Map<String, String> getAWSConnectorTypeOptions() {
		final Map<String, String> awsConnectorTypeOptions = new LinkedHashMap<>();
		for (final AWSConnectorType type : AWSConnectorType.valuesOrdered()) {
			awsConnectorTypeOptions.put(type.name(), i18n.getText("ifaws.AWSConnectorType.displayName." + type.name()));
		}
		if (!externalCredentialsProviderService.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.IAMRoleForEC2AndECS)
				&& !externalCredentialsProviderService.isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType.WebIdentityToken)) {
			awsConnectorTypeOptions.remove(AWSConnectorType.PROVIDED.name());
		}
		return awsConnectorTypeOptions;
	}

	/**
	 * A blank or missing TYPE is shown as FEDERATION_TOKEN; this differs from DEFAULT_TYPE, which
	 * setDefaultValues uses for new connectors.
	 */
	private String getAWSConnectorTypeSelected(final Map<String, Object> awsConnectorProperties) {
		String selectedType = (String) awsConnectorProperties.get("TYPE");
		if (null == selectedType || selectedType.isEmpty()) {
			selectedType = AWSConnectorType.FEDERATION_TOKEN.name();
		}
		return selectedType;
	}

	private String getAWSConnectorSystemScopeValue() {
		return AWSConnectorScope.SYSTEM.name();
	}

	/**
	 * Compares by identity, so it is true only when SCOPE holds the SYSTEM constant itself; null
	 * or any other value gives false.
	 */
	private boolean getAWSConnectorSystemScopeChecked(final Map<String, Object> awsConnectorProperties) {
		return awsConnectorProperties.get("SCOPE") == AWSConnectorScope.SYSTEM;
	}

	/**
	 * Maps display name to key in insertion order. AWS always comes first, then GovCloud and China
	 * only when their feature flags are enabled.
	 */
	private Object getCloudProviderOptions(final Map<String, Object> awsConnectorProperties) {
		final Map<String, String> cloudProviderOptions = new LinkedHashMap<>();
		cloudProviderOptions.put(DefaultCloudProvider.AWS.getDisplayName(), DefaultCloudProvider.AWS.getKey());
		if (pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_GOV_CLOUD)) {
			cloudProviderOptions.put(DefaultCloudProvider.AWS_US_GOV.getDisplayName(), DefaultCloudProvider.AWS_US_GOV.getKey());
		}
		if (pluginConfiguration.isFeatureEnabled(FeatureFlag.ENABLE_CHINA_PARTITION)) {
			cloudProviderOptions.put(DefaultCloudProvider.AWS_CN.getDisplayName(), DefaultCloudProvider.AWS_CN.getKey());
		}
		return cloudProviderOptions;
	}
}
