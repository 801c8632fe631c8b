/*
 * Answers questions about other plugins in the host: whether one is installed or enabled, looked
 * up by key in the plugin accessor, and whether one reports itself as licensed. The license check
 * sends an HTTP HEAD to a status path on the host's own absolute base URL. It treats only a 402
 * reply as unlicensed, so errors, timeouts and every other status count as licensed.
 */
package net.brataro.atlassian.dry;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginDetector {
	/**
	 * Both timeouts are one second, which keeps a slow or hanging status endpoint from blocking
	 * the caller for long.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT_MILLISECONDS = 1000;
	private static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS = 1000;

	private final PluginAccessor pluginAccessor;
	private final ApplicationProperties applicationProperties;
	private static final Logger log = LoggerFactory.getLogger(PluginDetector.class);

	public PluginDetector(
			PluginAccessor pluginAccessor,
			ApplicationProperties applicationProperties
	) {
		this.pluginAccessor = pluginAccessor;
		this.applicationProperties = applicationProperties;
	}

	public boolean isPluginInstalled(String pluginKey) {
		Plugin plugin = this.pluginAccessor.getPlugin(pluginKey);
		// Any state other than UNINSTALLED counts as installed, including disabled.
		return (null != plugin) && !PluginState.UNINSTALLED.equals(plugin.getPluginState());
	}

	public boolean isPluginEnabled(String pluginKey) {
		Plugin plugin = this.pluginAccessor.getPlugin(pluginKey);
		// Only the ENABLED state counts; an unknown key gives a null plugin and so false.
		return (null != plugin) && PluginState.ENABLED.equals(plugin.getPluginState());
	}

	public boolean isPluginLicensed(String licenseStatusUrl) {
		// Starts as true, so a failed request leaves the answer at licensed.
		boolean isLicensed = true;

		// Build license status URL
		String baseUrl = this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		baseUrl = StringUtils.strip(baseUrl, "/");
		licenseStatusUrl = StringUtils.strip(licenseStatusUrl, "/");
		// Stripping slashes from both sides before joining gives exactly one slash between base
		// and path, whether or not either carried its own slash.
		String fullLicenseStatusUrl = baseUrl + "/" + licenseStatusUrl;
		log.debug("Checking for app license status information at: " + fullLicenseStatusUrl);

		try {
			// Query remote status via HTTP; only 402 counts as unlicensed
			isLicensed = Request.Head(fullLicenseStatusUrl)
					.connectTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS)
					.socketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLISECONDS)
					.execute()
					.handleResponse(new ResponseHandler<Boolean>(){
						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							Boolean isLicensed = true;
							StatusLine statusLine = response.getStatusLine();
							log.debug("... got response status: " + statusLine.toString());
							int statusCode = statusLine.getStatusCode();
							// Only 402 Payment Required means unlicensed; 404, 500 or a redirect
							// status all return true.
							if (statusCode == HttpStatus.SC_PAYMENT_REQUIRED) {
								isLicensed = false;
							}
							return isLicensed;
						}
					});
		} catch (ClientProtocolException e) {
			// Protocol and I/O failures, timeouts included, are logged at debug level only, and
			// the method returns the default true.
			log.debug(e.getMessage());
		} catch (IOException e) {
			log.debug(e.getMessage());
		}

		return isLicensed;
	}
}
