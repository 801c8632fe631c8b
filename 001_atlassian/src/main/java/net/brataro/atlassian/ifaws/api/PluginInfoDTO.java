/*
 * Immutable carrier of application, plugin and host details, marshalled by JAXB as an "info" root
 * element. The constructor sets the values once, the getters only read them, and nothing is
 * computed.
 */
package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With field access JAXB reads the private fields directly, so the field names, not the getters,
 * become the output element names, and renaming a field changes the serialized form.
 */
@XmlRootElement(name = "info")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginInfoDTO {

    private final String applicationName;
    private final String applicationVersion;
    private final String pluginName;
    private final String pluginVersion;
    private final String hostEdition;
    /**
     * The host flags are carried as plain strings, so whatever text the caller passes, including
     * null, is emitted unchanged.
     */
    private final String hostIsDataCenter;
    private final String hostIsEvaluation;
    private final String hostSen;

    /**
     * All eight parameters are Strings, so swapping two arguments still compiles; callers must
     * keep this exact positional order.
     */
    public PluginInfoDTO(String applicationName, String applicationVersion,
            String pluginName, String pluginVersion,
            String hostEdition, String hostIsDataCenter, String hostIsEvaluation,
            String hostSen
    ) {
        super();
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.hostEdition = hostEdition;
        this.hostIsDataCenter = hostIsDataCenter;
        this.hostIsEvaluation = hostIsEvaluation;
        this.hostSen = hostSen;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public String getHostEdition() {
        return this.hostEdition;
    }

    public String getHostIsDataCenter() {
        return this.hostIsDataCenter;
    }

    public String getHostIsEvaluation() {
        return this.hostIsEvaluation;
    }

    public String getHostSen() {
        return this.hostSen;
    }
}
