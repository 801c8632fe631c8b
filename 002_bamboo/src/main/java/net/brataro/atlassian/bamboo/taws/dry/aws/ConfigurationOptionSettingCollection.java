/*
 * An insertion-ordered set of Elastic Beanstalk ConfigurationOptionSetting objects that Gson
 * converts to and from JSON using upper-camel-case names, so a field such as optionName appears as
 * "OptionName". fromJson parses each element through the nested deserializer, which rejects
 * incomplete settings. asJson and asJsonPretty write the set back out. fromGenericCollection wraps
 * any collection; duplicates collapse under the set's equality.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashSet;

import software.amazon.awssdk.services.elasticbeanstalk.model.ConfigurationOptionSetting;

public class ConfigurationOptionSettingCollection extends LinkedHashSet<ConfigurationOptionSetting> {

    private static final long serialVersionUID = -1872969101033100908L;

    /**
     * Registered only by fromJson, so it checks elements while reading and plays no part when
     * writing.
     */
    private static class CustomConfigurationOptionSettingDeserializer implements JsonDeserializer<ConfigurationOptionSetting> {

        public CustomConfigurationOptionSettingDeserializer() {
        }

        @Override
        public ConfigurationOptionSetting deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // A separate Gson without this adapter is built so the inner fromJson does not call
            // back into this deserializer and recurse.
            Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

            // We have to check that the object was actually fully constructed.
            ConfigurationOptionSetting optionSetting = gson.fromJson(json, ConfigurationOptionSetting.class);
            // resourceName is not checked and may stay null; an element such as
            // {"Namespace":"n","OptionName":"o"} has no Value and is rejected.
            if (null != optionSetting.namespace() && null != optionSetting.optionName() && null != optionSetting.value()) {
                return optionSetting;
            } else {
                throw new JsonParseException("Could not deserialize element to ConfigurationOptionSetting: " + json.toString());
            }
        }

    }

    public ConfigurationOptionSettingCollection() {
    }

    /**
     * Because the adapter is bound to the element type, one bad element in the array makes the
     * whole parse fail with JsonParseException.
     */
    public static ConfigurationOptionSettingCollection fromJson(String json) {
        Gson gson = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .registerTypeAdapter(ConfigurationOptionSetting.class, new CustomConfigurationOptionSettingDeserializer())
        .create();
        return gson.fromJson(json, ConfigurationOptionSettingCollection.class);
    }

    public String asJson() {
        Gson gson = new GsonBuilder()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create();
        return gson.toJson(this);
    }

    public String asJsonPretty() {
        Gson gson = new GsonBuilder()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .setPrettyPrinting()
        .create();
        return gson.toJson(this);
    }

    /**
     * Elements equal to one already added are dropped, so the result can be smaller than the
     * input.
     */
    public static ConfigurationOptionSettingCollection fromGenericCollection(Collection<ConfigurationOptionSetting> genericCollection) {
        ConfigurationOptionSettingCollection collection = new ConfigurationOptionSettingCollection();
        collection.addAll(genericCollection);
        return collection;
    }

}
