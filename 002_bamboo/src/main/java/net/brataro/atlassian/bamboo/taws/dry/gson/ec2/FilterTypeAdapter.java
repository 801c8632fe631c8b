/*
 * Turns a JSON object into an EC2 Filter by passing it through a JsonCaseNormalizer built from the
 * attribute map and binding the normalized result with a plain Gson. No further validation runs
 * here, so the result rests only on what the normalizer and Gson accept.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ec2;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.ec2.model.Filter;

public class FilterTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<Filter> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Both name and values carry true. The map is rebuilt on every call, and Map.of would
    	// throw on a duplicate key.
    	return Map.of("name", true, "values", true);
    }

    @Override
    public Filter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        Gson gson = new Gson();
        Filter filter = gson.fromJson(normalizedJsonElement, Filter.class);
        return filter;
    }
}
