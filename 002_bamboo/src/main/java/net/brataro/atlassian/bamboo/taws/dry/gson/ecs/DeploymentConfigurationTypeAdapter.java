/*
 * Turns a JSON object into an ECS DeploymentConfiguration by normalizing it with a
 * JsonCaseNormalizer built from the attribute map and binding the result with a plain Gson, with
 * no further validation.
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

import software.amazon.awssdk.services.ecs.model.DeploymentConfiguration;

public class DeploymentConfigurationTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<DeploymentConfiguration> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Nine pairs, all false, which is within the ten-pair limit of Map.of. Adding two more
    	// would need Map.ofEntries, as the container definition adapter uses.
    	return Map.of("alarms", false, "deploymentCircuitBreaker", false, "maximumPercent", false, "minimumHealthyPercent", false, "canaryConfiguration", false, "bakeTimeInMinutes", false, "linearConfiguration", false, "strategy", false, "lifecycleHooks", false);
    }

    @Override
    public DeploymentConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // No adapters are registered, so nested objects in this configuration are bound by field
        // reflection and skip any case normalization of their own.
        Gson gson = new Gson();
        DeploymentConfiguration DeploymentConfiguration = gson.fromJson(normalizedJsonElement, DeploymentConfiguration.class);
        return DeploymentConfiguration;
    }
    	
}
