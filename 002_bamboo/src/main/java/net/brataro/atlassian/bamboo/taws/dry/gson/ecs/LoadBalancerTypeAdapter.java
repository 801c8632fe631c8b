/*
 * Turns a JSON object into an ECS LoadBalancer. The input goes through a JsonCaseNormalizer built
 * from the attribute map, then a plain Gson binds the normalized element, with no checks beyond
 * those two steps.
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

import software.amazon.awssdk.services.ecs.model.LoadBalancer;

public class LoadBalancerTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<LoadBalancer> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Five attributes, all false. Map.of allows up to ten pairs, so this list can grow by five
    	// before needing Map.ofEntries.
    	return Map.of("advancedConfiguration", false, "containerName", false, "containerPort", false, "loadBalancerName", false, "targetGroupArn", false);
    }

    @Override
    public LoadBalancer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // No adapters are registered, so nested values are bound by reflection and this adapter is
        // not re-entered.
        Gson gson = new Gson();
        LoadBalancer loadBalancer = gson.fromJson(normalizedJsonElement, LoadBalancer.class);
        return loadBalancer;
    }

}
