package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.ECS;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration handler to manage creation and/or deletion of ECS Clusters.
 *
 * @see ECSClusterTask
 */
public class ECSClusterTaskConfigurator extends AWSTaskConfigurator
{
    public static final String CLUSTER_NAME = "clusterName";
    public static final String CLUSTER_NAME_OR_ARN = "clusterNameOrArn";

    /**
     * List of custom ECS Cluster configuration fields expected to be separate from default ones.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction",
            "resourceRegion",
            CLUSTER_NAME,
            CLUSTER_NAME_OR_ARN,
            "resourceTagsJson");

    /**
     * Identifier of the task action used to create a new Cluster.
     */
    public static final String CREATE_ACTION = "Create";

    /**
     * UI label used to refer to the CreateAction task in Bamboo UI.
     */
    private static final String CREATE_ACTION_LABEL = "Create Cluster";

    /**
     * Identifier of the task action used to delete an existing Cluster.
     */
    public static final String DELETE_ACTION = "Delete";

    /**
     * UI label used to refer to the DeleteAction task in Bamboo UI.
     */
    private static final String DELETE_ACTION_LABEL = "Delete Cluster";

    /**
     * AWS SDK actions supported by the task.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(
            CREATE_ACTION, CREATE_ACTION_LABEL,
            DELETE_ACTION, DELETE_ACTION_LABEL);

    /**
     * Action used by default to create a new Cluster.
     */
    public static final String DEFAULT_ACTION = CREATE_ACTION;


    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context)
    {
        super.populateContextForCreate(context);
    }


    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        String resourceAction = params.getString("resourceAction");

        // Fall back to the hidden action field if the action parameter is missing
        if (null == resourceAction)
        {
            resourceAction = params.getString("resourceActionHidden");
        }

        if (CREATE_ACTION.equals(resourceAction))
        {
            validateClusterName(params, errorCollection);
            validateResourceTagsJson(params, errorCollection);
        }

        else if (DELETE_ACTION.equals(resourceAction))
        {
            validateClusterNameOrArn(params, errorCollection);
        }
    }


    /**
     * Validate Cluster name field contains allowed values.
     *
     * @param params          Bamboo ActionParametersMap containing all task configuration parameters
     * @param errorCollection Container to register errors in
     */
    private void validateClusterName(final ActionParametersMap params, final ErrorCollection errorCollection)
    {
        String clusterName = params.getString(CLUSTER_NAME);

        // Note: empty is not an allowed value taking Bamboo variables into account must be considered, so can't
        //       simply disallow empty field
        if (!containsBambooVariables(clusterName) && !ECS.isValidClusterName(clusterName))
        {
            errorCollection.addError(CLUSTER_NAME, getI18nBean().getText(
                    "net.brataro.atlassian.bamboo.taws.ecs.cluster.clusterName.error"));
        }
    }


    /**
     * Validate Cluster name or ARN field contains allowed values.
     *
     * @param params          Bamboo ActionParametersMap containing all task configuration parameters
     * @param errorCollection Container to register errors in
     */
    private void validateClusterNameOrArn(final ActionParametersMap params, final ErrorCollection errorCollection)
    {
        String clusterNameOrArn = params.getString(CLUSTER_NAME_OR_ARN);

        // Note: empty is not an allowed value taking Bamboo variables into account must be considered, so can't
        //       simply disallow empty field
        if (!containsBambooVariables(clusterNameOrArn) && !clusterNameOrArn.startsWith("arn:") && !ECS.isValidClusterName(clusterNameOrArn))
        {
            errorCollection.addError(CLUSTER_NAME_OR_ARN, getI18nBean().getText(
                    "net.brataro.atlassian.bamboo.taws.ecs.cluster.clusterNameOrArn.error"));
        }
    }


    /**
     * Validate task configuration contains a JSON object that can be parsed into a Map.
     *
     * @param params          Bamboo Map of task configuration items
     * @param errorCollection Error container to add validation errors to
     */
    private void validateResourceTagsJson(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        validateResourceTags(params, errorCollection, "resourceTagsJson",
                "net.brataro.atlassian.bamboo.taws.ecs.cluster.resourceTagsJson.errorInvalidJson");
    }


    /**
     * Prepare the configuration map that will be populated from UI configuration form before creating a task
     * definition.
     *
     * @param params                  Bamboo ActionParametersMap containing all task configuration parameters
     * @param previousTaskDefinition  Previous task definition, if any
     */
    @NotNull
    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
    {
        Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        // Get action from task configuration
        final String resourceAction = config.get("resourceAction");

        if (CREATE_ACTION.equals(resourceAction))
        {
            // This field only applies to delete tasks as an input field variable for Delete action
            config.put(CLUSTER_NAME_OR_ARN, "");
        }

        else if (DELETE_ACTION.equals(resourceAction))
        {
            // These fields only apply to create tasks
            config.put(CLUSTER_NAME, "");
            config.put("resourceTagsJson", "");
        }

        return config;
    }


    /**
     * Declare list of fields related to ECS Clusters configuration, separate from other tasks.
     */
    @java.lang.Override
    protected Set<String> getFieldCollection()
    {
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);

        return fieldCollection;
    }


    @java.lang.Override
    protected Map<String, String> getActionMap()
    {
        return ACTION_MAP;
    }


    @java.lang.Override
    protected Map<String, String> getRegionMap()
    {
        return AWS.getRegionMap("ecs");
    }


    @java.lang.Override
    protected String getDefaultAction()
    {
        return DEFAULT_ACTION;
    }


    @java.lang.Override
    protected String getResourceIdPattern()
    {
        // Accept any non-empty identifier
        return ".+";
    }
}
