/*
 * A generic resource tag, parsed from a JSON list such as [{"Key": "k", "Value": "v"}] (member
 * names in any case), before being mapped to each service's own Tag type.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.JsonCaseNormalizer;

import org.apache.commons.lang3.StringUtils;

public class ResourceTag {

    public static final int TAG_KEY_LENGTH_MAX = 128;
    public static final int TAG_VALUE_LENGTH_MAX = 256;
    public static final int TAGS_NUMBER_MAX = 50;

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public static List<ResourceTag> parseTagsJson(String tagsJson) {
        final JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(Map.of("key", true, "value", false));
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ResourceTag.class, (JsonDeserializer<ResourceTag>) (json, typeOfT, context) ->
                        new Gson().fromJson(jsonCaseNormalizer.normalize(json), ResourceTag.class))
                .create();

        return gson.fromJson(tagsJson, new TypeToken<List<ResourceTag>>() {
        }.getType());
    }

    public static ValidationResultWrapper isValidTagsJson(String tagsJson) {
        try {
            for (ResourceTag tag : parseTagsJson(tagsJson)) {
                if (StringUtils.isBlank(tag.getKey()) || tag.getKey().length() > TAG_KEY_LENGTH_MAX) {
                    return new ValidationResultWrapper(false).withMessage("Key blank or longer than maximum of " + TAG_KEY_LENGTH_MAX);
                }
                if (null != tag.getValue() && tag.getValue().length() > TAG_VALUE_LENGTH_MAX) {
                    return new ValidationResultWrapper(false).withMessage("Value longer than maximum of " + TAG_VALUE_LENGTH_MAX);
                }
            }
            return new ValidationResultWrapper(true);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        }
    }

    public static ValidationResultWrapper isValidTagsNumber(String tagsJson) {
        final List<ResourceTag> tags = parseTagsJson(tagsJson);
        if (null != tags && tags.size() > TAGS_NUMBER_MAX) {
            return new ValidationResultWrapper(false).withMessage("Number of tags greater than maximum of " + TAGS_NUMBER_MAX);
        }
        return new ValidationResultWrapper(true);
    }
}
