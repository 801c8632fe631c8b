/*
 * Binds a JSON element to a Lambda VpcConfig by normalizing it with JsonCaseNormalizer against the
 * three names below and then reading it with a Gson that has no custom adapters.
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

import software.amazon.awssdk.services.lambda.model.VpcConfig;

public class VpcConfigTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<VpcConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Three names in one immutable map, all flagged Boolean.FALSE, as in every adapter here except
    // TagTypeAdapter.
    return Map.of("ipv6AllowedForDualStack", Boolean.FALSE, "securityGroupIds", Boolean.FALSE,
        "subnetIds", Boolean.FALSE);
  }

  @Override
  public VpcConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // Built fresh on each call with nothing registered, so binding is reflective and never
    // re-enters this deserializer.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // Members are matched to fields by exact name; Gson ignores any input member left unmatched
    // after normalization.
    VpcConfig vpcConfig = gson.fromJson(normalizedJsonElement, VpcConfig.class);

    return vpcConfig;
  }

}
