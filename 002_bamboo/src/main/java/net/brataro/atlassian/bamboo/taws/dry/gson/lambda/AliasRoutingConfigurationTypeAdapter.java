/*
 * Binds a JSON element to a Lambda AliasRoutingConfiguration. JsonCaseNormalizer first processes
 * it with the single expected name. A Gson built with no custom adapters then reads it, so the
 * content under additionalVersionWeights is bound by Gson's defaults.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.lambda;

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

import software.amazon.awssdk.services.lambda.model.AliasRoutingConfiguration;

public class AliasRoutingConfigurationTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<AliasRoutingConfiguration> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // A one-pair immutable map, so nothing can be added to it after it is returned.
    return Map.of("additionalVersionWeights", Boolean.FALSE);
  }

  @Override
  public AliasRoutingConfiguration deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // The builder registers nothing, so create() gives the same defaults as new Gson(); this is
    // where an adapter would be registered if a nested type needed one.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // Gson reflects over the model's fields, so a normalized member binds only when its name
    // equals a field name exactly.
    AliasRoutingConfiguration aliasRoutingConfiguration =
        gson.fromJson(normalizedJsonElement, AliasRoutingConfiguration.class);

    return aliasRoutingConfiguration;
  }

}
