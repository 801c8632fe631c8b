/*
 * Validates user-entered Elastic Beanstalk values against fixed patterns and limits, supplies the
 * known environment tiers keyed by display name, parses tag and lifecycle JSON with custom Gson
 * adapters, and looks up environments through an ElasticBeanstalkClient client. All members are
 * static and the class holds no state. Validators return either a boolean or a
 * ValidationResultWrapper, and JSON failures become messages through AWS helper methods. Lookups
 * run from getSingleEnvironmentDescriptionByNameOrId through the name or id variant into
 * getSingleEnvironmentDescription. That method builds the filters, calls
 * getEnvironmentDescriptions for one DescribeEnvironments request, and insists on exactly one
 * match.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.core.util.ClassLoaderUtils;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.aws.ConfigurationOptionSettingCollection;
import net.brataro.atlassian.bamboo.taws.dry.gson.elasticbeanstalk.ApplicationResourceLifecycleConfigTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.elasticbeanstalk.TagTypeAdapter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationResourceLifecycleConfig;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import software.amazon.awssdk.services.elasticbeanstalk.model.DescribeEnvironmentsResponse;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentTier;
import software.amazon.awssdk.services.elasticbeanstalk.model.Tag;

/**
 * Helper methods specific to Elastic Beanstalk.
 * 
 */
public final class ElasticBeanstalk {

	// no need to instantiate
	private ElasticBeanstalk() {
	}

	/**
	 * Each pattern here is applied with String.matches, which must match the whole string. Without
	 * the (?s) flag the dot excludes line terminators, so names and labels must be a single line
	 * of 1 to 100 characters.
	 */
	private static final String APPLICATION_NAME_PATTERN = ".{1,100}";;
	/**
	 * (?s) lets the dot match newlines, so a multi-line description of up to 200 characters
	 * passes. An empty description passes too.
	 */
	private static final String APPLICATION_DESCRIPTION_PATTERN = "(?s).{0,200}";

	private static final String APPLICATION_VERSION_LABEL_PATTERN = ".{1,100}";
	private static final String APPLICATION_VERSION_DESCRIPTION_PATTERN = "(?s).{0,200}";

	/**
	 * Allows 4 to 40 characters in total: one alphanumeric, then 2 to 38 letters, digits or
	 * hyphens, then one alphanumeric. For example "my-env" matches, while "abc" (too short) and
	 * "-env" or "env-" (hyphen at an end) do not.
	 */
	private static final String ENVIRONMENT_NAME_PATTERN = "[a-zA-Z0-9][a-zA-Z0-9-]{2,38}[a-zA-Z0-9]";
	/**
	 * A part of 4 to 63 characters followed by the literal suffix ".elasticbeanstalk.com". The
	 * part alone is checked by CNAME_PREFIX_PATTERN.
	 */
	private static final String ENVIRONMENT_CNAME_PATTERN = ".{4,63}\\.elasticbeanstalk\\.com";
	/**
	 * "e-" followed by exactly ten letters or digits, e.g. "e-abc123def4".
	 * getSingleEnvironmentDescriptionByNameOrId relies on this pattern to tell ids from names.
	 */
	private static final String ENVIRONMENT_ID_PATTERN = "e-[a-zA-Z0-9]{10}";
	private static final String ENVIRONMENT_DESCRIPTION_PATTERN = "(?s).{0,200}";
	private static final String CNAME_PREFIX_PATTERN = ".{4,63}";

	/**
	 * Zero length is allowed, so an empty template name is valid.
	 */
	private static final String TEMPLATE_NAME_PATTERN = ".{0,100}";

	/**
	 * Only the "arn:" start is checked; anything may follow.
	 */
	private static final String PLATFORM_ARN_PATTERN = "arn:.*";

	/**
	 * Upper bounds in characters that isValidTagsJson applies to each tag key and value.
	 */
	public static final int TAG_KEY_LENGTH_MAX = 128;
	public static final int TAG_VALUE_LENGTH_MAX = 256;

	/**
	 * As with the other pattern-based validators, a null argument throws NullPointerException
	 * because matches is called on it.
	 */
	public static boolean isValidApplicationName(String applicationName) {
		return applicationName.matches(APPLICATION_NAME_PATTERN);
	}

