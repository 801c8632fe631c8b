/*
 * Turns a JSON element into an Elastic Beanstalk ApplicationResourceLifecycleConfig. deserialize
 * first runs the element through JsonCaseNormalizer, configured with the attribute map from
 * getExpectedAttributes. It then binds the result with a per-call Gson whose only custom adapter
 * is ApplicationVersionLifecycleConfigTypeAdapter. That adapter handles the nested version
 * lifecycle member and passes its own rules on to the rule adapters.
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

import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationResourceLifecycleConfig;
import software.amazon.awssdk.services.elasticbeanstalk.model.ApplicationVersionLifecycleConfig;

public class ApplicationResourceLifecycleConfigTypeAdapter extends CustomTypeAdapter
    implements JsonDeserializer<ApplicationResourceLifecycleConfig> {

  @Override
  public Map<String, Boolean> getExpectedAttributes() {
    // Keys are the two top-level members handed to JsonCaseNormalizer; Map.of yields an immutable
    // map and throws IllegalArgumentException on a duplicate key, so each name may appear only
    // once.
    return Map.of("serviceRole", Boolean.FALSE, "versionLifecycleConfig", Boolean.FALSE);
  }

  @Override
  public ApplicationResourceLifecycleConfig deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) throws JsonParseException {

    // Normalization has to run before binding because Gson matches JSON member names to Java field
    // names exactly.
    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(this.getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

    // A fresh Gson is built on each call instead of using context, so only the adapter registered
    // here applies, and binding the outer type does not re-enter this deserializer.
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(ApplicationVersionLifecycleConfig.class,
        new ApplicationVersionLifecycleConfigTypeAdapter());
    Gson gson = gsonBuilder.create();

    // A JsonNull element gives null; serviceRole and any other member keep Gson's default
    // reflective handling.
    ApplicationResourceLifecycleConfig applicationResourceLifecycleConfig =
        gson.fromJson(normalizedJsonElement, ApplicationResourceLifecycleConfig.class);

    return applicationResourceLifecycleConfig;
  }

}
