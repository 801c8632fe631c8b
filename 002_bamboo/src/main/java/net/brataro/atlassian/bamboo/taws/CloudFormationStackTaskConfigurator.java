/*
 * Configures a Bamboo task that runs AWS CloudFormation stack and change-set actions, in three
 * steps: filling the task form's context, checking the submitted values, and building the stored
 * configuration. populateContextForCreate or populateContextForEdit runs first, and
 * populateContextForEditAndCreate adds the option lists both forms need; the edit path also
 * rewrites older stored configurations into the current field layout. validate reads the chosen
 * resourceAction and runs only the field checks that action needs, adding any errors to the
 * ErrorCollection under the field key that failed. generateTaskConfigMap copies the update-time
 * template fields back into the regular keys and stores the capabilities as JSON, which
 * populateContextForEdit parses again. The string constants serve as form parameter names, context
 * keys and configuration keys in each of these steps.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.CloudFormation;
import net.brataro.atlassian.bamboo.taws.dry.AUIMessage;
import net.brataro.atlassian.bamboo.taws.dry.UrlOrBodySelectionWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.cloudformation.model.Capability;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetType;
import software.amazon.awssdk.services.cloudformation.model.OnFailure;

public class CloudFormationStackTaskConfigurator extends AWSTaskConfigurator
{
   /**
    * A letter followed by any letters, digits or hyphens; getResourceIdPattern passes it through
    * createMultipleMatchPattern before stack names are matched. For example "my-stack-1" fits the
    * character classes, while "1stack" (leading digit) and "my_stack" (underscore) do not.
    */
   private static String RESOURCE_ID_PATTERN = "[a-zA-Z][-a-zA-Z0-9]*";
   
   /**
    * Each of these keys names a form parameter, a context entry and a configuration entry at once,
    * so renaming one changes what stored tasks are read under.
    */
   public static final String IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE = "ignoreNoOpUpdateExceptionCreate";
   public static final String IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE = "ignoreNoOpUpdateExceptionUpdate";
   public static final String STACK_NAME = "stackName";
   
   /**
    * Holds either a plain stack name or a value starting with "arn:"; for configurations older
    * than version 2 of the layout... see populateContextForEdit, which fills it from STACK_NAME
    * when the stored version is below 3.
    */
   public static final String STACK_NAME_OR_ID = "stackNameOrId";
   
   
   /**
    * The keys ending in ON_UPDATE are separate form fields used by the Update and Create Change
    * Set actions. They are left out of FIELD_COLLECTION because generateTaskConfigMap folds them
    * into TEMPLATE_SOURCE, TEMPLATE_URL and TEMPLATE_BODY, and populateContextForEdit copies those
    * back out when the form is reopened.
    */
   public static final String TEMPLATE_SOURCE = "templateSource";
   public static final String TEMPLATE_SOURCE_ON_UPDATE = "templateSourceOnUpdate";
   public static final String URL_OR_BODY_OPTIONS = "urlOrBodyOptions";
   public static final String URL_OR_BODY_OPTIONS_ON_UPDATE = "urlOrBodyOptionsOnUpdate";
   public static final String TEMPLATE_URL = "templateURL";
   public static final String TEMPLATE_URL_ON_UPDATE = "templateURLOnUpdate";
   public static final String TEMPLATE_BODY = "templateBody";
   public static final String TEMPLATE_BODY_ON_UPDATE = "templateBodyOnUpdate";
   
   /**
    * The CSV field is the older parameter format and the JSON field the current one;
    * validateTemplateParameters rejects a task that fills both. The suggestion and show flags only
    * steer what the edit form displays.
    */
   public static final String TEMPLATE_PARAMETERS_CSV_LEGACY = "templateParameters";
   public static final String TEMPLATE_PARAMETERS_JSON = "templateParametersJson";
   public static final String TEMPLATE_PARAMETERS_JSON_CONVERSION_SUGGESTION = "templateParametersJsonConversionSuggestion";
   public static final String TEMPLATE_PARAMETERS_SHOW_CSV_LEGACY = "templateParametersShowCsvLegacy";
   
   public static final String ROLE_ARN = "roleArn";
   public static final String STACK_TAGS = "stackTags";
   
   public static final String STACK_POLICY_SOURCE = "stackPolicySource";
   public static final String STACK_POLICY_URL = "stackPolicyURL";
   public static final String STACK_POLICY_BODY = "stackPolicyBody";
   
   public static final String STACK_POLICY_DURING_UPDATE_SOURCE = "stackPolicyDuringUpdateSource";
   public static final String STACK_POLICY_DURING_UPDATE_URL = "stackPolicyDuringUpdateURL";
   public static final String STACK_POLICY_DURING_UPDATE_BODY = "stackPolicyDuringUpdateBody";
   
   public static final String SNS_TOPIC = "snsTopic";
   public static final String CREATION_TIMEOUT = "creationTimeout";
   
   /**
    * Read only from stored configurations below version 2, where it is turned into an
    * ON_FAILURE_OPTION value; the default option is the SDK's string form of OnFailure.ROLLBACK.
    */
   public static final String ENABLE_ROLLBACK_LEGACY = "enableRollback";
   public static final String ON_FAILURE_OPTION = "onFailureOption";
   public static final String ON_FAILURE_OPTION_DEFAULT = OnFailure.ROLLBACK.toString();
   public static final String ON_FAILURE_OPTIONS = "onFailureOptions";
   
   /**
    * ENABLE_IAM is the older boolean that CAPABILITIES replaces; populateContextForEdit only
    * consults it when no capabilities value is present.
    */
   public static final String ENABLE_IAM = "enableIAM";
   public static final String CAPABILITIES = "capabilities";
   public static final String CAPABILITIES_OPTIONS = "capabilitiesOptions";
   
   public static final String CHANGE_SET_NAME = "changeSetName";
   public static final String CHANGE_SET_NAME_OR_ARN = "changeSetNameOrArn";
   public static final String CHANGE_SET_DESCRIPTION = "changeSetDescription";
   public static final String CHANGE_SET_TYPE = "changeSetType";
   public static final String CHANGE_SET_TYPE_OPTIONS = "changeSetTypeOptions";
   /**
    * Two defaults exist on purpose: an edited task with no stored change set type gets UPDATE,
    * while a new task starts at CREATE_OR_UPDATE.
    */
   public static final String CHANGE_SET_TYPE_OPTION_LEGACY_DEFAULT = ChangeSetType.UPDATE.toString();
   public static final String CHANGE_SET_TYPE_OPTION_DEFAULT = "CREATE_OR_UPDATE";
   
   public static final String STACK_NAME_OR_ID_WITH_CHANGE_SET_NAME = "stackNameOrIdWithChangeSetName";
   public static final String IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE = "ignoreNoopCreateChangeSetFailure";
   
   
   /**
    * Added to the superclass field set in getFieldCollection. Set.of throws
    * IllegalArgumentException on a repeated element, so adding a key twice here fails when the
    * class is loaded rather than silently.
    */
   private static final Set<String> FIELD_COLLECTION = Set.of(new String[] {
         /* fields common to all CloudFormation tasks */
         "resourceAction",
         "updateIfExists",
         "createIfNotExists",
         "doNotFailIfNotExists",
         "resourceRegion",
         
         /* fields for task actions Create or Update */
         IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE,
         IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE,
         
         /* stack name - for create action only */
         STACK_NAME,
         /* stack name or id - for all other actions except create */
         STACK_NAME_OR_ID,
         
         /* template source */
         TEMPLATE_SOURCE,
         TEMPLATE_URL,
         TEMPLATE_BODY,
         
         /* template parameters */
         TEMPLATE_PARAMETERS_CSV_LEGACY,
         TEMPLATE_PARAMETERS_JSON,
         
         ROLE_ARN,
         STACK_TAGS,
         
         STACK_POLICY_SOURCE,
         STACK_POLICY_URL,
         STACK_POLICY_BODY,
         
         STACK_POLICY_DURING_UPDATE_SOURCE,
         STACK_POLICY_DURING_UPDATE_URL,
         STACK_POLICY_DURING_UPDATE_BODY,
         
         SNS_TOPIC,
         CREATION_TIMEOUT,
         
         ON_FAILURE_OPTION,
         
         ENABLE_IAM,
         CAPABILITIES,
         
         CHANGE_SET_NAME,
         CHANGE_SET_NAME_OR_ARN,
         CHANGE_SET_DESCRIPTION,
         CHANGE_SET_TYPE,
         STACK_NAME_OR_ID_WITH_CHANGE_SET_NAME,
         IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE
   });
   
   /**
    * The action ids are the values stored under resourceAction and compared in validate and
    * generateTaskConfigMap; the labels are only the text shown for them.
    */
   public static final String CREATE_ACTION = "Create";
   private static final String CREATE_ACTION_LABEL = "Create Stack";
   public static final String UPDATE_ACTION = "Update";
   private static final String UPDATE_ACTION_LABEL = "Update Stack";
   public static final String DELETE_ACTION = "Delete";
   private static final String DELETE_ACTION_LABEL = "Delete Stack";
   public static final String VALIDATE_ACTION = "Validate";
   private static final String VALIDATE_ACTION_LABEL = "Validate Template(s)";
   
   public static final String CREATE_CHANGE_SET_ACTION = "CreateChangeSet";
   private static final String CREATE_CHANGE_SET_ACTION_LABEL = "Create Change Set";
   public static final String EXECUTE_CHANGE_SET_ACTION = "ExecuteChangeSet";
   private static final String EXECUTE_CHANGE_SET_ACTION_LABEL = "Execute Change Set";
   public static final String DELETE_CHANGE_SET_ACTION = "DeleteChangeSet";
   private static final String DELETE_CHANGE_SET_ACTION_LABEL = "Delete Change Set";
   
   /**
    * Map.of keeps no insertion order, and it also throws on a repeated key, so every action id
    * must be distinct.
    */
   private static final Map<String, String> ACTION_MAP = Map.of(
         CREATE_ACTION, CREATE_ACTION_LABEL,
         UPDATE_ACTION, UPDATE_ACTION_LABEL,
         DELETE_ACTION, DELETE_ACTION_LABEL,
         VALIDATE_ACTION, VALIDATE_ACTION_LABEL,
         CREATE_CHANGE_SET_ACTION, CREATE_CHANGE_SET_ACTION_LABEL,
         EXECUTE_CHANGE_SET_ACTION, EXECUTE_CHANGE_SET_ACTION_LABEL,
         DELETE_CHANGE_SET_ACTION, DELETE_CHANGE_SET_ACTION_LABEL);
   
   public static final String DEFAULT_ACTION = CREATE_ACTION;
   
   
   /**
    * The first three values are enum constant names, so they equal "URL", "BODY" and
    * "USE_EXISTING"; the text constants are the labels shown beside them.
    */
   public static final String URL_OR_BODY_OPTION_URL = UrlOrBodySelectionWrapper.Option.URL.name();
   public static final String URL_OR_BODY_OPTION_BODY = UrlOrBodySelectionWrapper.Option.BODY.name();
   public static final String URL_OR_BODY_OPTION_NONE = UrlOrBodySelectionWrapper.Option.USE_EXISTING.name();
   public static final String URL_OR_BODY_URL_TEXT = "URL";
   public static final String URL_OR_BODY_BODY_TEXT = "Body";
   public static final String URL_OR_BODY_OPTION_USE_EXISTING = "USE_EXISTING";
   public static final String URL_OR_BODY_OPTION_USE_EXISTING_TEXT = "None (use existing)";
   /**
    * Create and Validate offer only URL or body, while the update-time map adds a choice that
    * keeps the stack's current template; validateTemplateSourceOnUpdate checks no template field
    * when that choice is made.
    */
   private static final Map<String, String> URL_OR_BODY_OPTION_MAP =
         Map.of(URL_OR_BODY_OPTION_URL, URL_OR_BODY_URL_TEXT,
               URL_OR_BODY_OPTION_BODY, URL_OR_BODY_BODY_TEXT);
   private static final Map<String, String> URL_OR_BODY_OPTION_ON_UPDATE_MAP =
         Map.of(URL_OR_BODY_OPTION_URL, URL_OR_BODY_URL_TEXT,
               URL_OR_BODY_OPTION_BODY, URL_OR_BODY_BODY_TEXT,
               URL_OR_BODY_OPTION_USE_EXISTING, URL_OR_BODY_OPTION_USE_EXISTING_TEXT);
   
   /**
    * Every source selector starts on URL; the during-update policy default simply reuses the stack
    * policy default.
    */
   public static final String DEFAULT_TEMPLATE_SOURCE = URL_OR_BODY_OPTION_URL;
   public static final String DEFAULT_STACK_POLICY_SOURCE = URL_OR_BODY_OPTION_URL;
   public static final String DEFAULT_STACK_POLICY_DURING_UPDATE_SOURCE = DEFAULT_STACK_POLICY_SOURCE;
   
   /**
    * The creation timeout defaults to an empty string, which validateCreationTimeout accepts
    * because it skips blank values.
    */
   public static final String DEFAULT_ROLLBACK = OPTION_TRUE;
   public static final String DEFAULT_IAM = OPTION_FALSE;
   public static final String DEFAULT_CREATION_TIMEOUT = "";
   
   /**
    * Source values written by older task configurations; populateContextForEdit maps them onto the
    * current option names.
    */
   public static final String TEMPLATE_SOURCE_URL_LEGACY = "TemplateSourceURL";
   public static final String TEMPLATE_SOURCE_BODY_LEGACY = "TemplateSourceBody";

   /**
    * Fills the form context for a brand-new task after the superclass has done its part. Both
    * no-op ignore flags start as true here, whereas populateContextForEdit fills a missing flag
    * with false, so a stored task without the flag does not have it switched on by opening the
    * form.
    */
   @Override
   public void populateContextForCreate(@NotNull final Map<String, Object> context)
   {
      super.populateContextForCreate(context);
      
      context.put(IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE, true);
      context.put(IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE, true);
      
      context.put(URL_OR_BODY_OPTIONS, URL_OR_BODY_OPTION_MAP);
      context.put(URL_OR_BODY_OPTIONS_ON_UPDATE, URL_OR_BODY_OPTION_ON_UPDATE_MAP);
      
      context.put(TEMPLATE_SOURCE, DEFAULT_TEMPLATE_SOURCE);
      // Read back from the context just written, so the update-time selector starts on the same
      // source as the regular one.
      context.put(TEMPLATE_SOURCE_ON_UPDATE, context.get(TEMPLATE_SOURCE));
      
      context.put(STACK_POLICY_SOURCE, DEFAULT_STACK_POLICY_SOURCE);
      context.put(STACK_POLICY_DURING_UPDATE_SOURCE, DEFAULT_STACK_POLICY_DURING_UPDATE_SOURCE);
      
      context.put(CREATION_TIMEOUT, CloudFormationStackTaskConfigurator.DEFAULT_CREATION_TIMEOUT);
      
     
      context.put(ON_FAILURE_OPTION, ON_FAILURE_OPTION_DEFAULT);
      // The on-failure labels come from the i18n bean, so the map is built per call rather than
      // held in a static field.
      context.put(ON_FAILURE_OPTIONS, getOnFailureOptionsMap());
      
      
      /* show CSV parameters legacy only if it was present in the configuration (i.e. edit case) */
      context.put(TEMPLATE_PARAMETERS_SHOW_CSV_LEGACY, false);
      
      // New tasks start on CREATE_OR_UPDATE; an edited task without a stored type gets the legacy
      // UPDATE default instead.
      context.put(CHANGE_SET_TYPE, CHANGE_SET_TYPE_OPTION_DEFAULT);
      
      context.put(IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE, false);
      
   }
   
   /*
    * (non-Javadoc)
    * @see com.atlassian.bamboo.task.TaskConfigurator#populateContextForEdit(
    * java.util.Map, com.atlassian.bamboo.task.TaskDefinition)
    */
   @Override
   public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
   {
      // Runs first; every check below reads or overwrites the context after the superclass call
      // has filled it.
      super.populateContextForEdit(context, taskDefinition);
      
      // The option maps are not part of the stored configuration, so they must be put into the
      // context on every edit as well as on create.
      context.put(URL_OR_BODY_OPTIONS, URL_OR_BODY_OPTION_MAP);
      context.put(URL_OR_BODY_OPTIONS_ON_UPDATE, URL_OR_BODY_OPTION_ON_UPDATE_MAP);
      
      context.put(ON_FAILURE_OPTIONS, getOnFailureOptionsMap());
      
      // Maps the two older source values onto the current option names, for example
      // "TemplateSourceURL" becomes "URL" and "TemplateSourceBody" becomes "BODY"; any other
      // value, or no value, is left unchanged.
      if (context.containsKey(TEMPLATE_SOURCE) && TEMPLATE_SOURCE_URL_LEGACY.equals(context.get(TEMPLATE_SOURCE)))
      {
         /* backwards compatibility with older task configurations */
         context.put(TEMPLATE_SOURCE, URL_OR_BODY_OPTION_URL);
      }
      
      
      else if (context.containsKey(TEMPLATE_SOURCE) && TEMPLATE_SOURCE_BODY_LEGACY.equals(context.get(TEMPLATE_SOURCE)))
      {
         /* backwards compatibility with older task configurations */
         context.put(TEMPLATE_SOURCE, URL_OR_BODY_OPTION_BODY);
      }
      
      /* compatibility with "create if not exists" functionality in update case */
      context.put(TEMPLATE_SOURCE_ON_UPDATE, context.get(TEMPLATE_SOURCE));
      // The URL and body are mirrored as well, so the update-time fields show the single stored
      // template pair that generateTaskConfigMap writes back on save.
      context.put(TEMPLATE_URL_ON_UPDATE, context.get(TEMPLATE_URL));
      context.put(TEMPLATE_BODY_ON_UPDATE, context.get(TEMPLATE_BODY));
      
      // A missing key and a key mapped to null are both treated as unset and get the URL default.
      if (!context.containsKey(STACK_POLICY_SOURCE) || null == context.get(STACK_POLICY_SOURCE))
         context.put(STACK_POLICY_SOURCE, DEFAULT_STACK_POLICY_SOURCE);
      
      if (!context.containsKey(STACK_POLICY_DURING_UPDATE_SOURCE) || null == context.get(STACK_POLICY_DURING_UPDATE_SOURCE))
         context.put(STACK_POLICY_DURING_UPDATE_SOURCE, DEFAULT_STACK_POLICY_DURING_UPDATE_SOURCE);
      
      // Stored tasks without the no-op flags get false, unlike new tasks, which start with true.
      if (!context.containsKey(IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE) || null == context.get(IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE))
         context.put(IGNORE_NO_OP_UPDATE_EXCEPTION_CREATE, false);
      
      if (!context.containsKey(IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE) || null == context.get(IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE))
         context.put(IGNORE_NO_OP_UPDATE_EXCEPTION_UPDATE, false);
      
      // For configurations below version 2, only a stored enableRollback equal to OPTION_TRUE
      // yields ROLLBACK; any other value, including a missing one (null never equals OPTION_TRUE),
      // yields DO_NOTHING.
      if (configVersionIsPriorTo(taskDefinition.getConfiguration(), 2))
      {
         /* backwards compatibility for "enableRollback"-->"onFailureOption" */
         final String enableRollback = (String)taskDefinition.getConfiguration().get(ENABLE_ROLLBACK_LEGACY);
         if (OPTION_TRUE.equals(enableRollback))
         {
            context.put(ON_FAILURE_OPTION, OnFailure.ROLLBACK.toString());
         }
         else
         {
            context.put(ON_FAILURE_OPTION, OnFailure.DO_NOTHING.toString());
         }
      }
      
      
      if (configVersionIsPriorTo(taskDefinition.getConfiguration(), 3))
      {
         // Below version 3 the stack is named by STACK_NAME alone, so its value is copied into the
         // name-or-id field; if STACK_NAME is absent, null is stored.
         context.put(STACK_NAME_OR_ID, taskDefinition.getConfiguration().get(STACK_NAME));
      }
      
      /* handle legacy CloudFormation parameters presentation */
      final String parametersCsvLegacy = (String)taskDefinition.getConfiguration().get(TEMPLATE_PARAMETERS_CSV_LEGACY);
      // The legacy CSV field is shown only when it still holds text; only then is a JSON
      // conversion hint built for it.
      if (StringUtils.isBlank(parametersCsvLegacy))
      {
         context.put(TEMPLATE_PARAMETERS_SHOW_CSV_LEGACY, false);
      }
      else
      {
         context.put(TEMPLATE_PARAMETERS_SHOW_CSV_LEGACY, true);
         context.put(TEMPLATE_PARAMETERS_JSON_CONVERSION_SUGGESTION,
               createTemplateParametersConversionSuggestion(parametersCsvLegacy));
      }
      
      // A stored change-set task with no type gets UPDATE, so it behaves as before the type choice
      // existed.
      if (!context.containsKey(CHANGE_SET_TYPE) || null == context.get(CHANGE_SET_TYPE))
         context.put(CHANGE_SET_TYPE, CHANGE_SET_TYPE_OPTION_LEGACY_DEFAULT);
      
      if (!context.containsKey(IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE) || null == context.get(IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE))
         context.put(IGNORE_NO_OP_CREATE_CHANGE_SET_FAILURE, false);
      
      /* replaces ENABLE_IAM */
      if (!context.containsKey(CAPABILITIES) || null == context.get(CAPABILITIES))
      {
         // Boolean.valueOf is true only for "true" in any letter case, and a missing key falls
         // back to OPTION_FALSE; a true value selects the IAM capability set from
         // CloudFormation.getIamCapabilites, otherwise an empty array is used.
         final boolean wasEnableIAM = Boolean.valueOf(
               (String)taskDefinition.getConfiguration().getOrDefault(ENABLE_IAM, OPTION_FALSE));
         if (wasEnableIAM)
         {
            final String[] iamCapabilities = CloudFormation.getIamCapabilites();
            context.put(CAPABILITIES, iamCapabilities);
         }
         else
         {
            context.put(CAPABILITIES, new String[] {});
         }
      }
      
      if (null != context.get(CAPABILITIES))
      {
         // Reads the raw JSON from the stored configuration; when it is not blank, the parsed
         // array replaces whatever was put under CAPABILITIES above, including the
         // ENABLE_IAM-derived set.
         final String capabilitiesJson = (String)taskDefinition.getConfiguration().get(CAPABILITIES);
         if (StringUtils.isNotBlank(capabilitiesJson))
         {
            try
            {
               final String[] capabilities = CloudFormation.parseCapabilitiesJson(capabilitiesJson);
               
               context.put(CAPABILITIES, capabilities);
            }
            catch (final Exception e)
            {
               // On a parse failure the form shows an error message quoting the stored entry and
               // the exception text, and CAPABILITIES is reset to an empty array so the form still
               // renders with nothing selected.
               final AUIMessage auiMessage = new AUIMessage(AUIMessage.Type.ERROR,
                     "Failed to extract capabilities from configuration");
               
               final String message = String.format("Entry was: %s<br>Error was: %s",
                     capabilitiesJson,
                     e.getMessage());
               
               auiMessage.addMessageParagraphHtml(message);
               
               addMessage(context, auiMessage);
               
               context.put(CAPABILITIES, new String[] {});
            }
         }
      }
      
   }
   
   /**
    * Runs for both the create and the edit form, adding the URL field descriptions and the option
    * lists for change set type and capabilities.
    */
   @Override
   public void populateContextForEditAndCreate(final Map<String, Object> context)
   {
      super.populateContextForEditAndCreate(context);
      
      context.put("urlLabelDescriptionCreate", getI18nBean()
            .getText("net.brataro.atlassian.bamboo.taws.templateURLCreate.descriptionText"));
      
      context.put("urlLabelDescriptionValidate", getI18nBean()
            .getText("net.brataro.atlassian.bamboo.taws.templateURLValidate.descriptionText"));
      
      context.put(CHANGE_SET_TYPE_OPTIONS, CloudFormation.getChangeSetTypeOptionMap());
      
      context.put(CAPABILITIES_OPTIONS, getCapabilitiesOptionsMap());
   }
   
   /**
    * Builds the HTML hint shown beside a legacy CSV parameter value. Any exception from the
    * conversion is swallowed and leaves parameterJson null, which selects the manual-conversion
    * hint. On success the output is a script block followed by the automatic-conversion hint; the
    * script defines tawsInsertParameterJson, which this method only defines and never calls.
    */
   private String createTemplateParametersConversionSuggestion(final String parametersCsvLegacy)
   {
      final StringBuilder suggestionBuilder = new StringBuilder();
      
      String parameterJson = null;
      try
      {
         parameterJson = CloudFormation.convertParametersCsvToJson(parametersCsvLegacy);
      }
      catch (final Exception e)
      {
      }
      
      if (null != parameterJson)
      {
         /* insert JSON parameters via JavaScript */
         final String javaScriptInsertionSnippet = "<script>" +
               "var tawsParameterJson = '" + StringEscapeUtils.escapeEcmaScript(parameterJson) + "';" +
               "function tawsInsertParameterJson() {" +
               "AJS.$('#" + TEMPLATE_PARAMETERS_JSON + "').val(tawsParameterJson);" +
               "AJS.$('#" + TEMPLATE_PARAMETERS_CSV_LEGACY + "').val('');" +
               "}" +
               "</script>";
         
         suggestionBuilder.append(javaScriptInsertionSnippet);
         
         final AUIMessage auiMessage = new AUIMessage(AUIMessage.Type.HINT,
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacyHint.title"));
         
         auiMessage.addMessageParagraphHtml(
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacyHint.messageAutomaticConversion"));
         
         suggestionBuilder.append(auiMessage.asHtml());
      }
      else
      {
         final AUIMessage auiMessage = new AUIMessage(AUIMessage.Type.HINT,
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacyHint.title"));
         
         auiMessage.addMessageParagraph(
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacyHint.messageManualConversion"));
         
         suggestionBuilder.append(auiMessage.asHtml());
      }
      
      return suggestionBuilder.toString();
   }
   
   /**
    * Runs the superclass checks, then picks the field checks by the chosen action. An action id
    * not listed below gets only the superclass checks, and every field check adds its errors
    * rather than stopping at the first one.
    */
   @Override
   public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection)
   {
      super.validate(params, errorCollection);
      
      String resourceAction = params.getString("resourceAction");
      /* selection is "None" --> use hidden field instead */
      if (null == resourceAction /* "None" is selected? */)
      {
         // If the hidden field is also absent, resourceAction stays null, no branch matches and
         // only the superclass checks apply.
         resourceAction =
               params.getString("resourceActionHidden");
      }
      
      // Create checks the plain stack name (an ARN is not accepted here) and is the only action
      // that checks the creation timeout and the on-failure option.
      if (CREATE_ACTION.equals(resourceAction))
      {
         validateStackName(params, errorCollection);
         validateTemplateSource(params, errorCollection);
         validateTemplateParameters(params, errorCollection);
         validateCreationTimeout(params, errorCollection);
         validateStackPolicySource(params, errorCollection);
         validateStackTags(params, errorCollection);
         validateOnFailureOption(params, errorCollection);
         validateNotificationArns(params, errorCollection);
         validateCapabilities(params, errorCollection);
         validateRoleArn(params, errorCollection);
      }
      else if (UPDATE_ACTION.equals(resourceAction))
      {
         // Update accepts a name or an ARN, checks the update-time template source, and is the
         // only action that also checks the during-update stack policy and the createIfNotExists
         // conflict with an ARN.
         validateStackNameOrId(params, errorCollection);
         validateCreateIfNotExistsUsedWithStackId(params, errorCollection);
         validateTemplateSourceOnUpdate(params, errorCollection);
         validateTemplateParameters(params, errorCollection);
         validateStackPolicySource(params, errorCollection);
         validateStackPolicyDuringUpdateSource(params, errorCollection);
         validateStackTags(params, errorCollection);
         validateNotificationArns(params, errorCollection);
         validateCapabilities(params, errorCollection);
         validateRoleArn(params, errorCollection);
      }
      else if (DELETE_ACTION.equals(resourceAction))
      {
         // Delete needs only the stack, and Validate only the regular template source.
         validateStackNameOrId(params, errorCollection);
      }
      else if (VALIDATE_ACTION.equals(resourceAction))
      {
         validateTemplateSource(params, errorCollection);
      }
      else if (CREATE_CHANGE_SET_ACTION.equals(resourceAction))
      {
         // Creating a change set checks the name, description and type plus the same stack,
         // template and parameter checks as Update, without the stack policy checks.
         validateChangeSetName(params, errorCollection);
         validateChangeSetDescription(params, errorCollection);
         validateChangeSetType(params, errorCollection);
         validateStackNameOrId(params, errorCollection);
         validateTemplateSourceOnUpdate(params, errorCollection);
         validateTemplateParameters(params, errorCollection);
         validateStackTags(params, errorCollection);
         validateNotificationArns(params, errorCollection);
         validateCapabilities(params, errorCollection);
         validateRoleArn(params, errorCollection);
      }
      else if (EXECUTE_CHANGE_SET_ACTION.equals(resourceAction))
      {
         // Executing and deleting a change set share the same two checks: the change set reference
         // and the optional stack it belongs to.
         validateChangeSetNameOrArn(params, errorCollection);
         validateStackNameOrIdWithChangeSetName(params, errorCollection);
      }
      else if (DELETE_CHANGE_SET_ACTION.equals(resourceAction))
      {
         validateChangeSetNameOrArn(params, errorCollection);
         validateStackNameOrIdWithChangeSetName(params, errorCollection);
      }
   }
   
   /**
    * There is no separate blank check; whether an empty name passes is decided entirely by
    * matchesPatternIgnoringVariables against the resource id pattern.
    */
   private void validateStackName(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String stackNameValue = params.getString(STACK_NAME);
      if (!matchesPatternIgnoringVariables(stackNameValue, getResourceIdPattern()))
      {
         errorCollection.addError(STACK_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackName.errorInvalidName"));
      }
   }
   
   /**
    * A blank value gets the required error; a value with Bamboo variables is accepted as is; a
    * value starting with "arn:" skips the pattern. For example "arn:aws:cloudformation:..."
    * passes, "my-stack" passes, and "my_stack" fails on the underscore.
    */
   private void validateStackNameOrId(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String stackNameOrId = params.getString(STACK_NAME_OR_ID);
      if (StringUtils.isBlank(stackNameOrId))
      {
         errorCollection.addError(STACK_NAME_OR_ID, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackNameOrId.errorRequiredNameOrId"));
      }
      else if (!containsBambooVariables(stackNameOrId))
      {
         if (!stackNameOrId.startsWith("arn:") && !matchesPatternIgnoringVariables(stackNameOrId, getResourceIdPattern()))
         {
            errorCollection.addError(STACK_NAME_OR_ID,
                  getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackNameOrId.errorInvalidNameOrId"));
         }
      }
   }
   
   /**
    * The same message is added under both createIfNotExists and the stack field, so the form marks
    * both; creating a stack needs a name, and a value starting with "arn:" is treated as an id.
    */
   private void validateCreateIfNotExistsUsedWithStackId(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final boolean createIfNotExists = params.getBoolean("createIfNotExists");
      final String stackNameOrId = params.getString(STACK_NAME_OR_ID);
      if (createIfNotExists && stackNameOrId.startsWith("arn:"))
      {
         errorCollection.addError("createIfNotExists", getI18nBean().getText(
               "net.brataro.atlassian.bamboo.taws.stackNameOrId.errorCreateIfNotExistsUsedWithStackId"));
         errorCollection.addError(STACK_NAME_OR_ID, getI18nBean().getText(
               "net.brataro.atlassian.bamboo.taws.stackNameOrId.errorCreateIfNotExistsUsedWithStackId"));
      }
   }
   
   /**
    * Any source other than URL, including null, is treated as body, so a task with no source
    * selected gets the body-required error.
    */
   private void validateTemplateSource(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String templateSource = params.getString(TEMPLATE_SOURCE);
      if (URL_OR_BODY_OPTION_URL.equals(templateSource))
      {
         validateTemplateUrl(params, errorCollection, TEMPLATE_URL);
      }
      else
      {
         validateTemplateBody(params, errorCollection, TEMPLATE_BODY);
      }
   }
   
   /**
    * Only URL and BODY are checked; USE_EXISTING or any other value skips the template fields
    * entirely, so they may be empty.
    */
   private void validateTemplateSourceOnUpdate(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String templateSource = params.getString(TEMPLATE_SOURCE_ON_UPDATE);
      
      if (URL_OR_BODY_OPTION_URL.equals(templateSource))
      {
         validateTemplateUrl(params, errorCollection, TEMPLATE_URL_ON_UPDATE);
      }
      else if (URL_OR_BODY_OPTION_BODY.equals(templateSource))
      {
         validateTemplateBody(params, errorCollection, TEMPLATE_BODY_ON_UPDATE);
      }
   }
   
   /**
    * isEmpty rather than isBlank is used, so a whitespace-only URL is not reported as missing but
    * is handed to AWS.isValidUrl.
    */
   private void validateTemplateUrl(ActionParametersMap params, ErrorCollection errorCollection, final String fieldname)
   {
      final String templateURLValue = params.getString(fieldname);
      
      if (StringUtils.isEmpty(templateURLValue))
      {
         errorCollection.addError(fieldname, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateURL.errorRequired"));
      }
      else if (!containsBambooVariables(templateURLValue))
      {
         if (!AWS.isValidUrl(templateURLValue))
         {
            errorCollection.addError(fieldname, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateURL.errorInvalid"));
         }
      }
   }
   
   /**
    * Checks run in order and stop early: empty gives the required error, Bamboo variables end the
    * check, and a true result from validateConfigSourceGeneric ends it too. Otherwise the body
    * passes if it parses as either JSON or YAML.
    */
   private void validateTemplateBody(final ActionParametersMap params, final ErrorCollection errorCollection, final String fieldname)
   {
      final String templateBodyValue = params.getString(fieldname);
      
      if (StringUtils.isEmpty(templateBodyValue))
      {
         errorCollection.addError(fieldname, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateBody.errorRequired"));
         return;
      }
      
      if (containsBambooVariables(templateBodyValue))
         return;
      
      final boolean isConfigSourceUrl = validateConfigSourceGeneric(templateBodyValue, fieldname, errorCollection);
      if (isConfigSourceUrl)
         return;
      
      final ValidationResultWrapper validationResultWrapperJson = AWS.isValidJson(templateBodyValue);
      
      final ValidationResultWrapper validationResultWrapperYaml = AWS.isValidYaml(templateBodyValue);
      
      /* error only if both checks fail */
      if (!validationResultWrapperJson.isValid() && !validationResultWrapperYaml.isValid())
      {
         // Only the message is chosen by the first character, without trimming: "{ bad" gets the
         // JSON parser's message, while " {" with a leading space or "a: [" gets the YAML message.
         final boolean looksLikeJson = StringUtils.startsWith(templateBodyValue, "{");
         
         String errorMessage;
         if (looksLikeJson)
         {
            errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateBody.errorInvalidJson",
                  "Invalid JSON: {0}",
                  validationResultWrapperJson.getMessage());
         }
         else
         {
            errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateBody.errorInvalidYaml",
                  "Invalid YAML: {0}",
                  validationResultWrapperYaml.getMessage());
         }
         
         errorCollection.addError(fieldname, errorMessage);
      }
   }
   
   
   /**
    * An empty policy is valid under either source. A value in the body branch must be JSON; YAML
    * is not tried here, unlike the template body. Any source other than URL, including null,
    * selects the body branch.
    */
   private void validateStackPolicySource(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String source = params.getString(STACK_POLICY_SOURCE);
      if (URL_OR_BODY_OPTION_URL.equals(source))
      {
         final String urlValue = params.getString(STACK_POLICY_URL);
         
         if (!StringUtils.isEmpty(urlValue))
         {
            if (!containsBambooVariables(urlValue))
            {
               if (!AWS.isValidUrl(urlValue))
               {
                  errorCollection.addError(STACK_POLICY_URL, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackPolicyURL.error"));
               }
            }
         }
      }
      else
      {
         final String bodyValue = params.getString(STACK_POLICY_BODY);
         
         /* empty value is valid */
         if (!StringUtils.isEmpty(bodyValue))
         {
            /* ignore Bamboo variable substitutions */
            if (!containsBambooVariables(bodyValue))
            {
               final boolean isConfigSourceUrl = validateConfigSourceGeneric(bodyValue, STACK_POLICY_BODY, errorCollection);
               if (isConfigSourceUrl)
                  return;
               
               final ValidationResultWrapper validationResultWrapper = AWS.isValidJson(bodyValue);
               if (!validationResultWrapper.isValid())
               {
                  final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackPolicyBody.errorInvalidJson",
                        "Invalid JSON: {0}",
                        validationResultWrapper.getMessage());
                  
                  errorCollection.addError(STACK_POLICY_BODY, errorMessage);
               }
            }
         }
      }
   }
   
   /**
    * Exactly one of the two formats may hold text: neither is fine, both is a conflict reported on
    * both fields, and a single filled field is checked in its own format.
    */
   private void validateTemplateParameters(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String parametersCsv = params.getString(TEMPLATE_PARAMETERS_CSV_LEGACY);
      final String parametersJson = params.getString(TEMPLATE_PARAMETERS_JSON);
      
      if (StringUtils.isBlank(parametersCsv) && StringUtils.isBlank(parametersJson))
      {
         return;
      }
      
      if (StringUtils.isNotBlank(parametersCsv) && StringUtils.isNotBlank(parametersJson))
      {
         final String errorMessage =
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacy.errorFormatConflict");
         
         errorCollection.addError(TEMPLATE_PARAMETERS_CSV_LEGACY, errorMessage);
         errorCollection.addError(TEMPLATE_PARAMETERS_JSON, errorMessage);
         return;
      }
      
      if (StringUtils.isNotBlank(parametersCsv) && StringUtils.isBlank(parametersJson))
      {
         // Only the JSON format is offered to validateConfigSourceGeneric; a CSV value goes
         // straight to CSV validation once it has no Bamboo variables.
         if (containsBambooVariables(parametersCsv))
            return;
         
         final ValidationResultWrapper validationResultWrapper = CloudFormation.isValidParametersCsv(parametersCsv);
         
         if (!validationResultWrapper.isValid())
         {
            final String errorMessage = getI18nBean().getText(
                  "net.brataro.atlassian.bamboo.taws.templateParametersCsvLegacy.errorInvalidCsv",
                  "Invalid CSV: {0}",
                  validationResultWrapper.getMessage());
            
            errorCollection.addError(TEMPLATE_PARAMETERS_CSV_LEGACY, errorMessage);
            return;
         }
      }
      else if (StringUtils.isNotBlank(parametersJson) && StringUtils.isBlank(parametersCsv))
      {
         /* ignore Bamboo variable substitutions */
         if (containsBambooVariables(parametersJson))
            return;
         
         final boolean isConfigSourceUrl = validateConfigSourceGeneric(parametersJson, TEMPLATE_PARAMETERS_JSON, errorCollection);
         if (isConfigSourceUrl)
            return;
         
         final ValidationResultWrapper validationResultWrapper = CloudFormation.isValidParametersJson(parametersJson);
         
         if (!validationResultWrapper.isValid())
         {
            final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.templateParametersJson.errorInvalidJson",
                  "Invalid JSON: {0}",
                  validationResultWrapper.getMessage());
            
            errorCollection.addError(TEMPLATE_PARAMETERS_JSON, errorMessage);
            return;
         }
      }
   }
   
   private void validateStackTags(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      // Tag checking is done by the superclass's validateResourceTags, given the tags field and
      // the i18n key used for its error.
      validateResourceTags(params,
            errorCollection,
            STACK_TAGS,
            "net.brataro.atlassian.bamboo.taws.stackTags.errorInvalidJson");
   }
   
   /**
    * Mirrors validateStackPolicySource for the during-update policy fields: an empty value is
    * valid, the URL branch checks the URL form, and the body branch requires JSON.
    */
   private void validateStackPolicyDuringUpdateSource(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String source = params.getString(STACK_POLICY_DURING_UPDATE_SOURCE);
      if (URL_OR_BODY_OPTION_URL.equals(source))
      {
         final String urlValue = params.getString(STACK_POLICY_DURING_UPDATE_URL);
         
         if (!StringUtils.isEmpty(urlValue))
         {
            if (!containsBambooVariables(urlValue))
            {
               if (!AWS.isValidUrl(urlValue))
               {
                  errorCollection.addError(STACK_POLICY_DURING_UPDATE_URL,
                        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackPolicyDuringUpdateURL.error"));
               }
            }
         }
      }
      else
      {
         final String bodyValue = params.getString(STACK_POLICY_DURING_UPDATE_BODY);
         
         /* empty value is valid */
         if (!StringUtils.isEmpty(bodyValue))
         {
            /* ignore Bamboo variable substitutions */
            if (!containsBambooVariables(bodyValue))
            {
               final boolean isConfigSourceUrl = validateConfigSourceGeneric(bodyValue, STACK_POLICY_DURING_UPDATE_BODY, errorCollection);
               if (isConfigSourceUrl)
                  return;
               
               final ValidationResultWrapper validationResultWrapper = AWS.isValidJson(bodyValue);
               if (!validationResultWrapper.isValid())
               {
                  final String errorMessage =
                        getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackPolicyDuringUpdateBody.errorInvalidJson",
                              "Invalid JSON: {0}",
                              validationResultWrapper.getMessage());
                  
                  errorCollection.addError(STACK_POLICY_DURING_UPDATE_BODY, errorMessage);
               }
            }
         }
      }
   }
   
   /**
    * A blank timeout or one with Bamboo variables is accepted; any exception thrown by
    * tryParsePositiveInteger, whatever its type, becomes the one creation-timeout error.
    */
   private void validateCreationTimeout(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String creationTimeout = params.getString(CREATION_TIMEOUT);
      if (StringUtils.isBlank(creationTimeout))
         return;
      
      /* ignore Bamboo variable substitution */
      if (containsBambooVariables(creationTimeout))
         return;
      
      try
      {
         tryParsePositiveInteger(creationTimeout);
      }
      catch (final Exception e)
      {
         errorCollection.addError(CREATION_TIMEOUT, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.creationTimeout.error"));
      }
   }
   
   /**
    * In the AWS SDK, fromValue maps an unrecognised string to UNKNOWN_TO_SDK_VERSION instead of
    * throwing, so that case is routed into the same catch; "ROLLBACK" passes, and any string
    * outside the enum's values gets the invalid-option error.
    */
   private void validateOnFailureOption(ActionParametersMap params, ErrorCollection errorCollection)
   {
      final String onFailureOptionName = params.getString(ON_FAILURE_OPTION);
      
      if (StringUtils.isBlank(onFailureOptionName))
      {
         errorCollection.addError(ON_FAILURE_OPTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onFailureOption.errorMissing"));
      }
      else
      {
         try
         {
            final OnFailure onFailureOption = OnFailure.fromValue(onFailureOptionName);
            if (onFailureOption.equals(OnFailure.UNKNOWN_TO_SDK_VERSION))
               throw new IllegalArgumentException();
         }
         catch (final IllegalArgumentException iae)
         {
            errorCollection.addError(ON_FAILURE_OPTION, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onFailureOption.errorInvalid"));
         }
      }
   }
   
   /**
    * A blank or variable-bearing value is accepted. A single SNS ARN is checked as an ARN;
    * anything else is treated as a list, which first goes through validateConfigSourceGeneric and
    * then must be a valid notification ARN JSON document.
    */
   private void validateNotificationArns(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String notificationArn =
            params.getString(SNS_TOPIC);
      
      if (StringUtils.isBlank(notificationArn))
         return;
      
      /* ignore Bamboo variable substitution */
      if (containsBambooVariables(notificationArn))
         return;
      
      if (CloudFormation.isSingleSnsArn(notificationArn))
      {
         /* single SNS topic is valid */
         if (!CloudFormation.isValidNotificationArn(notificationArn))
         {
            errorCollection.addError(SNS_TOPIC, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.snsTopic.error"));
         }
      }
      else
      {
         final boolean isConfigSourceUrl = validateConfigSourceGeneric(notificationArn, SNS_TOPIC, errorCollection);
         if (isConfigSourceUrl)
            return;
         
         final ValidationResultWrapper validationResultWrapper = CloudFormation.isValidNotificationArnJson(notificationArn);
         
         if (!validationResultWrapper.isValid())
         {
            final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.snsTopic.errorInvalidJson",
                  "Invalid JSON: {0}",
                  validationResultWrapper.getMessage());
            
            errorCollection.addError(SNS_TOPIC, errorMessage);
         }
      }
   }
   
   /**
    * A missing array (older configuration) or an empty one passes. Two independent errors can both
    * be added: one when any entry is not a key of the capabilities options map, and one when an
    * IAM capability is chosen with credentials that usesEnableIamCompatibleCredentials rejects.
    */
   private void validateCapabilities(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String capabilities[] = params.getStringArray(CAPABILITIES);
      if ((null == capabilities) /* legacy configuration */ ||
            (0 == capabilities.length))
         return;
      
      final List<String> capablilitiesList = Arrays.asList(capabilities);
      
      /* check if all capabilities are supported */
      final Set<String> validOptions = getCapabilitiesOptionsMap().keySet();
      final boolean hasInvalidOptions = !validOptions.containsAll(capablilitiesList);
      
      if (hasInvalidOptions)
      {
         final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.capabilities.error");
         errorCollection.addError(CAPABILITIES, errorMessage);
      }
      
      /* CAPABILITY_IAM and CAPABILITY_NAMED_IAM need appropriate credentials */
      final boolean hasIAMCapabilities = capablilitiesList.contains(Capability.CAPABILITY_IAM.toString()) ||
            capablilitiesList.contains(Capability.CAPABILITY_NAMED_IAM.toString());
      if (hasIAMCapabilities && !usesEnableIamCompatibleCredentials(params))
      {
         final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.capabilities.errorIAM");
         errorCollection.addError(CAPABILITIES, errorMessage);
         // The IAM error is also added under awsCredentialsSource, so the form marks the
         // credentials selector as well as the capabilities.
         errorCollection.addError("awsCredentialsSource", errorMessage);
      }
   }
   
   /**
    * Apart from Bamboo variables, CloudFormation.isValidChangeSetName alone decides, including for
    * a blank or missing name, since no blank check comes first.
    */
   private void validateChangeSetName(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String changeSetName = params.getString(CHANGE_SET_NAME);
      
      if (containsBambooVariables(changeSetName))
         return;
      
      if (!CloudFormation.isValidChangeSetName(changeSetName))
         errorCollection.addError(CHANGE_SET_NAME, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.changeSetName.error"));
   }
   
   /**
    * Same rule for the change set reference used by Execute and Delete: variables skip the check,
    * and everything else, blank included, goes to isValidChangeSetNameOrArn.
    */
   private void validateChangeSetNameOrArn(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String changeSetNameOrArn = params.getString(CHANGE_SET_NAME_OR_ARN);
      
      if (containsBambooVariables(changeSetNameOrArn))
         return;
      
      if (!CloudFormation.isValidChangeSetNameOrArn(changeSetNameOrArn))
         errorCollection.addError(CHANGE_SET_NAME_OR_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.changeSetNameOrArn.error"));
   }
   
   /**
    * The role ARN and the change set description below are optional: blank values and values with
    * Bamboo variables are accepted before the format check.
    */
   private void validateRoleArn(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String roleArn = params.getString(ROLE_ARN);
      
      if (StringUtils.isBlank(roleArn))
         return;
      
      if (containsBambooVariables(roleArn))
         return;
      
      if (!CloudFormation.isValidRoleArn(roleArn))
         errorCollection.addError(ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.roleArn.error"));
   }
   
   private void validateChangeSetDescription(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String changeSetDescription = params.getString(CHANGE_SET_DESCRIPTION);
      
      if (StringUtils.isBlank(changeSetDescription))
         return;
      
      if (containsBambooVariables(changeSetDescription))
         return;
      
      if (!CloudFormation.isValidChangeSetDescription(changeSetDescription))
         errorCollection.addError(CHANGE_SET_DESCRIPTION,
               getI18nBean().getText("net.brataro.atlassian.bamboo.taws.changeSetDescription.error"));
   }
   
   /**
    * Unlike the other checks here, Bamboo variables are not skipped, so a variable in the type
    * field is judged by isValidChangeSetType like any other text.
    */
   private void validateChangeSetType(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String changeSetType = params.getString(CHANGE_SET_TYPE);
      
      if (!CloudFormation.isValidChangeSetType(changeSetType))
         errorCollection.addError(CHANGE_SET_TYPE, getI18nBean().getText("net.brataro.atlassian.bamboo.taws.changeSetType.error"));
   }
   
   /**
    * The stack is required only when the change set is given by a plain name: "my-change-set"
    * requires it, while a value starting with "arn:", a value with Bamboo variables, or a missing
    * value does not. A filled stack field follows the same name-or-ARN rule as
    * validateStackNameOrId.
    */
   private void validateStackNameOrIdWithChangeSetName(final ActionParametersMap params, final ErrorCollection errorCollection)
   {
      final String stackNameOrId = params.getString(STACK_NAME_OR_ID_WITH_CHANGE_SET_NAME);
      
      if (StringUtils.isBlank(stackNameOrId))
      {
         /* optional only when the change set is given by its ARN */
         final String changeSetNameOrArn = params.getString(CHANGE_SET_NAME_OR_ARN);
         
         final boolean required = (null != changeSetNameOrArn)
               && !containsBambooVariables(changeSetNameOrArn)
               && !changeSetNameOrArn.startsWith("arn:");
         
         if (required)
            errorCollection.addError(STACK_NAME_OR_ID_WITH_CHANGE_SET_NAME,
                  getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackNameOrIdWithChangeSetName.errorRequired"));
      }
      else
      {
         if (containsBambooVariables(stackNameOrId))
            return;
         
         if (!stackNameOrId.startsWith("arn:"))
         {
            if (!matchesPatternIgnoringVariables(stackNameOrId, getResourceIdPattern()))
               errorCollection.addError(STACK_NAME_OR_ID_WITH_CHANGE_SET_NAME,
                     getI18nBean().getText("net.brataro.atlassian.bamboo.taws.stackNameOrIdWithChangeSetName.errorInvalid"));
         }
      }
   }
   
   /**
    * addAll changes the set returned by the superclass in place, so that set must be modifiable;
    * an immutable set would throw UnsupportedOperationException here.
    */
   @Override
   protected Set<String> getFieldCollection()
   {
      final Set<String> fieldCollection = super.getFieldCollection();
      fieldCollection.addAll(FIELD_COLLECTION);
      return fieldCollection;
   }
   
   @Override
   protected Map<String, String> getActionMap()
   {
      return ACTION_MAP;
   }
   
   @Override
   protected Map<String, String> getRegionMap()
   {
      // The region choices are limited to those AWS.getRegionMap lists for the cloudformation
      // service.
      return AWS.getRegionMap("cloudformation");
   }
   
   @Override
   protected String getDefaultAction()
   {
      return DEFAULT_ACTION;
   }
   
   @Override
   protected String getResourceIdPattern()
   {
      // The pattern is built on every call from RESOURCE_ID_PATTERN, which is also used by the
      // stack name checks above.
      return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
   }
   
   /**
    * Keys are the SDK's OnFailure strings, the same values validateOnFailureOption accepts; labels
    * are looked up through the i18n bean on each call.
    */
   private Map<String, String> getOnFailureOptionsMap()
   {
      return Map.of(OnFailure.DELETE.toString(),
            getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onFailureOption.deleteOptionLabel"),
            OnFailure.DO_NOTHING.toString(),
            getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onFailureOption.doNothingOptionLabel"),
            OnFailure.ROLLBACK.toString(),
            getI18nBean().getText("net.brataro.atlassian.bamboo.taws.onFailureOption.rollbackOptionLabel"));
   }
   
   private Map<String, String> getCapabilitiesOptionsMap()
   {
      // Its keys form the set of allowed values that validateCapabilities checks every selected
      // capability against.
      return CloudFormation.createCapabilitiesOptionsMap();
   }
   
   /**
    * Starts from the superclass's configuration, then adjusts it by the resourceAction stored
    * there. For Update and Create Change Set, the update-time template source, URL and body
    * overwrite the regular template keys, so a stored task holds one template pair whichever form
    * filled it.
    */
   @Override
   @NotNull
   public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
         @Nullable final TaskDefinition previousTaskDefinition)
   {
      final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
      
      final String action = config.get("resourceAction");
      
      /*
       * pick values which depend on chosen action
       */
      if (UPDATE_ACTION.equals(action) || CREATE_CHANGE_SET_ACTION.equals(action))
      {
         final String templateSource = params.getString(TEMPLATE_SOURCE_ON_UPDATE);
         config.put(TEMPLATE_SOURCE, templateSource);
         
         /* synchronize with regular source fields */
         final String templateUrlOnUpdate = params.getString(TEMPLATE_URL_ON_UPDATE);
         config.put(TEMPLATE_URL, templateUrlOnUpdate);
         
         final String templateBody = params.getString(TEMPLATE_BODY_ON_UPDATE);
         config.put(TEMPLATE_BODY, templateBody);
      }
      
      
      /*
       * convert Capabilities field from list to JSON representation
       */
      String capabilitiesJson = "[]";
      
      if (CREATE_ACTION.equals(action) || UPDATE_ACTION.equals(action) || CREATE_CHANGE_SET_ACTION.equals(action))
      {
         final String[] capabilites = params.getStringArray(CAPABILITIES);
         if ((null != capabilites) && (0 < capabilites.length))
         {
            capabilitiesJson = CloudFormation.createCapabilitiesJson(capabilites);
         }
      }
      
      config.put(CAPABILITIES, capabilitiesJson);
      
      return config;
   }
   
   /**
    * Decides whether the chosen credentials may carry IAM capabilities. A missing source counts as
    * INLINE. INLINE and IAM_ROLE_AGENTS are accepted; IFAWS_CONNECTOR needs a connector, where a
    * missing id ("-1") is rejected, the variable placeholder id is accepted without lookup, and
    * any other id is accepted only if the connector exists and its type matches ASSUME_ROLE
    * ignoring case. Every other source is rejected.
    */
   private boolean usesEnableIamCompatibleCredentials(final ActionParametersMap params)
   {
      final String awsCredentialsSource = params.getString("awsCredentialsSource", "INLINE");
      
      /*
       * only the inline credentials (explicit IAM User access key ID and secret access key) and
       * the IAM role for AWS Bamboo agents are allowed
       */
      if (awsCredentialsSource.equals("INLINE")
            || awsCredentialsSource.equals("IAM_ROLE_AGENTS"))
      {
         return true;
      }
      
      if (awsCredentialsSource.equals("IFAWS_CONNECTOR"))
      {
         final String awsConnectorId = params.getString("awsConnectorId", "-1");
         
         if (awsConnectorId.equals("-1"))
         {
            return false;
         }
         
         if (awsConnectorId.equals("AWS_CONNECTOR_VARIABLE_KEY"))
         {
            /* assumes users know what they are doing */
            return true;
         }
         
         // Only reached for a concrete connector id; a connector the service cannot find (null)
         // falls through to the final false.
         final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
         
         final AWSConnectorDTO2 selectedConnector = awsConnectorService2.getConnector(awsConnectorId);
         if (null != selectedConnector)
         {
            /* only assume-role connectors create CloudFormation-compatible credentials */
            if (selectedConnector.getType().equalsIgnoreCase(AWSConnectorType.ASSUME_ROLE.name()))
               return true;
         }
      }
      
      return false;
   }
   
}
