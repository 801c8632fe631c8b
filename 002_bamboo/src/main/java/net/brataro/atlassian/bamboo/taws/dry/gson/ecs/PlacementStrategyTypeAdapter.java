/*
 * Reads a JSON element into an ECS PlacementStrategy. The input is normalized against the field
 * and type attribute names and then parsed by a default Gson with no custom adapters, so any
 * nested value is read reflectively. Each call starts fresh with its own normalizer and Gson.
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

import software.amazon.awssdk.services.ecs.model.PlacementStrategy;

public class PlacementStrategyTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<PlacementStrategy> {

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Both names carry FALSE; Map.of returns an immutable map and throws
		// IllegalArgumentException if a key is repeated.
		return Map.of(
					"field", Boolean.FALSE,
					"type", Boolean.FALSE
		        );
	}

	@Override
	public PlacementStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

		// No specialization required, straightforward deserialize
		PlacementStrategy placementStrategy = new Gson().fromJson(normalizedJsonElement, PlacementStrategy.class);

		return placementStrategy;
	}

}
