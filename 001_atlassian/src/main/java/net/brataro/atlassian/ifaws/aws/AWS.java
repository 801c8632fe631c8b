/*
 * Builds the list of AWS regions offered for selection, as a map from region name to a
 * human-readable description, sorted by name. getRegionMap asks the SDK's region metadata for all
 * regions, or only those of one service, and then keeps each region by its partition. The standard
 * partition is always kept, the China and GovCloud partitions only while their feature flags are
 * on in the plugin configuration, and no other partition is kept. Descriptions come from the SDK's
 * Regions enum, falling back to a name-keyed override map and then to the bare region name.
 */
package net.brataro.atlassian.ifaws.aws;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.dry.StaticComponentAccessor;
import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS Wrapper class
 */
public final class AWS {
    private static final Logger log = LoggerFactory.getLogger(AWS.class);
    /**
     * Descriptions keyed by region name, used only for names that the Regions enum cannot resolve.
     */
    @VisibleForTesting
    public static final Map<String, String> MISSING_REGION_DESCRIPTIONS =
            new ImmutableMap.Builder<String, String>()
                    .build();

    public static boolean isValidRegionName(String regionName) {
        return getRegionsForService(null).stream().anyMatch(region -> region.getName().equals(regionName));
    }

    public static Map<String, String> getRegionMap() {
        return getRegionMap(null);
    }

    public static Map<String, String> getRegionMap(String endpointPrefix) {
        Map<String, String> regionMap = new HashMap<>();
        List<Region> regions = getRegionsForService(endpointPrefix);

        for (Region region : regions) {
            String name = region.getName();
            String description = getRegionDescription(region);

            PluginConfiguration pluginConfiguration = StaticComponentAccessor.getPluginConfiguration();
            // Flags are read anew for each region, so a change to them applies from the next call.
            boolean isChinaPartitionEnabled = pluginConfiguration.isFeatureEnabled(
                    FeatureFlag.ENABLE_CHINA_PARTITION);
            boolean isGovCloudPartitionEnabled = pluginConfiguration.isFeatureEnabled(
                    FeatureFlag.ENABLE_GOV_CLOUD);
            String partition = region.getPartition();
            switch (partition) {
                case "aws":
                    regionMap.put(name, description);
                    break;
                case "aws-cn":
                    if (isChinaPartitionEnabled) {
                        regionMap.put(name, description);
                    }
                    break;
                case "aws-us-gov":
                    if (isGovCloudPartitionEnabled) {
                        regionMap.put(name, description);
                    }
                    break;
                case "aws-iso":
                case "aws-iso-b":
                    // ISO partitions are never listed
                    break;
                default:
                    break;
            }
        }

        // The result is immutable and sorted by region name, e.g. eu-west-1 before us-east-1; if
        // no regions are kept, it is an empty map.
        ImmutableSortedMap<String, String> sortedMap = ImmutableSortedMap.copyOf(regionMap, Ordering.natural());
        return sortedMap;
    }

    private static String getRegionDescription(Region region) {
        try {
            // fromName throws IllegalArgumentException for names the Regions enum does not list,
            // even when the region metadata does; the catch below handles that case.
            Regions enumRegion = Regions.fromName(region.getName());
            return enumRegion.getDescription();
        } catch (IllegalArgumentException e) {
            if (MISSING_REGION_DESCRIPTIONS.containsKey(region.getName())) {
                String descriptionOverride = MISSING_REGION_DESCRIPTIONS.get(region.getName());
                log.warn("Using manually maintained description '{}' for region '{}'", descriptionOverride,
                        region.getName());
                return descriptionOverride;
            }
            // Last resort: the region name serves as its own description.
            return region.getName();
        }
    }

    private static List<Region> getRegionsForService(String endpointPrefix) {
        List<Region> regions;
        // A null prefix means no service filter, so all regions are listed.
        if (null != endpointPrefix) {
            regions = RegionUtils.getRegionsForService(endpointPrefix);
        } else {
            regions = RegionUtils.getRegions();
        }
        return regions;
    }
}
