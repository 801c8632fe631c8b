/*
 * Validates and stores the settings of a Bamboo task that creates, updates or deletes an AWS
 * OpsWorks app, building on the shared AWS task configurator. The populate methods fill the form
 * context, validate checks the submitted parameters, and generateTaskConfigMap turns them into the
 * saved config. validate picks the action from the form and runs only the field checks that action
 * uses. Most checks skip blank optional values and values holding Bamboo variables, whose text is
 * known only at run time. generateTaskConfigMap then drops the fields the chosen action does not
 * use, so the saved config matches what validate checked.
 */
package net.brataro.atlassian.bamboo.taws;

import com.amazonaws.services.opsworks.model.AppType;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSOpsWorksWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpsWorksAppTaskConfigurator extends AWSTaskConfigurator {

    /**
     * Each of these names is both the form parameter key read in validate and the key in the
     * config map built by generateTaskConfigMap.
     */
    public static final String APP_ID = "appId";
    public static final String STACK_ID = "stackId";
    public static final String NAME = "name";
    public static final String SHORT_NAME = "shortName";
    public static final String DESCRIPTION = "description";
    public static final String DATA_SOURCES_JSON = "dataSourcesJson";
    public static final String TYPE = "type";
    /**
     * Context key for the app type choices shown on the form; it is not in FIELD_COLLECTION, so it
     * is not among this task's saved fields.
     */
    public static final String TYPE_OPTIONS = "typeOptions";
    /**
     * Default app type value, the string form of the SDK's AppType.Other constant.
     */
    public static final String TYPE_DEFAULT = AppType.Other.toString();
    public static final String APP_SOURCE_JSON = "appSourceJson";
    public static final String DOMAINS = "domains";
    public static final String ENABLE_SSL = "enableSsl";
    public static final String SSL_CONFIGURATION_JSON = "sslConfigurationJson";
    public static final String ATTRIBUTES_JSON = "attributesJson";
    public static final String ENVIRONMENT_JSON = "environmentJson";

    /**
     * Form fields this task adds to the superclass's set; the two resource entries hold the chosen
     * action and region. getFieldCollection merges them in, and generateTaskConfigMap later
     * removes the ones an action does not use.
     */
    private static final Set<String> FIELD_COLLECTION = ImmutableSet.<String>builder()
            .add("resourceAction")
            .add("resourceRegion")

            .add(APP_ID)
            .add(STACK_ID)
            .add(NAME)
            .add(SHORT_NAME)
            .add(DESCRIPTION)
            .add(DATA_SOURCES_JSON)
            .add(TYPE)
            .add(APP_SOURCE_JSON)
            .add(DOMAINS)
            .add(ENABLE_SSL)
            .add(SSL_CONFIGURATION_JSON)
            .add(ATTRIBUTES_JSON)
            .add(ENVIRONMENT_JSON)

            .build();

    /**
     * Action values held in resourceAction and compared in validate and generateTaskConfigMap; the
     * labels are the display text paired with them in ACTION_MAP.
     */
    public static final String CREATE_ACTION = "Create";
    private static final String CREATE_ACTION_LABEL = "Create App";
    public static final String UPDATE_ACTION = "Update";
    private static final String UPDATE_ACTION_LABEL = "Update App";
    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete App";

    /**
     * Maps each action value to its label; Guava's ImmutableMap keeps the insertion order Create,
     * Update, Delete.
     */
    private static final Map<String, String> ACTION_MAP = ImmutableMap.<String, String>builder()
            .put(CREATE_ACTION, CREATE_ACTION_LABEL)
            .put(UPDATE_ACTION, UPDATE_ACTION_LABEL)
            .put(DELETE_ACTION, DELETE_ACTION_LABEL)
            .build();

    /**
     * Action returned by getDefaultAction for a new task.
     */
    public static final String DEFAULT_ACTION = CREATE_ACTION;

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
    }

    @Override
    public void populateContextForEditAndCreate(Map<String, Object> context) {
        super.populateContextForEditAndCreate(context);
        // Adds the app type choices after the superclass fills its part, so both the create and
        // edit forms get the type options.
        context.put(TYPE_OPTIONS, AWSOpsWorksWrapper.createAppTypeOptions());
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // The superclass checks run first and add to the same error collection, so its errors and
        // the field errors below are reported together.
        super.validate(params, errorCollection);

        String resourceAction = params.getString("resourceAction");
        // When the action field is absent, the hidden field's value is used instead; if neither
        // matches a known action, only the superclass checks run.
        if (null == resourceAction) {
            resourceAction = params.getString("resourceActionHidden");
        }
        
        // Create
        if (CREATE_ACTION.equals(resourceAction)) {
            // Create checks the stack and a required name and is the only action that checks a
            // short name, while Update checks the app id instead of the stack.
            validateStackId(params, errorCollection);
            // Passing false makes the name mandatory: even a blank name goes on to the validity
            // check.
            validateName(params, errorCollection, false);
            validateShortName(params, errorCollection);
            validateDescription(params, errorCollection);
            validateDataSourcesJson(params, errorCollection);
            validateType(params, errorCollection);
            validateAppSourceJson(params, errorCollection);
            validateDomains(params, errorCollection);
            validateSslConfigurationJson(params, errorCollection);
            validateAttributesJson(params, errorCollection);
            validateEnvironmentJson(params, errorCollection);
        }
        // Update
        else if (UPDATE_ACTION.equals(resourceAction)) {
            validateAppId(params, errorCollection);
            // Passing true lets a blank name through with no check.
            validateName(params, errorCollection, true);
            validateDescription(params, errorCollection);
            validateDataSourcesJson(params, errorCollection);
            validateType(params, errorCollection);
            validateAppSourceJson(params, errorCollection);
            validateDomains(params, errorCollection);
            validateSslConfigurationJson(params, errorCollection);
            validateAttributesJson(params, errorCollection);
            validateEnvironmentJson(params, errorCollection);
        }
        // Delete
        else if (DELETE_ACTION.equals(resourceAction)) {
            // Delete needs only the app id; every other app field is removed from its config in
            // generateTaskConfigMap.
            validateAppId(params, errorCollection);
        }
    }

    private void validateAppId(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String appId = params.getString(APP_ID);

        // A value with Bamboo variables is accepted as is, since its final text exists only when
        // the task runs; otherwise the wrapper checks the id, and any error is stored under the
        // field's key so it is tied to that field.
        if (!containsBambooVariables(appId)
                && !AWSOpsWorksWrapper.isValidAppId(appId)) {
            errorCollection.addError(APP_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.appId.error"));
        }
    }

    private void validateStackId(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String stackId = params.getString(STACK_ID);

        if (!containsBambooVariables(stackId)
                && !AWSOpsWorksWrapper.isValidStackId(stackId)) {
            errorCollection.addError(STACK_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.stackId.error"));
        }
    }

    /**
     * Shared by Create and Update; isOptional decides whether a blank name is allowed.
     */
    private void validateName(ActionParametersMap params, ErrorCollection errorCollection, boolean isOptional) {
        // Preconditions
        String name = params.getString(NAME);

        if (isOptional && StringUtils.isBlank(name)) {
            return;
        }

        if (!containsBambooVariables(name)
                && !AWSOpsWorksWrapper.isValidAppName(name)) {
            errorCollection.addError(NAME,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.name.error"));
        }
    }

    private void validateShortName(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String shortName = params.getString(SHORT_NAME);

        // This and the other optional fields below return early when blank, so an empty optional
        // field never adds an error.
        if (StringUtils.isBlank(shortName)) {
            return;
        }

        if (!containsBambooVariables(shortName)
                && !AWSOpsWorksWrapper.isValidAppShortName(shortName)) {
            errorCollection.addError(SHORT_NAME,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.shortName.error"));
        }
    }

    private void validateDescription(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String description = params.getString(DESCRIPTION);

        if (StringUtils.isBlank(description)) {
            return;
        }
        
        if (!containsBambooVariables(description)
                && !AWSOpsWorksWrapper.isValidAppDescription(description)) {
            errorCollection.addError(DESCRIPTION,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.description.error"));
        }
    }

    private void validateDataSourcesJson(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String dataSourcesJson = params.getString(DATA_SOURCES_JSON);

        if (StringUtils.isBlank(dataSourcesJson)) {
            return;
        }

        if (!containsBambooVariables(dataSourcesJson)) {
            // The value may be a config source reference rather than inline JSON; this helper also
            // receives the error collection, and when it returns true the JSON parse is skipped.
            boolean isConfigSourceUrl = validateConfigSourceGeneric(dataSourcesJson, DATA_SOURCES_JSON, errorCollection);
            if (isConfigSourceUrl) {
                return;
            }

            // Inline JSON is parsed by the wrapper, and its message fills the {0} placeholder of
            // the translated text, with "Invalid JSON: {0}" as the fallback pattern.
            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidDataSourcesJson(dataSourcesJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.opsworks.app.dataSourcesJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(DATA_SOURCES_JSON, errorMessage);
            }
        }
}

    private void validateType(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String type = params.getString(TYPE);

        // Unlike the other checks, the type is not screened for blankness or Bamboo variables;
        // every value goes straight to the type check.
        if (!AWSOpsWorksWrapper.isValidAppType(type)) {
            errorCollection.addError(TYPE,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.type.error"));
        }
    }

    private void validateAppSourceJson(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String appSourceJson = params.getString(APP_SOURCE_JSON);

        if (StringUtils.isBlank(appSourceJson)) {
            return;
        }

        if (!containsBambooVariables(appSourceJson)) {
            boolean isConfigSourceUrl = validateConfigSourceGeneric(appSourceJson, APP_SOURCE_JSON, errorCollection);
            if (isConfigSourceUrl) {
                return;
            }

            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidAppSourceJson(appSourceJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.opsworks.app.appSourceJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(APP_SOURCE_JSON, errorMessage);
            }
        }
}

    private void validateDomains(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String domains = params.getString(DOMAINS);

        if (StringUtils.isBlank(domains)) {
            return;
        }

        // Domains are entered as one comma separated string and checked as a whole.
        if (!containsBambooVariables(domains)
                && !AWSOpsWorksWrapper.isValidDomainCsv(domains)) {
            errorCollection.addError(DOMAINS,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.taws.opsworks.app.domains.error"));
        }
    }

    private void validateSslConfigurationJson(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        boolean enableSsl = params.getBoolean(ENABLE_SSL);
        // SSL settings are checked only when the enable box is ticked; with it off, any text in
        // the SSL field adds no error here.
        if (!enableSsl) {
            return;
        }

        String sslConfigurationJson = params.getString(SSL_CONFIGURATION_JSON);

        if (StringUtils.isBlank(sslConfigurationJson)) {
            return;
        }

        if (!containsBambooVariables(sslConfigurationJson)) {
            boolean isConfigSourceUrl = validateConfigSourceGeneric(sslConfigurationJson, SSL_CONFIGURATION_JSON,
                    errorCollection);
            if (isConfigSourceUrl) {
                return;
            }

            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidSslConfigurationJson(sslConfigurationJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.opsworks.app.sslConfigurationJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(SSL_CONFIGURATION_JSON, errorMessage);
            }
        }
    }

    /**
     * Same flow as the other JSON fields: skip blank, skip values with variables, accept a config
     * source reference, otherwise parse and report the parser's message.
     */
    private void validateAttributesJson(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String attributesJson = params.getString(ATTRIBUTES_JSON);
        
        if (StringUtils.isBlank(attributesJson)) {
            return;
        }
        
        if (!containsBambooVariables(attributesJson)) {
            boolean isConfigSourceUrl = validateConfigSourceGeneric(attributesJson, ATTRIBUTES_JSON, errorCollection);
            if (isConfigSourceUrl) {
                return;
            }
            
            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidAttributesJson(attributesJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.opsworks.app.attributesJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(ATTRIBUTES_JSON, errorMessage);
            }
        }
    }

    /**
     * Environment values follow the same blank, variable, config source, then JSON parse sequence,
     * with errors stored under the environment field.
     */
    private void validateEnvironmentJson(ActionParametersMap params, ErrorCollection errorCollection) {
        // Preconditions
        String environmentJson = params.getString(ENVIRONMENT_JSON);
        
        if (StringUtils.isBlank(environmentJson)) {
            return;
        }
        
        if (!containsBambooVariables(environmentJson)) {
            boolean isConfigSourceUrl = validateConfigSourceGeneric(environmentJson, ENVIRONMENT_JSON, errorCollection);
            if (isConfigSourceUrl) {
                return;
            }
            
            ValidationResultWrapper validationResultWrapper = AWSOpsWorksWrapper.isValidEnvironmentJson(environmentJson);
            if (!validationResultWrapper.isValid()) {
                String errorMessage = getI18nBean().getText(
                        "net.brataro.atlassian.bamboo.taws.opsworks.app.environmentJson.errorInvalidJson",
                        "Invalid JSON: {0}", validationResultWrapper.getMessage());
                errorCollection.addError(ENVIRONMENT_JSON, errorMessage);
            }
        }
    }

    @Override
    protected Set<String> getFieldCollection() {
        // Adds this task's fields to the set the superclass returns and returns that same set.
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }

    @Override
    protected Map<String, String> getActionMap() {
        // Returns the shared immutable map, so callers cannot change the action list.
        return ACTION_MAP;
    }

    @Override
    protected Map<String, String> getRegionMap() {
        // Offers only the regions listed for the opsworks service.
        return AWS.getRegionMap("opsworks");
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern("TODO");
    }

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
        // The superclass builds the map from the submitted fields; this method only removes
        // entries from it.
        Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        // The action is read from the built config, not from params, so only the value the
        // superclass stored decides the pruning below.
        String action = config.get("resourceAction");

        // Example: Create loses only appId; Update keeps appId, name, type and the JSON fields but
        // loses stackId and shortName, which Update never validates.
        if (CREATE_ACTION.equals(action)) {
            // Remove the appId field
            config.remove(APP_ID);
        } else if (UPDATE_ACTION.equals(action)) {
            // Remove the stackId field
            config.remove(STACK_ID);
            
            // Remove the short name
            config.remove(SHORT_NAME);
        } else if (DELETE_ACTION.equals(action)) {
            // Remove everything but the appId field
            config.remove(STACK_ID);
            // After Delete's removals, appId stays, along with any key not listed here, such as
            // resourceAction and resourceRegion.
            config.remove(NAME);
            config.remove(SHORT_NAME);
            config.remove(DESCRIPTION);
            config.remove(DATA_SOURCES_JSON);
            config.remove(TYPE);
            config.remove(APP_SOURCE_JSON);
            config.remove(DOMAINS);
            config.remove(ENABLE_SSL);
            config.remove(SSL_CONFIGURATION_JSON);
            config.remove(ATTRIBUTES_JSON);
            config.remove(ENVIRONMENT_JSON);
        }

        // All other cases, defaulting, stick with all the fields

        return config;
    }
}
