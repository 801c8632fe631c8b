/*
 * Gives static code access to two components: the constructor stores them in static fields and the
 * static getters return them. The getters therefore return null until an instance has been
 * constructed, and each later construction replaces both values.
 */
package net.brataro.atlassian.dry;

import net.brataro.atlassian.ifaws.EncryptionHandler;
import net.brataro.atlassian.ifaws.PluginConfiguration;

/**
 * Provides static references to components that usually require injection.
 */
public class StaticComponentAccessor {
	private static EncryptionHandler encryptionHandler;
	private static PluginConfiguration pluginConfiguration;

	public StaticComponentAccessor(
			EncryptionHandler encryptionHandler,
	        PluginConfiguration pluginConfiguration
	) {
		// Assigns class-wide fields from an instance constructor, so all callers see whatever the
		// most recent construction passed in.
		StaticComponentAccessor.encryptionHandler = encryptionHandler;
		StaticComponentAccessor.pluginConfiguration = pluginConfiguration;
	}

	public static EncryptionHandler getEncryptionHandler() {
		return StaticComponentAccessor.encryptionHandler;
	}

	public static PluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}
}
