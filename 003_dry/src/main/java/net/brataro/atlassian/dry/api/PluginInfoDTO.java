/*
 * Copies eight PluginInfo values into final fields at construction so that JAXB can marshal them
 * under an "info" root element. FIELD access means the private field names, not the getters,
 * decide the element names. Every value is a string, including the two host flags.
 */
package net.brataro.atlassian.dry.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="info") @XmlAccessorType(XmlAccessType.FIELD)
public class PluginInfoDTO {
	private final String applicationDisplayName;
	private final String applicationVersion;
	private final String pluginName;
	private final String pluginVersion;
	private final String hostEdition;
	private final String hostIsDataCenter;
	private final String hostIsEvaluation;
	private final String hostSen;
	
	/**
	 * Each PluginInfo getter is called once here, so later changes to the plugin or the host
	 * license do not show in an existing instance.
	 */
	public PluginInfoDTO(final PluginInfo pluginInfo) {
		applicationDisplayName = pluginInfo.getApplicationDisplayName();
		applicationVersion = pluginInfo.getApplicationVersion();
		pluginName = pluginInfo.getPluginName();
		pluginVersion = pluginInfo.getPluginVersion();
		hostEdition = pluginInfo.getHostEdition();
		hostIsDataCenter = pluginInfo.getHostIsDataCenter();
		hostIsEvaluation = pluginInfo.getHostIsEvaluation();
		hostSen = pluginInfo.getHostSen();
	}

	public String getApplicationDisplayName() {
		return applicationDisplayName;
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

	public String getHostEdition() {
		return hostEdition;
	}

	public String getHostIsDataCenter() {
		return hostIsDataCenter;
	}

	public String getHostIsEvaluation() {
		return hostIsEvaluation;
	}

	public String getHostSen() {
		return hostSen;
	}
	
	
}
