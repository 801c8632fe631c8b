/*
 * Binds a JSON element to a Lambda DeadLetterConfig by normalizing it with JsonCaseNormalizer
 * against the one expected name, targetArn, and reading the result with a default Gson.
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

import software.amazon.awssdk.services.lambda.model.DeadLetterConfig;

public class DeadLetterConfigTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<DeadLetterConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // One entry only; any other input member is left to whatever JsonCaseNormalizer does with
    // names that are not listed.
    return Map.of("targetArn", Boolean.FALSE);
  }

  @Override
  public DeadLetterConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // Nothing is registered, so this behaves like new Gson(); a fresh instance also keeps the call
    // below from re-entering this adapter.
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.create();

    // A JsonNull element gives null, which the caller receives unchanged.
    DeadLetterConfig deadLetterConfig = gson.fromJson(normalizedJsonElement, DeadLetterConfig.class);

    return deadLetterConfig;
  }

}
