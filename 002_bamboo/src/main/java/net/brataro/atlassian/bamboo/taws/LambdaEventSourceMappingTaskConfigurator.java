/*
 * Defines the Bamboo configuration side of the Lambda event source mapping task: the config keys
 * and action values that LambdaEventSourceMappingTask reads at run time, the form defaults and
 * options, and the checks applied when the form is saved. AWSTaskConfigurator does the general
 * work and calls the overrides here for the fields to keep, the action and region choices, the
 * default action and the resource id pattern. Validation branches on the selected action. Any
 * value containing Bamboo variables skips its format check, since its real value is known only at
 * build time.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSServiceWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.lambda.model.EventSourcePosition;

public class LambdaEventSourceMappingTaskConfigurator extends AWSTaskConfigurator {
    /**
     * These keys are shared with the task class, which reads the saved configuration under the
     * same names, so both sides must change together.
     */
    public static final String FUNCTION_NAME = "functionName" ;
    public static final String EVENT_SOURCE_ARN = "eventSourceArn" ;
    public static final String BATCH_SIZE = "batchSize" ;
    /**
     * Defaults are strings because they go into the form context. The task later parses batch
     * size, and a new mapping is created disabled unless the user enables it.
     */
    public static final String BATCH_SIZE_DEFAULT = "100" ;
    public static final String ENABLED = "enabled" ;
    public static final String ENABLED_DEFAULT = "false" ;

    public static final String STARTING_POSITION = "startingPosition" ;
    public static final String STARTING_POSITION_OPTIONS = "startingPositionOptions" ;
    /**
     * The enum's string form is stored, matching how the task and validation compare the position
     * against AT_TIMESTAMP.
     */
    public static final String STARTING_POSITION_DEFAULT = EventSourcePosition.TRIM_HORIZON.toString() ;
    public static final String STARTING_POSITION_TIMESTAMP = "startingPositionTimestamp" ;
    public static final String UUID = "uuid" ;
    /**
     * Merged into the parent's field set by getFieldCollection. It includes the literal
     * doNotFailIfNotExists key that the delete path reads.
     */
    private static final Set<String> FIELD_COLLECTION = Set.of(
        "resourceAction",
        "resourceRegion",
        FUNCTION_NAME,
        EVENT_SOURCE_ARN,
        BATCH_SIZE,
        ENABLED,
        STARTING_POSITION,
        STARTING_POSITION_TIMESTAMP,
        UUID,
        "doNotFailIfNotExists"
    );

    /**
     * The action values, not the labels, are what the task's execute() compares against; the
     * labels are only display text.
     */
    public static final String CREATE_ACTION = "Create" ;
    private static final String CREATE_ACTION_LABEL = "Create Event Source Mapping" ;
    public static final String UPDATE_ACTION = "Update" ;
    private static final String UPDATE_ACTION_LABEL = "Update Event Source Mapping" ;
    public static final String DELETE_ACTION = "Delete" ;
    private static final String DELETE_ACTION_LABEL = "Delete Event Source Mapping" ;
    /**
     * Map.of gives an immutable map whose iteration order is unspecified.
     */
    private static final Map<String,String> ACTION_MAP = Map.of(
        CREATE_ACTION, CREATE_ACTION_LABEL,
        UPDATE_ACTION, UPDATE_ACTION_LABEL,
        DELETE_ACTION, DELETE_ACTION_LABEL
    );

    public static final String DEFAULT_ACTION = CREATE_ACTION ;

    // com.atlassian.bamboo.task.TaskConfigurator
    @Override
    public void populateContextForCreate( @NotNull final Map<String, Object> context ) {
        // These defaults apply only to new tasks; editing keeps the stored values.
        super.populateContextForCreate( context );

        context.put( BATCH_SIZE, BATCH_SIZE_DEFAULT ) ;
        context.put( ENABLED, ENABLED_DEFAULT ) ;
        context.put( STARTING_POSITION, STARTING_POSITION_DEFAULT ) ;
    }

    @Override
    protected void populateContextForEditAndCreate( @NotNull final Map<String, Object> context ) {
        super.populateContextForEditAndCreate( context );
        // The option map is added for both create and edit, so the starting position choice is
        // always populated.
        context.put( STARTING_POSITION_OPTIONS, AWSLambdaWrapper.createEventSourcePositionOptionMap() );
    }

    @Override
    public void validate( @NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection ) {
        super.validate( params, errorCollection ) ;

        // Falls back to resourceActionHidden when the resourceAction parameter is absent.
        String resourceAction = params.getString( "resourceAction" );
        if ( null == resourceAction ) {
            resourceAction = params.getString( "resourceActionHidden" ) ;
        }
        // Create checks every field strictly. Update requires only the uuid and treats the
        // function name and batch size as optional. Delete checks only the uuid. Any other action
        // gets no extra checks here.
        if ( CREATE_ACTION.equals( resourceAction ) ) {
            validateFunctionName( params, errorCollection, false) ;
            validateEventSourceArn( params, errorCollection ) ;
            validateBatchSize( params, errorCollection, false) ;
            validateStartingPositionAndTimestamp( params, errorCollection ) ;
        } else if ( UPDATE_ACTION.equals( resourceAction ) ) {
            validateUuid( params, errorCollection ) ;
            validateFunctionName( params, errorCollection, true) ;
            validateBatchSize( params, errorCollection, true) ;
        } else if ( DELETE_ACTION.equals( resourceAction ) ) {
            validateUuid( params, errorCollection ) ;
        }
    }

    private void validateFunctionName( @NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection, final boolean isOptional ) {
        final String functionName = params.getString( FUNCTION_NAME ) ;
        if ( isOptional && StringUtils.isBlank( functionName ) ) {
            return ;
        }
        // Reported only when the value has no Bamboo variables and AWSLambdaWrapper rejects the
        // name.
        if ( ! containsBambooVariables( functionName ) && ! AWSLambdaWrapper.isValidFunctionName( functionName ) ) {
            errorCollection.addError( FUNCTION_NAME, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.functionName.errorNameValidation" ) );
        }
    }

    private void validateEventSourceArn(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection ) {
        final String eventSourceArn = params.getString( EVENT_SOURCE_ARN ) ;
        if ( ! containsBambooVariables( eventSourceArn ) && ! AWSLambdaWrapper.isValidEventSourceArn( eventSourceArn ) ) {
            errorCollection.addError( EVENT_SOURCE_ARN, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.eventSourceArn.error" ) );
        }
    }

    private void validateBatchSize( @NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection, final boolean isOptional ) {
        final String batchSize = params.getString( BATCH_SIZE ) ;
        if ( isOptional && StringUtils.isBlank( batchSize ) ) {
            return ;
        }

        // The allowed batch size range depends on whether AWSLambdaWrapper classifies the event
        // source ARN as SQS; the flag is passed to the size check.
        final String eventSourceArn = params.getString( EVENT_SOURCE_ARN );
        final boolean useSQSMaximumBatchSize = AWSLambdaWrapper.isSQSEventSourceArn( eventSourceArn );
        if ( ! containsBambooVariables( batchSize ) && ! AWSLambdaWrapper.isValidBatchSizeString( batchSize, useSQSMaximumBatchSize ) ) {
            errorCollection.addError( BATCH_SIZE, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.batchSize.error" ) );
        }
    }

    private void validateStartingPositionAndTimestamp( @NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection ) {
        final String startingPosition = params.getString( STARTING_POSITION ) ;
        // Only AT_TIMESTAMP needs a timestamp. A blank one is reported once, and the return skips
        // the format check so the field doesn't get the same error twice.
        if ( StringUtils.isNotBlank( startingPosition ) && EventSourcePosition.AT_TIMESTAMP.toString().equals( startingPosition ) ) {
            final String startingPostitionTimestamp = params.getString( STARTING_POSITION_TIMESTAMP ) ;
            if ( StringUtils.isBlank( startingPostitionTimestamp ) ) {
                errorCollection.addError( STARTING_POSITION_TIMESTAMP, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.startingPositionTimestamp.error" ) ) ;
                return ;
            }

            if ( ! containsBambooVariables( startingPostitionTimestamp ) && ! AWSLambdaWrapper.isValidStartingPositionTimestamp( startingPostitionTimestamp ) ) {
                errorCollection.addError( STARTING_POSITION_TIMESTAMP, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.startingPositionTimestamp.error" ) ) ;
            }
        }
    }

    private void validateUuid(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection ) {
        final String uuid = params.getString( UUID );
        // Delete and update both rely on this check, since the uuid is their only way to find the
        // mapping.
        if ( ! containsBambooVariables( uuid ) && ! AWSServiceWrapper.isValidUuid( uuid ) ) {
            errorCollection.addError( UUID, getI18nBean().getText( "net.brataro.atlassian.bamboo.taws.lambda.eventsourcemapping.uuid.error" ) );
        }
    }

    // net.brataro.atlassian.bamboo.taws.AWSTaskConfigurator
    @Override
    protected Set<String> getFieldCollection() {
        // Adds this task's keys to whatever set the parent returns, so the parent's common fields
        // stay included.
        final Set<String> fieldCollection = super.getFieldCollection() ;
        fieldCollection.addAll( FIELD_COLLECTION ) ;

        return fieldCollection ;
    }

    @Override
    protected Map<String, String> getActionMap() {
        return ACTION_MAP ;
    }

    @Override
    protected Map<String, String> getRegionMap() {
        // Region choices come from AWS.getRegionMap for the lambda service name.
        return AWS.getRegionMap( "lambda" ) ;
    }

    @Override
    protected String getDefaultAction() {
        return DEFAULT_ACTION ;
    }

    @Override
    protected String getResourceIdPattern() {
        // Accepts a bare function name or a partial or full function ARN, with an optional version
        // or alias qualifier, e.g. my-fn, function:my-fn:$LATEST or
        // arn:aws:lambda:us-east-1:123456789012:function:my-fn:prod.
        return "(arn:(aws[a-zA-Z-]*)?:lambda:)?([a-z]{2}(-gov)?-[a-z]+-\\d{1}:)?(\\d{12}:)?(function:)?([a-zA-Z0-9-_\\.]+)(:(\\$LATEST|[a-zA-Z0-9-_]+))?";
    }

    @Override
    @NotNull
    public Map<String,String> generateTaskConfigMap( @NotNull ActionParametersMap params, @Nullable TaskDefinition previousTaskDefinition ) {
        // Returns the parent's map unchanged; this task adds no entries of its own.
        final Map<String,String> config = super.generateTaskConfigMap( params, previousTaskDefinition ) ;

        return config ;
    }
}
