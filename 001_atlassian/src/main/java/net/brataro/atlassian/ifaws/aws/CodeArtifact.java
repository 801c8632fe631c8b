/*
 * Requests a temporary CodeArtifact authorization token and wraps the response in a
 * CodeArtifactCredentialsDTO. It also offers static checks that callers can run on domain, owner
 * and duration values. The token method builds its own client from the given credentials, optional
 * client configuration and optional region. It then fills a request in which an optional value is
 * set only when it is present. It never calls the validators, so inputs reach the service exactly
 * as given and rejections surface as SDK exceptions.
 */
package net.brataro.atlassian.ifaws.aws;

import net.brataro.atlassian.ifaws.api.CodeArtifactCredentialsDTO;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codeartifact.CodeartifactClient;
import software.amazon.awssdk.services.codeartifact.CodeartifactClientBuilder;
import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenRequest;
import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenResponse;

/**
 * Wrapper class around AWS CodeArtifact Java SDK functionality.
 */
public final class CodeArtifact {

  /*
   * Constants taken from the AWS CodeArtifact Service API Reference.
   */
  private static final String DOMAIN_PATTERN = "[a-z][a-z0-9\\-]{0,48}[a-z0-9]";
  /**
   * Requires exactly twelve digits, since String.matches must cover the whole string:
   * "123456789012" passes and "1234-5678-9012" fails.
   */
  private static final String DOMAIN_OWNER_PATTERN = "[0-9]{12}";
  /**
   * Inclusive bounds checked by isValidDurationSeconds: 900 s is 15 minutes and 43200 s is 12
   * hours.
   */
  private static final int DURATION_SECONDS_MIN = 900;
  private static final int DURATION_SECONDS_MAX = 43200;

  private CodeArtifact() {
    // utility class, not meant to be instantiated
  }

  /**
   * Retrieves a temporary session token from AWS CodeArtifact to access
   * repositories in the specified domain.
   *
   * @param awsCredentials        Credentials used to access the AWS API
   * @param domain                The name of the domain that contains the
   *                              repository you want to get an authorization
   *                              token for.
   * @param domainOwner           The 12-digit account number of the AWS account
   *                              that owns the domain. It does not include
   *                              dashes or spaces.
   * @param durationSeconds       The time, in seconds, that the login
   *                              information is valid. The CodeArtifact
   *                              minimum value is 900 (15 minutes) and the
   *                              maximum value is 43200 (12 hours).
   *                              Optional: can be null.
   * @param regionName            The region of the AWS account to connect to.
   * @param clientConfiguration   An optional client configuration. Can be null.
   *
   * @return A temporary session token from AWS CodeArtifact; never null
   */
  public static CodeArtifactCredentialsDTO getCodeArtifactCredentials(
      AwsCredentialsProvider awsCredentials,
      String domain,
      String domainOwner,
      Integer durationSeconds,
      String regionName,
      ClientOverrideConfiguration clientConfiguration) {

    // A new client is built on every call; nothing is cached between token requests.
    CodeartifactClientBuilder codeArtifactClientBuilder = CodeartifactClient.builder()
        .credentialsProvider(awsCredentials);

    if (null != clientConfiguration) {
      codeArtifactClientBuilder.overrideConfiguration(clientConfiguration);
    }

    // When no region is given, the builder is left to its own default region resolution.
    if (null != regionName) {
      codeArtifactClientBuilder.region(Region.of(regionName));
    }

    CodeartifactClient codeArtifact = codeArtifactClientBuilder.build();

    GetAuthorizationTokenRequest.Builder getAuthorizationTokenRequest = GetAuthorizationTokenRequest.builder()
      .domain(domain);

    // A blank or null owner is left off the request instead of being sent as an empty value.
    if (StringUtils.isNotBlank(domainOwner)) {
      getAuthorizationTokenRequest.domainOwner(domainOwner);
    }

    if (null != durationSeconds) {
      // The request field is a Long, hence the widening. The value is sent as given, without the
      // isValidDurationSeconds range check.
      getAuthorizationTokenRequest.durationSeconds(durationSeconds.longValue());
    }

    // This is the only network call, and any service or client error propagates to the caller
    // uncaught.
    GetAuthorizationTokenResponse getAuthorizationTokenResult;
    try {
      getAuthorizationTokenResult = codeArtifact.getAuthorizationToken(getAuthorizationTokenRequest.build());
    } finally {
      codeArtifact.close();
    }

    // The whole SDK result is passed to the DTO constructor, and that new object is returned, so
    // the result is never null.
    CodeArtifactCredentialsDTO codeArtifactCredentialsDTO = new CodeArtifactCredentialsDTO(getAuthorizationTokenResult);

    return codeArtifactCredentialsDTO;
  }

  /**
   * Checks if the provided CodeArtifact domain matches the constraints
   * provided by the AWS CodeArtifact Service API Reference.
   *
   * @param domain        The domain name
   * @return True if the domain is valid, false otherwise
   */
  public static boolean isValidDomain(String domain) {
    // DOMAIN_PATTERN needs a lowercase letter first, then up to 48 lowercase letters, digits or
    // hyphens, and a lowercase letter or digit last, giving 2 to 50 characters. So "my-repo1"
    // passes, while "a" and "repo-" fail. Null returns false instead of throwing.
    return null != domain && domain.matches(DOMAIN_PATTERN);
  }

  /**
   * Checks if the provided CodeArtifact domain owner matches the constraints
   * provided by the AWS CodeArtifact Service API Reference.
   *
   * @param domainOwner     The domain owner
   * @return True if the domain owner is valid, false otherwise
   */
  public static boolean isValidDomainOwner(String domainOwner) {
    // Null returns false rather than throwing, and an empty string also fails because the pattern
    // needs twelve digits.
    return null != domainOwner && domainOwner.matches(DOMAIN_OWNER_PATTERN);
  }

  /**
   * Checks if the provided session token duration time period matches the
   * constraints provided by the AWS CodeArtifact Service API Reference.
   *
   * @param durationSeconds       The duration in seconds
   * @return True if the duration seconds are valid, false otherwise
   */
  public static boolean isValidDurationSeconds(int durationSeconds) {

    if (0 == durationSeconds) {
      // We treat 0 seconds as valid since it's a shorthand to accept the default value
      return true;
    } else {
      // Apart from 0, anything outside 900 to 43200 fails: 899 and -1 are rejected, 900 and 43200
      // are accepted, and 43201 is rejected.
      return (durationSeconds >= DURATION_SECONDS_MIN && durationSeconds <= DURATION_SECONDS_MAX);
    }
  }

}
