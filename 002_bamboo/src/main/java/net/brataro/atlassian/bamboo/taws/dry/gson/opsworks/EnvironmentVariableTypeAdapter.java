/*
 * Turns a JSON element into an OpsWorks EnvironmentVariable. deserialize first runs the element
 * through a JsonCaseNormalizer made from getExpectedAttributes, then binds the normalized element
 * with a plain Gson. Each call builds its own normalizer and Gson.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.opsworks;

import com.amazonaws.services.opsworks.model.EnvironmentVariable;
import com.google.common.collect.ImmutableMap;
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

public class EnvironmentVariableTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<EnvironmentVariable>
{

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Three names for the normalizer: key and value are flagged TRUE and secure is flagged
		// FALSE. The meaning of the flag is decided by JsonCaseNormalizer, not here.
		return ImmutableMap.<String, Boolean>builder()
			.put("key", Boolean.TRUE)
			.put("secure", Boolean.FALSE)
			.put("value", Boolean.TRUE)
			.build();
	}


	@Override
	public EnvironmentVariable deserialize( JsonElement json, Type typeOfT,
			JsonDeserializationContext context ) throws JsonParseException
	{
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer( getExpectedAttributes() );
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize( json );
		// A default Gson is used rather than the passed context, so adapters registered on the
		// caller's Gson do not apply and this deserializer is not re-entered.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		EnvironmentVariable environmentVariable = gson.fromJson( normalizedJsonElement, EnvironmentVariable.class );
		return environmentVariable;
	}

}
