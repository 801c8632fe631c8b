/*
 * Holds the plugin's identity constants and wraps host and license services to report details
 * about the plugin and its host. The static block runs once when the class loads. It reads group
 * id, artifact id and project key from a bundled properties file and derives the plugin key, the
 * settings namespace and the resource URL prefix from them. Other classes use these constants,
 * such as PLUGIN_KEY for storage folders and UPM links. Instance methods need the objects passed
 * to the constructor, and the plugin itself is looked up once by key at construction.
 */
package net.brataro.atlassian.dry;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Exposes some information about the installed plugin.
 */
public class PluginInfo {

	/**
	 * These static finals get their values only in the static block below, because they depend on
	 * the properties file.
	 */
	public static final String PLUGIN_GROUP_ID;
	public static final String PLUGIN_ARTIFACT_ID;
	public static final String BRATARO_PROJECT_KEY;
	public static final String PLUGIN_KEY;
	public static final String PLUGIN_SERVLET_PATH = "/plugins/servlet/identity-federation-for-aws";
	public static final String PLUGIN_CONFIGURATION_PATH = PLUGIN_SERVLET_PATH + "/configuration";
	public static final String PLUGIN_CONNECTOR_OVERVIEW_PATH = PLUGIN_CONFIGURATION_PATH + "/aws-connector";
	public static final String PLUGIN_SETTINGS_NAMESPACE;
	public static final String PLUGIN_RESOURCE_BASE_URL;
	
	private final ApplicationProperties applicationProperties;
	private final Plugin plugin;
	private final HostLicenseInformation hostLicenseInformation;
	
	static {
		// Read plugin details (groupId, artifactId, project key) from
		// the bundled properties resource file.
		Properties properties = new Properties();
        // The context class loader of the loading thread is used, so the properties file must be
        // visible to it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();           
        try (InputStream stream = loader.getResourceAsStream("identity-federation-for-aws.properties")) {
			properties.load(stream);
			PLUGIN_GROUP_ID = properties.getProperty("plugin.groupId");
			PLUGIN_ARTIFACT_ID = properties.getProperty("plugin.artifactId");
			BRATARO_PROJECT_KEY = properties.getProperty("brataro.project.key");
		} catch (IOException e) {
			// Throwing here makes class initialization fail. It also lets the compiler accept that
			// every static final is assigned on all paths that complete.
			throw new RuntimeException("Unable to read 'identity-federation-for-aws.properties'!");
		}
        
		// The plugin key is group id and artifact id joined by a dot.
		PLUGIN_KEY = PLUGIN_GROUP_ID + "." + PLUGIN_ARTIFACT_ID;
		// The project key must be present in the file, since toLowerCase is called on it directly.
		PLUGIN_SETTINGS_NAMESPACE = "net.brataro." + BRATARO_PROJECT_KEY.toLowerCase();
		// Ends in a colon so that a resource module name can be appended directly after the plugin
		// key.
		PLUGIN_RESOURCE_BASE_URL = "/download/resources/" + PLUGIN_KEY + ":";
	}

	public PluginInfo(
			ApplicationProperties applicationProperties,
			PluginAccessor pluginAccessor,
			HostLicenseInformation hostLicenseInformation,
			LicenseHandler licenseHandler
	) {
		this.applicationProperties = applicationProperties;
		// The plugin object is resolved once here, so the name and version getters read the plugin
		// that was registered at construction time.
		this.plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
		this.hostLicenseInformation = hostLicenseInformation;
	}
	
	/**
	 * Get the name of the Atlassian application. (Jira, Confluence etc.)
	 * @return the application display name
	 */
	public String getApplicationName() {
		return this.applicationProperties.getDisplayName();
	}
	
	/**
	 * Get the version of the Atlassian application.
	 * @return the application version
	 */
	public String getApplicationVersion() {
		return this.applicationProperties.getVersion();
	}
	
	/**
	 * Get the human readable plugin name.
	 * @return the plugin name
	 */
	public String getPluginName() {
		return this.plugin.getName();
	}
	
	/**
	 * Get the plugin's version.
	 * @return the plugin version
	 */
	public String getPluginVersion() {
		return this.plugin.getPluginInformation().getVersion();
	}
	
	/**
	 * Check if the host application is licensed as Data Center.
	 * @return "true" or "false"
	 */
	public String getHostIsDataCenter() {
		// Returns the boolean as the text "true" or "false" rather than as a boolean.
		return String.valueOf(this.hostLicenseInformation.isDataCenter());
	}
	
	/**
	 * Check if the host application runs on an evaluation license.
	 * @return "true" or "false"
	 */
	public String getHostIsEvaluation() {
		return String.valueOf(this.hostLicenseInformation.isEvaluation());
	}

	/**
	 * Get the host's SEN, or "unknown" if not available.
	 * 
	 * @return the host SEN
	 */
	public String getHostSen() {
		// An absent SEN gives the fixed text "unknown"; a present one is turned into a string.
		return this.hostLicenseInformation.hostSen()
				.map(i -> i.toString())
				.getOrElse("unknown");
	}

	/**
	 * Get the host's license edition, or "unlimited" if not available.
	 * 
	 * @return the host edition
	 */
	public String getHostEdition() {
		// An absent edition is reported as "unlimited"; a present one is turned into a string.
		return this.hostLicenseInformation.getEdition()
				.map(i -> i.toString())
				.getOrElse("unlimited");
	}

}
