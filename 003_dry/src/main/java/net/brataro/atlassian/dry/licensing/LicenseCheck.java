/*
 * Decides whether the plugin may run and turns failures into text for users. ensureValidLicense
 * can first accept any enabled plugin from PluginInfo's whitelist as a license. Otherwise it asks
 * UPM's PluginLicenseManager for this plugin's license and throws LicenseException when the
 * license is absent or reports an error. The message builders take such an exception and look up
 * i18n text keyed by its message, which is the error name. They fill placeholders from PluginInfo
 * and ApplicationProperties and return plain text or an AuiMessage with a link to the plugin's
 * management page.
 */
package net.brataro.atlassian.dry.licensing;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.text.MessageFormat;
import java.util.Set;

import net.brataro.atlassian.dry.api.PluginInfo;
import net.brataro.atlassian.dry.api.WhitelistedPlugin;
import net.brataro.atlassian.dry.aui.AuiMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LicenseCheck {
	private static final Logger         log                    = LoggerFactory.getLogger(LicenseCheck.class);

	private final PluginLicenseManager licenseManager;
	private final PluginInfo pluginInfo;
	private final ApplicationProperties applicationProperties;
	private final I18nResolver          i18n;
	private final PluginDetector pluginDetector;
	
	@Autowired
	public LicenseCheck (
			final PluginLicenseManager licenseManager,
			final PluginInfo pluginInfo,
			final ApplicationProperties applicationProperties,
			final I18nResolver i18n,
			final PluginDetector pluginDetector) {
		this.licenseManager = licenseManager;
		this.pluginInfo = pluginInfo;
		this.applicationProperties = applicationProperties;
		this.i18n           = i18n;
		this.pluginDetector = pluginDetector;
	}


	public void ensureValidLicense() throws LicenseException {
		// The no-argument form always consults the whitelist.
		ensureValidLicense(true);
	}
	
	public void ensureValidLicense(boolean usePluginWhitelist) throws LicenseException {
		if (usePluginWhitelist) {
			Set <WhitelistedPlugin> pluginWhitelist = pluginInfo.getLicenseCheckPluginWhitelist();
			// An enabled whitelisted plugin ends the check early, so this plugin's own license,
			// even an expired one, is not examined.
			if (hasIndirectLicense(pluginWhitelist)) {
				return;
			}
		}
		// If there is a license, check it:
		if (licenseManager.getLicense().isDefined()) {
			// Reached only when UPM reports a license; when UPM reports none, the else branch
			// throws MISSING.
			PluginLicense pluginLicense =  licenseManager.getLicense().get();
		
			// ... if the license fails, throw an exception:
			if (pluginLicense.getError().isDefined()) {
				// A defined error is mapped by name to LicenseErrorExtended, and a license without
				// an error passes silently.
				LicenseError originalError = pluginLicense.getError().get();
				throw new LicenseException(originalError);
			}
			// the license is good.
			// Nothing else to do, just return.
		
		} else {
			// No license
			throw new LicenseException(LicenseException.LicenseErrorExtended.MISSING);
		}
	}


	private boolean hasIndirectLicense (Set <WhitelistedPlugin> pluginWhitelist) {
		// If one of the whitelist plugins is enabled, the user has a license:
		if (isWhitelistedPluginEnabled(pluginWhitelist)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns false for a null or empty set without calling PluginDetector; otherwise it stops at
	 * the first plugin found enabled. Only each entry's key is used here, and its license status
	 * path is not probed.
	 */
	private boolean isWhitelistedPluginEnabled (Set <WhitelistedPlugin> pluginWhitelist) {
		boolean result = false;
		
		// Does the plugin we're checking have a whitelist of alternate plugins?
		if (null != pluginWhitelist && !pluginWhitelist.isEmpty()) {
			// Yes, so check whether any of the alternate plugins is enabled:
			for (WhitelistedPlugin whitelistedPlugin : pluginWhitelist) {
				if (pluginDetector.isPluginEnabled(whitelistedPlugin.getPluginKey())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}


	public String getErrorMessageText (LicenseException licenseException) {
        // fetch the required i18n resource using the name of the
		// run-time license exception.
		String key = "net.brataro.atlassian.dry.licenseHelper.errorMessage." + licenseException.getMessage();
        // The key ends with the exception message, which is the error name; an expired license,
        // for example, looks up "...errorMessage.EXPIRED".
        String rawMessage = i18n.getText(key);
        String addOnName = pluginInfo.getPluginName();
    	String atlassianApplication = applicationProperties.getDisplayName();
        // These three values are passed as fixed literal text and fill arguments {2} to {4} of the
        // pattern.
        String licenseType = "LICENSE_TYPE";
        String limitValue = "LIMIT_VALUE";
        String limit = "LIMIT";
        String version = pluginInfo.getPluginVersion();
        // MessageFormat fills {0} with the add-on name, {1} with the application name, {2} to {4}
        // with the fixed strings and {5} with the plugin version. The i18n text follows
        // MessageFormat quoting, so a single apostrophe in it must be doubled.
        String message = MessageFormat.format(rawMessage, addOnName, atlassianApplication, licenseType, limitValue, limit, version);

        return message;
	}
	
	
	public AuiMessage createAUIErrorMessage (LicenseException le, AuiMessage.Type messageType) {
		return createAUIErrorMessage (le, messageType, false);
	}
	
	
	public AuiMessage createAUIErrorMessage (LicenseException le, AuiMessage.Type messageType, boolean withReadonlyHint) {
		
		// setMessage replaces any existing paragraphs, so the error text becomes the first
		// paragraph and is escaped.
		AuiMessage message = new AuiMessage (messageType)
				.setTitle(i18n.getText("net.brataro.atlassian.dry.licenseHelper.errorMessage.title"))
				.setMessage(getErrorMessageText(le));
		String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		String pluginManagementURI = baseUrl + getUpmLinkPath();
		String pluginManagementLinkText = i18n.getText("net.brataro.atlassian.dry.licenseHelper.errorMessage.managementLinkText");
		// The link is the absolute base URL followed by the UPM manage path for this plugin's key.
		// It is added as an HTML paragraph so the anchor is not escaped.
		String pluginManagementLink = "<a href=\""+ pluginManagementURI + "\" >" + pluginManagementLinkText + "</a>";
		message.addMessageParagraphHtml(pluginManagementLink);
		if (withReadonlyHint) {
			// When requested, the read-only hint becomes the last paragraph and is escaped as
			// plain text.
			message.addMessageParagraph(i18n.getText("net.brataro.atlassian.dry.licenseHelper.errorMessage.readOnlyHint"));
		}
		
		return message;
	}
	
	
	public String createTextErrorMessage(LicenseException le, boolean prependTitle) {
		String message = getErrorMessageText(le);
		if (prependTitle) {
			// With the title the result reads "title - error text".
			message = i18n.getText("net.brataro.atlassian.dry.licenseHelper.errorMessage.title") + " - " + message;
		}		
		return message;
	}
	
	
	private String getUpmLinkPath() {
		return  "/plugins/servlet/upm#manage/" + pluginInfo.getPluginKey();		
	}
	
}
