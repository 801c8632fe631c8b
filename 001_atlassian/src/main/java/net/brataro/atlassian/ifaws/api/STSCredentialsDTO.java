/*
 * Immutable holder for one set of temporary STS credentials and the connector's partition,
 * marshalled by JAXB as a "credentials" element.
 */
package net.brataro.atlassian.ifaws.api;

import java.time.Instant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class STSCredentialsDTO {
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;

    /**
     * The expiration is kept as text so that it serializes as an ISO-8601 string rather than as a
     * nested Instant object.
     */
    private final String expiration;
    private final String partition;

    public STSCredentialsDTO(final String accessKeyId, final String secretAccessKey, final String sessionToken,
            final Instant expiration, final String partition) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        // Instant.toString yields an ISO-8601 UTC timestamp; a null expiration stays null instead
        // of throwing.
        this.expiration = null != expiration ? expiration.toString() : null;
        this.partition = partition;
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getPartition() {
        return partition;
    }
}
