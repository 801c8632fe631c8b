package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.brataro.atlassian.bamboo.taws.dry.AmazonWebServiceClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AWSServiceWrapper.class);
    /**
     * The default value of the maximum error retry parameter that is used when no value has explicitly been set yet.
     */
    private static int DEFAULT_MAX_ERROR_RETRY = 7;
    /**
     * Indicates that the default region should be used.
     */
    public static String USE_DEFAULT_REGION_INDICATOR = "useDefaultRegion";
    /**
     * The pattern that any UUIDs should match.
     */
    protected static final String UUID_PATTERN = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

    private final Region region;

    private final AWSCredentialsProvider awsCredentialsProvider;

    private com.amazonaws.ClientConfiguration clientConfiguration;

    /**
     * Constructor.
     * Creates a new service wrapper with the default region as target region.
     *
     * @param awsCredentialsProvider The credentials provider to be used when creating service clients.
     */
    public AWSServiceWrapper(AWSCredentialsProvider awsCredentialsProvider) {
        this(awsCredentialsProvider, USE_DEFAULT_REGION_INDICATOR);
    }

    /**
     * Constructor.
     * Creates a new service wrapper with the provided {@code regionName} as target region.
     *
     * @param awsCredentialsProvider The credentials provider to be used when creating service clients.
     * @param regionName             The name of the region in which service calls should be performed.
     */
    public AWSServiceWrapper(AWSCredentialsProvider awsCredentialsProvider, String regionName) {
        this(awsCredentialsProvider, getRegionByName(regionName));
    }

    /**
     * Constructor.
     * Creates a new service wrapper with the provided {@code region} as target region.
     *
     * @param awsCredentialsProvider The credentials provider to be used when creating service clients.
     * @param region                 The region in which service calls should be performed.
     */
    public AWSServiceWrapper(AWSCredentialsProvider awsCredentialsProvider, Region region) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        this.region = region;
        clientConfiguration = createDefaultClientConfiguration();
    }

    public AWSServiceWrapper(software.amazon.awssdk.auth.credentials.AwsCredentialsProvider awsCredentialsProvider, String regionName) {
        this(new SdkV1CredentialsProviderBridge(awsCredentialsProvider), regionName);
    }

    public AWSServiceWrapper(software.amazon.awssdk.auth.credentials.AwsCredentialsProvider awsCredentialsProvider, software.amazon.awssdk.regions.Region region) {
        this(new SdkV1CredentialsProviderBridge(awsCredentialsProvider), region.id());
    }

    /**
     * Sets the client configuration that should be used when creating clients via {@link #createAmazonWebServiceClient(Class)}.
     *
     * @param clientConfiguration The client configuration that should be used as basis when creating the client.
     */
    public void setClientConfiguration(com.amazonaws.ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    /**
     * Sets the client configuration that should be used when creating clients via {@link #createAmazonWebServiceClient(Class)}.
     *
     * @param clientConfiguration The client configuration that should be used as basis when creating the client.
     * @return This service wrapper instance.
     */
    public AWSServiceWrapper withClientConfiguration(com.amazonaws.ClientConfiguration clientConfiguration) {
        setClientConfiguration(clientConfiguration);
        return this;
    }

    /**
     * Returns the region for the given region name, or the default region if the name equals
     * {@link #USE_DEFAULT_REGION_INDICATOR}.
     *
     * @param regionName The name of the Region chosen by the user or {@code useDefaultRegion} if the default region
     *                   should be used.
     * @return The chosen Region's instance.
     */
    private static Region getRegionByName(String regionName) {
        if (USE_DEFAULT_REGION_INDICATOR.equals(regionName)) {
            regionName = getDefaultRegionName();
        }
        return RegionUtils.getRegion(regionName);
    }

    /**
     * Returns the name of the AWS SDK's default region.
     *
     * @return The AWS default region name.
     */
    private static String getDefaultRegionName() {
        return Regions.DEFAULT_REGION.getName();
    }

    private com.amazonaws.ClientConfiguration createDefaultClientConfiguration() {
        RetryPolicy retryPolicy = createDefaultRetryPolicy();
        com.amazonaws.ClientConfiguration defaultClientConfiguration = new com.amazonaws.ClientConfiguration().withRetryPolicy(retryPolicy);
        return defaultClientConfiguration;
    }

    /**
     * Creates and returns the default retry policy used for service operations.
     *
     * @return The default retry policy.
     */
    private RetryPolicy createDefaultRetryPolicy() {
        return PredefinedRetryPolicies.getDefaultRetryPolicyWithCustomMaxRetries(getDefaultMaxErrorRetry());
    }

    /**
     * @return The default maximum error retry value.
     */
    private int getDefaultMaxErrorRetry() {
        return DEFAULT_MAX_ERROR_RETRY;
    }

    /**
     * Creates a new Amazon AWS Client of the type that is specified as parameter and returns it.
     * The returned client is configured with the target region.
     *
     * @param clientClass The type for which a new client should be instantiated and configured.
     * @param <T>         The client class type that should be instantiated.
     * @return The newly created client instance.
     */
    protected <T extends AmazonWebServiceClient> T createAmazonWebServiceClient(Class<T> clientClass) {
        AmazonWebServiceClientFactory clientFactory = new AmazonWebServiceClientFactory();
        return clientFactory.createClient(clientClass, awsCredentialsProvider, clientConfiguration).withRegion(region);
    }

    /**
     * Checks whether the provided UUID is an accepted/valid UUID or not.
     * An UUID is considered valid, if it matches the UUID_PATTERN as defined by {@link #UUID_PATTERN}.
     *
     * @param uuid The UUID to be checked for its validity.
     * @return True if uuid is not null and the matches the {@link #UUID_PATTERN}, otherwise false.
     */
    public static boolean isValidUuid(String uuid) {
        return (null != uuid && uuid.matches(UUID_PATTERN));
    }

    /**
     * Parses the provided JSON into generic objects.
     *
     * @param stateMachineDefinitionJson The JSON to be parsed.
     * @return The parsed object.
     */
    public static Object parseGenericJson(String stateMachineDefinitionJson) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        Object parsedSource = gson.fromJson(stateMachineDefinitionJson, Object.class);
        return parsedSource;
    }
}
