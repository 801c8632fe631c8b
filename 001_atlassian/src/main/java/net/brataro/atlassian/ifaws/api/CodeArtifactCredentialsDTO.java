/*
 * An immutable JAXB credentials element built from an AWS SDK CodeArtifact authorization token
 * response. It holds the token and an ISO-8601 UTC expiration string.
 */
package net.brataro.atlassian.ifaws.api;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenResponse;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.FIELD)
public class CodeArtifactCredentialsDTO {

	@XmlElement(name = "authorizationToken")
	private final String authorizationToken;

	@XmlElement(name = "expirationDate")
	private final String expirationDate;

	/**
	 * Values are copied once here. The fields are final, so the object cannot change after it is
	 * built.
	 */
	public CodeArtifactCredentialsDTO(GetAuthorizationTokenResponse getAuthorizationTokenResult) {
		this.authorizationToken = getAuthorizationTokenResult.authorizationToken();
		this.expirationDate = formatISODateTime(getAuthorizationTokenResult.expiration());
	}

	/**
	 * Drops fractional seconds before formatting, so the text always ends in whole seconds
	 * followed by Z. A null instant would throw at truncatedTo.
	 */
	private String formatISODateTime(Instant instant) {
		return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));

	}

	public String getAuthorizationToken() {
		return this.authorizationToken;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
