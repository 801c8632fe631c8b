/*
 * Static helpers for the plugin's AWS tasks: a sorted map of selectable region ids to display
 * labels built from the AWS SDK region metadata, and validity checks for JSON, YAML and URL
 * strings. The region map reads a PluginConfiguration that the constructor stores in a static
 * field, so an instance must be constructed before getRegionMap is called; otherwise the partition
 * checks dereference a null field. The JSON and YAML validators parse the input and turn each kind
 * of parser exception into a failed ValidationResultWrapper. That result's message is a fixed
 * prefix plus the exception text, and every such result is built by createJsonErrorMessage.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.JacksonYAMLParseException;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.brataro.atlassian.bamboo.taws.PluginConfiguration;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.GeneratedServiceMetadataProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;

public final class AWS {
    private static final Logger log = LoggerFactory.getLogger(AWS.class);
	
    public static final int DEFAULT_MAX_ERROR_RETRY = 7;
    
    // request signing error messages caused by an empty key
    private static final Set<String> EXPECTED_CLIENT_ERRORS =
            Set.of("Unable to calculate a request signature: Empty key",
                    "Unable to calculate a request signature: Unable to calculate a request signature: Empty key");
 
    public static final Map<String, String> MISSING_REGION_DESCRIPTIONS = Map.of();
    /**
     * Shared by every caller of the static methods and replaced each time an instance is
     * constructed, so the most recently constructed AWS decides which partitions getRegionMap
     * offers.
     */
    private static PluginConfiguration pluginConfiguration;

    public AWS(final PluginConfiguration pluginConfiguration) {
    	AWS.pluginConfiguration = pluginConfiguration;
    }
    
    public static Map<String, String> getRegionMap() {
        // Null means no service filter, so every region the SDK knows is considered before the
        // partition filtering below.
        return getRegionMap(null);
    }

    /**
     *
     * @param endpointPrefix - if null, gets all regions, otherwise only the regions valid for endpoint
     * @return a map of AWS region names to region names including the regions' descriptive names.
     */
    public static Map<String, String> getRegionMap(final String endpointPrefix) {
        // Collected unordered first; the display order is applied once, after all regions are
        // filtered.
        final Map<String, String> regionMap = new HashMap<>();
        final List<Region> regions = getRegionsForService(endpointPrefix);
        for (final Region region : regions) {
        	final String name = region.id();
        	
        	// test for "global" regions
        	if (region.isGlobalRegion()) {
        		log.warn("Ignoring global region metadata: " + region.toString());
        		continue;
        	}
        	// A region without metadata has no description or partition to read, so it is skipped
        	// before either is dereferenced below.
        	if (region.metadata() == null) {
        		log.warn("Ignoring non global region without metadata: " + region.toString());
        		continue;
        	}
        	
            // replace "EU" with "Europe" in the description, e.g. "Europe (Milan) – eu-south-1"
        	final String description = String.format("%s – %s", StringUtils.replaceOnce(region.metadata().description(), "EU (", "Europe ("), name);
        	
        	// check for enabled configuration of partitions
            final boolean isChinaPartitionEnabled = pluginConfiguration.isChinaPartitionEnabled(); 
            final boolean isGovCloudPartitionEnabled = pluginConfiguration.isGovCloudEnabled();
        	
        	// whitelist partitions - update, if new partitions arrive in new SDK versions
        	final String partition = region.metadata().partition().id();
        	// Only partitions named here can add a region; an unlisted partition id falls to
        	// default and is dropped. Example: a region in aws-cn appears only when the China
        	// partition is enabled, and one in aws-us-gov only when GovCloud is enabled.
        	switch(partition) {
        	case "aws": // basic AWS partition
        		regionMap.put(name, description);
        		break;
        	case "aws-cn": // China partition
        		if (isChinaPartitionEnabled) {
        			regionMap.put(name, description);
        		}
        		break;
        	case "aws-us-gov": // GovCloud US partition
        		if (isGovCloudPartitionEnabled) {
        			regionMap.put(name, description);
        		}
        		break;
        	// These ids are matched only to be dropped, which ends the same way as the default
        	// branch.
        	case "aws-iso": // isolated partitions are ignored
        	case "aws-iso-b":
        	case "aws-iso-f":
        	case "aws-eusc":
        	case "us-isof-south-1":
        		break; 

        	default:
        		// ignore all others, unless tested and enabled
        	}
        }
        // sort regions by description, and leave regions.entrySet() untouched
        Map<String, String> sortedMap = regionMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ));
        // Sorting by value orders regions by their label, which starts with the descriptive name,
        // so an "Asia Pacific (...)" entry comes before a "Europe (...)" one. The LinkedHashMap
        // keeps that order for callers, and the merge function never runs because keys taken from
        // a HashMap are already unique.
        return sortedMap;
    }
    
    // gets list of valid AWS regions for given endpoint prefix
    private static List<Region> getRegionsForService(final String endpointPrefix) {
    	final List<Region> regions;
    	// With a prefix, the SDK's generated service metadata supplies only the regions where that
    	// service endpoint exists. Without one, every Region constant is returned, global ones
    	// included, and getRegionMap filters those out.
    	if (null != endpointPrefix) {
    		ServiceMetadata serviceMetadata = new GeneratedServiceMetadataProvider().serviceMetadata(endpointPrefix);
    		regions = serviceMetadata.regions();
    	} else {
    		regions = Region.regions();
    	}
    	return regions;
    }
    
    public static String sanitizeStringForVariableKeyUsage(final String unsanitized) {
    	final String pattern = "\\s";
    	final String replacement = "_";
    	// Each whitespace character becomes one underscore, so "my  key" with two spaces gives
    	// "my__key"; a null argument throws NullPointerException.
    	return unsanitized.replaceAll(pattern, replacement);
    }
    
    public static ValidationResultWrapper isValidJson(final String json) {
    	// Gson's JsonSyntaxException extends JsonParseException, so it has to be caught first to
    	// get the "Syntax error - " prefix. The parsed value is thrown away, because only whether
    	// an exception occurs matters.
    	try {
    		@SuppressWarnings("unused")
			final Object parsedJson = new Gson().fromJson(json, Object.class);
    	} catch (final JsonSyntaxException e) {
    		return createJsonSyntaxErrorMessage(e);
    	} catch (final JsonParseException e) {
    		return createJsonParseErrorMessage(e);
    	}
        return new ValidationResultWrapper(true);
    }
    
    /**
     * Same check as isValidJson but done with Jackson, with each Jackson exception type mapped to
     * its own prefix. The parse and mapping exceptions both extend IOException, so they are caught
     * before it. Empty input, for example, ends as a mapping error, because Jackson reports
     * missing content as a mismatched input.
     */
    public static ValidationResultWrapper isValidJson2(String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            // Parse the JSON string into a generic Object
            objectMapper.readValue(json, Object.class);

        } catch (com.fasterxml.jackson.core.JsonParseException e) {
            return createJsonParseErrorMessage(e);
        } catch (JsonMappingException e) {
            return createJsonMappingErrorMessage(e);
        } catch (IOException e) {
            return createIOErrorMessage(e);
        } catch (Exception e) {
            return createGenericErrorMessage(e);
        }

        // If no exception is thrown, the string is valid JSON
        return new ValidationResultWrapper(true);
    }

    /**
     * JacksonYAMLParseException is caught before its parent JsonParseException. Because the
     * generic catch comes last, every failure returns a result instead of propagating.
     */
    public static ValidationResultWrapper isValidYaml(String yaml) {
        try {
            // Create an ObjectMapper with YAMLFactory
            ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

            // Parse the YAML string into a generic Object
            objectMapper.readValue(yaml, Object.class);

        } catch (JacksonYAMLParseException e) {
            return createYamlParseErrorMessage(e);
        } catch (com.fasterxml.jackson.core.JsonParseException e) {
            // note, most exceptions for YAML should be JacksonYAMLParseException as JacksonYAMLParseException extends JsonParseException
            return createJsonParseErrorMessage(e);
        } catch (JsonMappingException e) {
            return createJsonMappingErrorMessage(e);
        } catch (IOException e) {
            return createIOErrorMessage(e);
        } catch (Exception e) {
            return createGenericErrorMessage(e);
        }
        // If no exception is thrown, the string is valid YAML
        return new ValidationResultWrapper(true);
    }

    public static boolean isValidUrl(final String url) {
    	try {
    		// The URL constructor checks only the syntax and that the protocol is known, and opens
    		// no connection. An unreachable host therefore still counts as valid, while a string
    		// with no scheme fails.
    		new URL(url);
    		return true;
    	} catch (final MalformedURLException e) {
    		return false;
    	}
    }
    
    /**
     * @param candidate
     * @return is this simple(!) check (after trimming whitespace) starting with character [
     */
    public static boolean startsLikeJsonArray(final String candidate) {
    	// Only the first non-whitespace character is checked, so "  [1, 2" returns true although
    	// it is not valid JSON, and a null candidate throws NullPointerException.
    	return candidate.trim().startsWith("[");
    }
    
    
    public static ValidationResultWrapper createJsonErrorMessage(final Exception e, String messageStart) {
		final String message;
		// When the exception wraps a cause, the cause's message replaces the outer one, because
		// the parser puts its position details there; the result is the prefix followed by that
		// text.
		if (null != e.getCause()) {
			// e.g. cause states mismatched input 'line x column y'
			message = messageStart.concat(e.getCause().getMessage());
		} else {
			message = messageStart.concat(e.getMessage());
		}
		// Every error helper ends here, so each failed result has valid set to false and a message
		// of prefix plus exception text.
		return new ValidationResultWrapper(false)
				.withMessage(message);
    }
    
    public static ValidationResultWrapper createJsonSyntaxErrorMessage(final JsonSyntaxException e) {
    	final String message = "Syntax error - ";
    	return createJsonErrorMessage(e, message);
    }
    
    /**
     * Public overload for Gson exceptions. A private overload with the same name takes Jackson's
     * JsonParseException, and the compiler picks between them by the declared type of the
     * argument.
     */
    public static ValidationResultWrapper createJsonParseErrorMessage(final JsonParseException e) {
    	final String message = "Parsing error - ";
    	return createJsonErrorMessage(e, message);
    }

    private static ValidationResultWrapper createIOErrorMessage(IOException e) {
        final String message = "IO error - ";
        return createJsonErrorMessage(e, message);
    }

    private static ValidationResultWrapper createJsonMappingErrorMessage(JsonMappingException e) {
        final String message = "Mapping error - ";
        return createJsonErrorMessage(e, message);
    }

    private static ValidationResultWrapper createJsonParseErrorMessage(com.fasterxml.jackson.core.JsonParseException e) {
        final String message = "Parsing error - ";
        return createJsonErrorMessage(e, message);
    }

    /**
     * Uses the same "Parsing error - " prefix as the JSON parse case, so YAML and JSON syntax
     * errors read alike in the result.
     */
    private static ValidationResultWrapper createYamlParseErrorMessage(JacksonYAMLParseException e) {
        final String message = "Parsing error - ";
        return createJsonErrorMessage(e, message);
    }

    public static ValidationResultWrapper createGenericErrorMessage(Exception e) {
        final String message = "Generic error - ";
        return createJsonErrorMessage(e, message);
    }

    public static ValidationResultWrapper createValueErrorMessage(Exception e) {
        final String message = "Value error - ";
        return createJsonErrorMessage(e, message);
    }

}
