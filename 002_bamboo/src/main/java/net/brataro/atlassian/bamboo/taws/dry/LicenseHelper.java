/*
 * Checks the plugin's license through UPM and turns a failure into user-facing text and an AUI
 * message. ensureValidLicense throws a LicenseException when the license is missing or reports an
 * error. That exception's message, the extended error name, selects an i18n pattern, which
 * getErrorMessageText fills with plugin and application details. createAUIErrorMessage wraps the
 * text with a title, an HTML link to the plugin's plugin-manager page, and optionally a read-only
 * hint.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHelper {
    private static final Logger log = LoggerFactory.getLogger(LicenseHelper.class);
    /**
     * Path appended to the absolute base URL to reach this plugin's entry in the plugin manager.
     */
    private static final String UPM_PLUGIN_LINK_PATH = "/plugins/servlet/upm#manage/"
            + PluginInfo.PLUGIN_KEY;
        
    private final PluginLicenseManager licenseManager;
    private final PluginInfo pluginInfo;
    private final ApplicationProperties applicationProperties;
    private final I18nResolver i18n;

    public LicenseHelper(PluginLicenseManager licenseManager, PluginInfo pluginInfo, ApplicationProperties applicationProperties, I18nResolver i18n) {
        this.licenseManager = licenseManager;
        this.pluginInfo = pluginInfo;
        this.applicationProperties = applicationProperties;
        this.i18n = i18n;
    }

    public void ensureValidLicense() throws LicenseException {
        // Returns normally only when a license is defined and reports no error. A reported error
        // goes through LicenseException's name-based mapping.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                LicenseError originalError = pluginLicense.getError().get();
                throw new LicenseException(originalError);
            }
        }
        else
            throw new LicenseException(LicenseException.LicenseErrorExtended.MISSING);
    }

    /**
     * Localized error message text for {@link LicenseException}.
     * <p>
     * Loads pattern based on exception message and injects
     * plug-in and application properties using {@link MessageFormat}.
     */
    public String getErrorMessageText(LicenseException licenseException) {
        // The message is the extended error name, so e.g. an EXPIRED error looks up the key ending
        // in ".errorMessage.EXPIRED".
        String key = "net.brataro.atlassian.bamboo.taws.dry.licenseHelper.errorMessage." + licenseException.getMessage();
        String rawMessage = i18n.getText(key);
        String addOnName = pluginInfo.getPluginName();
        String atlassianApplication = pluginInfo.getApplicationName();
        // Arguments {2}, {3} and {4} always receive these literal strings. Arguments {0}, {1} and
        // {5} get the plugin name, the application name and the plugin version.
        String licenseType = "LICENSE_TYPE";
        String limitValue = "LIMIT_VALUE";
        String limit = "LIMIT";
        String version = pluginInfo.getPluginVersion();        
        // MessageFormat treats single quotes in the pattern as quoting, so an apostrophe in a
        // translated pattern has to be written twice to appear.
        String message = MessageFormat.format(rawMessage, addOnName, atlassianApplication, licenseType, limitValue, limit, version);
        return message;
    }
    
    public AUIMessage createAUIErrorMessage(LicenseException le, AUIMessage.Type messageType) {
        // Defaults to leaving out the read-only hint.
        return createAUIErrorMessage(le, messageType, false);
    }

    public AUIMessage createAUIErrorMessage(LicenseException le, AUIMessage.Type messageType, boolean withReadonlyHint) {
        // setMessage replaces any existing paragraphs, which makes the error text the first
        // paragraph, in plain text.
        AUIMessage message = new AUIMessage(messageType)
            .setTitle(i18n.getText("net.brataro.atlassian.bamboo.taws.dry.licenseHelper.errorMessage.title"))
            .setMessage(getErrorMessageText(le))
        ;

        /* add link to plug-in management screen */
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        String pluginManagementURI = (baseUrl + UPM_PLUGIN_LINK_PATH);
        String pluginManagementLinkText = i18n.getText("net.brataro.atlassian.bamboo.taws.dry.licenseHelper.errorMessage.managementLinkText");
        String pluginManagementLink = "<a href=\"" + pluginManagementURI + "\" >" + pluginManagementLinkText + "</a>";
        // Added as HTML so the anchor renders as markup rather than escaped text. It follows the
        // error text and precedes the optional hint.
        message.addMessageParagraphHtml(pluginManagementLink);
        
        if (withReadonlyHint)
            message.addMessageParagraph(i18n.getText("net.brataro.atlassian.bamboo.taws.dry.licenseHelper.errorMessage.readOnlyHint"));
        
        return message;
    }
}
