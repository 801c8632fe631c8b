/*
 * Binds a JSON element to an Elastic Beanstalk MaxCountRule by normalizing it with
 * JsonCaseNormalizer and the names below and then reading it with a plain Gson.
 * ApplicationVersionLifecycleConfigTypeAdapter registers it for the maxCountRule member.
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

import software.amazon.awssdk.services.elasticbeanstalk.model.MaxCountRule;

public class MaxCountRuleTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<MaxCountRule> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Same shape as MaxAgeRuleTypeAdapter, with maxCount in place of maxAgeInDays.
    return Map.of("deleteSourceFromS3", Boolean.FALSE, "enabled", Boolean.FALSE, "maxCount",
        Boolean.FALSE);
  }

  @Override
  public MaxCountRule deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // Holds no adapter for MaxCountRule, so binding stays reflective and does not loop back here.
    Gson gson = new Gson();

    // If the normalizer hands back JsonNull, Gson yields a null rule.
    MaxCountRule maxCountRule = gson.fromJson(normalizedJsonElement, MaxCountRule.class);

    return maxCountRule;
  }

}
