/*
 * Turns a JSON element into an OpsWorks Source. deserialize hands the element to a
 * JsonCaseNormalizer built from getExpectedAttributes, then binds the normalized element with a
 * plain Gson. The normalizer and the Gson are created again on every call.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.opsworks;

import com.amazonaws.services.opsworks.model.Source;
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

public class SourceTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<Source>
{

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Six names are listed, each paired with FALSE. Adding an attribute means adding a put
		// here, and a duplicate key makes build() throw IllegalArgumentException.
		return ImmutableMap.<String, Boolean>builder()
			.put("password", Boolean.FALSE)
			.put("revision", Boolean.FALSE)
			.put("sshKey", Boolean.FALSE)
			.put("type", Boolean.FALSE)
			.put("url", Boolean.FALSE)
			.put("username", Boolean.FALSE)
			.build();
	}


	@Override
	public Source deserialize( JsonElement json, Type typeOfT,
			JsonDeserializationContext context ) throws JsonParseException
	{
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer( getExpectedAttributes() );
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize( json );
		// Binding goes through a new default Gson instead of the passed context, so this adapter
		// cannot be invoked recursively for Source and the caller's other adapters are skipped.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		Source source = gson.fromJson( normalizedJsonElement, Source.class );
		return source;
	}

}
