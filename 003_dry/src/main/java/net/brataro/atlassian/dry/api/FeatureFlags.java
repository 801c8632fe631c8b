package net.brataro.atlassian.dry.api;

public interface FeatureFlags {
	/*
	 * Determine if the feature flag is present and set to true.
	 */
	boolean isFeatureEnabled(String featureKey);

	/*
	 * Enable a feature.
	 */
	void enableFeature(String featureKey);
	
	/*
	 * Disable a feature.
	 */
	void disableFeature(String featureKey);
}
