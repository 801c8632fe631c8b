/*
 * Binds a JSON element to an Elastic Beanstalk MaxAgeRule by running it through JsonCaseNormalizer
 * with the three rule member names and then letting a plain Gson fill the model's fields.
 * ApplicationVersionLifecycleConfigTypeAdapter registers it for its maxAgeRule member.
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

import software.amazon.awssdk.services.elasticbeanstalk.model.MaxAgeRule;

public class MaxAgeRuleTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<MaxAgeRule> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // These names match MaxCountRuleTypeAdapter's list except the last, maxAgeInDays in place of
    // maxCount.
    return Map.of("deleteSourceFromS3", Boolean.FALSE, "enabled", Boolean.FALSE, "maxAgeInDays",
        Boolean.FALSE);
  }

  @Override
  public MaxAgeRule deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // A plain Gson has no adapter for MaxAgeRule, so fromJson below binds reflectively instead of
    // calling back into this method.
    Gson gson = new Gson();

    MaxAgeRule maxAgeRule = gson.fromJson(normalizedJsonElement, MaxAgeRule.class);

    return maxAgeRule;
  }

}
