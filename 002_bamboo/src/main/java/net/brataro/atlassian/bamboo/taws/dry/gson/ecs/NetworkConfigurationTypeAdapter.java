/*
 * Reads a JSON element into an ECS NetworkConfiguration. deserialize builds a JsonCaseNormalizer
 * from the map that getExpectedAttributes returns, normalizes the input with it, and then parses
 * the result with a local Gson. In that Gson, nested AwsVpcConfiguration values go through
 * AwsVpcConfigurationTypeAdapter. No state survives a call.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ecs;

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

import software.amazon.awssdk.services.ecs.model.AwsVpcConfiguration;
import software.amazon.awssdk.services.ecs.model.NetworkConfiguration;

public class NetworkConfigurationTypeAdapter extends CustomTypeAdapter
  implements JsonDeserializer<NetworkConfiguration> {

  @Override
  public Map<String, Boolean> getExpectedAttributes()
  {
    return Map.of(
          "awsvpcConfiguration", Boolean.FALSE
      );
  }

  @Override
  public NetworkConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);
    GsonBuilder gsonBuilder = new GsonBuilder();
    // The local Gson has no adapter for NetworkConfiguration itself, so the outer object is built
    // reflectively; registering this class here would make deserialize call itself without end.
    gsonBuilder.registerTypeAdapter(AwsVpcConfiguration.class, new AwsVpcConfigurationTypeAdapter());
    Gson gson = gsonBuilder.create();
    NetworkConfiguration networkConfiguration = gson.fromJson(normalizedJsonElement, NetworkConfiguration.class);

    return networkConfiguration;
  }
}
