package net.brataro.atlassian.ifaws.sso;

public class CreateSSORedirectUrlRequest {

    /**
     * The id of the AWS connector whose credentials are used.
     */
    private String connectorId;

    /**
     * The issuer URL passed to the AWS federation sign-in.
     */
    private String issuerUrl;

    /**
     * The AWS console URL to which the user is redirected after sign-in.
     */
    private String destinationUrl;

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * The id of the AWS connector whose credentials are used.
     */
    public CreateSSORedirectUrlRequest withConnectorId(String connectorId) {
        this.connectorId = connectorId;
        return this;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    /**
     * The issuer URL passed to the AWS federation sign-in.
     */
    public CreateSSORedirectUrlRequest withIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
        return this;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    /**
     * The AWS console URL to which the user is redirected after sign-in.
     */
    public CreateSSORedirectUrlRequest withDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
        return this;
    }
}
