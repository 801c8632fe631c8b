/*
 * Static helpers around the AWS SDK EC2 client. The instance, volume and snapshot describe methods
 * build a request from optional filters and IDs, follow each response's next token until it is
 * null, and return everything collected; images come from a single call. The extraction helpers
 * flatten reservations into instances and key instances, images or snapshots by ID in response
 * order. The rest parse filter and tag JSON through Gson, check that JSON and image names or
 * descriptions against regular expressions, and render a tally of action outcomes as one log
 * string.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.common.collect.Multiset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.ec2.FilterTypeAdapter;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.Snapshot;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.Volume;

public final class EC2
{
    /**
     * Matches any string, newlines included, because (?s) lets the dot cross line breaks; a
     * description therefore passes whenever it is non-null.
     */
    private static final String DESCRIPTION_PATTERN = "(?s).*";
    /**
     * One allowed image-name character: letters, digits, underscore, parentheses, square brackets,
     * space, dot, slash, apostrophe, hyphen and at sign.
     */
    private static final String IMAGE_NAME_PATTERN_BASE = "[a-zA-Z0-9_\\(\\)\\[\\] \\./'\\-@]";
    /**
     * A full image name is 3 to 128 of those characters. matches() anchors the whole string, so
     * 'ab' fails and 'web-01' passes.
     */
    private static final String IMAGE_NAME_PATTERN_FULL = IMAGE_NAME_PATTERN_BASE + "{3,128}";
    /**
     * A prefix may be 0 to 91 allowed characters, so the empty string counts as a valid prefix.
     */
    private static final String IMAGE_NAME_PATTERN_PREFIX = IMAGE_NAME_PATTERN_BASE + "{0,91}";

    /**
     * The class holds static helpers only, and the private constructor prevents instantiation.
     */
    private EC2() {}

    /**
     * Returns the instances of every reservation across all pages, limited to instances whose root
     * device type is EBS. A null or empty ID collection adds no ID restriction.
     */
    public static List<Instance> describeFilteredInstances(Collection<Filter> filters, Collection<String> instanceIds, Ec2Client ec2)
    throws AwsServiceException, SdkException
    {
        List<Reservation> reservations = new ArrayList<>();

        Filter rootDeviceFilter = Filter
                .builder()
                .name("root-device-type")
                .values("ebs")
                .build();
        // The EBS filter is added to the caller's own collection, so that collection must accept
        // additions and still holds the filter after the call.
        filters.add(rootDeviceFilter);

        String nextToken = null;
        do
        {
            // A fresh request is built on each pass, and the filters, IDs and token are layered on
            // through toBuilder because SDK request objects are immutable.
            DescribeInstancesRequest describeInstancesRequest = DescribeInstancesRequest
                    .builder()
                    .build();
            if (null != filters && !filters.isEmpty())
                describeInstancesRequest = describeInstancesRequest
                        .toBuilder()
                        .filters(filters)
                        .build();
            if (null != instanceIds && !instanceIds.isEmpty())
                describeInstancesRequest = describeInstancesRequest
                        .toBuilder()
                        .instanceIds(instanceIds)
                        .build();
            // The token is null only on the first pass. Each later pass carries the previous
            // response's token to fetch the next page.
            if (null != nextToken)
                describeInstancesRequest = describeInstancesRequest
                        .toBuilder()
                        .nextToken(nextToken)
                        .build();
            DescribeInstancesResponse describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
            // A null next token means the last page was read, which ends the loop.
            nextToken = describeInstancesResult.nextToken();
            reservations.addAll(describeInstancesResult.reservations());
        } while (null != nextToken);

        return extractInstances(reservations);
    }

    /**
     * Collects volumes over all pages in the same way as instances, but adds no extra filter.
     */
    public static List<Volume> describeFilteredVolumes(Collection<Filter> filters, Collection<String> volumeIds, Ec2Client ec2)
    throws AwsServiceException, SdkException
    {
        List<Volume> volumes = new ArrayList<>();

        String nextToken = null;
        do
        {
            DescribeVolumesRequest describeVolumesRequest = DescribeVolumesRequest
                    .builder()
                    .build();
            if (null != filters && !filters.isEmpty())
                describeVolumesRequest = describeVolumesRequest
                        .toBuilder()
                        .filters(filters)
                        .build();
            if (null != volumeIds && !volumeIds.isEmpty())
                describeVolumesRequest = describeVolumesRequest
                        .toBuilder()
                        .volumeIds(volumeIds)
                        .build();
            if (null != nextToken)
                describeVolumesRequest = describeVolumesRequest
                        .toBuilder()
                        .nextToken(nextToken)
                        .build();
            DescribeVolumesResponse describeVolumesResult = ec2.describeVolumes(describeVolumesRequest);
            nextToken = describeVolumesResult.nextToken();
            volumes.addAll(describeVolumesResult.volumes());
        } while (null != nextToken);

        return volumes;
    }

    public static List<Snapshot> describeFilteredSnapshots(Collection<Filter> filters, Collection<String> snapshotIds, Ec2Client ec2)
    throws AwsServiceException, SdkException
    {
        List<Snapshot> snapshots = new ArrayList<>();

        String nextToken = null;
        do
        {
            // The 'self' owner ID limits the listing to snapshots owned by the calling account.
            DescribeSnapshotsRequest describeSnapshotsRequest = DescribeSnapshotsRequest
                    .builder()
                    .ownerIds("self")
                    .build();
            if (null != filters && !filters.isEmpty())
                describeSnapshotsRequest = describeSnapshotsRequest
                        .toBuilder()
                        .filters(filters)
                        .build();
            if (null != snapshotIds && !snapshotIds.isEmpty())
                describeSnapshotsRequest = describeSnapshotsRequest
                        .toBuilder()
                        .snapshotIds(snapshotIds)
                        .build();
            if (null != nextToken)
                describeSnapshotsRequest = describeSnapshotsRequest
                        .toBuilder()
                        .nextToken(nextToken)
                        .build();
            DescribeSnapshotsResponse describeSnapshotsResult = ec2.describeSnapshots(describeSnapshotsRequest);
            nextToken = describeSnapshotsResult.nextToken();
            snapshots.addAll(describeSnapshotsResult.snapshots());
        } while (null != nextToken);

        return snapshots;
    }

    /**
     * Lists images owned by the calling account with a single describe call and returns them in a
     * new mutable ArrayList.
     */
    public static List<Image> describeFilteredImages(Collection<Filter> filters, Collection<String> imageIds, Ec2Client ec2)
    {
        DescribeImagesRequest describeImagesRequest = DescribeImagesRequest
                .builder()
                .owners("self")
                .build();
        if (null != filters && !filters.isEmpty())
            describeImagesRequest = describeImagesRequest
                    .toBuilder()
                    .filters(filters)
                    .build();
        if (null != imageIds && !imageIds.isEmpty())
            describeImagesRequest = describeImagesRequest
                    .toBuilder()
                    .imageIds(imageIds)
                    .build();
        DescribeImagesResponse describeImagesResult = ec2.describeImages(describeImagesRequest);
        return new ArrayList<>(describeImagesResult.images());
    }

    /**
     * Keeps reservation order and instance order within each reservation. An empty list yields an
     * empty LinkedList.
     */
    public static LinkedList<Instance> extractInstances(List<Reservation> reservations)
    {
        LinkedList<Instance> instances = new LinkedList<>();
        for (Reservation reservation : reservations)
            instances.addAll(reservation.instances());
        return instances;
    }

    /**
     * Keys instances by ID. For a repeated ID the later instance replaces the value, but the key
     * keeps its first position, as LinkedHashMap does on re-insertion.
     */
    public static LinkedHashMap<String, Instance> extractInstanceMap(List<Instance> instances)
    {
        LinkedHashMap<String, Instance> instanceMap = new LinkedHashMap<>(instances.size());
        for (Instance instance : instances)
            instanceMap.put(instance.instanceId(), instance);
        return instanceMap;
    }

    public static List<String> extractInstanceIds(List<Instance> instances)
    {
        List<String> instanceIds = new ArrayList<>();
        // Going through the map drops duplicate IDs and keeps first-seen order; for example,
        // instances i-a, i-b, i-a give [i-a, i-b].
        instanceIds.addAll(extractInstanceMap(instances).keySet());
        return instanceIds;
    }

    /**
     * Splits on semicolons, not commas, and a null or blank string gives an empty list. Items are
     * not trimmed, and String.split drops trailing empty items, so 'i-1; i-2;' yields 'i-1' and '
     * i-2'.
     */
    public static List<String> extractResourceIdsFromCsv(String resourceIdCsv)
    {
        List<String> resourceIds = new ArrayList<>();
        if (!StringUtils.isBlank(resourceIdCsv))
            resourceIds.addAll(Arrays.asList(resourceIdCsv.split(";")));
        return resourceIds;
    }

    /**
     * Uses the same rule as extractInstanceMap, keyed by image ID: first position wins, last value
     * wins.
     */
    public static LinkedHashMap<String, Image> extractImageMap(DescribeImagesResponse describeImagesResult)
    {
        List<Image> imageList = describeImagesResult.images();
        LinkedHashMap<String, Image> imageMap = new LinkedHashMap<>(imageList.size());
        for (Image image : imageList)
            imageMap.put(image.imageId(), image);
        return imageMap;
    }

    /**
     * Uses the same rule as extractInstanceMap, keyed by snapshot ID.
     */
    public static LinkedHashMap<String, Snapshot> extractSnapshotMap(DescribeSnapshotsResponse describeSnapshotsResult)
    {
        List<Snapshot> snapshotList = describeSnapshotsResult.snapshots();
        LinkedHashMap<String, Snapshot> snapshotMap = new LinkedHashMap<>(snapshotList.size());
        for (Snapshot snapshot : snapshotList)
            snapshotMap.put(snapshot.snapshotId(), snapshot);
        return snapshotMap;
    }

    /**
     * Renders each distinct element with its count, joined by ', ', so {stopped x2, failed x1}
     * becomes 'stopped: 2, failed: 1'. An empty multiset yields a fixed explanatory message
     * instead.
     */
    public static String formatActionResult(Multiset<String> actionResult)
    {
        String entryStatus = "";
        if (0 < actionResult.size())
        {
            for (Multiset.Entry<String> entry : actionResult.entrySet())
                entryStatus += entry.getElement() + ": " + entry.getCount() + ", ";
            // Removes the separator left after the final entry. The $ anchors the match to the
            // end, so inner separators stay.
            entryStatus = entryStatus.replaceAll(",\\s$", "");
        }
        else
            entryStatus += "none - they could be either not configured correctly or vanished already";
        return entryStatus;
    }

    public static List<Filter> parseFilterJson(String filterJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registering the adapter for Filter makes Gson build every Filter element through it.
        gsonBuilder.registerTypeAdapter(Filter.class, new FilterTypeAdapter());
        Gson gson = gsonBuilder.create();

        // The anonymous TypeToken subclass keeps the List<Filter> element type at runtime, so Gson
        // knows to apply the Filter adapter to each item.
        List<Filter> parsedFilter = gson.fromJson(filterJson, new TypeToken<List<Filter>>() {}.getType());
        return parsedFilter;
    }

     /**
      * Returns a successful result when parsing raises no Gson exception; otherwise returns the
      * error result that AWS builds for that exception kind.
      */
     public static ValidationResultWrapper isValidFilterJson(String filterJson)
    {
        try
        {
            // JsonSyntaxException is a subclass of JsonParseException, so it must be caught first.
            // Swapping the two clauses would make the syntax catch unreachable.
            parseFilterJson(filterJson);
        }
        catch (JsonSyntaxException _syntaxExc)
        {
            return AWS.createJsonSyntaxErrorMessage(_syntaxExc);
        }
        catch (JsonParseException _jsonExc)
        {
            return AWS.createJsonParseErrorMessage(_jsonExc);
        }
        return new ValidationResultWrapper(true);
    }

    public static boolean isValidDescription(String description)
    {
        return (null != description && description.matches(DESCRIPTION_PATTERN));
    }

    public static boolean isValidImageName(String name)
    {
        return (null != name && name.matches(IMAGE_NAME_PATTERN_FULL));
    }

    public static boolean isValidImageNamePrefix(String name)
    {
        return (null != name && name.matches(IMAGE_NAME_PATTERN_PREFIX));
    }

    /**
     * Copies the key and value into an SDK Tag, rebuilding the immutable object once per field.
     */
    private static Tag convertToEC2Tag(ResourceTag resourceTag)
    {
        Tag tag = Tag.builder().build();
        tag = tag.toBuilder().key(resourceTag.getKey()).build();
        tag = tag.toBuilder().value(resourceTag.getValue()).build();
        return tag;
    }

    private static List<Tag> convertToEC2Tags(List<ResourceTag> resourceTags)
    {
        List<Tag> tags = new ArrayList<>(resourceTags.size());
        for (ResourceTag resourceTag : resourceTags)
            tags.add(convertToEC2Tag(resourceTag));

        return tags;
    }

    /**
     * Parses the JSON into ResourceTag objects, then converts each one, in order, into an SDK Tag.
     */
    public static List<Tag> parseEC2TagsJson(String json)
    {
        List<ResourceTag> resourceTags = ResourceTag.parseTagsJson(json);
        List<Tag> tags = convertToEC2Tags(resourceTags);
        return tags;
    }
}
