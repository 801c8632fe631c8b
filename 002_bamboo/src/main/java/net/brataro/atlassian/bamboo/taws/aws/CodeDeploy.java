/*
 * Validates and converts user-supplied CodeDeploy settings before they reach the AWS SDK v2 model
 * types. Name and identifier checks are whole-string regular-expression matches, and enum-like
 * settings pass only when the SDK's fromValue recognises them. JSON settings are parsed with Gson
 * into lists of strings, EC2TagFilter or TriggerConfig. Each isValid...Json method runs the
 * matching parse method and turns a Gson failure into a ValidationResultWrapper. All members are
 * static and share no mutable state.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.codedeploy.EC2TagFilterTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.codedeploy.TriggerConfigTypeAdapter;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.codedeploy.model.BundleType;
import software.amazon.awssdk.services.codedeploy.model.DeploymentOverview;
import software.amazon.awssdk.services.codedeploy.model.EC2TagFilter;
import software.amazon.awssdk.services.codedeploy.model.RevisionLocationType;
import software.amazon.awssdk.services.codedeploy.model.TriggerConfig;

/**
 * Helper for managing AWS CodeDeploy entities.
 */
public final class CodeDeploy {
    /**
     * Allows only the listed characters, 1 to 100 of them, and matches() must cover the whole
     * trimmed name, so "  my-app " passes while "my app" fails on the inner space.
     */
    private static final String APPLICATION_NAME_PATTERN = "[a-zA-Z0-9+=,.@_\\-]{1,100}";
    private static final String DEPLOYMENT_CONFIG_NAME_PATTERN = "[a-zA-Z0-9+=,.@_\\-]{1,100}";
    private static final String DEPLOYMENT_GROUP_NAME_PATTERN = "[a-zA-Z0-9+=,.@_\\-]{1,100}";
    /**
     * One or more characters with no whitespace anywhere; callers using it do not trim, so " abc"
     * fails and so does an empty string.
     */
    private static final String NON_WHITESPACE_STRING_PATTERN = "\\S+";
    /**
     * Two non-whitespace runs joined by a slash, e.g. "owner/repo" passes and "owner/" fails;
     * because \S also matches '/', "a/b/c" passes too.
     */
    private static final String GITHUB_REPOSITORY_PATTERN = "\\S+/\\S+";

    /**
     * Trims before matching, so surrounding whitespace is tolerated; a null argument throws
     * NullPointerException rather than returning false, and the two name checks below behave the
     * same way.
     */
    public static boolean isValidApplicationName(String applicationName) {
        return applicationName.trim()
                .matches(APPLICATION_NAME_PATTERN);
    }

    public static boolean isValidDeploymentConfigName(String deploymentConfigName) {
        return deploymentConfigName.trim()
                .matches(DEPLOYMENT_CONFIG_NAME_PATTERN);
    }

    public static boolean isValidDeploymentGroupName(String deploymentGroupName) {
        return deploymentGroupName.trim()
                .matches(DEPLOYMENT_GROUP_NAME_PATTERN);
    }

    public static boolean isValidDescription(String description) {
        return true;
    }

    public static ValidationResultWrapper isValidRevision(String revisionType, String revisionLocation) {
        throw new NotImplementedException("isValidRevision() is not yet implemented");
    }

