/*
 * Binds a JSON element to a Lambda ImageConfig: JsonCaseNormalizer processes it with the three
 * names below, and a default Gson then fills the model's fields.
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

import software.amazon.awssdk.services.lambda.model.ImageConfig;

public class ImageConfigTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<ImageConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Three names in one immutable map; Map.of throws IllegalArgumentException if a name is
    // repeated.
    return Map.of("command", Boolean.FALSE, "entryPoint", Boolean.FALSE, "workingDirectory",
        Boolean.FALSE);
  }

  @Override
  public ImageConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // No adapters are registered, so the members are read with Gson defaults and this deserializer
    // is not called again for ImageConfig.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // Binding is by exact field name, so Gson skips any member whose name does not match a field
    // after normalization.
    ImageConfig imageConfig = gson.fromJson(normalizedJsonElement, ImageConfig.class);

    return imageConfig;
  }

}
