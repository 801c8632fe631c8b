/*
 * Static helpers for AWS OpsWorks: single-item lookups of deployments and apps by id, format
 * checks for ids, names and domain lists, and JSON validators for command arguments, data sources,
 * app source, SSL settings, attributes and environment variables. Each isValid...Json method runs
 * the matching parse... method, which builds a Gson instance (with a custom type adapter for
 * several SDK model classes) and deserializes the text. Gson's exceptions are then mapped to a
 * failed ValidationResultWrapper through the AWS helpers. The class also holds maps from SDK
 * command and app type values to labels, and the deployment status strings that
 * OpsWorksDeploymentStatusMonitor waits on. The constructors only forward credentials and region
 * to AWSServiceWrapper.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.opsworks.AWSOpsWorks;
import com.amazonaws.services.opsworks.model.App;
import com.amazonaws.services.opsworks.model.AppAttributesKeys;
import com.amazonaws.services.opsworks.model.AppType;
import com.amazonaws.services.opsworks.model.DataSource;
import com.amazonaws.services.opsworks.model.Deployment;
import com.amazonaws.services.opsworks.model.DeploymentCommandName;
import com.amazonaws.services.opsworks.model.DescribeAppsRequest;
import com.amazonaws.services.opsworks.model.DescribeAppsResult;
import com.amazonaws.services.opsworks.model.DescribeDeploymentsRequest;
import com.amazonaws.services.opsworks.model.DescribeDeploymentsResult;
import com.amazonaws.services.opsworks.model.EnvironmentVariable;
import com.amazonaws.services.opsworks.model.Source;
import com.amazonaws.services.opsworks.model.SourceType;
import com.amazonaws.services.opsworks.model.SslConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.opsworks.DataSourceTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.opsworks.EnvironmentVariableTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.opsworks.SourceTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.opsworks.SslConfigurationTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSOpsWorksWrapper extends AWSServiceWrapper
{
    private static final Logger log = LoggerFactory.getLogger(AWSOpsWorksWrapper.class);

    /**
     * UUID-shaped id: groups of 8, 4, 4, 4 and 12 hex digits joined by hyphens, in either case.
     * String.matches must cover the whole value, so surrounding spaces fail.
     */
    private static final String APP_ID_PATTERN = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

    private static final String INSTANCE_ID_PATTERN = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
    /**
     * The separator is a semicolon, not a comma: one or more ids joined by ";" with no spaces. A
     * trailing ";" or a single malformed id makes the whole list fail.
     */
    private static final String INSTANCE_ID_CSV_PATTERN = "^" + INSTANCE_ID_PATTERN + "(;" + INSTANCE_ID_PATTERN + ")*$";

    private static final String STACK_ID_PATTERN = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
    /**
     * With String.matches, ".+" accepts any non-empty value without line breaks, because "." does
     * not match line terminators by default. A multi-line description therefore fails.
     */
    private static final String APP_SHORT_NAME_PATTERN = ".+";
    private static final String APP_NAME_PATTERN = ".+";
    private static final String APP_DESCRIPTION_PATTERN = ".+";

    /**
     * Compared against Deployment.getStatus(). The monitor treats failed and successful as final.
     */
    public static final String DEPLOYMENT_STATUS_RUNNING = "running";
    public static final String DEPLOYMENT_STATUS_FAILED = "failed";
    public static final String DEPLOYMENT_STATUS_SUCCESSFUL = "successful";

    /**
     * One or more labels of lowercase letters and digits, with hyphens only inside a label and
     * each label followed by a dot, then a final part of at least two lowercase letters. "ab-c.de"
     * matches, but "Ab.de", "ab.d" and "-ab.de" do not.
     */
    private static final String DOMAIN_PATTERN = "([a-z0-9]+(-[a-z0-9]+)*\\.)+[a-z]{2,}";
    /**
     * Same separator rule as the instance list: "ab.de;xy.zw" passes, but "ab.de, xy.zw" does not.
     */
    private static final String DOMAIN_CSV_PATTERN = "^" + DOMAIN_PATTERN + "(;" + DOMAIN_PATTERN + ")*$";

    /**
     * Keys are the API values from DeploymentCommandName.toString(), and values are readable
     * labels. ImmutableMap iterates in insertion order, so the listed order is kept.
     */
    public static final Map<String, String> APP_COMMAND_OPTIONS = new ImmutableMap.Builder<String, String>()
            .put(DeploymentCommandName.Deploy.toString(), "Deploy")
            .put(DeploymentCommandName.Undeploy.toString(), "Undeploy")
            .put(DeploymentCommandName.Rollback.toString(), "Rollback")
            .put(DeploymentCommandName.Start.toString(), "Start")
            .put(DeploymentCommandName.Stop.toString(), "Stop")
            .put(DeploymentCommandName.Restart.toString(), "Restart")
            .build();

    public static final Map<String, String> STACK_COMMAND_OPTIONS = new ImmutableMap.Builder<String, String>()
            .put(DeploymentCommandName.Update_dependencies.toString(), "Update Dependencies")
            .put(DeploymentCommandName.Install_dependencies.toString(), "Install Dependencies")
            .put(DeploymentCommandName.Update_custom_cookbooks.toString(), "Update Custom Cookbooks")
            .put(DeploymentCommandName.Execute_recipes.toString(), "Execute Recipes")
            .put(DeploymentCommandName.Setup.toString(), "Setup")
            .put(DeploymentCommandName.Configure.toString(), "Configure")
            .build();

    /**
     * Labels used by createAppTypeOptions. An AppType missing here falls back to its enum name.
     */
    public static final Map<AppType, String> APP_TYPE_DISPLAY_NAMES = new ImmutableMap.Builder<AppType, String>()
            .put(AppType.AwsFlowRuby, "AWS Flow (Ruby)")
            .put(AppType.Java, "Java")
            .put(AppType.Nodejs, "Node.js")
            .put(AppType.Other, "Other")
            .put(AppType.Php, "PHP")
            .put(AppType.Rails, "Ruby on Rails")
            .put(AppType.Static, "Static")
            .build();

    public AWSOpsWorksWrapper(AWSCredentialsProvider awsCredentialsProvider, String regionName)
    {
        super(awsCredentialsProvider, regionName);
    }

    public AWSOpsWorksWrapper(AWSCredentialsProvider awsCredentialsProvider, Region region)
    {
        super(awsCredentialsProvider, region);
    }

    public static String getServiceAbbreviation()
    {
        return "opsworks";
    }

    /**
     * Asks describeDeployments for this one id and requires exactly one result. Zero or several
     * results throw RuntimeException with distinct messages, and the status monitor's loop turns
     * that into a logged error. SDK exceptions from the call pass through unchanged.
     */
    public static Deployment getSingleDeploymentById(AWSOpsWorks awsOpsWorks, String deploymentId)
    {
        DescribeDeploymentsRequest describeDeploymentsRequest = new DescribeDeploymentsRequest().withDeploymentIds(
                deploymentId);
        DescribeDeploymentsResult describeDeploymentsResult = awsOpsWorks.describeDeployments(describeDeploymentsRequest);
        List<Deployment> deployments = describeDeploymentsResult.getDeployments();
        if (deployments.size() < 1)
        {
            throw new RuntimeException(
                    "Could not retrieve expected deployment '" + deploymentId + "', describe deployments call returned no results");
        }
        if (deployments.size() > 1)
        {
            throw new RuntimeException(
                    "Could not retrieve expected deployment '" + deploymentId + "', describe deployments call returned multiple results");
        }
        Deployment deployment = deployments.get(0);
        return deployment;
    }

    /**
     * Same exactly-one-result rule as getSingleDeploymentById, applied to describeApps.
     */
    public static App getSingleAppById(AWSOpsWorks awsOpsWorks, String appId)
    {
        DescribeAppsRequest describeAppsRequest = new DescribeAppsRequest().withAppIds(appId);
        DescribeAppsResult describeAppsResult = awsOpsWorks.describeApps(describeAppsRequest);
        List<App> apps = describeAppsResult.getApps();
        if (apps.size() < 1)
        {
            throw new RuntimeException("Could not retrieve expected app '" + appId + "', describe apps call returned no results");
        }
        if (apps.size() > 1)
        {
            throw new RuntimeException("Could not retrieve expected app '" + appId + "', describe apps call returned multiple results");
        }
        App app = apps.get(0);
        return app;
    }

    public static boolean isValidAppId(String appId)
    {
        // The null test comes first because matches on a null reference would throw
        // NullPointerException.
        return null != appId && appId.matches(APP_ID_PATTERN);
    }

    /**
     * Validation only: the parsed map is discarded. JsonSyntaxException must be caught before
     * JsonParseException because it is a subclass; the reverse order would not compile. Null or
     * empty input parses to null and passes.
     */
    public static ValidationResultWrapper isValidDeploymentCommandArgsJson(String json)
    {
        try
        {
            parseDeploymentCommandArgsJson(json);
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static Map<String, List<String>> parseDeploymentCommandArgsJson(String json)
    {
        Gson gson = new Gson();
        // Expects a JSON object whose values are string arrays, such as {"migrate":["true"]}. A
        // plain string value where an array is expected raises JsonSyntaxException.
        Map<String, List<String>> parsedDeploymentCommandArgsArgs = gson.fromJson(json, new TypeToken<Map<String, List<String>>>() {}.getType());

        return parsedDeploymentCommandArgsArgs;
    }

    public static boolean isValidComment(String comment)
    {
        // There are no restrictions for the comment string
        return true;
    }

    public static boolean isValidStackId(String stackId)
    {
        // Accepts the id if either the inherited isValidUuid check or STACK_ID_PATTERN matches it.
        return null != stackId && (isValidUuid(stackId) || stackId.matches(STACK_ID_PATTERN));
    }

    public static boolean isValidInstanceIdCsv(String instanceIds)
    {
        return null != instanceIds && instanceIds.matches(INSTANCE_ID_CSV_PATTERN);
    }

    public static boolean isValidAppShortName(String shortName)
    {
        return null != shortName && shortName.matches(APP_SHORT_NAME_PATTERN);
    }

    public static boolean isValidAppName(String name)
    {
        return null != name && name.matches(APP_NAME_PATTERN);
    }

    public static boolean isValidAppDescription(String description)
    {
        return null != description && description.matches(APP_DESCRIPTION_PATTERN);
    }

    public static ValidationResultWrapper isValidDataSourcesJson(String dataSourcesJson)
    {
        try
        {
            parseDataSourcesJson(dataSourcesJson);
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static List<DataSource> parseDataSourcesJson(String dataSourcesJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The outer JSON must be an array, and the adapter builds each element into a DataSource.
        gsonBuilder.registerTypeAdapter(DataSource.class, new DataSourceTypeAdapter());
        Gson gson = gsonBuilder.create();
        List<DataSource> parsedDataSources = gson.fromJson(dataSourcesJson, new TypeToken<List<DataSource>>() {}.getType());

        return parsedDataSources;
    }

    public static boolean isValidAppType(String appTypeString)
    {
        try
        {
            // Any exception from fromValue, such as for a null or unknown value, yields false
            // rather than propagating.
            AppType.fromValue(appTypeString);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static boolean isValidSourceType(String sourceTypeString)
    {
        try
        {
            SourceType.fromValue(sourceTypeString);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static ValidationResultWrapper isValidAppSourceJson(String appSourceJson)
    {
        try
        {
            // Empty or null JSON makes parsedJson null, which is taken as no source type.
            Source parsedJson = parseAppSourceJson(appSourceJson);
            String sourceTypeString = null != parsedJson ? parsedJson.getType() : null;
            // A blank or missing type passes. Only a non-blank type has to be a known SourceType,
            // so a "type" of "svn2" returns the invalid-type message.
            if (StringUtils.isNotBlank(sourceTypeString) && ! isValidSourceType(sourceTypeString))
            {
                return new ValidationResultWrapper(false).withMessage("Invalid source type " + sourceTypeString);
            }
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static Source parseAppSourceJson(String appSourceJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Source.class, new SourceTypeAdapter());
        Gson gson = gsonBuilder.create();
        Source parsedSource = gson.fromJson(appSourceJson, Source.class);

        return parsedSource;
    }

    public static boolean isValidDomainCsv(String domains)
    {
        return null != domains && domains.matches(DOMAIN_CSV_PATTERN);
    }

    public static ValidationResultWrapper isValidSslConfigurationJson(String sslConfigurationJson)
    {
        try
        {
            // Only syntax and adapter errors are checked here. Unlike the source and attributes
            // validators, no field check follows the parse.
            parseSslConfigurationJson(sslConfigurationJson);
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static SslConfiguration parseSslConfigurationJson(String sslConfigurationJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(SslConfiguration.class, new SslConfigurationTypeAdapter());
        Gson gson = gsonBuilder.create();
        SslConfiguration parsedSource = gson.fromJson(sslConfigurationJson, SslConfiguration.class);

        return parsedSource;
    }

    public static boolean isValidAppAttributesKey(String appAttributesKeyString)
    {
        try
        {
            AppAttributesKeys.fromValue(appAttributesKeyString);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static ValidationResultWrapper isValidAttributesJson(String attributesJson)
    {
        try
        {
            // As with the other parsers, empty or null JSON yields null here, which has no keys to reject.
            Map<String, String> parsedJson = parseAttributesJson(attributesJson);
            if (null == parsedJson)
            {
                return new ValidationResultWrapper(true);
            }
            // Stops at the first key that AppAttributesKeys.fromValue rejects and names it in the
            // message. Values are not checked.
            for (String key : parsedJson.keySet())
            {
                if (! isValidAppAttributesKey(key))
                {
                    return new ValidationResultWrapper(false).withMessage("Invalid app attribute key " + key);
                }
            }
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static Map<String, String> parseAttributesJson(String attributesJson)
    {
        Gson gson = new Gson();
        // Values are typed as String, so a nested object or array as a value raises
        // JsonSyntaxException.
        Map<String, String> parsedSource = gson.fromJson(attributesJson, new TypeToken<Map<String, String>>() {}.getType());

        return parsedSource;
    }

    public static ValidationResultWrapper isValidEnvironmentJson(String environmentJson)
    {
        try
        {
            parseEnvironmentJson(environmentJson);
        }
        catch (JsonSyntaxException e)
        {
            return AWS.createJsonSyntaxErrorMessage(e);
        }
        catch (JsonParseException e)
        {
            return AWS.createJsonParseErrorMessage(e);
        }
        return new ValidationResultWrapper(true);
    }

    public static List<EnvironmentVariable> parseEnvironmentJson(String environmentJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(EnvironmentVariable.class, new EnvironmentVariableTypeAdapter());
        Gson gson = gsonBuilder.create();
        // Expects a JSON array, with each element built into an EnvironmentVariable by the
        // registered adapter.
        List<EnvironmentVariable> parsedEnvironmentVariables =
                gson.fromJson(environmentJson, new TypeToken<List<EnvironmentVariable>>() {}.getType());

        return parsedEnvironmentVariables;
    }

    /**
     * Builds a value-to-label pair for each AppType constant, for example key "java" with label
     * "Java". The map is a HashMap, so its iteration order is unspecified.
     */
    public static Map<String, String> createAppTypeOptions()
    {
        Map<String, String> options = new HashMap<>();
        for (AppType appType : AppType.values())
        {
            options.put(appType.toString(), getAppTypeDisplayName(appType));
        }

        return options;
    }

    private static String getAppTypeDisplayName(AppType appType)
    {
        if (APP_TYPE_DISPLAY_NAMES.containsKey(appType))
        {
            return APP_TYPE_DISPLAY_NAMES.get(appType);
        }
        return appType.name(); // fall back to the enum's name
    }
}
