/*
 * Fetches Amazon ECR authorization tokens and returns them as ECRCredentialsDTO objects. The
 * overloads all lead to the four-argument method: the provider form resolves credentials once at
 * call time, and the three-argument form passes no client configuration. That method builds an ECR
 * client, optionally points it at a named region, requests tokens for the given registries or for
 * none named, and wraps each returned AuthorizationData. isValidECRRegistryId is a separate format
 * check for registry IDs.
 */
package net.brataro.atlassian.ifaws.aws;

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;

import org.apache.commons.lang.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ecr.EcrClient;
import software.amazon.awssdk.services.ecr.EcrClientBuilder;
import software.amazon.awssdk.services.ecr.model.AuthorizationData;
import software.amazon.awssdk.services.ecr.model.GetAuthorizationTokenRequest;
import software.amazon.awssdk.services.ecr.model.GetAuthorizationTokenResponse;

/**
 * ECR Wrapper class
 */
public final class ECR {

    /**
     * Twelve decimal digits; String.matches must match the whole string, so 123456789012 passes
     * while 12345 or a 13-digit value fails.
     */
    private static final String REGISTRY_ID_PATTERN = "[0-9]{12}";

    private ECR() {

    }

    public static boolean isValidECRRegistryId(String registryId) {
        return null != registryId && registryId.matches(REGISTRY_ID_PATTERN);
    }

    public static List<ECRCredentialsDTO> getECRCredentials(AwsCredentialsProvider awsCredentialsProvider,
            List<String> registryIds, String regionName, ClientOverrideConfiguration clientConfiguration) {

        return getECRCredentials(awsCredentialsProvider.resolveCredentials(), registryIds, regionName, clientConfiguration);
    }

    public static List<ECRCredentialsDTO> getECRCredentials(AwsCredentials awsCredentials, List<String> registryIds,
            String regionName) {

        return getECRCredentials(awsCredentials, registryIds, regionName, null);
    }

    public static List<ECRCredentialsDTO> getECRCredentials(AwsCredentials awsCredentials, List<String> registryIds,
            String regionName, ClientOverrideConfiguration clientConfiguration) {

        List<ECRCredentialsDTO> ecrCredentialsDTOList = new ArrayList<>();

        EcrClientBuilder ecrBuilder = EcrClient.builder()
                .credentialsProvider(StaticCredentialsProvider.create(awsCredentials));

        // Without a configuration, the SDK's default client settings apply.
        if (null != clientConfiguration) {
            ecrBuilder.overrideConfiguration(clientConfiguration);
        }

        // A blank or null region name leaves the client at its default region; an unknown name
        // fails with ParameterValidationException before any call to ECR.
        if (StringUtils.isNotBlank(regionName)) {
            if (!AWS.isValidRegionName(regionName)) {
                throw new ParameterValidationException("Unknown region name: " + regionName);
            }

            ecrBuilder.region(Region.of(regionName));
        }
        GetAuthorizationTokenResponse getAuthorizationTokenResult;
        try (EcrClient ecr = ecrBuilder.build()) {

            GetAuthorizationTokenRequest.Builder getAuthorizationTokenRequest = GetAuthorizationTokenRequest.builder();
            // An empty list leaves registry IDs unset, so the request names no registry.
            if (registryIds.size() > 0) {
                getAuthorizationTokenRequest.registryIds(registryIds);
            }

            getAuthorizationTokenResult = ecr
                    .getAuthorizationToken(getAuthorizationTokenRequest.build());
        }

        List<AuthorizationData> authorizationDataList = getAuthorizationTokenResult.authorizationData();

        // One DTO per authorization entry, in the order ECR returned them.
        for (AuthorizationData authorizationData : authorizationDataList) {
            ECRCredentialsDTO ecrCredentialsDTO = new ECRCredentialsDTO(authorizationData);
            ecrCredentialsDTOList.add(ecrCredentialsDTO);
        }

        return ecrCredentialsDTOList;
    }
}