	public static boolean isValidApplicationDescription(String applicationDescription) {
		return applicationDescription.matches(APPLICATION_DESCRIPTION_PATTERN);
	}

	public static boolean isValidApplicationVersionLabel(String applicationVersionLabel) {
		return applicationVersionLabel.matches(APPLICATION_VERSION_LABEL_PATTERN);
	}

	public static boolean isValidApplicationVersionDescription(String applicationVersionDescription) {
		return applicationVersionDescription.matches(APPLICATION_VERSION_DESCRIPTION_PATTERN);
	}

	public static boolean isValidEnvironmentName(String environmentName) {
		return environmentName.matches(ENVIRONMENT_NAME_PATTERN);
	}

	public static boolean isValidEnvironmentCNAME(String environmentCNAME) {
		return environmentCNAME.matches(ENVIRONMENT_CNAME_PATTERN);
	}

	/**
	 * Same test as isValidEnvironmentCNAME, for callers that must tell a CNAME apart from a name
	 * or id.
	 */
	public static boolean isEnvironmentCNAME(String environmentNameOrId) {
		return isValidEnvironmentCNAME(environmentNameOrId);
	}

	/**
	 * Compares against the display names from getEnvironmentTiers. Valid values are therefore
	 * "WebServer (1.0)", "Worker (1.0)" and "Worker (1.1)", not bare names such as "Worker". A new
	 * map is built on every call.
	 */
	public static boolean isValidEnvironmentTier(String environmentTier) {
		Set<String> validTiers = ElasticBeanstalk.getEnvironmentTiers().keySet();
		return validTiers.contains(environmentTier);
	}

	public static boolean isEnvironmentId(String environmentNameOrId) {
		return environmentNameOrId.matches(ENVIRONMENT_ID_PATTERN);
	}

	public static boolean isValidEnvironmentDescription(String environmentDescription) {
		return environmentDescription.matches(ENVIRONMENT_DESCRIPTION_PATTERN);
	}

	/**
	 * Unlike the other validators, null or empty is accepted so the prefix can be left out. Any
	 * other value needs 4 to 63 characters.
	 */
	public static boolean isValidCnamePrefix(String cnamePrefix) {
		return (StringUtils.isEmpty(cnamePrefix) || cnamePrefix.matches(CNAME_PREFIX_PATTERN));
	}

	public static boolean isValidTemplateName(String templateName) {
		return templateName.matches(TEMPLATE_NAME_PATTERN);
	}

	public static boolean isValidPlatformArn(String platformArn) {
		// is there a more robust regex to valide ARNs?
		return platformArn.matches(PLATFORM_ARN_PATTERN);
	}

