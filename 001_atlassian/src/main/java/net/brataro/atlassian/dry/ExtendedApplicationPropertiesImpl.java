/*
 * Home directories of the host from SAL's ApplicationProperties. Without a shared home (a single
 * node), the local home serves as the shared one.
 */
package net.brataro.atlassian.dry;

import com.atlassian.sal.api.ApplicationProperties;

import java.io.File;

public class ExtendedApplicationPropertiesImpl implements ExtendedApplicationProperties {
	private final ApplicationProperties applicationProperties;

	public ExtendedApplicationPropertiesImpl(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	@Override
	public File getSharedHomeDirectory() {
		return applicationProperties.getSharedHomeDirectory()
				.orElseGet(() -> applicationProperties.getLocalHomeDirectory().get())
				.toFile();
	}

	@Override
	public File getLocalHomeDirectory() {
		return applicationProperties.getLocalHomeDirectory().get().toFile();
	}
}
