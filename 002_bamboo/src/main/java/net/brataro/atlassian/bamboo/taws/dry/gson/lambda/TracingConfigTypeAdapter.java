/*
 * Binds a JSON element to a Lambda TracingConfig by running it through JsonCaseNormalizer with the
 * single mode name and then reading it with an adapter-free Gson.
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

import software.amazon.awssdk.services.lambda.model.TracingConfig;

public class TracingConfigTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<TracingConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // A single-entry immutable map of names for the normalizer.
    return Map.of("mode", Boolean.FALSE);
  }

  @Override
  public TracingConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // create() with nothing registered gives default Gson settings; since no adapter for
    // TracingConfig is registered on it, the call below does not recurse here.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // Gson sets the fields reflectively; a JsonNull element gives null.
    TracingConfig tracingConfig = gson.fromJson(normalizedJsonElement, TracingConfig.class);

    return tracingConfig;
  }

}
