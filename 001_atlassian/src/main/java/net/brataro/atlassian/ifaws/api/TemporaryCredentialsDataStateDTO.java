package net.brataro.atlassian.ifaws.api;

/**
 * State of the temporary credentials dialog of one connector, serialized to JSON for the overview page.
 */
public class TemporaryCredentialsDataStateDTO {

    private String id;
    private String name;
    private String scope;
    private String type;
    private Integer durationSecondsMax;
    private String awsAccountId;
    private String credentialsProvider;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getDurationSecondsMax() {
        return durationSecondsMax;
    }

    public void setDurationSecondsMax(Integer durationSecondsMax) {
        this.durationSecondsMax = durationSecondsMax;
    }

    public String getAwsAccountId() {
        return awsAccountId;
    }

    public void setAwsAccountId(String awsAccountId) {
        this.awsAccountId = awsAccountId;
    }

    public String getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(String credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
