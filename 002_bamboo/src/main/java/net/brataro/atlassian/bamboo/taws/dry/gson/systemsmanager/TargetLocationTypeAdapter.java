/*
 * Deserializes an AWS SDK Systems Manager TargetLocation. The JSON element is normalized by a
 * JsonCaseNormalizer built from eleven expected attribute names and then bound by a Gson instance
 * with no registered adapters. Nested values such as targets and targetLocationAlarmConfiguration
 * are therefore bound by Gson's defaults only, and TargetTypeAdapter is not applied to them here.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.systemsmanager;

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

import software.amazon.awssdk.services.ssm.model.TargetLocation;

public class TargetLocationTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<TargetLocation>
{
    @Override
    public Map<String, Boolean> getExpectedAttributes()
    {
        // Map.ofEntries is needed because the Map.of overloads stop at ten key-value pairs and
        // this map has eleven; it also throws on a duplicate key, so each name must appear once.
        return Map.ofEntries(Map.entry("accounts", Boolean.FALSE),
                Map.entry("excludeAccounts", Boolean.FALSE),
                Map.entry("executionRoleName", Boolean.FALSE),
                Map.entry("includeChildOrganizationUnits", Boolean.FALSE),
                Map.entry("regions", Boolean.FALSE),
                Map.entry("targetLocationAlarmConfiguration", Boolean.FALSE),
                Map.entry("targetLocationMaxConcurrency", Boolean.FALSE),
                Map.entry("targetLocationMaxErrors", Boolean.FALSE),
                Map.entry("targetsMaxErrors", Boolean.FALSE),
                Map.entry("targetsMaxConcurrency", Boolean.FALSE),
                Map.entry("targets", Boolean.FALSE));
    }

    @Override
    public TargetLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // The normalizer is rebuilt on every call from getExpectedAttributes, so adding a name to
        // that map is enough for it to be seen here.
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        TargetLocation targetLocation = gson.fromJson(normalizedJsonElement, TargetLocation.class);
        return targetLocation;
    }

}
