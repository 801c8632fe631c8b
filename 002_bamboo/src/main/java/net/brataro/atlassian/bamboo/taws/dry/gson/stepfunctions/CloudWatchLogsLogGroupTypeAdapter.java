/*
 * Turns a JSON element into an AWS SDK Step Functions CloudWatchLogsLogGroup. The input first goes
 * through a JsonCaseNormalizer built from the one expected attribute and is then bound by a plain
 * Gson instance. LogDestinationTypeAdapter registers this class for its nested log group.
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

public class CloudWatchLogsLogGroupTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<CloudWatchLogsLogGroup>
{
    /**
     * Only logGroupArn is listed, and it always maps to FALSE; the normalizer receives this map on
     * every call.
     */
    @Override
    public Map<String, Boolean> getExpectedAttributes()
    {
        return Map.of("logGroupArn", Boolean.FALSE);
    }

    @Override
    public CloudWatchLogsLogGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // No adapters are registered, so Gson binds the normalized element by its defaults.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        CloudWatchLogsLogGroup cloudWatchLogsLogGroup = gson.fromJson(normalizedJsonElement, CloudWatchLogsLogGroup.class);
        return cloudWatchLogsLogGroup;
    }

}
