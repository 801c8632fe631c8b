/*
 * Reads a JSON element into an ECS TaskOverride. deserialize normalizes the input against the
 * seven task-level attribute names from getExpectedAttributes, then parses it with a local Gson.
 * In that Gson, every ContainerOverride, including each element of the containerOverrides
 * collection, goes through ContainerOverrideTypeAdapter from the parent gson package. Other nested
 * values use Gson's reflective default.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ecs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.ContainerOverrideTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.ecs.model.ContainerOverride;
import software.amazon.awssdk.services.ecs.model.TaskOverride;

public class TaskOverrideTypeAdapter extends CustomTypeAdapter
  implements JsonDeserializer<TaskOverride> {

  @Override
  public Map<String, Boolean> getExpectedAttributes()
  {
    // Seven pairs, all FALSE, which is within Map.of's limit of ten; a repeated key would throw
    // when this map is built.
    return Map.of(
          "containerOverrides", Boolean.FALSE,
          "cpu", Boolean.FALSE,
          "executionRoleArn", Boolean.FALSE,
          "ephemeralStorage", Boolean.FALSE,
          "inferenceAcceleratorOverrides", Boolean.FALSE,
          "memory", Boolean.FALSE,
          "taskRoleArn", Boolean.FALSE
      );
  }

  @Override
  public TaskOverride deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);
    GsonBuilder gsonBuilder = new GsonBuilder();
    // Gson resolves the element type of a collection through registered adapters, so this one
    // registration covers the whole containerOverrides list.
    gsonBuilder.registerTypeAdapter(ContainerOverride.class, new ContainerOverrideTypeAdapter());
    Gson gson = gsonBuilder.create();
    TaskOverride taskOverride = gson.fromJson(normalizedJsonElement, TaskOverride.class);

    return taskOverride;
  }
}
