/*
 * Turns a JSON object into a TriggerConfig, rejecting it unless every entry of its triggerEvents
 * array names an event type the SDK knows. The raw element is normalized by a JsonCaseNormalizer
 * built from the attribute map, checked to be an object, and has its event list checked. A plain
 * Gson then binds the normalized element. Only triggerEvents is checked here; the name and target
 * ARN go to Gson as given.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.codedeploy;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.gson.CustomTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import software.amazon.awssdk.services.codedeploy.model.TriggerConfig;
import software.amazon.awssdk.services.codedeploy.model.TriggerEventType;

public class TriggerConfigTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<TriggerConfig> {
    static final String TRIGGER_EVENTS_KEY = "triggerEvents";
    static final String TRIGGER_NAME_KEY = "triggerName";
    static final String TRIGGER_TARGET_ARN_KEY = "triggerTargetArn";

    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// All three attributes carry true.
    	return Map.of(TRIGGER_EVENTS_KEY, true, TRIGGER_NAME_KEY, true, TRIGGER_TARGET_ARN_KEY, true);
    }

    @Override
    public TriggerConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);
        
        validate(normalizedJsonElement);

        // The plain Gson has no adapters registered, so binding does not re-enter this
        // deserializer.
        TriggerConfig triggerConfig = new Gson().fromJson(normalizedJsonElement,  TriggerConfig.class);
        return triggerConfig;
    }

    private void validate(JsonElement normalizedJsonElement) {
        if (normalizedJsonElement.isJsonObject()) {
        	JsonObject jsonObject = normalizedJsonElement.getAsJsonObject();
        	validateTriggerEventTypeValues(jsonObject);
        } else {
        	throw new JsonParseException("Parsed JSON is not an Object");
        }
    }
    
    private void validateTriggerEventTypeValues(JsonObject jsonObject) {
        // An empty array passes, since the loop below then runs zero times.
        JsonArray triggerEventTypeJsonElements = jsonObject.get(TRIGGER_EVENTS_KEY).getAsJsonArray();
        String triggerEventTypeString = null;
        try {
        	// Once we encounter an invalid value, we expect an exception to be thrown
        	for (JsonElement jsonElement : triggerEventTypeJsonElements) {
                // Reset before each read so that, if getAsString throws, the message shows null
                // instead of the previous element's value. For example, a known event name
                // followed by {} reports null rather than that name.
                triggerEventTypeString = null;
    			triggerEventTypeString = jsonElement.getAsString();			

    			// A number such as 5 reads as the string "5", which fromValue maps to
    			// UNKNOWN_TO_SDK_VERSION, so the error names 5.
    			TriggerEventType triggerEventType = TriggerEventType.fromValue(triggerEventTypeString);
    			if (triggerEventType.equals(TriggerEventType.UNKNOWN_TO_SDK_VERSION)) {
                	throw new IllegalArgumentException();
                }
            }
        }
        catch (Exception e) {
        	throw new JsonParseException("Parsed JSON contains invalid triggerEvent entry: " + triggerEventTypeString);        	
        }
    }
}
