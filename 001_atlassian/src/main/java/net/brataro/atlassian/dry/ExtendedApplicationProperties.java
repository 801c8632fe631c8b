package net.brataro.atlassian.dry;

import java.io.File;

public interface ExtendedApplicationProperties {

	/**
	 * @return The shared home folder.
	 */
	File getSharedHomeDirectory();
	
	/**
	 * @return The local home folder.
	 */
	File getLocalHomeDirectory();
}
