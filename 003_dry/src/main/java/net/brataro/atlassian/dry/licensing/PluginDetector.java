/*
 * Answers questions about other plugins. Whether a plugin is installed or enabled comes from
 * looking up its key in the PluginAccessor and checking its state. Whether a plugin reports itself
 * licensed comes from an HTTP HEAD request to a path under this application's base URL. That probe
 * treats only status 402 as unlicensed: every other status, and any I/O or protocol failure,
 * leaves the answer true.
 */
package net.brataro.atlassian.dry.licensing;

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
import org.springframework.beans.factory.annotation.Autowired;

public class PluginDetector  {
	private static final int DEFAULT_SOCKET_TIMEOUT_MILLISECONDS = 1000;
	private static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS = 1000;
	
	private final PluginAccessor pluginAccessor;
	private final ApplicationProperties applicationProperties;
	
	private static final Logger log = LoggerFactory.getLogger(PluginDetector.class);
	
	@Autowired
	public PluginDetector (
			final PluginAccessor pluginAccessor,
			final ApplicationProperties applicationProperties) {
		this.pluginAccessor = pluginAccessor;
		this.applicationProperties = applicationProperties;
	}

	public boolean isPluginInstalled(String pluginKey) {
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		// A plugin the accessor returns in the UNINSTALLED state counts as not installed, the same
		// as a key it does not know.
		return (null != plugin && !PluginState.UNINSTALLED.equals(plugin.getPluginState()));		
	}
	
	public boolean isPluginEnabled(String pluginKey) {
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		// Only the ENABLED state counts; every other state returns false.
		return (null != plugin && PluginState.ENABLED.equals(plugin.getPluginState()));
	}
	
	public boolean isPluginLicensed(String licenseStatusUrl) {
		// Starts as true so that a failed request is treated as licensed.
		boolean isLicensed = true;
		
		// Slashes are stripped from both ends of each part before the parts are joined with a
		// single slash; a base ending in "ctx/" and a path "/rest/status" join as
		// "ctx/rest/status".
		String baseUrl = StringUtils.strip(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE), "/");
		licenseStatusUrl = StringUtils.strip(licenseStatusUrl, "/");
		String fullLicenseStatusUrl = baseUrl + '/' + licenseStatusUrl;
		
		log.debug("Checking for add-on license status information at: " + fullLicenseStatusUrl);
		try {
			// Connecting and waiting for data are each limited to one second before a failure
			// falls back to the default answer.
			isLicensed = Request.Head(fullLicenseStatusUrl)
					.connectTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS)
					.socketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLISECONDS)
					.execute()
					.handleResponse(new ResponseHandler<Boolean>() {

						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							Boolean isLicensed = true;
							StatusLine statusLine = response.getStatusLine();
							log.debug("... got response status: " + statusLine.toString());
							
							/*
							 * When we fetch the health check info from the add-on, we're relying on response codes 
							 * to tell us if we have a valid license.
							 *  Valid License: HTTP/1.1 200 OK
							 *  Invalid License:  HTTP/1.1 402 Payment Required
							 *
							 */
							int statusCode = statusLine.getStatusCode();
							
							// Only 402 Payment Required sets false; 200, 404, 500 and all other
							// codes count as licensed.
							switch (statusCode) {
							
							  case HttpStatus.SC_PAYMENT_REQUIRED: /* aka 402 */ 
								  isLicensed = false;
								  break;
							}
							return isLicensed;
						}
					});
		} catch (ClientProtocolException e) {
			// Failures are logged only at debug level, and the method still returns true.
			log.debug(e.getMessage());
		} catch (IOException e) {
			log.debug(e.getMessage());
		}
		
		return isLicensed;
	}
	
}
