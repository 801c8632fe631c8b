/*
 * Renames the top-level members of a JSON object to the spelling of the expected attributes,
 * matching names case-insensitively, because Gson matches member names to field names exactly.
 * A required attribute (flag true) that is missing fails with a JsonParseException. Anything but
 * an object (JsonNull included) passes through unchanged; nested objects are left to their own
 * adapters.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;

public class JsonCaseNormalizer {

    private final Map<String, Boolean> expectedAttributes;

    public JsonCaseNormalizer(Map<String, Boolean> expectedAttributes) {
        this.expectedAttributes = expectedAttributes;
    }

    public JsonElement normalize(JsonElement jsonElement) {
        if (null == jsonElement || !jsonElement.isJsonObject()) {
            return jsonElement;
        }

        JsonObject normalized = new JsonObject();

        for (Map.Entry<String, JsonElement> member : jsonElement.getAsJsonObject().entrySet()) {
            normalized.add(canonicalName(member.getKey()), member.getValue());
        }

        for (Map.Entry<String, Boolean> attribute : expectedAttributes.entrySet()) {
            if (Boolean.TRUE.equals(attribute.getValue()) && !normalized.has(attribute.getKey())) {
                throw new JsonParseException("Parsed JSON did not contain entry for property: " + attribute.getKey());
            }
        }

        return normalized;
    }

    private String canonicalName(String name) {
        for (String attributeName : expectedAttributes.keySet()) {
            if (attributeName.equalsIgnoreCase(name)) {
                return attributeName;
            }
        }
        return name;
    }
}