    /**
     * An unrecognised string comes back as UNKNOWN_TO_SDK_VERSION, which is thrown into the same
     * catch as a parse failure so both cases yield false.
     */
    public static boolean isValidRevisionLocationType(String revisionLocationType) {
        try {
            RevisionLocationType parsedValue = RevisionLocationType.fromValue(revisionLocationType);

            if (parsedValue.equals(RevisionLocationType.UNKNOWN_TO_SDK_VERSION)) {
                throw new IllegalArgumentException();
            }

            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    /**
     * Converts SDK v1 S3 location bundle type name to SDK v2 value only; preserves all other values.
     *
     * Performed conversions:
     *  - "Tar" to "tar"
     *  - "Tgz" to "tgz"
     *  - "Zip" to "zip"
     */
    public static String ensureS3LocationBundleTypeSdkV1NameToSdkV2ValueConversion(String s3LocationBundleType) {
        // Null and blank input is returned as is; the switch is case-sensitive, so only the exact
        // spellings "Tar", "Tgz" and "Zip" change, while "TAR" or "zip" pass through untouched.
        if (StringUtils.isNotBlank(s3LocationBundleType)) {
            switch (s3LocationBundleType) {
                case "Tar":
                    s3LocationBundleType = "tar";
                    break;
                case "Tgz":
                    s3LocationBundleType = "tgz";
                    break;
                case "Zip":
                    s3LocationBundleType = "zip";
                    break;
                default:
                    // Nothing to do here
            }
        }

        return s3LocationBundleType;
    }

    /**
     * Same UNKNOWN_TO_SDK_VERSION handling as the revision location check; a capitalised name is
     * not lower-cased here, since only the conversion method above does that.
     */
    public static boolean isValidS3LocationBundleType(String s3LocationBundleType) {
        try {
            BundleType parsedValue = BundleType.fromValue(s3LocationBundleType);

            if (parsedValue.equals(BundleType.UNKNOWN_TO_SDK_VERSION)) {
                throw new IllegalArgumentException();
            }

            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    /**
     * Not trimmed, unlike the name checks; the ETag, version, commit id and deployment id checks
     * all use NON_WHITESPACE_STRING_PATTERN.
     */
    public static boolean isValidS3LocationBundleETag(String s3LocationBundleETag) {
        return s3LocationBundleETag.matches(NON_WHITESPACE_STRING_PATTERN);
    }

    public static boolean isValidS3LocationVersion(String s3LocationVersion) {
        return s3LocationVersion.matches(NON_WHITESPACE_STRING_PATTERN);
    }

    public static boolean isValidGitHubLocationCommitId(String gitHubLocationCommitId) {
        return gitHubLocationCommitId.matches(NON_WHITESPACE_STRING_PATTERN);
    }

    public static boolean isValidGitHubLocationRepository(String gitHubLocationRepository) {
        return gitHubLocationRepository.matches(GITHUB_REPOSITORY_PATTERN);
    }

    public static boolean isValidDeploymentId(String deploymentId) {
        return deploymentId.matches(NON_WHITESPACE_STRING_PATTERN);
    }

    /**
     * Joins the five instance counts in a fixed order, e.g. "Pending: 1, InProgress: 2, Succeeded:
     * 3, Failed: 0, Skipped: 0"; a count missing from the overview is written as "null".
     */
    public static String formatDeploymentOverview(DeploymentOverview deploymentOverview) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Pending: ").append(deploymentOverview.pending()).append(", ");
        stringBuilder.append("InProgress: ").append(deploymentOverview.inProgress()).append(", ");
        stringBuilder.append("Succeeded: ").append(deploymentOverview.succeeded()).append(", ");
        stringBuilder.append("Failed: ").append(deploymentOverview.failed()).append(", ");
        stringBuilder.append("Skipped: ").append(deploymentOverview.skipped());

        return stringBuilder.toString();
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so Gson
     * builds a list of strings, e.g. ["asg-a","asg-b"] yields two entries; malformed JSON throws
     * JsonSyntaxException.
     */
    public static List<String> parseAutoScalingGroupsJson(String json) throws JsonSyntaxException {
        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * The parsed list is discarded and only whether parsing throws matters. JsonSyntaxException is
     * a subclass of JsonParseException, so it must be caught first to get its own message, and the
     * compiler rejects the reverse order.
     */
    public static ValidationResultWrapper isValidAutoScalingGroupsJson(String json) {
        try {
            parseAutoScalingGroupsJson(json);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }

        // Success
        return new ValidationResultWrapper(true);
    }

    /**
     * A fresh Gson is built on every call with EC2TagFilterTypeAdapter registered, so each element
     * of the JSON array is deserialised by that adapter instead of Gson's default reflection.
     */
    public static List<EC2TagFilter> parseEC2TagFiltersJson(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(EC2TagFilter.class, new EC2TagFilterTypeAdapter());
        Gson gson = gsonBuilder.create();

        List<EC2TagFilter> parsedEC2TagFilter = gson.fromJson(json, new TypeToken<List<EC2TagFilter>>() {
        }.getType());

        return parsedEC2TagFilter;
    }

    /**
     * Uses the same catch order and discarded result as isValidAutoScalingGroupsJson, so it
     * accepts exactly what parseEC2TagFiltersJson parses without a JsonParseException.
     */
    public static ValidationResultWrapper isValidEC2TagFiltersJson(String json) {
        try {
            parseEC2TagFiltersJson(json);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }

        // Success
        return new ValidationResultWrapper(true);
    }

    /**
     * Built the same way as parseEC2TagFiltersJson, with TriggerConfigTypeAdapter handling each
     * array element.
     */
    public static List<TriggerConfig> parseTriggerConfigJson(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TriggerConfig.class, new TriggerConfigTypeAdapter());
        Gson gson = gsonBuilder.create();

        List<TriggerConfig> parsedTriggerConfigs = gson.fromJson(json, new TypeToken<List<TriggerConfig>>() {
        }.getType());

        return parsedTriggerConfigs;
    }

    /**
     * Accepts exactly the JSON that parseTriggerConfigJson parses without a JsonParseException,
     * syntax errors included.
     */
    public static ValidationResultWrapper isValidTriggerConfigJson(String json) {
        try {
            parseTriggerConfigJson(json);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }

        // Success
        return new ValidationResultWrapper(true);
    }
}
