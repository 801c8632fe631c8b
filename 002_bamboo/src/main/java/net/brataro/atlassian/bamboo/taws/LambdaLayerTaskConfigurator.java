/*
 * Validates and configures a Bamboo task that works on AWS Lambda layer versions, on top of the
 * AWSTaskConfigurator base class. For a new task it adds two form defaults. It also gives the base
 * class its field keys, action labels, Lambda regions, default action and resource-id pattern.
 * validate runs the base checks, then chooses private validators from the selected resource
 * action. Every validator reads one parameter, skips the check when containsBambooVariables is
 * true, and adds a localized error under that field's key. validate calls every validator for the
 * action whatever the earlier results, so one submit can report several bad fields.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.S3;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LambdaLayerTaskConfigurator extends AWSTaskConfigurator {

    /**
     * Each key constant below serves as the request parameter name, the error-collection key and,
     * for some, a context key, so renaming one changes all three at once.
     */
    public static final String LAYER_NAME_OR_ARN = "layerNameOrArn";

    public static final String COMPATIBLE_ARCHITECTURESS_JSON = "compatibleArchitecturesJson";

    public static final String COMPATIBLE_RUNTIMES_JSON = "compatibleRuntimesJson";

    /**
     * CONTENT_SOURCE holds which of the two source values below the user picked;
     * populateContextForCreate seeds it with CONTENT_SOURCE_DEFAULT, the S3 object source.
     */
    public static final String CONTENT_SOURCE = "contentSource";
    public static final String CONTENT_SOURCE_S3_OBJECT = "contentSourceS3Object";
    public static final String CONTENT_SOURCE_ZIP_FILE = "contentSourceZipFile";
    public static final String CONTENT_SOURCE_OPTIONS = "contentSourceOptions";
    public static final String CONTENT_SOURCE_DEFAULT = CONTENT_SOURCE_S3_OBJECT;

    public static final String S3_BUCKET = "s3Bucket";
    public static final String S3_KEY = "s3Key";
    public static final String S3_OBJECT_VERSION = "s3ObjectVersion";

    public static final String DESCRIPTION = "description";

    public static final String LICENSE_INFO = "licenseInfo";

    public static final String REVISION_ID = "revisionId";
    public static final String VERSION_NUMBER = "versionNumber";

    public static final String API_ACTION = "apiAction";
    /**
     * Put into the context of a new task as the initial API action, so an add-permission form
     * starts with lambda:GetLayerVersion filled in.
     */
    public static final String API_ACTION_DEFAULT = "lambda:GetLayerVersion";

    public static final String ORGANIZATION_ID = "organizationId";

    public static final String PRINCIPAL = "principal";
    public static final String STATEMENT_ID = "statementId";

    // collection of configuration fields
    private static final Set<String> FIELD_COLLECTION = Set.of(
        "resourceAction",
        "resourceRegion",
        LAYER_NAME_OR_ARN,
        COMPATIBLE_ARCHITECTURESS_JSON,
        COMPATIBLE_RUNTIMES_JSON,
        CONTENT_SOURCE,
        S3_BUCKET,
        S3_KEY,
        S3_OBJECT_VERSION,
        DESCRIPTION,
        LICENSE_INFO,
        REVISION_ID,
        VERSION_NUMBER,
        API_ACTION,
        ORGANIZATION_ID,
        PRINCIPAL,
        STATEMENT_ID
    );

    // supported actions
    public static final String PUBLISH_ACTION = "Publish";
    /**
     * Each action ID is paired with a readable label through ACTION_MAP; the IDs are what validate
     * compares against, the labels are only for display.
     */
    private static final String PUBLISH_ACTION_LABEL = "Publish Layer Version";

    public static final String ADD_PERMISSION_ACTION = "AddPermission";
    private static final String ADD_PERMISSION_ACTION_LABEL = "Add Layer Version Permission";

    public static final String REMOVE_PERMISSION_ACTION = "RemovePermission";
    private static final String REMOVE_PERMISSION_ACTION_LABEL = "Remove Layer Version Permission";

    public static final String DELETE_ACTION = "Delete";
    private static final String DELETE_ACTION_LABEL = "Delete Layer Version";

    /**
     * Map.of builds an immutable map whose iteration order is unspecified and need not match the
     * order written here.
     */
    private static final Map<String, String> ACTION_MAP = Map.of(
        PUBLISH_ACTION, PUBLISH_ACTION_LABEL,
        DELETE_ACTION, DELETE_ACTION_LABEL,
        ADD_PERMISSION_ACTION, ADD_PERMISSION_ACTION_LABEL,
        REMOVE_PERMISSION_ACTION, REMOVE_PERMISSION_ACTION_LABEL
    );

    /**
     * Returned by getDefaultAction, so Publish is the action the base class falls back to.
     */
    public static final String DEFAULT_ACTION = PUBLISH_ACTION;


    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        // The base defaults are set first; put then overwrites any value the base may have stored
        // under these two keys.
        super.populateContextForCreate(context);
        context.put(API_ACTION, API_ACTION_DEFAULT);
        context.put(CONTENT_SOURCE, CONTENT_SOURCE_DEFAULT);
    }


    @Override
    protected void populateContextForEditAndCreate(final Map<String, Object> context) {
        super.populateContextForEditAndCreate(context);
    }


    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
        // Base-class errors stay in the shared collection; the layer checks below only add to it.
        super.validate(params, errorCollection);

        String resourceAction = params.getString("resourceAction");
        if (null == resourceAction) {
            // if the form is not initialized with a resourceAction, fall back to the hidden field
            resourceAction = params.getString("resourceActionHidden");
        }

        // Only the four known action IDs trigger extra checks; a null or unknown action gets just
        // the base validation. Example: Delete checks only the layer name and the version number.
        if (PUBLISH_ACTION.equals(resourceAction)) {
            validateLayerName(params, errorCollection);
            validateCompatibleArchitectures(params, errorCollection);
            validateCompatibleRuntimes(params, errorCollection);
            validateContentSource(params, errorCollection);
            validateDescription(params, errorCollection);
            validateLicenseInfo(params, errorCollection);

        } else if (DELETE_ACTION.equals(resourceAction)) {
            validateLayerName(params, errorCollection);
            validateVersionNumber(params, errorCollection);

        } else if (ADD_PERMISSION_ACTION.equals(resourceAction)) {
            validateLayerName(params, errorCollection);
            validateRevisionId(params, errorCollection);
            validateVersionNumber(params, errorCollection);
            validateApiAction(params, errorCollection);
            validateOrganizationId(params, errorCollection);
            validatePrincipal(params, errorCollection);
            validateStatementId(params, errorCollection);

        } else if (REMOVE_PERMISSION_ACTION.equals(resourceAction)) {
            validateLayerName(params, errorCollection);
            validateRevisionId(params, errorCollection);
            validateVersionNumber(params, errorCollection);
            validateStatementId(params, errorCollection);
        }
    }


    private void validateLayerName(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String layerName = params.getString(LAYER_NAME_OR_ARN);
        // There is no blank check here, unlike the optional fields, so an empty or missing name is
        // left to isValidLayerName to accept or reject.
        if (!containsBambooVariables(layerName) && !AWSLambdaWrapper.isValidLayerName(layerName)) {
            errorCollection.addError(
                LAYER_NAME_OR_ARN,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.layerNameOrArn.errorNameValidation")
            );
        }
    }


    private void validateCompatibleArchitectures(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String compatibleArchitecturesJson = params.getString(COMPATIBLE_ARCHITECTURESS_JSON);
        // A blank value means the field is optional and left unset, so no error is added.
        if (StringUtils.isBlank(compatibleArchitecturesJson) || containsBambooVariables(compatibleArchitecturesJson)) {
            return;
        }

        // check if the configuration source URL is valid
        final boolean isConfigSourceUrl = validateConfigSourceGeneric(compatibleArchitecturesJson, COMPATIBLE_ARCHITECTURESS_JSON, errorCollection);

        // validateConfigSourceGeneric receives the field key and the error collection. When it
        // returns true, the value is treated as a configuration source URL and the JSON parse is
        // skipped; when it returns false, the text is parsed as JSON below.
        if (isConfigSourceUrl) {
            // if the configuration source URL is valid, we don't need to validate the JSON
            return;
        }

        // validate the JSON content
        final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidCompatibleArchitecturesJson(compatibleArchitecturesJson);
        if (!validationResultWrapper.isValid()) {
            // The validator's own message is passed as the argument that fills {0}, so the user
            // sees why the JSON was rejected and not only that it was.
            final String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.lambda.layer.compatibleArchitecturesJson.errorInvalidJson",
                "Invalid JSON: {0}",
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(
                COMPATIBLE_ARCHITECTURESS_JSON,
                errorMessage
            );
        }
    }


    /**
     * Same flow as validateCompatibleArchitectures: optional when blank, URL check first, then
     * JSON validation with the runtimes validator and its own error key.
     */
    private void validateCompatibleRuntimes(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String compatibleRuntimesJson = params.getString(COMPATIBLE_RUNTIMES_JSON);
        if (StringUtils.isBlank(compatibleRuntimesJson) || containsBambooVariables(compatibleRuntimesJson)) {
            return;
        }

        // check if the configuration source URL is valid
        final boolean isConfigSourceUrl = validateConfigSourceGeneric(compatibleRuntimesJson, COMPATIBLE_RUNTIMES_JSON, errorCollection);

        if (isConfigSourceUrl) {
            // if the configuration source URL is valid, we don't need to validate the JSON
            return;
        }

        // validate the JSON content
        final ValidationResultWrapper validationResultWrapper = AWSLambdaWrapper.isValidCompatibleRuntimesJson(compatibleRuntimesJson);
        if (!validationResultWrapper.isValid()) {
            final String errorMessage = getI18nBean().getText(
                "net.brataro.atlassian.bamboo.taws.lambda.layer.compatibleRuntimesJson.errorInvalidJson",
                "Invalid JSON: {0}",
                validationResultWrapper.getMessage()
            );
            errorCollection.addError(
                COMPATIBLE_RUNTIMES_JSON,
                errorMessage
            );
        }
    }


    private void validateContentSource(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String contentource = CONTENT_SOURCE_S3_OBJECT;
        if (CONTENT_SOURCE_S3_OBJECT.equals(contentource)) {
            validateContentSourceS3(params, errorCollection);
        } else {
            validateContentSourceZipFile(params, errorCollection);
        }
    }


    private void validateContentSourceS3(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String s3Bucket = params.getString(S3_BUCKET);
        // Bucket and key are required: a blank value is always an error, because isBlank is tested
        // before the variable check. A blank bucket fails at once, and a non-blank one is checked
        // only if it has no Bamboo variables.
        if (StringUtils.isBlank(s3Bucket) || (!containsBambooVariables(s3Bucket) && !S3.isValidBucketName(s3Bucket))) {
            errorCollection.addError(
                S3_BUCKET,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.s3Bucket.error")
            );
        }

        final String s3Key = params.getString(S3_KEY);
        if (StringUtils.isBlank(s3Key) || (!containsBambooVariables(s3Key) && !S3.isValidObjectKey(s3Key))) {
            errorCollection.addError(
                S3_KEY,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.s3Key.error")
            );
        }

        final String s3ObjectVersion = params.getString(S3_OBJECT_VERSION);
        // The object version is optional, so only a non-blank value without Bamboo variables is
        // checked.
        if (StringUtils.isNotBlank(s3ObjectVersion) && !containsBambooVariables(s3ObjectVersion) && !S3.isValidObjectVersion(s3ObjectVersion)) {
            errorCollection.addError(
                S3_OBJECT_VERSION,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.s3ObjectVersion.error")
            );
        }
    }


    private void validateContentSourceZipFile(final ActionParametersMap params, final ErrorCollection errorCollection) {
        throw new NotImplementedException("validateContentSourceZipFile() is not yet implemented");
    }


    private void validateDescription(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String description = params.getString(DESCRIPTION);
        if (StringUtils.isBlank(description)) {
            // Description is an optional field
            return;
        }
        // Only a non-blank description reaches this point; its content check is skipped when it
        // holds Bamboo variables.
        if (!containsBambooVariables(description) && !AWSLambdaWrapper.isValidDescription(description)) {
            errorCollection.addError(
                DESCRIPTION,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.description.error")
            );
        }
    }


    private void validateLicenseInfo(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String licenseInfo = params.getString(LICENSE_INFO);
        if (StringUtils.isBlank(licenseInfo)) {
            // LicenseInfo is an optional field
            return;
        }
        // Only a non-blank license value reaches this point, and it is checked in the same way as
        // the description.
        if (!containsBambooVariables(licenseInfo) && !AWSLambdaWrapper.isValidLicenseInfo(licenseInfo)) {
            errorCollection.addError(
                LICENSE_INFO,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.licenseInfo.error")
            );
        }
    }


    private void validateVersionNumber(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String versionNumber = params.getString(VERSION_NUMBER);
        // Version number is required in effect: with no blank check, an empty value goes straight
        // to isValidVersionNumber.
        if (!containsBambooVariables(versionNumber) && !AWSLambdaWrapper.isValidVersionNumber(versionNumber)) {
            errorCollection.addError(
                VERSION_NUMBER,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.versionNumber.error")
            );
        }
    }


    private void validateRevisionId(final ActionParametersMap params, final ErrorCollection errorCollection) {
        // the revision ID is not validated
    }


    private void validateApiAction(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String apiAction = params.getString(API_ACTION);
        // Like the version number, a blank API action is not skipped and is judged only by
        // isValidApiAction.
        if (!containsBambooVariables(apiAction) && !AWSLambdaWrapper.isValidApiAction(apiAction)) {
            errorCollection.addError(
                API_ACTION,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.apiAction.error")
            );
        }
    }


    private void validatePrincipal(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String principal = params.getString(PRINCIPAL);
        // validate calls this after validateOrganizationId, so a principal that breaks the
        // organization rule and also fails this format check gets two errors under PRINCIPAL.
        if (!containsBambooVariables(principal) && !AWSLambdaWrapper.isValidLayerPermissionPrincipal(principal)) {
            errorCollection.addError(
                PRINCIPAL,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.principal.error")
            );
        }
    }


    private void validateOrganizationId(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String organizationId = params.getString(ORGANIZATION_ID);
        if (StringUtils.isBlank(organizationId)) {
            // OrganizationId is an optional field
            return;
        }

        final String principal = params.getString(PRINCIPAL);
        // The pairing rule is checked before the ID's format and is skipped if the principal
        // contains Bamboo variables. Example: organizationId set with principal 123456789012 gives
        // the same error under both fields, and the return skips the format check. With principal
        // * the code goes on to check the format.
        if (!containsBambooVariables(principal) && !"*".equals(principal)) {
            // OrganizationID is allowed only if the Principal is `*` (all)
            //  - either the organizationID must be removed,
            //  - or the Principal must be set to `*` (all)
            final String errorMessage = getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.organizationId.errorWrongPrincipal");
            errorCollection.addError(PRINCIPAL, errorMessage);
            errorCollection.addError(ORGANIZATION_ID, errorMessage);
            return;
        }

        if (!containsBambooVariables(organizationId) && !AWSLambdaWrapper.isValidLicenseInfo(organizationId)) {
            // Re-use validation pattern/method from `licenseInfo`
            errorCollection.addError(
                ORGANIZATION_ID,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.organizationId.error")
            );
        }
    }


    private void validateStatementId(final ActionParametersMap params, final ErrorCollection errorCollection) {
        final String statementId = params.getString(STATEMENT_ID);
        // A statement ID is needed for both add and remove permission and has no blank check, so
        // an empty value is judged by isValidStatementId.
        if (!containsBambooVariables(statementId) && !AWSLambdaWrapper.isValidStatementId(statementId)) {
            errorCollection.addError(
                STATEMENT_ID,
                getI18nBean().getText("net.brataro.atlassian.bamboo.taws.lambda.layer.statementId.error")
            );
        }
    }


    @Override
    protected Set<String> getFieldCollection() {
        // Adds this task's keys to the set the base class returns and hands back that same set; a
        // key the base already holds, such as resourceAction, stays a single entry because Set
        // ignores duplicates.
        final var fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }


    @Override
    protected Map<String, String> getActionMap() {
        return ACTION_MAP;
    }


    @Override
    protected Map<String, String> getRegionMap() {
        // Regions come from AWS.getRegionMap for the lambda service, so the region list follows
        // whatever that method reports for Lambda.
        return AWS.getRegionMap("lambda");
    }


    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION;
    }


    @Override
    protected String getResourceIdPattern() {
        // Two alternatives: a full layer ARN or a bare name. Example:
        // arn:aws:lambda:us-east-1:123456789012:layer:my-layer matches the first, with partition
        // aws, region us-east-1, a 12-digit account and name my-layer; my_layer-2 matches the
        // second. Dots are in neither character class.
        return "(arn:[a-zA-Z0-9-]+:lambda:[a-zA-Z0-9-]+:\\d{12}:layer:[a-zA-Z0-9-_]+)|[a-zA-Z0-9-_]+";
    }


    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
        // No layer-specific entries are added; the returned map is exactly what the base class
        // builds from params and the previous task definition.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        return config;
    }

}
