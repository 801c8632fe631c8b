package net.brataro.atlassian.ifaws.api;

import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.ecr.model.AuthorizationData;
import software.amazon.awssdk.utils.BinaryUtils;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.FIELD)
public class ECRCredentialsDTO {

	private final static Logger log = LoggerFactory.getLogger(ECRCredentialsDTO.class);

	@XmlElement(name = "authorizationToken")
	private final String authorizationToken;

	@XmlElement(name = "expirationDate")
	private final String expirationDate;

	@XmlElement(name = "proxyEndpoint")
	private final String proxyEndpoint;

	@XmlElement(name = "proxyEndpointDomain")
	private final String proxyEndpointDomain;

	@XmlElement(name = "username")
	private final String username;

	@XmlElement(name = "password")
	private final String password;

	public ECRCredentialsDTO(AuthorizationData authorizationData) {
		this.authorizationToken = authorizationData.authorizationToken();
		this.expirationDate = formatISODateTime(authorizationData.expiresAt());

		this.proxyEndpoint = authorizationData.proxyEndpoint();
		this.proxyEndpointDomain = this.proxyEndpoint.replaceFirst("https://", "");

		// The decoded token must contain a colon. Without one the split returns a single element,
		// and reading index 1 throws ArrayIndexOutOfBoundsException.
		String[] decodedAndSplittedAuthorizationToken = decodeAndSplitAuthorizationToken(this.authorizationToken);
		this.username = decodedAndSplittedAuthorizationToken[0];
		this.password = decodedAndSplittedAuthorizationToken[1];
	}

	private String formatISODateTime(Instant instant) {
		return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
	}

	// The token is Base64 of "username:password"
	private String[] decodeAndSplitAuthorizationToken(String token) {
		String[] splittedResult = null;
		// A null or non-Base64 token fails here, before any splitting takes place.
		byte[] decoded = BinaryUtils.fromBase64(token);

		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run. If it did, the method would return null and the constructor would fail when
			// indexing it.
			String decodedAsString = new String(decoded, "UTF-8");
			// A limit of 2 keeps any later colons inside the password. For example, "u:p:q" gives
			// ["u", "p:q"].
			splittedResult = decodedAsString.split(":", 2);
		} catch (UnsupportedEncodingException e) {
			log.error("Error decoding Base64 authorization token", e);
		}

		return splittedResult;
	}

	public String getAuthorizationToken() {
		return this.authorizationToken;
	}

	public String getExpirationDate() {
		return this.expirationDate;
	}

	public String getProxyEndpoint() {
		return this.proxyEndpoint;
	}

	public String getProxyEndpointDomain() {
		return this.proxyEndpointDomain;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
}
