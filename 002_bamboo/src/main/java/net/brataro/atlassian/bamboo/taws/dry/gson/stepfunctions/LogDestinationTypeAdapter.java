/*
 * Deserializes a Step Functions LogDestination by normalizing the input against its single
 * expected attribute and then binding it with a Gson that can handle the nested log group. It is
 * the middle link of a chain: LoggingConfigurationTypeAdapter sends each destination here, and
 * this adapter sends cloudWatchLogsLogGroup on to CloudWatchLogsLogGroupTypeAdapter.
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

import software.amazon.awssdk.services.sfn.model.CloudWatchLogsLogGroup;
import software.amazon.awssdk.services.sfn.model.LogDestination;

public class LogDestinationTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<LogDestination>
{
    @Override
    public Map<String, Boolean> getExpectedAttributes()
    {
        return Map.of("cloudWatchLogsLogGroup", Boolean.FALSE);
    }

    @Override
    public LogDestination deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registering the child adapter gives the nested log group object its own normalization
        // pass instead of plain reflective binding; a fresh adapter and Gson are built on every
        // call.
        gsonBuilder.registerTypeAdapter(CloudWatchLogsLogGroup.class, new CloudWatchLogsLogGroupTypeAdapter());
        Gson gson = gsonBuilder.create();
        LogDestination logDestination = gson.fromJson(normalizedJsonElement, LogDestination.class);
        return logDestination;
    }

}
