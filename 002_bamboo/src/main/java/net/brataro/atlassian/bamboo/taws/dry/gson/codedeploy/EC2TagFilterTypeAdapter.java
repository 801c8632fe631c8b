/*
 * Turns a JSON object into an EC2TagFilter, but only after checking it. The input first goes
 * through a JsonCaseNormalizer built from the attribute map. The normalized element must then be
 * an object whose type value the SDK knows and which holds the entries that type needs. Only after
 * that does a plain Gson bind it. Every failed check surfaces as a JsonParseException, so nothing
 * is bound from rejected input.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.codedeploy;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.codedeploy.model.EC2TagFilter;
import software.amazon.awssdk.services.codedeploy.model.EC2TagFilterType;

public class EC2TagFilterTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<EC2TagFilter> {
    static final String TYPE_KEY = "type";
    static final String KEY_KEY = "key";
    static final String VALUE_KEY = "value";
    
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Only type carries true. Key and value carry false because whether each is needed depends
    	// on the type, which validateRequiredEntries checks below.
    	return Map.of(TYPE_KEY, true, KEY_KEY, false, VALUE_KEY, false);
    }

    @Override
    public EC2TagFilter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);
        
        validate(normalizedJsonElement);

        // A fresh Gson has no adapters registered, so this binding never calls back into this
        // deserializer. The normalized element, not the raw input, is what gets bound.
        EC2TagFilter ec2TagFilter = new Gson().fromJson(normalizedJsonElement,  EC2TagFilter.class);
        return ec2TagFilter;
    }

    private void validate(JsonElement normalizedJsonElement) {
        if (normalizedJsonElement.isJsonObject()) {
        	JsonObject jsonObject = normalizedJsonElement.getAsJsonObject();
        	EC2TagFilterType ec2TagFilterType = validateEC2TagFilterTypeValue(jsonObject);
        	validateRequiredEntries(jsonObject, ec2TagFilterType);
        } else {
        	throw new JsonParseException("Parsed JSON is not an Object");
        }
    }
    
    private EC2TagFilterType validateEC2TagFilterTypeValue(JsonObject jsonObject) {
        String ec2TagFilterTypeString = null;
        try {
            // A missing type makes get return null, and a non-string value such as an object,
            // array or JSON null makes getAsString throw. Both land in the catch below, and the
            // message then shows null.
            ec2TagFilterTypeString = jsonObject.get(TYPE_KEY).getAsString();

            EC2TagFilterType ec2TagFilterTypeEnum = EC2TagFilterType.fromValue(ec2TagFilterTypeString);
            // fromValue maps an unrecognised string to UNKNOWN_TO_SDK_VERSION instead of failing,
            // so that case is turned into an exception here to reach the same error path.
            if (ec2TagFilterTypeEnum.equals(EC2TagFilterType.UNKNOWN_TO_SDK_VERSION)) {
            	throw new IllegalArgumentException();
            }
            
            return ec2TagFilterTypeEnum;
        }
        catch (Exception e) {
        	throw new JsonParseException("Parsed JSON contains invalid entry for 'type' property: " + ec2TagFilterTypeString);        	
        }
    }
    
    private void validateRequiredEntries(JsonObject jsonObject, EC2TagFilterType ec2TagFilterType) {
    	// A key is required unless only the value is filtered on, and vice versa
    	if (!EC2TagFilterType.VALUE_ONLY.equals(ec2TagFilterType) && !jsonObject.has(KEY_KEY)) {
    		throw new JsonParseException("Parsed JSON did not contain entry for property: " + KEY_KEY);
    	}
    	if (!EC2TagFilterType.KEY_ONLY.equals(ec2TagFilterType) && !jsonObject.has(VALUE_KEY)) {
    		throw new JsonParseException("Parsed JSON did not contain entry for property: " + VALUE_KEY);
    	}
    }
}
