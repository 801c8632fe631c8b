/*
 * Turns a JSON element into an OpsWorks SslConfiguration. deserialize normalizes the element with
 * a JsonCaseNormalizer built from getExpectedAttributes, then binds the normalized element through
 * a plain Gson. Nothing is cached between calls.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.opsworks;

import com.amazonaws.services.opsworks.model.SslConfiguration;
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

public class SslConfigurationTypeAdapter extends CustomTypeAdapter
implements JsonDeserializer<SslConfiguration>
{

	@Override
	public Map<String, Boolean> getExpectedAttributes()
	{
		// Three names for the normalizer: certificate and privateKey carry TRUE and chain carries
		// FALSE. The map is rebuilt each time this method is called.
		return ImmutableMap.<String, Boolean>builder()
			.put("certificate", Boolean.TRUE)
			.put("chain", Boolean.FALSE)
			.put("privateKey", Boolean.TRUE)
			.build();
	}


	@Override
	public SslConfiguration deserialize( JsonElement json, Type typeOfT,
			JsonDeserializationContext context ) throws JsonParseException
	{
		JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer( getExpectedAttributes() );
		JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize( json );
		// A fresh default Gson does the binding instead of the passed context, so this adapter is
		// not re-entered for SslConfiguration and the caller's registered adapters are not used.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		SslConfiguration sslConfiguration = gson.fromJson( normalizedJsonElement, SslConfiguration.class );
		return sslConfiguration;
	}

}
