/*
 * Common configurator of the plugin's Bamboo tasks: saves the credentials source, connector,
 * region and variable fields (plus the fields a subclass adds) into the task configuration, fills
 * the edit form with them and validates the credentials source and the region.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.ifaws.aws.AWS;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTaskConfigurator extends AbstractTaskConfigurator {

    public static final VariableScope VARIABLE_SCOPE_DEFAULT = VariableScope.LOCAL;
    public static final String VARIABLE_NAMESPACE_DEFAULT = "custom.aws";
    public static final String AWS_CREDENTIALS_SOURCE = "awsCredentialsSource";
    public static final String AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR = "IFAWS_CONNECTOR";
    public static final String AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS = "IAM_ROLE_AGENTS";
    public static final String AWS_CONNECTOR_ID = "awsConnectorId";
    public static final String AWS_CONNECTOR_ID_VARIABLE = "awsConnectorIdVariable";
    public static final String AWS_CONNECTOR_VARIABLE_KEY = "AWS_CONNECTOR_VARIABLE_KEY";
    public static final String AWS_IAM_ROLE_AGENTS_ROLE_ARN = "awsIamRoleAgentsArn";
    public static final String VARIABLE_SCOPE = "variableScope";
    public static final String VARIABLE_NAMESPACE = "variableNamespace";
    public static final String RESOURCE_REGIONS = "resourceRegions";
    public static final String RESOURCE_REGION = "resourceRegion";
    public static final String RESOURCE_REGION_VARIABLE_KEY = "resourceRegionVariable";
    public static final String RESOURCE_REGION_VARIABLE_PLACEHOLDER = "useResourceRegionVariable";
    public static final String PLUGIN_VERSION_ON_SAVE = "pluginVersionOnSave";
    public static final String PLUGIN_CONFIG_VERSION_ON_SAVE = "pluginConfigVersionOnSave";
    public static final String CURRENT_PLUGIN_CONFIG_VERSION = "1";

    private static final String VARIABLE_PATTERN = "^\\$\\{\\S+?}$";
    private static final Set<String> FIELD_COLLECTION = ImmutableSet.of(
            AWS_CREDENTIALS_SOURCE, AWS_CONNECTOR_ID, AWS_CONNECTOR_ID_VARIABLE, AWS_IAM_ROLE_AGENTS_ROLE_ARN,
            VARIABLE_SCOPE, VARIABLE_NAMESPACE, RESOURCE_REGION, RESOURCE_REGION_VARIABLE_KEY);

    @NotNull
    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(config, params, Iterables.concat(FIELD_COLLECTION, getFieldCollection()));
        config.put(PLUGIN_VERSION_ON_SAVE, BaseTaskConfigurator.class.getPackage().getImplementationVersion());
        config.put(PLUGIN_CONFIG_VERSION_ON_SAVE, CURRENT_PLUGIN_CONFIG_VERSION);
        return config;
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        context.put(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR);
        context.put(VARIABLE_SCOPE, VARIABLE_SCOPE_DEFAULT.name());
        context.put(VARIABLE_NAMESPACE, VARIABLE_NAMESPACE_DEFAULT);
        context.put(RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition, Iterables.concat(FIELD_COLLECTION, getFieldCollection()));
        context.put(RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);
        final String awsCredentialsSource = params.getString(AWS_CREDENTIALS_SOURCE, "");
        if (awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR)) {
            final String awsConnectorId = params.getString(AWS_CONNECTOR_ID, "-1");
            if (awsConnectorId.equals("-1") || StringUtils.isBlank(awsConnectorId)) {
                errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.awsConnectorId.error"));
            } else if (awsConnectorId.equals(AWS_CONNECTOR_VARIABLE_KEY) && !isVariable(params.getString(AWS_CONNECTOR_ID_VARIABLE, ""))) {
                errorCollection.addError(AWS_CONNECTOR_ID_VARIABLE, getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.awsConnectorIdVariable.error"));
            }
        } else if (!awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS)) {
            errorCollection.addError(AWS_CREDENTIALS_SOURCE, getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.awsCredentialsSource.error"));
        }
    }

    protected void validateRegion(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        final String region = params.getString(RESOURCE_REGION);
        if (RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region)) {
            if (!isVariable(params.getString(RESOURCE_REGION_VARIABLE_KEY, ""))) {
                errorCollection.addError(RESOURCE_REGION_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.resourceRegionVariable.error"));
            }
        }
    }

    /**
     * The region is either chosen from the list or, with the placeholder chosen, given by a Bamboo variable.
     */
    public static String extractRegionFromConfigurationMap(final ConfigurationMap configurationMap) {
        String region = configurationMap.get(RESOURCE_REGION);
        if (RESOURCE_REGION_VARIABLE_PLACEHOLDER.equals(region)) {
            region = configurationMap.get(RESOURCE_REGION_VARIABLE_KEY);
        }
        return region;
    }

    public static boolean isVariable(final String candidate) {
        return null != candidate && candidate.matches(VARIABLE_PATTERN);
    }

    /**
     * @return the fields a task adds to the common ones
     */
    protected abstract Set<String> getFieldCollection();

    protected Map<String, String> getRegionMap() {
        return AWS.getRegionMap();
    }

    private Map<String, String> getRegionMapWithVariablePlaceholder() {
        final Map<String, String> regionMap = new LinkedHashMap<String, String>();
        regionMap.putAll(getRegionMap());
        regionMap.put(RESOURCE_REGION_VARIABLE_PLACEHOLDER, getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.resourceRegion.variablePlaceholder.value"));
        return regionMap;
    }
}
