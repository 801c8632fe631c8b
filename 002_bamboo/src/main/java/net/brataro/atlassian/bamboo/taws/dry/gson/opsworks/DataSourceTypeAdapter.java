/*
 * Turns a JSON element into an OpsWorks DataSource in two steps: deserialize passes the element
 * through a JsonCaseNormalizer built from the names returned by getExpectedAttributes, then binds
 * the normalized element with a plain Gson. No state is kept between calls.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.opsworks;

import com.amazonaws.services.opsworks.model.DataSource;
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

public class DataSourceTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<DataSource>
{

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Gives the normalizer three names, each paired with FALSE. The map is rebuilt on every
		// call, and Guava's build() throws if a key is repeated.
		return ImmutableMap.<String, Boolean>builder()
			.put("arn", Boolean.FALSE)
			.put("databaseName", Boolean.FALSE)
			.put("type", Boolean.FALSE)
			.build();
	}


	@Override
	public DataSource deserialize( JsonElement json, Type typeOfT,
			JsonDeserializationContext context ) throws JsonParseException
	{
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer( getExpectedAttributes() );
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize( json );
		// A fresh default Gson does the binding instead of the passed context, so no adapter
		// registered for DataSource runs again here and the call cannot recurse.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		DataSource dataSource = gson.fromJson( normalizedJsonElement, DataSource.class );
		return dataSource;
	}

}
