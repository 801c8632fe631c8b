/*
 * Binds a JSON element to a Lambda Environment by normalizing it with JsonCaseNormalizer against
 * the variables name and then reading it with a Gson that has no custom adapters.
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

import software.amazon.awssdk.services.lambda.model.Environment;

public class EnvironmentTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<Environment> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Only the top-level name is listed; the entries nested inside variables are not named here.
    return Map.of("variables", Boolean.FALSE);
  }

  @Override
  public Environment deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // A fresh, adapter-free Gson is built on each call, so fromJson reflects over Environment
    // instead of calling this deserializer again.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // The content of variables is read with Gson's default handling, since no adapter for it is
    // registered.
    Environment environment = gson.fromJson(normalizedJsonElement, Environment.class);

    return environment;
  }

}
