package net.brataro.atlassian.bamboo.ifaws.vcs;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.vcs.viewer.configuration.VcsRepositoryViewerDefinition;
import com.atlassian.bamboo.vcs.viewer.configurator.VcsRepositoryViewerConfigurator;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.dry.AUIMessage;
import net.brataro.atlassian.dry.LicenseHelper;
import net.brataro.atlassian.ifaws.AWSConsoleLoginConnectorFilter;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.LicenseException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for configuring the web repository viewer for AWS CodeCommit repositories, allowing Single SignOn into the AWS Console.
 */
public class CodeCommitVcsRepositoryViewerConfigurator implements VcsRepositoryViewerConfigurator {

    private static final Logger log = LoggerFactory.getLogger(CodeCommitVcsRepositoryViewerConfigurator.class);

    public static final String AWS_CONNECTOR_ID = "awsConnectorId";
    public static final String AWS_CONNECTOR_ID_VARIABLE = "awsConnectorIdVariable";
    public static final String AWS_CONNECTOR_VARIABLE_KEY = "AWS_CONNECTOR_VARIABLE_KEY";
    public static final String AWS_CONNECTOR_NO_CONNECTOR_KEY = "AWS_CONNECTOR_NO_CONNECTOR_KEY";
    private static final String AWS_CONNECTOR_ID_OPTIONS = "awsConnectorIdOptions";
    private static final String IFAWS_CONNECTOR_CONFIG_PATH = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
    private static final String IFAWS_STATIC_RESOURCE_PATH = "/download/resources/net.brataro.atlassian.bamboo.identity-federation-for-aws-bamboo/ifaws-resources";
    private static final String VARIABLE_PATTERN = "\\$\\{\\S+?}";   // allows variables containing all sorts of chars except white space

    private final LicenseHelper licenseHelper;
    private final AWSConnectorService2 awsConnectorService2;
    private final ApplicationProperties applicationProperties;
    private final I18nResolver i18n;

    public CodeCommitVcsRepositoryViewerConfigurator(LicenseHelper licenseHelper, AWSConnectorService2 awsConnectorService2,
                                                     ApplicationProperties applicationProperties, I18nResolver i18n) {
        this.licenseHelper = licenseHelper;
        this.awsConnectorService2 = awsConnectorService2;
        this.applicationProperties = applicationProperties;
        this.i18n = i18n;
    }

    @Override
    public void populateContextForCreate(Map<String, Object> context) {
        populateContextForAllOperations(context);
    }

    @Override
    public void populateContextForEdit(Map<String, Object> context, VcsRepositoryViewerDefinition vcsRepositoryViewerDefinition) {
        populateContextForAllOperations(context);
        populateContextForEditAndView(context, vcsRepositoryViewerDefinition);
    }

    @Override
    public void populateContextForView(Map<String, Object> context, VcsRepositoryViewerDefinition vcsRepositoryViewerDefinition) {
        populateContextForAllOperations(context);
        populateContextForEditAndView(context, vcsRepositoryViewerDefinition);
    }

