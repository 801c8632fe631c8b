package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.EC2;
import net.brataro.atlassian.bamboo.taws.dry.aws.DescribeImagesResultHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.ExponentialRetryRequestHandler;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfiguration;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestConfigurationImpl;
import net.brataro.atlassian.bamboo.taws.dry.aws.RequestHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.CreateImageRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageResponse;
import software.amazon.awssdk.services.ec2.model.DeregisterImageRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Tag;

/**
 * <p>Task implementation: perform operations on EC2 images.
 */
public class EC2ImageTask
        extends AWSBackupTask
{
    /**
     * AWS error code emitted when trying to obtain state of a recently deleted AMI ID.
     */
    private final static String AWS_ERROR_CODE_INVALID_AMIID_UNAVAILABLE = "InvalidAMIID.Unavailable";
    /**
     * Prefix for variables describing EC2 resources affected by this task.
     */
    private static final String VARIABLE_PREFIX_TASK                       = "ec2.image.";
    /**
     * Prefix for variables describing the first EC2 resource of this task's result: provides common access instead of creating collections (lists or maps) of Bamboo variables describing a deterministic resource.
     */
    private static final String VARIABLE_FIRST_RESOURCE                    = VARIABLE_PREFIX_TASK + "first.";
    /**
     * Dynamic variable name used for saving the AMI IDs list (semicolon delimited) that can be located within a build's custom data.
     */
    private static final String VARIABLE_RESOURCES                         = VARIABLE_PREFIX_TASK + "resources";
    /**
     * Prefix for variables describing resources found by the current AWS task.
     */
    private static final String VARIABLE_PREFIX_RESOURCES                  = VARIABLE_PREFIX_TASK + "resources.";
    /**
     * Log message template to report given create image action was started.
     */
    private static final String BUILD_LOG_MESSAGE_TEMPLATE_CREATING_IMAGE = "Creating image of '%s' with AMI name '%s':";
    /**
     * Log message template to report given image creation was requested.
     */
    private static final String BUILD_LOG_MESSAGE_TEMPLATE_CREATED_IMAGE  = "... created image '%s' of '%s' ...";
    /**
     * Static variable name prefix used for saving the action result (completion status) as an "image ID -> completion status" mapping that can be located within a build's custom data.
     * Deprecated older variable name.
     */
    @Deprecated
    private static final String VARIABLE_PREFIX_LEGACY                     = "custom.aws.ec2.image.";
    /**
     * Static variable name used for saving the AMI IDs list (semicolon delimited) that can be located within a build's custom data.
     * Deprecated older variable name.
     */
    @Deprecated
    private static final String VARIABLE_RESOURCES_LEGACY                  = VARIABLE_PREFIX_LEGACY + "resources";
    /**
     * Signature identifying images created by Bamboo so that they may be detected when managing retention.
     */
    private static final String CREATED_BY_BAMBOO_EC2_IMAGE_TASK_SIGNATURE = "Created by Bamboo EC2 Image Task from ";
    /**
     * Set of status codes used to determine "in progress" state.
     */
    private final static Set<String> IMAGE_STATE_IN_PROGRESS_SET = ImmutableSet.<String>builder().add("pending").build();
    /**
     * Set of status codes used to determine "complete" state.
     */
    private final static Set<String> IMAGE_STATE_COMPLETE_SET    = ImmutableSet.<String>builder().add("available", "deregistered", "failed").build();
    /**
     * Set of status codes used to determine "hard Bamboo success" (all success, no failure).
     */
    private final static Set<String> BAMBOO_SUCCESS_SET          = ImmutableSet.<String>builder().add("available").build();
    /**
     * Set of status codes used to determine "hard Bamboo failure" (at least one failure, no success).
     */
    private final static Set<String> BAMBOO_FAILED_SET           = ImmutableSet.<String>builder().addAll(IMAGE_STATE_IN_PROGRESS_SET).add("deregistered", "failed").build();

    /**
     * Task ctor.
     * @param customVariableContext
     *          injected context instance, which is used for generating resource variables (such as AMI IDs).
     * @param i18nBeanFactory
     *          injected I18N bean.
     */
    public EC2ImageTask(final CustomVariableContext customVariableContext, final I18nBeanFactory i18nBeanFactory)
    {
        super(customVariableContext, i18nBeanFactory);
    }

    /**
     * Extract instances from configured filter/IDs and use EC2 API calls to manage image-based resource, calling blocking wait until all AWS action calls have completed (status API calls are repeated until status transition is completed).
     * @see AWSBackupTask#execute(TaskResultBuilder, ConfigurationMap, BuildLogger, CommonTaskContext, AwsCredentialsProvider, ClientOverrideConfiguration, Region, String)
     */
    @SuppressWarnings("null")
    @Override
    @NotNull
    public TaskResult execute(
            final TaskResultBuilder      taskResultBuilder,
            final ConfigurationMap       configurationMap,
            final BuildLogger            buildLogger,
            final CommonTaskContext      taskContext,
            final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration,
            final Region                 region,
            final String                 resourceAction
            )
            throws TaskException,
                   AwsServiceException,
                   SdkException
    {
        try (final Ec2Client ec2 = Ec2Client.builder().credentialsProvider(credentialsProvider).overrideConfiguration(clientConfiguration).region(region).build())
        {
            List<Instance> extractedInstances = null;
            List<Image>    extractedImages    = null;
            boolean        resourceListIsEmpty = false;

            if ( "DeleteStandard".equals(resourceAction) )
            {
                if ( !hasImageIdOrFilter(configurationMap) )
                {
                    buildLogger.addErrorLogEntry("Unexpected error: Neither resource ID nor resource filter found. Please recheck your task configuration and contact support if the error persists.");
                    taskResultBuilder.failedWithError();
                    return taskResultBuilder.build();
                }

                // obtain resources impacted by the current action:
                extractedImages    = getFilteredImages(configurationMap, buildLogger, ec2);
                resourceListIsEmpty = extractedImages.isEmpty();
            }
            else
            {
                if ( !hasInstanceIdOrFilter(configurationMap) )
                {
                    buildLogger.addErrorLogEntry("Unexpected error: Neither resource ID nor resource filter found. Please recheck your task configuration and contact support if the error persists.");
                    taskResultBuilder.failedWithError();
                    return taskResultBuilder.build();
                }

                // obtain resources impacted by the current action:
                extractedInstances = getFilteredInstances(configurationMap, buildLogger, ec2);
                resourceListIsEmpty = extractedInstances.isEmpty();
            }

            final boolean ignoreEmptyResourceFilterResult = getIgnoreEmptyResourceFilterResult(configurationMap);

            if (resourceListIsEmpty)
            {
                if (ignoreEmptyResourceFilterResult)
                {
                    buildLogger.addBuildLogEntry(getEmptyResourceFilterResultSucceedMessage());
                }
                else
                {
                    buildLogger.addErrorLogEntry(getEmptyResourceFilterResultFailMessage());
                    taskResultBuilder.failedWithError();
                }
            }
            else
            {
                final String       backupSet       = configurationMap.get("backupSet");
                final long         backupRetention = configurationMap.getAsLong("backupRetention");
                final Boolean      noReboot        = configurationMap.getAsBoolean("noReboot");
                if ( "CreateStandard".equals(resourceAction) )
                {
                    final String       imageNamePrefix    = configurationMap.get("imageName");
                    final String       imageDescription   = configurationMap.get("imageDescription");
                    final String       imageTags          = configurationMap.get("imageTags");
                    final Multiset<String> actionResult       = createStandardImages(extractedInstances, imageNamePrefix, imageDescription, imageTags, noReboot, ec2, buildLogger);

                    // evaluate Bamboo task success/failed:
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);
                }
                else if ( "DeleteStandard".equals(resourceAction) )
                {
                    deleteStandardImages(extractedImages, ec2, buildLogger);
                    taskResultBuilder.success();
                }
                else if ( "Create".equals(resourceAction) )
                {
                    final Multiset<String> actionResult = createBackupImages(extractedInstances, noReboot, backupSet, ec2, buildLogger);

                    // evaluate Bamboo task success/failed:
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);
                }
                else if ( "Delete".equals(resourceAction) )
                {
                    deleteBackupImages(extractedInstances, backupSet, backupRetention, ec2, buildLogger);
                    taskResultBuilder.success();
                }
                else if ( "Backup".equals(resourceAction) )
                {
                    final Multiset<String> actionResult = createBackupImages(extractedInstances, noReboot, backupSet, ec2, buildLogger);

                    // evaluate Bamboo task success/failed:
                    determineTaskResult(actionResult, taskResultBuilder, buildLogger);

                    if (TaskState.SUCCESS == taskResultBuilder.getTaskState())
                    {
                        deleteBackupImages(extractedInstances, backupSet, backupRetention, ec2, buildLogger);
                        taskResultBuilder.success();
                    }
                }
                else
                {
                    buildLogger.addErrorLogEntry(String.format("Unable to execute task, unrecognized task action: %s", resourceAction));
                    taskResultBuilder.failedWithError();
                }
            }
        }
        catch ( final software.amazon.awssdk.awscore.exception.AwsServiceException ase )
        {
            buildLogger.addErrorLogEntry("Image request rejected by AWS!", ase);
            taskResultBuilder.failedWithError();
        }
        catch ( final software.amazon.awssdk.core.exception.SdkException ace )
        {
            buildLogger.addErrorLogEntry("Failed to communicate with AWS!", ace);
            taskResultBuilder.failedWithError();
        }
        catch ( final InterruptedException ie )
        {
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while waiting for AWS!", ie);
            taskResultBuilder.failedWithError();
        }
        catch ( final Exception e )
        {
            buildLogger.addErrorLogEntry("Failed to fetch resource from AWS!", e);
            taskResultBuilder.failedWithError();
        }
        return taskResultBuilder.build();
    }

    /**
     * Use given Bamboo configuration map to create instance filter and execute respective EC2 API call to obtain matching instances.
     * @param configurationMap
     *          Bamboo config container.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @return list of matching instances.
     * @throws AwsServiceException
     * @throws SdkException
     */
    private List<Instance> getFilteredInstances(final ConfigurationMap configurationMap, final BuildLogger buildLogger, Ec2Client ec2) throws software.amazon.awssdk.awscore.exception.AwsServiceException, software.amazon.awssdk.core.exception.SdkException {

        // use configured filters/IDs to specify which resources are to be operated upon:
        final List<Filter>         instanceFilters  = createInstanceFilters(configurationMap);
        final List<String> instanceIds = extractInstanceIds(configurationMap);
        final List<Instance>       extractedInstances = EC2.describeFilteredInstances(instanceFilters, instanceIds, ec2);
        buildLogger.addBuildLogEntry(String.format("Found '%s' instances matching the filter criteria", String.valueOf(extractedInstances.size())));
        return extractedInstances;
    }

    /**
     * Use given Bamboo configuration map to create images filter and execute respective EC2 API call to obtain matching images.
     * @param configurationMap
     *          Bamboo config container.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @return list of matching images.
     * @throws AwsServiceException
     * @throws SdkException
     */
    private List<Image> getFilteredImages(final ConfigurationMap configurationMap, BuildLogger buildLogger, Ec2Client ec2) throws software.amazon.awssdk.awscore.exception.AwsServiceException, software.amazon.awssdk.core.exception.SdkException {
        // use configured filters/IDs to specify which resources are to be operated upon:
        final List<Filter>         imageFilters = createImageFilters(configurationMap);
        final List<String> imageIds = extractImageIds(configurationMap);
        final List<Image>          extractedImages = EC2.describeFilteredImages(imageFilters, imageIds, ec2);
        buildLogger.addBuildLogEntry(String.format("Found '%s' images matching the filter criteria", String.valueOf(extractedImages.size())));
        return extractedImages;
    }

    /**
     * Create images EC2 API filter from input Bamboo configuration.
     * @param configurationMap
     *          Bamboo config container.
     * @return AWS API structure containing all image filters.
     */
    private List<Filter> createImageFilters(final ConfigurationMap configurationMap)
    {
        final List<Filter> imageFilters = new ArrayList<>();
        String next = configurationMap.get("imageFilterJson");
        if ( !org.apache.commons.lang3.StringUtils.isBlank(next) )
        {
            next = extractConfigSourceContent(next);
            final List<Filter> parsedFilter = EC2.parseFilterJson(next);
            imageFilters.addAll(parsedFilter);
        }
        return imageFilters;
    }

    /**
     * Obtain images EC2 API IDs from input Bamboo configuration, which are used to limit filtered images when executing images-related EC2 actions.
     * @param configurationMap
     *          Bamboo config container.
     * @return AWS API structure containing all images IDs.
     */
    private List<String> extractImageIds(final ConfigurationMap configurationMap)
    {
        final String imageIdCsv = configurationMap.get("imageId");
        return EC2.extractResourceIdsFromCsv(imageIdCsv);
    }

    /**
     * Create instance filter from input Bamboo configuration, which is used to select instance during remaining processing.
     * @param configurationMap
     *          Bamboo config container.
     * @return AWS API structure containing all instance filters.
     */
    private List<Filter> createInstanceFilters(final ConfigurationMap configurationMap)
    {
        final List<Filter> instanceFilters = new ArrayList<>();
        String next = configurationMap.get("filterJson");
        if ( !org.apache.commons.lang3.StringUtils.isBlank(next) )
        {
            next = extractConfigSourceContent(next);
            final List<Filter> parsedFilter = EC2.parseFilterJson(next);
            instanceFilters.addAll(parsedFilter);
        }
        return instanceFilters;
    }

    /**
     * Obtain instances EC2 API IDs from input Bamboo configuration, which are used to limit filtered instances.
     * @param configurationMap
     *          Bamboo config container.
     * @return AWS API structure containing all instance IDs.
     */
    private List<String> extractInstanceIds(final ConfigurationMap configurationMap)
    {
        final String instanceIdCsv = configurationMap.get("resourceId");
        return EC2.extractResourceIdsFromCsv(instanceIdCsv);
    }

    /**
     * @param configurationMap
     *          Bamboo config container.
     * @return {@code true} if and only if either the resource ID field or the resource filter field have non-blank values.
     */
    private boolean hasInstanceIdOrFilter(final ConfigurationMap configurationMap)
    {
        final String instanceIdCsv = configurationMap.get("resourceId");
        final String filterJson = configurationMap.get("filterJson");
        return StringUtils.isNotBlank(instanceIdCsv) || StringUtils.isNotBlank(filterJson);
    }

    /**
     * @param configurationMap
     *          Bamboo config container.
     * @return {@code true} if and only if either the image ID field or the image filter field have non-blank values.
     */
    private boolean hasImageIdOrFilter(final ConfigurationMap configurationMap)
    {
        final String imageIdCsv = configurationMap.get("imageId");
        final String filterJson = configurationMap.get("imageFilterJson");
        return StringUtils.isNotBlank(imageIdCsv) || StringUtils.isNotBlank(filterJson);
    }

    /**
     * For every instance in given input list, create and execute AWS API call creating respective image/AMI, then block and wait until image transaction has completed.
     * @param instances
     *          description of all instances for which to create images; never {@code null}.
     * @param imageName
     *          configured AMI name from Bamboo task; properties in this string will be expanded for each instance; optional.
     * @param imageDescription
     *          configured AMI description; expanded for instances; optional.
     * @param imageTags
     *          configured image tags, in JSON format (see example in Bamboo UI).
     * @param noReboot
     *          whether to create the image without rebooting the instance.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @return breakdown of images status at completion (after block/wait on state transition completion) as "state name -> number of AMIs in this state".
     */
    private Multiset<String> createStandardImages(final List<Instance> instances, final String imageName, final String imageDescription, String imageTags, final Boolean noReboot, final Ec2Client ec2, final BuildLogger buildLogger) throws InterruptedException
    {
        final Multimap<String, String> transitions = HashMultimap.create();    // AMI ID -> Instance ID
        for ( final Instance instance : instances )
        {
            // replace variables in image meta-data:
            final Map<String, String> variableSubstitutionMap = createInstanceVariableSubstitutionMap(instance);

            final String amiName     = StrSubstitutor.replace(imageName, variableSubstitutionMap);
            final String resourceId  = instance.instanceId();
            buildLogger.addBuildLogEntry(String.format(BUILD_LOG_MESSAGE_TEMPLATE_CREATING_IMAGE, resourceId, amiName));

            CreateImageRequest createImageRequest = CreateImageRequest.builder().instanceId(resourceId).name(amiName).noReboot(noReboot).build();
            if (StringUtils.isNotBlank(imageDescription))
            {
                final String description = StrSubstitutor.replace(imageDescription, variableSubstitutionMap);
                createImageRequest = createImageRequest.toBuilder().description(description).build();
            }

            CreateImageResponse createImageResult = ec2.createImage(createImageRequest);

            final String imageId = createImageResult.imageId();

            buildLogger.addBuildLogEntry(String.format(BUILD_LOG_MESSAGE_TEMPLATE_CREATED_IMAGE, imageId, resourceId));

            // create tags on image - if any given in task config:
            if (StringUtils.isNotBlank(imageTags))
            {
                imageTags = extractConfigSourceContent(imageTags);
                final String replacedTags = StrSubstitutor.replace(imageTags, variableSubstitutionMap);
                final List<Tag> tags = EC2.parseEC2TagsJson(replacedTags);
                if (null != tags)
                {
                    createTags(imageId, tags, ec2, buildLogger);
                }
            }
            transitions.put(imageId, resourceId);
        }
        return waitForTransitionCompletion(transitions, ec2, buildLogger);
    }

    /**
     * For every EC2 image in given list, execute AWS API call to de-register it and delete its backing snapshots.
     * @param images
     *          description of all images to be deregistered; never {@code null}.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @throws AwsServiceException
     * @throws SdkException
     */
    private void deleteStandardImages(final List<Image> images, final Ec2Client ec2, final BuildLogger buildLogger)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException,
                   InterruptedException
    {
        final int numImages = images.size();
        buildLogger.addBuildLogEntry(String.format("Deleting %d images:", numImages));
        for (Image image : images)
        {
            deleteSingleImage(image, ec2, buildLogger);
        }
    }

    /**
     * For every instance in given list, execute AWS API call creating a backup image, then block and wait until image transaction has completed.
     * @param instances
     *          description of all instances for backup; never {@code null}.
     * @param noReboot
     *          whether to create the image without rebooting the instance.
     * @param backupSet
     *          tag (value) to apply to created AMIs, defining backup rotation set (such as "Daily" or "Monthly").
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @return breakdown of images status at completion (after block/wait on state transition completion) as "state name -> number of AMIs in this state".
     * @throws AwsServiceException
     * @throws SdkException
     */
    private final Multiset<String> createBackupImages(final List<Instance> instances, final boolean noReboot, final String backupSet, final Ec2Client ec2, final BuildLogger buildLogger)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException,
                   InterruptedException
    {
        final Multimap<String, String> transitions = HashMultimap.create();
        for ( final Instance instance : instances )
        {
            final String resourceId = instance.instanceId();
            final String isoDateTime = new DateTime().toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC));
            final String amiName = resourceId + "." + isoDateTime;
            final String name = deriveName(resourceId, isoDateTime, ec2);
            final String description = CREATED_BY_BAMBOO_EC2_IMAGE_TASK_SIGNATURE + resourceId;

            buildLogger.addBuildLogEntry(String.format(BUILD_LOG_MESSAGE_TEMPLATE_CREATING_IMAGE, resourceId, amiName));

            final CreateImageRequest createImageRequest = CreateImageRequest.builder().instanceId(resourceId).name(amiName).description(description).noReboot(noReboot).build();
            final CreateImageResponse createImageResult = ec2.createImage(createImageRequest);

            final String imageId = createImageResult.imageId();
            buildLogger.addBuildLogEntry(String.format(BUILD_LOG_MESSAGE_TEMPLATE_CREATED_IMAGE, imageId, resourceId));

            createBackupTags(imageId, name, backupSet, ec2, buildLogger);

            transitions.put(imageId, resourceId);
        }

        return waitForTransitionCompletion(transitions, ec2, buildLogger);
    }

    /**
     * Obtain lists of backup images for each instance in given list, then de-register all but the newest {@code backupRetention} images of the given backup set (images and snapshots are deleted).
     * Only images with {@code CREATED_BY_BAMBOO_EC2_IMAGE_TASK_SIGNATURE} value in their description are considered - minimal safeguard from attempting to remove production AMIs.
     * @param instances
     *          description of all instances for backup; never {@code null}.
     * @param backupSet
     *          tag (value) to filter before removing excess AMIs (i.e. "delete all AMIs past backup set of 3, but only if they're tagged with <code>backupSet</code> - this avoids mixing AMI sets (such as deleting AMIs of backup set "Daily" while keeping newer AMIs of backup set "Weekly").
     * @param backupRetention
     *          how many AMIs to keep after executing current action; only those AMIs in given backup set are counted (see <code>backupSet</code> ).
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @throws AwsServiceException
     * @throws SdkException
     */
    private void deleteBackupImages(final List<Instance> instances, final String backupSet, final long backupRetention, final Ec2Client ec2, final BuildLogger buildLogger)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException,
                   InterruptedException
    {
        for ( final Instance instance : instances )
        {
            final String resourceId = instance.instanceId();
            final Filter filterResource  = Filter.builder().name("description").values(CREATED_BY_BAMBOO_EC2_IMAGE_TASK_SIGNATURE + resourceId).build();
            final Filter filterBackupSet = Filter.builder().name("tag:Backup Policy").values(backupSet).build();  // this limits the result to a particular backup set (i.e. "Monthly")
            deleteFilteredImages(backupRetention, ec2, buildLogger, resourceId, filterResource, filterBackupSet);
        }
    }

    /**
     * Delete all images matching both given filters, except for the last {@code backupRetention} ones by AMI name.
     * @param backupRetention
     *          number of images to keep.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param resourceId
     *          ID of the resource the images belong to (used for logging).
     * @param filterResource
     *          filter selecting the images of the resource.
     * @param filterBackupSet
     *          filter selecting the images of the backup set.
     * @throws AwsServiceException
     * @throws SdkException
     * @throws InterruptedException
     */
    protected void deleteFilteredImages(final long backupRetention, final Ec2Client ec2, final BuildLogger buildLogger, final String resourceId, final Filter filterResource, final Filter filterBackupSet)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException, InterruptedException
    {
        final Collection<Filter> filters = new ArrayList<>(2);
        filters.add(filterResource);
        filters.add(filterBackupSet);
        final Collection<String>   imageIds = new ArrayList<>(0);
        List<Image> images = EC2.describeFilteredImages(filters, imageIds, ec2);

        // we need to sort by AMI name in order to have oldest AMIs be deleted (size-backupRetention gives number of ordered entries to delete) - this is simpler than manually locating oldest creationDate:
        Collections.sort(images, new Comparator<Image>()
         {
             @Override
             public int compare(final Image i1, final Image i2)
             {
                 return i1.name().compareTo(i2.name());
             }
         });
        int numImages = images.size();

        buildLogger.addBuildLogEntry("Deleting images of '" + resourceId + "'(" + String.valueOf(numImages) + " available, retaining " + backupRetention + "):");
        for (final Image image : images)
        {
            numImages--;
            if (numImages < backupRetention)
            {
                buildLogger.addBuildLogEntry("... retaining last " + String.valueOf(backupRetention) + " images ...");
                break;
            }
            deleteSingleImage(image, ec2, buildLogger);
        }
    }

    /**
     * Delete given AMI and all backing EBS snapshots.
     * @param image
     *          the AMI to delete.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @throws AwsServiceException
     * @throws SdkException
     * @throws InterruptedException
     */
    private void deleteSingleImage(final Image image, final Ec2Client ec2, final BuildLogger buildLogger)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException,
                   InterruptedException
    {
        final String imageId = image.imageId();
        final DeregisterImageRequest deregisterImageRequest = DeregisterImageRequest.builder().imageId(imageId).build();
        buildLogger.addBuildLogEntry("... deleting image '" + imageId + "' ...");
        try
        {
            ec2.deregisterImage(deregisterImageRequest);
        }
        catch ( final software.amazon.awssdk.awscore.exception.AwsServiceException ase )
        {
            if ( !AWS_ERROR_CODE_INVALID_AMIID_UNAVAILABLE.equals(ase.awsErrorDetails().errorCode()) )
            {
                throw ase;
            }
            buildLogger.addBuildLogEntry("... ignoring '" + ase.awsErrorDetails().errorCode() + "' AmazonServiceException, as this indicates image '" + imageId + "' already being deleted ...");
        }

        // delete backing snapshots of each image:
        deleteImageSnapshots(image, ec2, buildLogger);
    }

    /**
     * Delete all EBS snapshots for given AMI.
     * @param image
     *          AMI holding EBS snapshots to remove.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @throws AwsServiceException
     * @throws SdkException
     * @throws InterruptedException
     */
    private void deleteImageSnapshots(final Image image, final Ec2Client ec2, final BuildLogger buildLogger)
            throws software.amazon.awssdk.awscore.exception.AwsServiceException,
                   software.amazon.awssdk.core.exception.SdkException,
                   InterruptedException
    {
        for ( final BlockDeviceMapping mapping : image.blockDeviceMappings() )
        {
            final EbsBlockDevice device = mapping.ebs();
            // filter out some blocks, such as 'ephemeral-0':
            if (null != device)
            {
                final Filter filterResource  = Filter.builder().name("snapshot-id").values(device.snapshotId()).build();
                final Filter filterBackupSet = Filter.builder().name("status").values("completed").build();
                deleteFilteredSnapshots(0, ec2, buildLogger, image.imageId() + " (" + mapping.deviceName() + ")", filterResource, filterBackupSet, true);
            }
        }
    }

    /**
     * Evaluate given action result, determining whether it is a success or a failure. The principle is: if unambiguous, log success/failure state; otherwise (ambiguous) treat as error and complain loudly.
     * The result status variable ({@code taskResultBuilder}) is set appropriately.
     * This method is used by the following methods:
     * <ul>
     *   <li>{@link #createStandardImages(List, String, String, String, Boolean, Ec2Client, BuildLogger)}
     *   <li>{@link #createBackupImages(List, boolean, String, Ec2Client, BuildLogger)}
     * </ul>
     * @param actionResult
     *          gives how many images are in which completion status (such as 'pending' or 'failed').
     * @param taskResultBuilder
     *          holds task execution status (SUCCESS | FAILED | ERROR).
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     */
    private void determineTaskResult(final Multiset<String> actionResult, final TaskResultBuilder taskResultBuilder, final BuildLogger buildLogger)
    {
        // if no AMIs are in a state other than BAMBOO_SUCCESS_SET, then success, otherwise continue to next check:
        if (BAMBOO_SUCCESS_SET.containsAll(actionResult))
        {
            taskResultBuilder.success();
        }
        else
        {
            actionResult.removeAll(BAMBOO_SUCCESS_SET);       // remove all AMIs in success state and see if only failed AMIs remain (if so, the result was unambiguously bad)
            if (BAMBOO_FAILED_SET.containsAll(actionResult))
            {
                taskResultBuilder.failed();
            }
            else        // treat ambiguous result as error:
            {
                // complain loudly about unrecognized/undocumented AMI state received by polling AWS, which would cause ambiguous task result reported to Bamboo:
                final String actionResultsJoined = StringUtils.join(actionResult, ", ");
                buildLogger.addErrorLogEntry(String.format("Unable to determine task success, unrecognized action result(s): %s", actionResultsJoined));
                taskResultBuilder.failedWithError();
            }
        }
    }

    /**
     * Iterate EC2 image API to describe all transitioning images, repeating until all images are in one of the {@code IMAGE_STATE_COMPLETE_SET} states.
     * A histogram of every state found in the transition is built as the transition is being polled, containing the number of AMIs per state.
     *
     * @param transitions
     *          key is image ID, value is instance ID.
     * @param ec2
     *          initialised AWS SDK EC2 API client.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @return number of images per final state.
     * @throws AwsServiceException
     * @throws SdkException
     */
    public final Multiset<String> waitForTransitionCompletion(final Multimap<String, String> transitions, final Ec2Client ec2, final BuildLogger buildLogger)
            throws InterruptedException
    {
        buildLogger.addBuildLogEntry("Waiting for transition of " + String.valueOf(transitions.size()) + " image(s):");

        final DescribeImagesRequest describeImagesRequest = DescribeImagesRequest.builder().owners("self").imageIds(transitions.keySet()).build();

        final Multiset<String> multiset     = TreeMultiset.create();
        Boolean                setSubsumed   = (0 == transitions.keySet().size());
        Map<String, String>    resourceStates = new HashMap<>();
        Map<String, Image>     images = new LinkedHashMap<>();

        while (!setSubsumed)
        {
            multiset.clear();

            // obtain image statuses via AWS API:
            try {
                final RequestConfiguration requestConfiguration = new RequestConfigurationImpl(ec2, describeImagesRequest);

                // setup AWS response handlers to retry describeImages() even if one or more resources don't (yet) exist:
                final List<String>     errorCodesToRetry          = new ArrayList<>();
                errorCodesToRetry.add("InvalidAMIID.NotFound");
                final RequestHandler                 describeImagesResultHandler = new DescribeImagesResultHandler();
                final RequestHandler retryHandler = new ExponentialRetryRequestHandler(describeImagesResultHandler, errorCodesToRetry, maxErrorRetry);
                final DescribeImagesResponse      describeImagesResult = (DescribeImagesResponse) retryHandler.handleAWSRequest(requestConfiguration);

                // map AWS response to Java object:
                images = EC2.extractImageMap(describeImagesResult);

                // build histogram of image states and collect image states for the report:
                for (final Image image : images.values())
                {
                    multiset.add(image.stateAsString());
                    resourceStates.put(image.imageId(), image.stateAsString());
                }
            } catch (software.amazon.awssdk.awscore.exception.AwsServiceException ase)
            {
                buildLogger.addErrorLogEntry("Failed to describe images!", ase);
                throw ase;
            }

            // transition is complete once every image state is a complete state:
            setSubsumed = IMAGE_STATE_COMPLETE_SET.containsAll(multiset);

            if (!setSubsumed)
            {
                final String entryStatus = EC2.formatActionResult(multiset);
                buildLogger.addBuildLogEntry("... images still transitioning (" + entryStatus + ") ...");

                // sleep between API calls to avoid undue AWS API traffic:
                Thread.sleep(awaitTransitionInterval);
            }
        }

        final String entryStatus = EC2.formatActionResult(multiset);
        buildLogger.addBuildLogEntry("... images transitioned (" + entryStatus + ").");

        describeResourcesLegacy(resourceStates, buildLogger);
        describeResources(buildLogger, images);

        return multiset;
    }

    /**
     * Prepare Bamboo variables: store common variables for task results (list of resource IDs), then store variables describing each resource, then further variables describing the first resource found.
     * Some of the component will also be published to human-readable build logs and will appear in build results.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param images
     *          list of images to describe.
     */
    private void describeResources(final BuildLogger buildLogger, final Map<String, Image> images)
    {
        buildLogger.addBuildLogEntry(String.format("Creating common variables for %s resources affected by task:", String.valueOf(images.size())));
        createAndLogSingleVariable(buildLogger, VARIABLE_RESOURCES, StringUtils.join(images.keySet(), ";"));

        for (final Image image : images.values())
        {
            describeSingleResource(buildLogger, image, false);
        }

        // repeat for the first image:
        if (!images.isEmpty())
        {
            final Image firstImage = images.values().iterator().next();
            buildLogger.addBuildLogEntry(String.format("Creating common variables for first resource affected by task:"));
            describeSingleResource(buildLogger, firstImage, true);
        }
    }

    /**
     * Generate Bamboo variables for given image ID.
     * @param buildLogger
     *          injected build log instance - STDOUT/STDERR log messages are directed here.
     * @param image
     *          single image to describe.
     * @param describeFirst
     *          if {@code true}, prefix variables with {@code VARIABLE_FIRST_RESOURCE}, otherwise use {@code VARIABLE_PREFIX_RESOURCES} followed by the image ID.
     */
    private void describeSingleResource(final BuildLogger buildLogger, final Image image, final boolean describeFirst)
    {
        buildLogger.addBuildLogEntry(String.format("Creating resource variables for image '%s':", image.imageId()));

        // all variables will be generated from this description by prefixing a common variable name; this needs to be static - numbers (of images) won't do...
        // describeFirst indicates the common variable prefix to use:
        final String variablePrefixImage = describeFirst ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat(image.imageId()).concat(".");

        // this is what we'll have to provide as custom variables:
        final Map<String, String> entries = new LinkedHashMap<>();

        entries.put(variablePrefixImage.concat("Architecture"),          image.architectureAsString());
        entries.put(variablePrefixImage.concat("CreationDate"),          image.creationDate());
        entries.put(variablePrefixImage.concat("Description"),           image.description());
        entries.put(variablePrefixImage.concat("Hypervisor"),            image.hypervisorAsString());
        entries.put(variablePrefixImage.concat("ImageId"),               image.imageId());
        entries.put(variablePrefixImage.concat("ImageLocation"),         image.imageLocation());
        entries.put(variablePrefixImage.concat("ImageOwnerAlias"),       image.imageOwnerAlias());
        entries.put(variablePrefixImage.concat("ImageType"),             image.imageTypeAsString());
        entries.put(variablePrefixImage.concat("KernelId"),              image.kernelId());
        entries.put(variablePrefixImage.concat("Name"),                  image.name());
        entries.put(variablePrefixImage.concat("OwnerId"),               image.ownerId());
        entries.put(variablePrefixImage.concat("Platform"),              image.platformAsString());
        entries.put(variablePrefixImage.concat("Public"),                String.valueOf(image.publicLaunchPermissions()));
        entries.put(variablePrefixImage.concat("RamdiskId"),             image.ramdiskId());
        entries.put(variablePrefixImage.concat("RootDeviceName"),        image.rootDeviceName());
        entries.put(variablePrefixImage.concat("RootDeviceType"),        image.rootDeviceTypeAsString());
        entries.put(variablePrefixImage.concat("SriovNetSupport"),       image.sriovNetSupport());
        entries.put(variablePrefixImage.concat("State"),                 image.stateAsString());

        String stateReason = null;
        if (null != image.stateReason())
        {
            stateReason = image.stateReason().toString();
        }
        entries.put(variablePrefixImage.concat("StateReason"),           stateReason);
        entries.put(variablePrefixImage.concat("VirtualizationType"),    image.virtualizationTypeAsString());

        addEC2TagVariables(entries, variablePrefixImage, image.tags());

        // log what we're saving as Bamboo variables:
        createAndLogVariables(buildLogger, entries);
    }

    /**
     * Log the state of each resource and store it, along with the list of resource IDs, as legacy custom variables.
     * @param resourceStates
     *     map of image ID to image state.
     * @param buildLogger
     *     injected build log instance - STDOUT/STDERR log messages are directed here.
     *
     * @deprecated
     *    uses the legacy variable names; see {@link #describeResources(BuildLogger, Map)}.
     */
    @Deprecated
    protected void describeResourcesLegacy(final Map<String, String> resourceStates, final BuildLogger buildLogger)
    {
        buildLogger.addBuildLogEntry("Task affects " + Integer.valueOf(resourceStates.size()).toString() + " resources:");
        for (final Map.Entry<String, String> entry : resourceStates.entrySet())
        {
            buildLogger.addBuildLogEntry("... Id: " + entry.getKey() + " | Status: " + entry.getValue());
            customVariableContext.addCustomData(VARIABLE_PREFIX_LEGACY + entry.getKey(), entry.getValue());
        }
        customVariableContext.addCustomData(VARIABLE_RESOURCES_LEGACY, StringUtils.join(resourceStates.keySet(), ";"));
    }

    /**
     * Extend base map of {@code <variable-name> => <variable-value>} entries (ISO 8601 date/time variables) with values from passed instance.
     * @param instance
     *          source for instance property variables (instance ID).
     * @return map for {@linkplain StrSubstitutor}.
     */
    private Map<String, String> createInstanceVariableSubstitutionMap(final Instance instance)
    {
        // add base variables that aren't relative to the instance (such as current time stamp/date):
        final Map<String, String> variableSubstitutionMap = createIso8601VariableSubstitutionMap();

        // add instance specific variables:
        variableSubstitutionMap.put("brataro.aws.instanceId", instance.instanceId());
        return variableSubstitutionMap;
    }
}
