/*
 * Binds a JSON element to an Elastic Beanstalk Tag by passing it through JsonCaseNormalizer with
 * the key and value names and then reading it with a plain Gson.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.elasticbeanstalk;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.elasticbeanstalk.model.Tag;

public class TagTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<Tag> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Unlike every other adapter here, both entries carry Boolean.TRUE; what that flag changes is
    // decided inside JsonCaseNormalizer.
    return Map.of("key", Boolean.TRUE, "value", Boolean.TRUE);
  }

  @Override
  public Tag deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // No Tag adapter is registered on this Gson, so the call below binds reflectively and never
    // re-enters deserialize.
    Gson gson = new Gson();

    // A JsonNull from the normalizer yields a null Tag.
    Tag tag = gson.fromJson(normalizedJsonElement, Tag.class);

    return tag;
  }

}
