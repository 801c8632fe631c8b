/*
 * Renders the plugin's administration page from configurationServlet.vm and stores the two
 * partition feature switches submitted from it. Both doGet and doPost build their template data
 * with prepareCommonRenderingContext, which supplies the current flags, the AWS retry and
 * transition variables, and whether the identity federation plugin and a system-scope connector
 * are present. doPost writes the flags before building that context, so the page it renders
 * already shows the saved values.
 */
package net.brataro.atlassian.bamboo.taws.ui;

import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.bamboo.taws.PluginConfiguration;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;
import net.brataro.atlassian.bamboo.taws.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

public class ConfigurationServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shown in place of a global variable's value when no variable with that key is defined.
	 */
	private static final String VARIABLE_UNDEFINED = "undefined";

	private final TemplateRenderer templateRenderer;

	private final I18nResolver i18n;
	private final VariableDefinitionManager variableDefinitionManager;
	private final PluginConfiguration pluginConfiguration;
	private final AWSConnectorServiceAccessor awsConnectorServiceAccessor;
	private final ApplicationProperties applicationProperties;

	public ConfigurationServlet(TemplateRenderer templateRenderer, I18nResolver i18n,
		VariableDefinitionManager variableDefinitionManager, PluginConfiguration pluginConfiguration,
		AWSConnectorServiceAccessor awsConnectorServiceAccessor, ApplicationProperties applicationProperties)
	{
		this.templateRenderer = templateRenderer;
		this.i18n = i18n;
		this.variableDefinitionManager = variableDefinitionManager;
		this.pluginConfiguration = pluginConfiguration;
		this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
		this.applicationProperties = applicationProperties;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// A plain GET has nothing to report, so the template receives an empty message list.
		List<AUIMessage> messages = new ArrayList<>();

		Map<String, Object> context = prepareCommonRenderingContext(request, messages);

		response.setContentType("text/html;charset=utf-8");
		templateRenderer.render("configurationServlet.vm", context, response.getWriter());
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// store configuration (taws-configuration)
		if (null != request.getParameter("enableGovCloud"))
		{
			pluginConfiguration.enableFeature("enableGovCloud");
		}
		else
		{
			pluginConfiguration.disableFeature("enableGovCloud");
		}

		if (null != request.getParameter("enableChinaPartition"))
		{
			pluginConfiguration.enableFeature("enableChinaPartition");
		}
		else
		{
			pluginConfiguration.disableFeature("enableChinaPartition");
		}

		List<AUIMessage> messages = new ArrayList<>();

		// Added only after both writes have returned; if either throws, this method renders no
		// page.
		AUIMessage confirmationMessage = new AUIMessage(AUIMessage.Type.SUCCESS, i18n.getText(
				"net.brataro.atlassian.bamboo.taws.configurationServlet.configurationSaveMessageSuccess.title"));
		messages.add(confirmationMessage);

		Map<String, Object> context = prepareCommonRenderingContext(request, messages);

		response.setContentType("text/html;charset=utf-8");
		templateRenderer.render("configurationServlet.vm", context, response.getWriter());
	}

	/**
	 * Builds a new map on every call, so nothing is shared between requests. The caller's messages
	 * list is stored as given.
	 */
	private Map<String, Object> prepareCommonRenderingContext(HttpServletRequest request, List<AUIMessage> messages)
	{
		// pass context to template rendering
		Map<String, Object> context = new HashMap<>();
		context.put("messages", messages);
		context.put("requestURI", request.getRequestURI());

		// The default 7 is passed beside the value of the global variable
		// custom.aws.maxErrorRetry, or "undefined" when that variable does not exist, so the page
		// can show both the fallback and any override.
		context.put("maxErrorRetryDefault", 7);
		VariableDefinition maxErrorRetryVariable = variableDefinitionManager
				.getGlobalVariableByKey("custom.aws.maxErrorRetry");
		context.put("maxErrorRetryVariable",
			null != maxErrorRetryVariable ? maxErrorRetryVariable.getValue() : VARIABLE_UNDEFINED);

		// Same pairing for the transition interval: the default 15000 and the value of
		// custom.aws.awaitTransitionInterval, or "undefined".
		context.put("awaitTransistionIntervalDefault", 15000);
		VariableDefinition awaitTransistionIntervalVariable = variableDefinitionManager
				.getGlobalVariableByKey("custom.aws.awaitTransitionInterval");
		context.put("awaitTransistionIntervalVariable", null != awaitTransistionIntervalVariable
				? awaitTransistionIntervalVariable.getValue() : VARIABLE_UNDEFINED);

		// Links are built from the servlet context path. For a context path "/bamboo" this gives
		// "/bamboo/admin/configureGlobalVariables!default.action".
		context.put("pathToGlobalVariableConfig", request.getContextPath() + "/admin/configureGlobalVariables!default.action");
		context.put("pathToStaticResources", request.getContextPath() + "/download/resources/"
				+ "net.brataro.atlassian.bamboo.tasks-for-aws" + "/taws-resources");

		context.put("enableGovCloud", this.pluginConfiguration.isGovCloudEnabled());
		context.put("enableChinaPartition", this.pluginConfiguration.isChinaPartitionEnabled());
		// These two checks each fetch the connector service on their own, so they can disagree if
		// its availability changes between the calls.
		context.put("isIfawsAvailable", isIfawsAvailable());
		context.put("isSystemScopeConnectorAvailable", isSystemScopeConnectorAvailable());
		context.put("pathToIfawsConnectorOverview", getPathToIfawsConnectorOverview(request));
		context.put("applicationBaseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

		return context;
	}

	/**
	 * Checks if the Identity Federation for AWS (IFAWS) plugin is available.
	 * 
	 * @return  <code>true</code> if the Identity Federation for AWS  plugin is available and <code>false</code> otherwise.
	 */
	private boolean isIfawsAvailable()
	{
		// A null service is the only signal used to decide that the other plugin is absent.
		return (awsConnectorServiceAccessor.getAWSConnectorService() != null);
	}

	/**
	 * Checks if any IFAWS connectors of scope SYSTEM are available in the IFAWS plugin.
	 *
	 * @return  <code>true</code> if any connectors of scope SYSTEM are available in the Identity Federation for AWS plugin, <code>false</code> otherwise.
	 */
	private boolean isSystemScopeConnectorAvailable()
	{
		boolean isAvailable = false;
		AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
		if (null != awsConnectorService2)
		{
			try
			{
				// Any RuntimeException from this call, not only a licensing failure, is treated as
				// no connector being available.
				List<AWSConnectorDTO2> systemScopeConnectors = awsConnectorService2.getConnectors(AWSConnectorScope.SYSTEM);
				// An empty list gives false; one or more system-scope connectors give true.
				isAvailable = !systemScopeConnectors.isEmpty();
			}
			catch (RuntimeException e) // IFAWS is unlicensed
			{
				isAvailable = false;
			}
		}

		return isAvailable;
	}

	/**
	 * Returns a relative path to the AWS Connectors Overview web page in the Identity Federation for AWS plugin.
	 * <p>
	 * Relative to Bamboo's context.
	 * 
	 * @param request  the request is used to compute the correct relative URL path
	 * @return  a relative path to the AWS Connectors Overview web page in the Identity Federation for AWS plugin,
	 *          relative to Bamboo's context
	 */
	private String getPathToIfawsConnectorOverview(HttpServletRequest request)
	{
		// Returns this path whether or not the other plugin is installed; the template receives
		// isIfawsAvailable separately.
		return request.getContextPath() + "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
	}
}
