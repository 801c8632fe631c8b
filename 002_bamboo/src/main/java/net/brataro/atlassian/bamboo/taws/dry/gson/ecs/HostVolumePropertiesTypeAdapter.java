/*
 * Turns a JSON object into ECS HostVolumeProperties. A JsonCaseNormalizer built from the
 * single-entry attribute map normalizes the input, then a plain Gson binds it with no further
 * checks.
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

import software.amazon.awssdk.services.ecs.model.HostVolumeProperties;

public class HostVolumePropertiesTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<HostVolumeProperties> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// sourcePath is the only attribute and carries false.
    	return Map.of("sourcePath", false);
    }

    @Override
    public HostVolumeProperties deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // A plain Gson binds only what the normalized element holds; fields absent from it are
        // left unset.
        Gson gson = new Gson();
        HostVolumeProperties hostVolumeProperties = gson.fromJson(normalizedJsonElement, HostVolumeProperties.class);
        return hostVolumeProperties;
    }

}
