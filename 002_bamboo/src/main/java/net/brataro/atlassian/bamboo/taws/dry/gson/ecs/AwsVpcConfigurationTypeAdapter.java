/*
 * Turns a JSON object into an ECS AwsVpcConfiguration. The input goes through a JsonCaseNormalizer
 * built from the attribute map, and a plain Gson then binds the normalized element, with no checks
 * beyond what those two do.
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

import software.amazon.awssdk.services.ecs.model.AwsVpcConfiguration;

public class AwsVpcConfigurationTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<AwsVpcConfiguration> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Only subnets carries true; assignPublicIp and securityGroups carry false.
    	return Map.of("assignPublicIp", false, "securityGroups", false, "subnets", true);
    }

    @Override
    public AwsVpcConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // A new Gson without registered adapters is used, so nested values are bound by field
        // reflection and this adapter is not re-entered.
        Gson gson = new Gson();
        AwsVpcConfiguration awsVpcConfiguration = gson.fromJson(normalizedJsonElement, AwsVpcConfiguration.class);
        return awsVpcConfiguration;
    }

}