	/**
	 * Reads the bundled list of available solution stack names.
	 * 
	 * @return the JSON content of the bundled resource, or null if it could not
	 *         be read
	 */
	public static String getSolutionStacknamesAsJsonString() {

		// Stays null if copying throws IOException, and that null is what the caller receives.
		String jsonString = null;
		String resourceName = "json/elasticBeanstalkAvailableSolutionStacks.json";

		// Looked up on the class path through this class's loader.
		InputStream inputStream = ClassLoaderUtils.getResourceAsStream(resourceName, ElasticBeanstalk.class);
		StringWriter writer = new StringWriter();
		try {
			// Decodes the bytes as UTF-8 into the in-memory writer.
			IOUtils.copy(inputStream, writer, "UTF-8");
			jsonString = writer.toString();
		} catch (IOException e) {
			// ignored, null is returned
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return jsonString;
	}

	/**
	 * Only requires some non-whitespace text; the name is not checked against the bundled list.
	 */
	public static boolean isValidSolutionStackName(String solutionStackName) {
		return StringUtils.isNotBlank(solutionStackName);
	}

	public static final String ENVIRONMENT_TIER_NAME_WORKER = "Worker";
	public static final String ENVIRONMENT_TIER_NAME_WEB_SERVER = "WebServer";

	/**
	 * Builds a fresh ordered set on each call. LinkedHashSet keeps insertion order, so the map
	 * from getEnvironmentTiers lists WebServer first, matching getDefaultEnvironmentTierName.
	 */
	private static Set<EnvironmentTier> getKnownEnvironmentTiers() {

		Set<EnvironmentTier> tierSet = new LinkedHashSet<EnvironmentTier>();

		// WebServer/Standard/1.0
		String tierVersion = "1.0";
		tierSet.add(EnvironmentTier.builder().name("WebServer").type("Standard").version(tierVersion).build());

		// Worker/SQS/HTTP/1.0
		tierSet.add(EnvironmentTier.builder().name("Worker").type("SQS/HTTP").version(tierVersion).build());

		// Worker/SQS/HTTP/1.1
		tierVersion = "1.1";
		tierSet.add(EnvironmentTier.builder().name("Worker").type("SQS/HTTP").version(tierVersion).build());

		return tierSet;
	}

	public static Map<String, EnvironmentTier> getEnvironmentTiers() {
		// Keys are display names made of name and version only. A later tier with the same name
		// and version would replace an earlier one. The three known tiers give three distinct
		// keys.
		Map<String, EnvironmentTier> tierMap = new LinkedHashMap<String, EnvironmentTier>();
		for (EnvironmentTier tier : getKnownEnvironmentTiers()) {
			tierMap.put(createEnvironmentTierDisplayName(tier), tier);
		}
		return tierMap;
	}

	/**
	 * Returns null for a null tier. Otherwise it joins name and version, e.g. Worker with version
	 * 1.1 becomes "Worker (1.1)". The type, such as SQS/HTTP, is left out.
	 */
	public static String createEnvironmentTierDisplayName(EnvironmentTier environmentTier) {
		if (null == environmentTier) {
			return null;
		}
		String template = "%s (%s)";
		return String.format(template, environmentTier.name(), environmentTier.version());
	}

	public static String getDefaultEnvironmentTierName() {
		return ENVIRONMENT_TIER_NAME_WEB_SERVER;
	}

	/**
	 * Matches by prefix, so a bare "Worker", display names like "Worker (1.1)" and full forms like
	 * "Worker/SQS/HTTP/1.1" all count. A null argument throws NullPointerException.
	 */
	public static boolean isWorkerTierName(String environmentTier) {
		// worker tier might be "Worker/SQS/HTTP/1.1" or "Worker", take care of
		// this or other variations as well
		return environmentTier.startsWith("Worker");
	}

	/**
	 * A fresh Gson is configured on every call, with TagTypeAdapter building each Tag element.
	 * Malformed JSON surfaces as JsonSyntaxException or JsonParseException thrown to the caller.
	 */
	public static List<Tag> parseTagsJson(String tagsJson) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Tag.class, new TagTypeAdapter());
		Gson gson = gsonBuilder.create();

		// The TypeToken carries the generic List<Tag> type, which a plain class literal cannot
		// express, so Gson knows to build Tag elements.
		List<Tag> parsedTags = gson.fromJson(tagsJson,
				(Type) new TypeToken<List<Tag>>() {
				}.getType());

