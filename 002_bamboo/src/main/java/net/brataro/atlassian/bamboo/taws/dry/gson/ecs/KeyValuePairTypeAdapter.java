/*
 * Turns a JSON object into an ECS KeyValuePair by normalizing it with a JsonCaseNormalizer built
 * from the attribute map and binding the result with a plain Gson. The container definition
 * adapter registers this class, so each KeyValuePair nested in a container definition is handled
 * here.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ecs;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.ecs.model.KeyValuePair;

public class KeyValuePairTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<KeyValuePair> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Both name and value carry true.
    	return Map.of("name", true, "value", true);
    }

    @Override
    public KeyValuePair deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // This Gson has no adapters registered, so binding does not re-enter this class.
        Gson gson = new Gson();
        KeyValuePair keyValuePair = gson.fromJson(normalizedJsonElement, KeyValuePair.class);
        return keyValuePair;
    }

}
