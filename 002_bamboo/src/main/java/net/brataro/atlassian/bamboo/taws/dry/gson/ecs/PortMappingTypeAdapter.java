/*
 * Reads a JSON element into an ECS PortMapping. The six known attribute names go to a
 * JsonCaseNormalizer, and the normalized element goes to a default Gson. A value of the wrong JSON
 * kind, for example text where the target field is numeric, makes Gson throw a JsonParseException
 * subclass.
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

import software.amazon.awssdk.services.ecs.model.PortMapping;

public class PortMappingTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<PortMapping> {

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// All six entries are FALSE. Map.of takes at most ten pairs, so this map can hold four
		// more names before it would need Map.ofEntries.
		return Map.of(
					"appProtocol", Boolean.FALSE,
					"containerPort", Boolean.FALSE,
					"containerPortRange", Boolean.FALSE,
					"hostPort", Boolean.FALSE,
					"name", Boolean.FALSE,
					"protocol", Boolean.FALSE
		        );
	}

	@Override
	public PortMapping deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

		// No specialization required, straightforward deserialize
		PortMapping portMapping = new Gson().fromJson(normalizedJsonElement, PortMapping.class);

		return portMapping;
	}

}
