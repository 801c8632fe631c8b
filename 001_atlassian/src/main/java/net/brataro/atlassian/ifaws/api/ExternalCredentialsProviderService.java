/*
 * Manages placeholder accounts that stand for external AWS credential sources, such as the EC2/ECS
 * instance role or a web identity token file. It also resolves the matching AWS SDK credentials
 * provider. Placeholder account ids live in PluginConfiguration under a settings key per provider
 * type. The static helpers rebuild an id-to-type map from those settings on every call, so no
 * state is cached here. To get credentials for an account, look up its id in that map, then switch
 * on the provider type to create a new SDK provider.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.dry.StaticComponentAccessor;
import net.brataro.atlassian.ifaws.PluginConfiguration;
import net.brataro.atlassian.ifaws.api.impl.ExternalCredentialsProviderServiceImpl;
import net.brataro.atlassian.ifaws.aws.EC2ContainerCredentialsProviderWrapper;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.ExternalCredentialsProviderType;

import org.apache.commons.lang3.NotImplementedException;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.WebIdentityTokenFileCredentialsProvider;

/**
 * <p>
 * Supported external credentials providers:
 * </p>
 * <ul>
 * <li>IAM Role for EC2 and ECS</li>
 * <li>Web Identity Token File</li>
 * </ul>
 */
public interface ExternalCredentialsProviderService {

  /**
   * Creates an external account placeholder for the provided external
   * credentials provider type.
   */
  void createPlaceholderAccount(ExternalCredentialsProviderType providerType);

  /**
   * Deletes an external account placeholder for the provided external
   * credentials provider type.
   */
  void deletePlaceholderAccount(ExternalCredentialsProviderType providerType);

  /**
   * Checks whether an external placeholder account removal is allowed.
   */
  boolean canDeletePlaceholderAccount(ExternalCredentialsProviderType providerType);

  /**
   * Checks whether a given account ID is an external account placeholder ID.
   */
  boolean isPlaceholderAccountId(String id);

  /**
   * Retrieves the current enablement state of a given external credentials provider
   * type.
   */
  boolean isExternalCredentialsProviderSourceEnabled(ExternalCredentialsProviderType providerType);

  /**
   * Enables an external credentials provider type.
   */
  void enableExternalCredentialsProviderSource(ExternalCredentialsProviderType providerType);

  /**
   * Disables an external credentials provider type.
   */
  void disableExternalCredentialsProviderSource(ExternalCredentialsProviderType providerType);

  /**
   * Returns the placeholder account ID that maps to an
   * {@code ExternalCredentialsProviderType}, if present.
   */
  String getPlaceholderAccountId(ExternalCredentialsProviderType providerType);

  /**
   * Given an external credentials provider, determine whether credentials
   * can be resolved through it.
   */
  static boolean isExternalCredentialsProviderSourceSupported(ExternalCredentialsProviderType externalCredentialsProviderType) {
    // Actually resolving credentials is the test. Any failure, including the
    // NotImplementedException thrown for an unhandled type, turns into false.
    try {

      // Retrieve our external credential provider based on externalCredentialsProviderType
      AwsCredentialsProvider credentialsProvider = ExternalCredentialsProviderService.getExternalCredentialsProvider(externalCredentialsProviderType);

      // This may reach out to the instance metadata service or read the token file, so a call can
      // be slow when the source is unavailable.
      AwsCredentials credentials = credentialsProvider.resolveCredentials();

      return (credentials != null);

    } catch (Exception e) {

      // Logged at info rather than error, because a missing source is an expected result of the
      // probe.
      ExternalCredentialsProviderServiceImpl.log.info("Can not retrieve AWSCredentialsProvider for externalCredentialsProvider, assuming not available", e);
      return false;
    }
  }

  /**
   * Builds a reverse map from stored placeholder account id to provider type. Types with no stored
   * id are skipped. If two types share one id, the type later in values() order overwrites the
   * earlier one.
   */
  static Map<String, ExternalCredentialsProviderType> getPlaceholderAccountIds(PluginConfiguration pluginConfiguration) {

    Map<String, ExternalCredentialsProviderType> placeholderAccountIds = new HashMap<String, ExternalCredentialsProviderType>();

    for (ExternalCredentialsProviderType providerType : ExternalCredentialsProviderType.values()) {

      String placeholderAccountId = pluginConfiguration.readStringSetting(providerType.getPlaceholderAccountIdKey());
      if (null != placeholderAccountId) {
        placeholderAccountIds.put(placeholderAccountId, providerType);
      }
    }

    return placeholderAccountIds;
  }

  /**
   * Returns true only when the entity's id is among the currently stored placeholder ids. An empty
   * map always gives false.
   */
  static boolean isPlaceholderAccount(AWSAccountEntity awsAccountEntity) {
    PluginConfiguration pluginConfiguration = StaticComponentAccessor.getPluginConfiguration();

    Set<String> placeholderAccountIds = ExternalCredentialsProviderService.getPlaceholderAccountIds(pluginConfiguration).keySet();
    return placeholderAccountIds.size() > 0 && placeholderAccountIds.contains(awsAccountEntity.getId());
  }

  static AwsCredentialsProvider getExternalCredentialsProvider(AWSAccountEntity awsAccount) {
    PluginConfiguration pluginConfiguration = StaticComponentAccessor.getPluginConfiguration();

    Map<String, ExternalCredentialsProviderType> placeholderAccountIds = ExternalCredentialsProviderService.getPlaceholderAccountIds(pluginConfiguration);
    // For an account that is not a placeholder, get returns null, and the switch in the overload
    // below throws NullPointerException on a null enum.
    return ExternalCredentialsProviderService.getExternalCredentialsProvider(placeholderAccountIds.get(awsAccount.getId()));
  }

  /**
   * Returns a newly created provider on every call. Callers that want to reuse resolved
   * credentials must keep the returned object.
   */
  static AwsCredentialsProvider getExternalCredentialsProvider(ExternalCredentialsProviderType externalCredentialsProviderType) {
    switch (externalCredentialsProviderType) {
      case IAMRoleForEC2AndECS: {

        AwsCredentialsProvider credentialsProvider = new EC2ContainerCredentialsProviderWrapper();

        return credentialsProvider;
      }

      case WebIdentityToken:
        // The SDK factory takes the token file and role settings from its own environment and
        // system-property lookup, not from PluginConfiguration.
        return WebIdentityTokenFileCredentialsProvider.create();

      default:
        // Reached by any provider type added to ExternalCredentialsProviderType that has no case
        // above.
        throw new NotImplementedException(String.format("Credentials retrieval for ExternalCredentialsProviderType %s not yet implemented", externalCredentialsProviderType));
    }
  }
}