    /**
     * Populate the context map with various data used by all view operations or create.
     *
     * @param context the context map
     */
    private void populateContextForAllOperations(@NotNull Map<String, Object> context) {
        context.put("messages", createMessages().toString());   // add license messages
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE);    // rel. base URL for our links to Bamboo servlet
        String connectorConfigUrl = baseUrl + IFAWS_CONNECTOR_CONFIG_PATH;
        context.put("showIfawsNotConfiguredMessage", !hasIfawsConnectors());    // add flag for warning messages
        if (!hasIfawsConnectors()) { // add warning message, if no connectors available
            String messageParagraph = MessageFormat.format(i18n.getText("You need to <a href=\"{0}\" target=\"_blank\" >configure at least one AWS Connector</a> first."),
                    connectorConfigUrl);
            context.put("ifawsNotConfiguredMessageWarn", new AUIMessage(AUIMessage.Type.WARNING).addMessageParagraphHtml(messageParagraph).asHtml());
        }
        String pathToStaticResources = baseUrl + IFAWS_STATIC_RESOURCE_PATH;    // static resources
        context.put("pathToStaticResources", pathToStaticResources);    // add to main view context
        context.put(AWS_CONNECTOR_ID_OPTIONS, getAWSConnectorMap());   // add IFAWS connector data for select widget
    }

    /**
     * Populate the context map with fields used by both edit and view operations.
     *
     * @param context the context map
     */
    private void populateContextForEditAndView(@NotNull Map<String, Object> context,
                                               @NotNull VcsRepositoryViewerDefinition vcsRepositoryViewerDefinition) {
        Map<String, String> config = vcsRepositoryViewerDefinition.getConfiguration();
        context.put(AWS_CONNECTOR_ID, config.get(AWS_CONNECTOR_ID));
        context.put(AWS_CONNECTOR_ID_VARIABLE, config.get(AWS_CONNECTOR_ID_VARIABLE));
    }

    @Override
    public void validate(ActionParametersMap actionParametersMap, ErrorCollection errorCollection) {
        validateAWSConnectorId(actionParametersMap, errorCollection);
    }

    @Override
    public Map<String, String> generateConfigMap(ActionParametersMap actionParametersMap, final VcsRepositoryViewerDefinition previousViewerDefinition) {
        Map<String, String> config = new HashMap<>();
        config.put(AWS_CONNECTOR_ID, actionParametersMap.getString(AWS_CONNECTOR_ID));
        config.put(AWS_CONNECTOR_ID_VARIABLE, actionParametersMap.getString(AWS_CONNECTOR_ID_VARIABLE));
        return config;
    }


    /**
     * Collect errors w.r.t. the license status into an AUI warn message.
     * @return the messages in an HTML string builder object
     */
    protected StringBuilder createMessages() {
        StringBuilder messages = new StringBuilder();
        try {
            licenseHelper.ensureValidLicense();
        } catch (LicenseException le) {
            AUIMessage message = licenseHelper.createAUIErrorMessage(le, AUIMessage.Type.WARNING, false);
            messages.append(message.asHtml());  // insert the HTML directly
        }
        return messages;
    }


    /**
     * Check if there are configured AWS connectors for IFAWS.
     * @return true if at least one connector is configured
     */
    private boolean hasIfawsConnectors() {
        return getAWSConnectorMap().size() > 2; // more than the dummy "no selection" entry and the variable or error entry
    }


    private Map<String, String> getAWSConnectorMap() {
        Map<String, String> awsConnectorMap = new LinkedHashMap<>();
        // add dummy entry with no selection option
        String noConnectorPlaceholder = i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorOptionNoSelection");
        awsConnectorMap.put(AWS_CONNECTOR_NO_CONNECTOR_KEY, noConnectorPlaceholder); // magic constant
        if (null != awsConnectorService2) {
            try {
                AWSConsoleLoginConnectorFilter loginConnectorFilter = new AWSConsoleLoginConnectorFilter(awsConnectorService2);
                List<AWSConnectorDTO2> connectors = loginConnectorFilter.getAvailableSSOConnectors();
                for (AWSConnectorDTO2 awsConnectorEntity : connectors) {
                    awsConnectorMap.put(awsConnectorEntity.getId(), awsConnectorEntity.getName());
                }
                // add placeholder entry for IFAWS connector read from Bamboo variable
                String variablePlaceholder = i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorOptionIfawsConnectorVariable");
                awsConnectorMap.put(CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_VARIABLE_KEY, variablePlaceholder); // magic constant
            } catch (LicenseException le) {
                String licenseError = i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorId.errorMissingLicense");
                // insert dummy error entry into the configuration map to show a message in the Web UI
                awsConnectorMap.put(String.valueOf(-1), licenseError);
            }
        } else {
            log.error("Missing injected dependency on AWSConnectorService2.");
        }
        return awsConnectorMap;
    }


    private void validateAWSConnectorId(ActionParametersMap params, ErrorCollection errorCollection) {
        String awsConnectorId = params.getString(AWS_CONNECTOR_ID, "-1");   // -1 for missing
        if (awsConnectorId.equals("-1")) {
            errorCollection.addError(AWS_CONNECTOR_ID,
                    i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorId.errorMissing"));
            return;
        } else if (awsConnectorId.equals(CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_VARIABLE_KEY)) {  // validate variable
            validateAWSCredentialsSourceIfawsVariable(params, errorCollection);
            return;
        } else if (awsConnectorId.equals(CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_NO_CONNECTOR_KEY)) {    // no connector
            // noop, no connector to validate here
            return;
        }
        AWSConnectorDTO2 selectedConnector = awsConnectorService2.getConnector(awsConnectorId);
        if (null == selectedConnector) {  // invalid connector ID
            errorCollection.addError(AWS_CONNECTOR_ID,
                    i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorId.errorUnknown"));
        }
    }


    private void validateAWSCredentialsSourceIfawsVariable(ActionParametersMap params, ErrorCollection errorCollection) {
        String awsConnectorIdVariable = params.getString(AWS_CONNECTOR_ID_VARIABLE);
        if (StringUtils.isBlank(awsConnectorIdVariable) || !isVariable(awsConnectorIdVariable)) {
            errorCollection.addError(AWS_CONNECTOR_ID_VARIABLE,
                    i18n.getText("net.brataro.atlassian.bamboo.ifaws.codeCommitRepositoryViewer.awsConnectorIdVariable.error"));
        }
    }


    private boolean isVariable(String candidate) {
        String pattern = "^" + CodeCommitVcsRepositoryViewerConfigurator.VARIABLE_PATTERN + "$";
        return candidate.matches(pattern);
    }

}
