/*
 * Reads a JSON element into an ECS TaskDefinitionPlacementConstraint, using the same expression
 * and type attribute names as PlacementConstraintTypeAdapter. Each call builds its own
 * JsonCaseNormalizer, normalizes the element with it, and then has a default Gson parse the result
 * reflectively, with no custom adapters for nested values.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ecs;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.ecs.model.TaskDefinitionPlacementConstraint;

public class TaskDefinitionPlacementConstraintTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<TaskDefinitionPlacementConstraint> {

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Both entries are FALSE; a new map is built on every call to getExpectedAttributes and
		// handed straight to the normalizer's constructor.
		return Map.of(
					"expression", Boolean.FALSE,
					"type", Boolean.FALSE
		        );
	}

	@Override
	public TaskDefinitionPlacementConstraint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

		// Straightforward default, no specialization of other types required
		TaskDefinitionPlacementConstraint placementConstraint = new Gson().fromJson(normalizedJsonElement, TaskDefinitionPlacementConstraint.class);

		return placementConstraint;
	}

}
