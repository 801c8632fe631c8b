/*
 * Turns a JSON object into an ECS ContainerOverride: normalized against the override's attribute
 * names, then bound by a Gson that reads each environment entry through KeyValuePairTypeAdapter.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.ecs.KeyValuePairTypeAdapter;

import software.amazon.awssdk.services.ecs.model.ContainerOverride;
import software.amazon.awssdk.services.ecs.model.KeyValuePair;

public class ContainerOverrideTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<ContainerOverride> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
        return Map.of(
                "name", false,
                "command", false,
                "environment", false,
                "environmentFiles", false,
                "cpu", false,
                "memory", false,
                "memoryReservation", false,
                "resourceRequirements", false);
    }

    @Override
    public ContainerOverride deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(KeyValuePair.class, new KeyValuePairTypeAdapter());
        Gson gson = gsonBuilder.create();

        return gson.fromJson(normalizedJsonElement, ContainerOverride.class);
    }
}
