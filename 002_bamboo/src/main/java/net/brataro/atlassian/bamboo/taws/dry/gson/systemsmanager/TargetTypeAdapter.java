/*
 * Deserializes an AWS SDK Systems Manager Target by normalizing the JSON element against the key
 * and values attributes and then binding the result with a default Gson instance.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.systemsmanager;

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

import software.amazon.awssdk.services.ssm.model.Target;

public class TargetTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<Target>
{
    @Override
    public Map<String, Boolean> getExpectedAttributes()
    {
        // Both attributes map to FALSE; Map.of rejects duplicate keys, so a repeated name would
        // fail when this method runs.
        return Map.of("key", Boolean.FALSE, "values", Boolean.FALSE);
    }

    @Override
    public Target deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // With no registered adapters, values are bound reflectively as Gson's defaults allow.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        Target target = gson.fromJson(normalizedJsonElement, Target.class);
        return target;
    }

}