		return parsedTags;
	}

	public static ValidationResultWrapper isValidTagsJson(String tagsJson) {
		try {
			List<Tag> parsedJson = parseTagsJson(tagsJson);
			if (null == parsedJson) {
				return new ValidationResultWrapper(true);
			}

			// Stops at the first bad tag and reports only that one. Within each tag the key is
			// checked before the value.
			for (Tag tag : parsedJson) {
				// tag key must be non-blank and up to 128 chars
				if (StringUtils.isBlank(tag.key()) || (tag.key().length() > TAG_KEY_LENGTH_MAX)) {
					return new ValidationResultWrapper(false).withMessage("Key longer than maximum of "
							+ TAG_KEY_LENGTH_MAX);
				}
				// tag value must be non-blank and up to 256 chars
				if (StringUtils.isBlank(tag.value()) || (tag.value().length() > TAG_VALUE_LENGTH_MAX)) {
					return new ValidationResultWrapper(false).withMessage("Value longer than maximum of "
							+ TAG_VALUE_LENGTH_MAX);
				}
			}

			return new ValidationResultWrapper(true);

		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
	}

	/**
	 * Validates the option settings JSON used for the environment
	 * configuration.
	 */
	public static ValidationResultWrapper isValidOptionSettingsJson(String optionSettingsJson) {
		try {
			// Parsed only for its exceptions; the resulting collection is discarded.
			ConfigurationOptionSettingCollection.fromJson(optionSettingsJson);
			return new ValidationResultWrapper(true);

		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}
	}

	/**
	 * Validates the application resource lifecycle config JSON.
	 */
	public static ValidationResultWrapper isValidApplicationResourceLifecycleConfigJson(
			String applicationResourceLifecycleConfigJson) {
		try {
			// The parsed config is discarded. Only a thrown exception makes the JSON invalid.
			parseApplicationResourceLifecycleConfigJson(applicationResourceLifecycleConfigJson);

		} catch (JsonSyntaxException e) {
			return AWS.createJsonSyntaxErrorMessage(e);
		} catch (JsonParseException e) {
			return AWS.createJsonParseErrorMessage(e);
		}

		return new ValidationResultWrapper(true);
	}

	/**
	 * Uses ApplicationResourceLifecycleConfigTypeAdapter for the top-level object, and parse
	 * errors propagate to the caller.
	 */
	public static ApplicationResourceLifecycleConfig parseApplicationResourceLifecycleConfigJson(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(ApplicationResourceLifecycleConfig.class,
				new ApplicationResourceLifecycleConfigTypeAdapter());
		Gson gson = gsonBuilder.create();

		ApplicationResourceLifecycleConfig applicationResourceLifecycleConfig = gson
				.fromJson(json, ApplicationResourceLifecycleConfig.class);

		return applicationResourceLifecycleConfig;
	}

	/**
	 * Get list of environment descriptions from AWS. If any filter parameter is
	 * <code>null</code>, this filter will be omitted in the request.
	 * 
	 * @param elasticBeanstalk
	 *            The client to use.
	 * @param applicationName
	 *            The name of the application, or null to filter by environment
	 *            names/Ids only.
	 * @param environmentNames
	 *            The environment names to query, or null to filter by
	 *            application name only.
	 * @param environmentIds
	 *            The environment Ids to query, or null to filter by application
	 *            name only.
	 * @param versionLabel
	 *            The application version to filter, or null to include all
	 *            versions
	 * @param includeDeleted
	 *            Whether deleted environments should be part of the result.
	 * @return The list of environment descriptions returned by the server query
	 *         call.
	 */
	private static List<EnvironmentDescription> getEnvironmentDescriptions(ElasticBeanstalkClient elasticBeanstalk,
			final String applicationName, final Collection<String> environmentNames,
			final Collection<String> environmentIds, final String versionLabel, final boolean includeDeleted) {

		// includeDeleted is always sent. Each other filter is added only when given, and all added
		// filters go into the one request.
		DescribeEnvironmentsRequest.Builder describeEnvironmentsRequest = DescribeEnvironmentsRequest.builder()
				.includeDeleted(includeDeleted);

		// Null or empty strings are skipped for application name and version label. The
		// collections below are skipped only when null, so an empty collection is still set on the
		// request.
		if (StringUtils.isNotEmpty(applicationName)) {
			describeEnvironmentsRequest.applicationName(applicationName);
		}

		if (null != environmentNames) {
			describeEnvironmentsRequest.environmentNames(environmentNames);
		}

		if (null != environmentIds) {
			describeEnvironmentsRequest.environmentIds(environmentIds);
		}

		if (StringUtils.isNotEmpty(versionLabel)) {
			describeEnvironmentsRequest.versionLabel(versionLabel);
		}

		DescribeEnvironmentsResponse describeEnvironmentsResult = elasticBeanstalk
				.describeEnvironments(describeEnvironmentsRequest.build());
		// Returns the environment list from this single response as it is.
		return describeEnvironmentsResult.environments();
	}

	/**
	 * Get single environment description from AWS. If any filter parameter is
	 * <code>null</code> or empty, this filter will be omitted in the request.
	 * Throws an exception if no or more than 1 environment descriptions match
	 * the filter specification.
	 * 
	 * @param elasticBeanstalk
	 *            The client to use.
	 * @param applicationName
	 *            The name of the application, or null to filter by environment
	 *            names/Ids only.
	 * @param environmentName
	 *            The environment name to query, or null to filter by
	 *            environment id or application name only.
	 * @param environmentId
	 *            The environment Id to query, or null to filter by environment
	 *            name or application name only.
	 * @param versionLabel
	 *            The application version to filter, or null to include all
	 *            versions
	 * @param includeDeleted
	 *            Whether deleted environments should be part of the result.
	 * @return The single environment description matching the filter.
	 */
	public static EnvironmentDescription getSingleEnvironmentDescription(ElasticBeanstalkClient elasticBeanstalk,
			final String applicationName, final String environmentName, final String environmentId,
			final String versionLabel, final boolean includeDeleted) {

		// Each non-empty name or id becomes a one-element set, while null or empty leaves that
		// filter out. With name, id and application name all absent, the request has no such
		// filter, and a result of more than one environment ends in the exception below.
		Collection<String> environmentNames = null;
		if (StringUtils.isNotEmpty(environmentName)) {
			environmentNames = ImmutableSet.<String> builder().add(environmentName).build();
		}

		Collection<String> environmentIds = null;
		if (StringUtils.isNotEmpty(environmentId)) {
			environmentIds = ImmutableSet.<String> builder().add(environmentId).build();
		}

		List<EnvironmentDescription> environmentDescriptions = getEnvironmentDescriptions(elasticBeanstalk,
				applicationName, environmentNames, environmentIds, versionLabel, includeDeleted);

		// An empty result means nothing matched all of the given filters together, for example an
		// existing name combined with a different application name.
		if (environmentDescriptions.isEmpty()) {
			// expected environment could not be found
			throw new RuntimeException("Expected single EnvironmentDescription, but found none");
		}

		// If multiple environments match the criteria, there is an error (IDs
		// are unique and names as well, everything
		// else might be ambiguous).
		if (1 < environmentDescriptions.size()) {
			// The message gives the count, e.g. "found 3".
			throw new RuntimeException("Expected single EnvironmentDescription, but found "
					+ environmentDescriptions.size());
		}

		return environmentDescriptions.get(0);
	}

	/**
	 * Get single environment description from AWS. If environment lookup
	 * results in 0 or more than 1 entries, an exception will be thrown.
	 * 
	 * @param elasticBeanstalk
	 *            The client to use.
	 * @param environmentName
	 *            The environment name to query.
	 * @param includeDeleted
	 *            Whether deleted environments should be part of the result.
	 * @return The single environment description matching the filter.
	 */
	public static EnvironmentDescription getSingleEnvironmentDescriptionByName(ElasticBeanstalkClient elasticBeanstalk,
			final String environmentName, final boolean includeDeleted) {

		// Application name and version label are passed as null, so only the name filters the
		// request.
		return getSingleEnvironmentDescription(elasticBeanstalk, null, environmentName, null, null, includeDeleted);
	}

	/**
	 * Get single environment description from AWS. If environment lookup
	 * results in 0 or more than 1 entries, an exception will be thrown.
	 * 
	 * @param elasticBeanstalk
	 *            The client to use.
	 * @param environmentId
	 *            The environment Id to query.
	 * @param includeDeleted
	 *            Whether deleted environments should be part of the result.
	 * @return The single environment description matching the filter.
	 */
	public static EnvironmentDescription getSingleEnvironmentDescriptionById(ElasticBeanstalkClient elasticBeanstalk,
			final String environmentId, final boolean includeDeleted) {

		// Only the id filters the request.
		return getSingleEnvironmentDescription(elasticBeanstalk, null, null, environmentId, null, includeDeleted);
	}

	/**
	 * Get single environment description from AWS. If environment lookup
	 * results in 0 or more than 1 entries, an exception will be thrown.
	 * 
	 * @param elasticBeanstalk
	 *            The client to use.
	 * @param environmentNameOrId
	 *            The environment name or Id. Depending on whether the value
	 *            looks like an Id or a name, the corresponding method will be
	 *            called.
	 * @param includeDeleted
	 *            Whether deleted environments should be part of the result.
	 * @return The single environment description matching the filter.
	 */
	public static EnvironmentDescription getSingleEnvironmentDescriptionByNameOrId(ElasticBeanstalkClient elasticBeanstalk,
			final String environmentNameOrId, final boolean includeDeleted) {

		// Anything matching the id pattern goes to the id lookup, so a name shaped like
		// "e-abcdefghij" is also treated as an id. Everything else is looked up as a name. A null
		// argument throws NullPointerException inside isEnvironmentId.
		if (ElasticBeanstalk.isEnvironmentId(environmentNameOrId)) {
			return getSingleEnvironmentDescriptionById(elasticBeanstalk, environmentNameOrId, includeDeleted);

		} else {
			return getSingleEnvironmentDescriptionByName(elasticBeanstalk, environmentNameOrId, includeDeleted);
		}
	}
}
