/*
 * Binds a JSON element to an ApplicationVersionLifecycleConfig, the middle step between
 * ApplicationResourceLifecycleConfigTypeAdapter and the two rule adapters. The element passes
 * through JsonCaseNormalizer with the names from getExpectedAttributes. A per-call Gson that knows
 * MaxAgeRuleTypeAdapter and MaxCountRuleTypeAdapter then builds the model. As a result, each
 * nested rule is normalized again by its own adapter before Gson reads its fields.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.elasticbeanstalk;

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

import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationVersionLifecycleConfig;
import software.amazon.awssdk.services.elasticbeanstalk.model.MaxAgeRule;
import software.amazon.awssdk.services.elasticbeanstalk.model.MaxCountRule;

public class ApplicationVersionLifecycleConfigTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<ApplicationVersionLifecycleConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Only the two rule members are listed; their inner member names are listed by the rule
    // adapters themselves.
    return Map.of("maxAgeRule", Boolean.FALSE, "maxCountRule", Boolean.FALSE);
  }

  @Override
  public ApplicationVersionLifecycleConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    // Must precede fromJson, since the registered rule adapters receive only what comes out of
    // this step.
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // Built per call rather than taken from context, so the outer type is bound without calling
    // this deserializer again.
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(MaxAgeRule.class, new MaxAgeRuleTypeAdapter());
    gsonBuilder.registerTypeAdapter(MaxCountRule.class, new MaxCountRuleTypeAdapter());
    Gson gson = gsonBuilder.create();

    ApplicationVersionLifecycleConfig applicationVersionLifecycleConfig =
        gson.fromJson(normalizedJsonElement, ApplicationVersionLifecycleConfig.class);

    return applicationVersionLifecycleConfig;
  }

}
