/*
 * Turns a JSON object into an ECS MountPoint by normalizing it with a JsonCaseNormalizer built
 * from the attribute map and binding the result with a plain Gson. The container definition
 * adapter registers this class, so mount points nested in a container definition pass through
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

import software.amazon.awssdk.services.ecs.model.MountPoint;

public class MountPointTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<MountPoint> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// All three attributes carry false.
    	return Map.of("containerPath", false, "readOnly", false, "sourceVolume", false);
    }

    @Override
    public MountPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // A plain Gson binds the normalized element; it has no adapters, so this class is not
        // re-entered.
        Gson gson = new Gson();
        MountPoint mountPoint = gson.fromJson(normalizedJsonElement, MountPoint.class);
        return mountPoint;
    }

}
