/*
 * The host application's and this plugin's name and version, as the plugin info REST resource
 * returns them.
 */
package net.brataro.atlassian.bamboo.taws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.brataro.atlassian.bamboo.taws.dry.PluginInfo;

@XmlRootElement(name="info") @XmlAccessorType(XmlAccessType.FIELD)
public class PluginInfoDTO {
	private final String applicationName;
	private final String applicationVersion;
	private final String pluginName;
	private final String pluginVersion;

	public PluginInfoDTO(final PluginInfo pluginInfo) {
		applicationName = pluginInfo.getApplicationName();
		applicationVersion = pluginInfo.getApplicationVersion();
		pluginName = pluginInfo.getPluginName();
		pluginVersion = pluginInfo.getPluginVersion();
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}
}
