/*
 * Fetches Amazon ECR authorization tokens and returns them as ECRCredentialsDTO objects. The
 * overloads all lead to the four-argument method: the provider form resolves credentials once at
 * call time, and the three-argument form passes no client configuration. That method builds an ECR
 * client, optionally points it at a named region, requests tokens for the given registries or for
 * none named, and wraps each returned AuthorizationData. isValidECRRegistryId is a separate format
 * check for registry IDs.
 */
package net.brataro.atlassian.ifaws.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.AmazonECRClient;
import com.amazonaws.services.ecr.model.AuthorizationData;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenRequest;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenResult;

import java.util.ArrayList;
import java.util.List;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.atlassian.dry.ParameterValidationException;
import net.brataro.atlassian.ifaws.api.ECRCredentialsDTO;

import org.apache.commons.lang.StringUtils;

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

    public static List<ECRCredentialsDTO> getECRCredentials(AWSCredentialsProvider awsCredentialsProvider,
            List<String> registryIds, String regionName, ClientConfiguration clientConfiguration) {

        return getECRCredentials(awsCredentialsProvider.getCredentials(), registryIds, regionName, clientConfiguration);
    }

    public static List<ECRCredentialsDTO> getECRCredentials(AWSCredentials awsCredentials, List<String> registryIds,
            String regionName) {

        return getECRCredentials(awsCredentials, registryIds, regionName, null);
    }

    public static List<ECRCredentialsDTO> getECRCredentials(AWSCredentials awsCredentials, List<String> registryIds,
            String regionName, ClientConfiguration clientConfiguration) {

        List<ECRCredentialsDTO> ecrCredentialsDTOList = new ArrayList<>();

        AmazonECR ecr;

        // Without a configuration, the factory's default client settings apply.
        if (null != clientConfiguration) {
            ecr = new AmazonWebServiceClientFactory().createClient(AmazonECRClient.class, awsCredentials,
                    clientConfiguration);
        } else {
            ecr = new AmazonWebServiceClientFactory().createClient(AmazonECRClient.class, awsCredentials);
        }

        // A blank or null region name leaves the client at its default region; an unknown name
        // fails with ParameterValidationException before any call to ECR.
        if (StringUtils.isNotBlank(regionName)) {
            Region region = RegionUtils.getRegion(regionName);
            if (null == region) {
                throw new ParameterValidationException("Unknown region name: " + regionName);
            }

            ecr.setRegion(region);
        }

        GetAuthorizationTokenRequest getAuthorizationTokenRequest = new GetAuthorizationTokenRequest();
        // An empty list leaves registry IDs unset, so the request names no registry.
        if (registryIds.size() > 0) {
            getAuthorizationTokenRequest.setRegistryIds(registryIds);
        }

        GetAuthorizationTokenResult getAuthorizationTokenResult = ecr
                .getAuthorizationToken(getAuthorizationTokenRequest);

        List<AuthorizationData> authorizationDataList = getAuthorizationTokenResult.getAuthorizationData();

        // One DTO per authorization entry, in the order ECR returned them.
        for (AuthorizationData authorizationData : authorizationDataList) {
            ECRCredentialsDTO ecrCredentialsDTO = new ECRCredentialsDTO(authorizationData);
            ecrCredentialsDTOList.add(ecrCredentialsDTO);
        }

        return ecrCredentialsDTOList;
    }
}
