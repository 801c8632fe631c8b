/*
 * Connector kinds, each carrying the minimum, maximum and default session length in seconds for
 * its credentials.
 */
package net.brataro.atlassian.ifaws.api;

public enum AWSConnectorType {
	/**
	 * Minimum 900 s, maximum 129600 s (36 h), default 43200 s (12 h).
	 */
	FEDERATION_TOKEN(900, 36 * 3600, 12 * 3600),

	/**
	 * Minimum 900 s, maximum 43200 s (12 h), default 3600 s (1 h).
	 */
	ASSUME_ROLE(900, 12 * 3600, 1 * 3600),

	SESSION_TOKEN(900, 36 * 3600, 12 * 3600),

	/**
	 * All zero, so there is no duration range for this kind.
	 */
	PROVIDED(0, 0, 0);

	private int durationSecondsMin;
	private int durationSecondsMax;
	private int durationSecondsDefault;

	private AWSConnectorType(int durationSecondsMin, int durationSecondsMax, int durationSecondsDefault) {
		this.durationSecondsMin = durationSecondsMin;
		this.durationSecondsMax = durationSecondsMax;
		this.durationSecondsDefault = durationSecondsDefault;
	}

	public int getDurationSecondsMin() {
		return this.durationSecondsMin;
	}

	public int getDurationSecondsMax() {
		return this.durationSecondsMax;
	}

	public int getDurationSecondsDefault() {
		return this.durationSecondsDefault;
	}

	/**
	 * Builds a new array on each call, so a caller may change it without affecting others.
	 */
	public static AWSConnectorType[] valuesOrdered() {
		// returns the connector types in display order rather than declaration order

		return new AWSConnectorType[] {
				AWSConnectorType.ASSUME_ROLE,
				AWSConnectorType.FEDERATION_TOKEN,
				AWSConnectorType.SESSION_TOKEN,
				AWSConnectorType.PROVIDED
		};
	}
}
