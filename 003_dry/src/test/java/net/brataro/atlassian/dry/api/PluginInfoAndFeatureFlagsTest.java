package net.brataro.atlassian.dry.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.PluginState;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.util.Option;

import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.dry.licensing.LicenseCheckTest;

import org.junit.Test;

public class PluginInfoAndFeatureFlagsTest {

	static class DemoPluginInfo extends AbstractPluginInfoImpl {
		DemoPluginInfo(HostLicenseInformation host) {
			super(LicenseCheckTest.application, key -> LicenseCheckTest.plugin(key, PluginState.ENABLED), host, null);
		}
		public String getPluginArtifactId() { return "demo"; }
		public String getPluginGroupId() { return "net.example"; }
		public String getPluginProjectKey() { return "DEMO"; }
	}

	static HostLicenseInformation host(boolean dataCenter, Option<String> sen, Option<Integer> edition) {
		return new HostLicenseInformation() {
			public boolean isDataCenter() { return dataCenter; }
			public boolean isEvaluation() { return false; }
			public Option<String> hostSen() { return sen; }
			public Option<Integer> getEdition() { return edition; }
		};
	}

	@Test
	public void pluginInfoDescribesPluginAndHost() {
		PluginInfo info = new DemoPluginInfo(host(true, Option.some("SEN-1"), Option.some(500)));
		assertEquals("net.example.demo", info.getPluginKey());
		assertEquals("/plugins/servlet/net.example.demo", info.getPluginServletPath());
		assertEquals("net.brataro.demo", info.getPluginSettingsNamespace());
		assertTrue(info.getLicenseCheckPluginWhitelist().isEmpty());
		PluginInfoDTO dto = new PluginInfoDTO(info);
		assertEquals("Plugin net.example.demo 1.2.3 Bamboo 9.6.0",
				dto.getPluginName() + " " + dto.getPluginVersion() + " " + dto.getApplicationDisplayName() + " " + dto.getApplicationVersion());
		assertEquals("true false SEN-1 500", dto.getHostIsDataCenter() + " " + dto.getHostIsEvaluation() + " " + dto.getHostSen() + " " + dto.getHostEdition());
		PluginInfoDTO unknown = new PluginInfoDTO(new DemoPluginInfo(host(false, Option.none(), Option.none())));
		assertEquals("unknown unlimited", unknown.getHostSen() + " " + unknown.getHostEdition());
	}

	@Test
	public void featureFlagsAreStoredInPluginSettings() {
		Map<String, Object> stored = new HashMap<>();
		PluginSettings settings = new PluginSettings() {
			public Object get(String key) { return stored.get(key); }
			public Object put(String key, Object value) { return stored.put(key, value); }
			public Object remove(String key) { return stored.remove(key); }
		};
		FeatureFlags flags = new DefaultFeatureFlagsImpl(() -> settings, new DemoPluginInfo(null)) { };
		assertFalse(flags.isFeatureEnabled("beta"));
		flags.enableFeature("beta");
		assertTrue(flags.isFeatureEnabled("beta"));
		assertEquals("true", stored.get("DEMO.features.beta"));
		flags.disableFeature("beta");
		assertFalse(flags.isFeatureEnabled("beta"));
		assertEquals("false", stored.get("DEMO.features.beta"));
	}
}
