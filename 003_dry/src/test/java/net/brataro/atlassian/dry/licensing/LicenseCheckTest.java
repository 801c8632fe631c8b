package net.brataro.atlassian.dry.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.sun.net.httpserver.HttpServer;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.brataro.atlassian.dry.api.AbstractPluginInfoImpl;
import net.brataro.atlassian.dry.api.WhitelistedPlugin;
import net.brataro.atlassian.dry.aui.AuiMessage;

import org.junit.Test;

public class LicenseCheckTest {
	static final Map<String, Plugin> plugins = new HashMap<>();
	static String baseUrl = "http://127.0.0.1:1/bamboo";

	public static final ApplicationProperties application = new ApplicationProperties() {
		public String getBaseUrl(UrlMode urlMode) { return baseUrl; }
		public String getDisplayName() { return "Bamboo"; }
		public String getVersion() { return "9.6.0"; }
		public Optional<Path> getSharedHomeDirectory() { return Optional.empty(); }
		public Optional<Path> getLocalHomeDirectory() { return Optional.empty(); }
	};

	static final I18nResolver i18n = new I18nResolver() {
		public String getText(String key) {
			return key.endsWith(".title") ? "License problem" : key.endsWith("managementLinkText") ? "Manage"
					: key.endsWith("readOnlyHint") ? "Read only." : "{0} on {1}: " + key.substring(key.lastIndexOf('.') + 1);
		}
		public String getText(String key, Serializable... arguments) { return getText(key); }
	};

	public static Plugin plugin(String key, PluginState state) {
		return new Plugin() {
			public String getKey() { return key; }
			public String getName() { return "Plugin " + key; }
			public PluginInformation getPluginInformation() { PluginInformation i = new PluginInformation(); i.setVersion("1.2.3"); return i; }
			public PluginState getPluginState() { return state; }
		};
	}

	static class TestPluginInfo extends AbstractPluginInfoImpl {
		final Set<WhitelistedPlugin> whitelist;
		TestPluginInfo(Set<WhitelistedPlugin> whitelist) {
			super(application, plugins::get, null, null);
			this.whitelist = whitelist;
		}
		public String getPluginArtifactId() { return "demo"; }
		public String getPluginGroupId() { return "net.example"; }
		public String getPluginProjectKey() { return "DEMO"; }
		@Override public Set<WhitelistedPlugin> getLicenseCheckPluginWhitelist() { return whitelist; }
	}

	static LicenseCheck check(PluginLicenseManager licenseManager, Set<WhitelistedPlugin> whitelist) {
		plugins.put("net.example.demo", plugin("net.example.demo", PluginState.ENABLED));
		return new LicenseCheck(licenseManager, new TestPluginInfo(whitelist), application, i18n,
				new PluginDetector(plugins::get, application));
	}

	static LicenseException failure(LicenseCheck check) {
		try {
			check.ensureValidLicense();
		} catch (LicenseException e) {
			return e;
		}
		fail("the licence check passed");
		return null;
	}

	@Test
	public void noLicenseIsRefusedWithItsMessageEvenWithADisabledWhitelistedPlugin() {
		plugins.put("other", plugin("other", PluginState.UNINSTALLED));
		LicenseCheck check = check(Option::none, Collections.singleton(new WhitelistedPlugin("other", "/status")));
		LicenseException e = failure(check);
		assertEquals(LicenseException.LicenseErrorExtended.MISSING, e.getLicenseErrorExtended());
		assertEquals("License problem - Plugin net.example.demo on Bamboo: MISSING", check.createTextErrorMessage(e, true));
		String html = check.createAUIErrorMessage(e, AuiMessage.Type.ERROR, true).asHtml();
		assertTrue(html, html.contains("<a href=\"http://127.0.0.1:1/bamboo/plugins/servlet/upm#manage/net.example.demo\" >Manage</a>"));
		assertTrue(html, html.contains("<p>Read only.</p>"));
	}

	@Test
	public void eachLicenseErrorEndsInTheMatchingExtendedError() {
		for (LicenseError error : LicenseError.values()) {
			PluginLicense license = () -> Option.some(error);
			LicenseException e = failure(check(() -> Option.some(license), Collections.emptySet()));
			String expected = error.name().startsWith("ROLE") ? "UNKNOWN" : error.name();
			assertEquals(expected, e.getLicenseErrorExtended().name());
			assertEquals(expected, e.getMessage());
		}
	}

	@Test
	public void pluginDetectorReadsStateAndLicenseStatus() throws Exception {
		plugins.put("gone", plugin("gone", PluginState.UNINSTALLED));
		PluginDetector detector = new PluginDetector(plugins::get, application);
		assertFalse(detector.isPluginInstalled("gone"));
		assertFalse(detector.isPluginEnabled("missing"));
		plugins.put("on", plugin("on", PluginState.ENABLED));
		assertTrue(detector.isPluginInstalled("on") && detector.isPluginEnabled("on"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bamboo/unpaid", x -> { x.sendResponseHeaders(402, -1); x.close(); });
		server.createContext("/bamboo/paid", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		server.start();
		try {
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/bamboo/";
			assertFalse(detector.isPluginLicensed("/unpaid"));
			assertTrue(detector.isPluginLicensed("paid"));
		} finally {
			server.stop(0);
			baseUrl = "http://127.0.0.1:1/bamboo";
		}
	}
}
