/*
 * Reads a JSON element into an ECS PlacementConstraint by normalizing it against the expression
 * and type attribute names and then handing it to a plain Gson. Gson's reflective reading throws a
 * JsonParseException subclass when a value has the wrong JSON shape, and nothing is kept between
 * calls.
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

import software.amazon.awssdk.services.ecs.model.PlacementConstraint;

public class PlacementConstraintTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<PlacementConstraint> {

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// TaskDefinitionPlacementConstraintTypeAdapter lists the same two names, both flagged
		// FALSE. Map.of fails at build time on a repeated key.
		return Map.of(
					"expression", Boolean.FALSE,
					"type", Boolean.FALSE
		        );
	}

	@Override
	public PlacementConstraint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

		// Straightforward default, no specialization of other types required
		PlacementConstraint placementConstraint = new Gson().fromJson(normalizedJsonElement, PlacementConstraint.class);

		return placementConstraint;
	}

}
