/*
 * Reads a JSON element into an ECS VolumeFrom by normalizing it against the readOnly and
 * sourceContainer names and then parsing it with a default Gson that has no custom adapters. Each
 * call builds its own normalizer and Gson, so calls share nothing.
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

import software.amazon.awssdk.services.ecs.model.VolumeFrom;

public class VolumeFromTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<VolumeFrom> {

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// sourceContainer is flagged TRUE and readOnly FALSE; the JsonCaseNormalizer constructor
		// receives both flags as they are, and the map is immutable.
		return Map.of(
		            "readOnly", Boolean.FALSE,
		            "sourceContainer", Boolean.TRUE
		        );
	}

	@Override
	public VolumeFrom deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

		// No specialization required, straightforward deserialize
		VolumeFrom volumeFrom = new Gson().fromJson(normalizedJsonElement, VolumeFrom.class);

		return volumeFrom;
	}

}
