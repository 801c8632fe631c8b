package net.brataro.atlassian.dry;

import com.atlassian.sal.api.ApplicationProperties;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The ApplicationVersionComparator class provides 5 comparison techniques used
 * to confirm whether the application version is higher than, lower than or equal to
 * a version number passed in as a comparison number to the isHigherThan,
 * isHigherOrEqualTo, isEqualTo, isLowerOrEqualTo or isLowerThan methods of the
 * ApplicationVersionComparator object.
 * 
 *
 */

public class ApplicationVersionComparator {
	
	public static final String COMPARISON_VERSION_KEY = "comparisonVersion";

	private final DefaultArtifactVersion applicationVersion;

	public ApplicationVersionComparator(ApplicationProperties applicationProperties) {
		final String applicationVersionString = applicationProperties.getVersion();
		applicationVersion = new DefaultArtifactVersion(applicationVersionString);
	}

	/**
	 * Confirm whether the application version is larger than the
	 * comparisonVersionString
	 * 
	 * @param comparisonVersionString
	 * @return true if the application version is larger than the
	 *         comparisonVersionString
	 */
	public boolean isHigherThan(final String comparisonVersionString) {
		final DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
		return applicationVersion.compareTo(comparisonVersion) > 0;
	}

	/**
	 * Confirm whether the application version is larger or equal to the
	 * comparisonVersionString
	 * 
	 * @param comparisonVersionString
	 * @return true if the application version is larger or equal to the
	 *         comparisonVersionString
	 */
	public boolean isHigherOrEqualTo(final String comparisonVersionString) {
		final DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
		return applicationVersion.compareTo(comparisonVersion) > -1;
	}
	
	/**
	 * Confirm whether the application version is equal to the
	 * comparisonVersionString
	 * 
	 * @param comparisonVersionString
	 * @return true if the application version is equal to the
	 *         comparisonVersionString
	 */
	public boolean isEqualTo(final String comparisonVersionString) {
		final DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
		return applicationVersion.compareTo(comparisonVersion) == 0;
	}

	/**
	 * Confirm whether the application version is smaller or equal to the
	 * comparisonVersionString
	 * 
	 * @param comparisonVersionString
	 * @return true if the application version is smaller or equal to the
	 *         comparisonVersionString
	 */
	public boolean isLowerOrEqualTo(final String comparisonVersionString) {
		final DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
		return applicationVersion.compareTo(comparisonVersion) < 1;
	}

	/**
	 * Confirm whether the application version is smaller than the
	 * comparisonVersionString
	 * 
	 * @param comparisonVersionString
	 * @return true if the application version is smaller than the
	 *         comparisonVersionString
	 */
	public boolean isLowerThan(final String comparisonVersionString) {
		final DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
		return applicationVersion.compareTo(comparisonVersion) < 0;
	}
}
