/*
 * Deserializes a Step Functions LoggingConfiguration, the top of a three-level chain of adapters.
 * The input is normalized against three expected attributes and then bound by a Gson that routes
 * every LogDestination value to LogDestinationTypeAdapter. That adapter in turn routes the nested
 * log group to CloudWatchLogsLogGroupTypeAdapter, so each object level is normalized separately.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.stepfunctions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.sfn.model.LogDestination;
import software.amazon.awssdk.services.sfn.model.LoggingConfiguration;

public class LoggingConfigurationTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<LoggingConfiguration>
{
    @Override
    public Map<String, Boolean> getExpectedAttributes()
    {
        // Lists only the top-level attributes; names inside each destination are handled by the
        // child adapter, not by this map.
        return Map.of("destinations", Boolean.FALSE,
                      "includeExecutionData", Boolean.FALSE,
                      "level", Boolean.FALSE);
    }

    @Override
    public LoggingConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson also uses this adapter for each element of destinations.
        gsonBuilder.registerTypeAdapter(LogDestination.class, new LogDestinationTypeAdapter());
        Gson gson = gsonBuilder.create();
        LoggingConfiguration loggingConfiguration = gson.fromJson(normalizedJsonElement, LoggingConfiguration.class);
        return loggingConfiguration;
    }
}
