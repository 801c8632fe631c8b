/*
 * Decides whether the plugin may be used and turns a failed check into localized text for users.
 * ensureValidLicense first asks PluginConfiguration for a whitelist and passes if any listed
 * plugin is currently enabled, as reported by PluginDetector. Otherwise it reads the license from
 * the UPM license manager and throws a LicenseException for a missing license or one that carries
 * an error. Callers catch that exception and pass it to getErrorMessageText or
 * createAUIErrorMessage. These build a message from the i18n bundle, the plugin's name and
 * version, and the host's display name, plus a link to the plugin's UPM page.
 */
package net.brataro.atlassian.dry;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.text.MessageFormat;
import java.util.Set;

import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.api.LicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides some methods to work with the plugin licensing.
 */
public class LicenseHelper {
	// Constants
	private static final Logger log = LoggerFactory.getLogger(LicenseHelper.class);
	private static final String UPM_PLUGIN_LINK_PATH = "/plugins/servlet/upm#manage/" + PluginInfo.PLUGIN_KEY;
	
	// Members and services
	private final PluginLicenseManager licenseManager;
	private final PluginInfo pluginInfo;
	private final ApplicationProperties applicationProperties;
	private final I18nResolver i18n;
	private final PluginDetector pluginDetector;

	public LicenseHelper(
			PluginLicenseManager licenseManager,
			PluginInfo pluginInfo,
			ApplicationProperties applicationProperties,
			I18nResolver i18n,
			PluginDetector pluginDetector)
	{
		this.licenseManager = licenseManager;
		this.pluginInfo = pluginInfo;
		this.applicationProperties = applicationProperties;
		this.i18n = i18n;
		this.pluginDetector = pluginDetector;
	}
	
	
	/**
	 * Throws a {@link LicenseException} if the plugin's license is invalid.
	 * 
	 * An enabled whitelisted plugin counts as a valid license.
	 * @throws LicenseException if the license is missing or has an error
	 */
	public void ensureValidLicense() throws LicenseException {
		// The whitelist is consulted by default; pass false to the overload to check only the UPM
		// license.
		ensureValidLicense(true);
	}

	
	/**
	 * Throws a {@link LicenseException} if the plugin's license is invalid.
	 * 
	 * @param usePluginWhitelist whether an enabled whitelisted plugin counts as a valid license
	 * @throws LicenseException if the license is missing or has an error
	 */
	public void ensureValidLicense(boolean usePluginWhitelist) throws LicenseException {

		// With the whitelist skipped, the outcome depends only on the UPM license below.
		if (usePluginWhitelist) {
			Set<WhitelistedPlugin> pluginWhitelist = PluginConfiguration.getLicenseCheckPluginWhitelist();
			if (hasIndirectLicense(pluginWhitelist)) {
				// An enabled whitelisted plugin makes the license check pass
				return;
			}
		}

		// A defined license without an error falls through and returns normally; only an absent
		// license reaches the MISSING branch.
		if (licenseManager.getLicense().isDefined()) {
			PluginLicense pluginLicense = licenseManager.getLicense().get();
			if (pluginLicense.getError().isDefined()) {
				// Throw exception in case of a license error
				LicenseError originalError = pluginLicense.getError().get();
				// The UPM error is wrapped unchanged, so its kind reaches getErrorMessageText
				// through the exception's message.
				throw new LicenseException(originalError);
			}
		}
		else {
			throw new LicenseException(LicenseException.LicenseErrorExtended.MISSING);
		}
	}
	
	
	/**
	 * Check if this plugin may be used without a proper license
	 * due to other whitelisted plugins using its functionality.
	 * 
	 * @param pluginWhitelist
	 * @return true if an indirect license exists
	 */
	private boolean hasIndirectLicense(Set<WhitelistedPlugin> pluginWhitelist) {
		// Only delegates to the enabled check; no other kind of indirect license is considered
		// here.
		if (isWhitelistedPluginEnabled(pluginWhitelist)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if any up & running whitelisted plugin exists.
	 * Uses the plugin detector.
	 * 
	 * @param pluginWhitelist
	 * @return true if at least one whitelisted plugin is enabled
	 */
	private boolean isWhitelistedPluginEnabled(Set<WhitelistedPlugin> pluginWhitelist) {
		
		boolean result = false;
		
		// A null or empty whitelist yields false, so the UPM license decides.
		if ((null != pluginWhitelist) && !pluginWhitelist.isEmpty()) {
			for (WhitelistedPlugin whitelistedPlugin : pluginWhitelist) {
				// Returns on the first enabled match; only the plugin's enabled state is checked
				// here, not its license status URL.
				if (pluginDetector.isPluginEnabled(whitelistedPlugin.getPluginKey())) {
					result = true;
					return result;
				}
			}
		}
		
		return result;
	}

	/**
	 * Create readable error message.
	 * 
	 * @return the localized error message
	 */
	public String getErrorMessageText(LicenseException licenseException) {
		// The bundle key is the fixed prefix plus the exception message, so a message X is looked
		// up as ifaws.licenseHelper.errorMessage.X and every message value needs such an entry.
		String key = "ifaws.licenseHelper.errorMessage." + licenseException.getMessage();
		String rawMessage = this.i18n.getText(key);
		String addOnName = pluginInfo.getPluginName();
		String atlassianApplication = this.applicationProperties.getDisplayName();
		String licenseType = "LICENSE_TYPE";
		String limitValue = "LIMIT_VALUE";
		String limit = "LIMIT";
		String version = pluginInfo.getPluginVersion();
		// Placeholders map by position: {0} plugin name, {1} host display name, {2} to {4} the
		// fixed texts above, {5} plugin version; MessageFormat also treats single quotes in the
		// bundle text as quoting, so a literal apostrophe must be doubled.
		String message = MessageFormat.format(rawMessage, addOnName, atlassianApplication, licenseType, limitValue, limit, version);
		return message;
	}

	/**
	 * Create readable error message as AUIMessage type.
	 * 
	 * @param le
	 * @param messageType
	 * @return the error message
	 */
	public AUIMessage createAUIErrorMessage(LicenseException le, AUIMessage.Type messageType) {
		return createAUIErrorMessage(le, messageType, false);
	}

	/**
	 * Create readable error message as AUIMessage type.
	 * 
	 * @param le
	 * @param messageType
	 * @param withReadonlyHint
	 * @return the error message
	 */
	public AUIMessage createAUIErrorMessage(LicenseException le, AUIMessage.Type messageType, boolean withReadonlyHint) {
		AUIMessage message = new AUIMessage(messageType)
			.setTitle(this.i18n.getText("ifaws.licenseHelper.errorMessage.title"))
			.setMessage(getErrorMessageText(le));
		
		// The RELATIVE mode keeps the link relative to the host application, so it works with
		// whatever host name the browser used.
		String baseUrl = this.applicationProperties.getBaseUrl(UrlMode.RELATIVE);
		String pluginManagementURI = baseUrl + UPM_PLUGIN_LINK_PATH;
		String pluginManagementLinkText = this.i18n.getText("ifaws.licenseHelper.errorMessage.managementLinkText");
		String pluginManagementLink = "<a href=\"" + pluginManagementURI + "\" >" + pluginManagementLinkText + "</a>";
		
		// The link goes in as an HTML paragraph, while the read-only hint below uses the plain
		// paragraph method.
		message.addMessageParagraphHtml(pluginManagementLink);

		// The hint is added after the management link, so it always appears last.
		if (withReadonlyHint) {
			message.addMessageParagraph(this.i18n.getText("ifaws.licenseHelper.errorMessage.readOnlyHint"));
		}
		return message;
	}

}
