/*
 * Turns a JSON object into an ECS ContainerDefinition. The input is passed through a
 * JsonCaseNormalizer built from the attribute map, then bound by a Gson that has the KeyValuePair,
 * MountPoint, PortMapping and VolumeFrom adapters registered. Nested values of those four types
 * therefore go through their own normalization as Gson reaches them, while all other nested types
 * are bound by Gson's plain field reflection.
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

import software.amazon.awssdk.services.ecs.model.ContainerDefinition;
import software.amazon.awssdk.services.ecs.model.KeyValuePair;
import software.amazon.awssdk.services.ecs.model.MountPoint;
import software.amazon.awssdk.services.ecs.model.PortMapping;
import software.amazon.awssdk.services.ecs.model.VolumeFrom;

public class ContainerDefinitionTypeAdapter extends CustomTypeAdapter implements JsonDeserializer<ContainerDefinition> {
    @Override
    public Map<String, Boolean> getExpectedAttributes() {
    	// Map.ofEntries is needed because Map.of takes at most ten pairs and this map has 42; only
    	// image carries true. A duplicate key would make every call throw
    	// IllegalArgumentException, so any new entry must be unique.
    	return Map.ofEntries(
                Map.entry("credentialSpecs", false),
                Map.entry("command", false),
                Map.entry("cpu", false),
                Map.entry("disableNetworking", false),
                Map.entry("dnsSearchDomains", false),
                Map.entry("dnsServers", false),
                Map.entry("dependsOn", false),
                Map.entry("dockerLabels", false),
                Map.entry("dockerSecurityOptions", false),
                Map.entry("entryPoint", false),
                Map.entry("environment", false),
                Map.entry("environmentFiles", false),
                Map.entry("essential", false),
                Map.entry("extraHosts", false),
                Map.entry("firelensConfiguration", false),
                Map.entry("healthCheck", false),
                Map.entry("hostname", false),
                Map.entry("image", true),
                Map.entry("interactive", false),
                Map.entry("links", false),
                Map.entry("linuxParameters", false),
                Map.entry("logConfiguration", false),
                Map.entry("memory", false),
                Map.entry("memoryReservation", false),
                Map.entry("mountPoints", false),
                Map.entry("name", false),
                Map.entry("portMappings", false),
                Map.entry("privileged", false),
                Map.entry("pseudoTerminal", false),
                Map.entry("readonlyRootFilesystem", false),
                Map.entry("repositoryCredentials", false),
                Map.entry("resourceRequirements", false),
                Map.entry("restartPolicy", false),
                Map.entry("secrets", false),
                Map.entry("startTimeout", false),
                Map.entry("stopTimeout", false),
                Map.entry("systemControls", false),
                Map.entry("ulimits", false),
                Map.entry("user", false),
                Map.entry("versionConsistency", false),
                Map.entry("volumesFrom", false),
                Map.entry("workingDirectory", false));
    }

    @Override
    public ContainerDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonCaseNormalizer jsonCaseNormalizer = new JsonCaseNormalizer(getExpectedAttributes());
        JsonElement normalizedJsonElement = jsonCaseNormalizer.normalize(json);

        // The builder and its four adapters are created fresh on each call, so no Gson state is
        // shared between calls.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(KeyValuePair.class, new KeyValuePairTypeAdapter());
        gsonBuilder.registerTypeAdapter(MountPoint.class, new MountPointTypeAdapter());
        gsonBuilder.registerTypeAdapter(PortMapping.class, new PortMappingTypeAdapter());
        gsonBuilder.registerTypeAdapter(VolumeFrom.class, new VolumeFromTypeAdapter());
        Gson gson = gsonBuilder.create();
        
        // The normalized element, not the raw one, is bound. ContainerDefinition itself is not
        // registered on this builder, so the call does not re-enter this adapter.
        ContainerDefinition containerDefinition = gson.fromJson(normalizedJsonElement, ContainerDefinition.class);
        return containerDefinition;
    }

}
