/*
 * Reads a JSON element into an ECS Volume. The input is normalized against the six names from
 * getExpectedAttributes, then parsed by a local Gson in which a nested host value of type
 * HostVolumeProperties goes through HostVolumePropertiesTypeAdapter. The docker, EFS and FSx
 * configuration objects get no adapter here and are read reflectively.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson.ecs;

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

import software.amazon.awssdk.services.ecs.model.HostVolumeProperties;
import software.amazon.awssdk.services.ecs.model.Volume;

public class VolumeTypeAdapter extends CustomTypeAdapter
  implements JsonDeserializer<Volume> {

  @Override
  public Map<String, Boolean> getExpectedAttributes()
  {
    // name is the only entry flagged TRUE; as in VolumeFromTypeAdapter, the flag is passed to the
    // normalizer as it is.
    return Map.of(
          "configuredAtLaunch", Boolean.FALSE,
          "dockerVolumeConfiguration", Boolean.FALSE,
          "efsVolumeConfiguration", Boolean.FALSE,
          "fsxWindowsFileServerVolumeConfiguration", Boolean.FALSE,
          "host", Boolean.FALSE,
          "name", Boolean.TRUE
      );
  }
  @Override
  public Volume deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
    JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(HostVolumeProperties.class, new HostVolumePropertiesTypeAdapter());
    Gson gson = gsonBuilder.create();
    Volume volume = gson.fromJson(normalizedJsonElement, Volume.class);

    return volume;
  }
}
