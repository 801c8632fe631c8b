/*
 * Runs a Bamboo task step that creates, updates or deletes an AWS Lambda event source mapping,
 * choosing the branch from the resource action handed in by AWSTask. Each run builds its own
 * LambdaClient from the given credentials, override configuration and region, so no client state
 * is shared between runs. Create and update send their request and then poll the mapping through a
 * state monitor until it reaches Enabled or Disabled, as configured. They then publish the final
 * mapping's fields as build variables under the lambda.eventsourcemapping. prefix. Delete only
 * sends the request, optionally after checking that the mapping still exists. Failures are logged
 * and turned into a failed TaskResult instead of being thrown.
 */
package net.brataro.atlassian.bamboo.taws;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.aws.LambdaEventSourceMappingStateMonitor;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaEventSourceMappingState;
import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.LambdaClientBuilder;
import software.amazon.awssdk.services.lambda.model.CreateEventSourceMappingRequest;
import software.amazon.awssdk.services.lambda.model.CreateEventSourceMappingResponse;
import software.amazon.awssdk.services.lambda.model.DeleteEventSourceMappingRequest;
import software.amazon.awssdk.services.lambda.model.EventSourceMappingConfiguration;
import software.amazon.awssdk.services.lambda.model.EventSourcePosition;
import software.amazon.awssdk.services.lambda.model.GetEventSourceMappingRequest;
import software.amazon.awssdk.services.lambda.model.GetEventSourceMappingResponse;
import software.amazon.awssdk.services.lambda.model.ResourceNotFoundException;
import software.amazon.awssdk.services.lambda.model.UpdateEventSourceMappingRequest;
import software.amazon.awssdk.services.lambda.model.UpdateEventSourceMappingResponse;

public class LambdaEventSourceMappingTask extends AWSTask {
    /**
     * Variable names are built from these: the semicolon-joined UUID list goes under
     * lambda.eventsourcemapping.resources, each mapping's fields under
     * lambda.eventsourcemapping.resources.<uuid>., and the first mapping's fields again under
     * lambda.eventsourcemapping.first.
     */
    private static final String VARIABLE_PREFIX_TASK = "lambda.eventsourcemapping." ;
    private static final String VARIABLE_FIRST_RESOURCE = VARIABLE_PREFIX_TASK + "first." ;
    private static final String VARIABLE_RESOURCES = VARIABLE_PREFIX_TASK + "resources" ;
    private static final String VARIABLE_PREFIX_RESOURCES = VARIABLE_RESOURCES + "." ;

    /**
     * Both collaborators go straight to AWSTask; this class keeps no instance fields of its own.
     */
    public LambdaEventSourceMappingTask( @NotNull final CustomVariableContext customVariableContext,
                                         @NotNull final I18nBeanFactory i18nBeanFactory ) {
        super( customVariableContext, i18nBeanFactory ) ;
    }

    /**
     * Dispatches on resourceAction, which must equal one of the configurator's action constants
     * exactly, case included. Any other value logs an error and fails the result without sending a
     * request. Although the signature declares exceptions, every Exception raised while building
     * the client or running a branch is caught below, so the method always returns a built result.
     */
    @Override
    @NotNull
    public TaskResult execute( @NotNull final TaskResultBuilder taskResultBuilder,
                               @NotNull final ConfigurationMap configurationMap,
                               @NotNull final BuildLogger buildLogger,
                               @NotNull final CommonTaskContext taskContext,
                               @NotNull final AwsCredentialsProvider credentialsProvider,
                               @NotNull final ClientOverrideConfiguration clientConfiguration,
                               @NotNull final Region region,
                               @NotNull final String resourceAction )
            throws TaskException, AwsServiceException, SdkException {
        LambdaClient lambda = null;
        try {
            // Credentials, override configuration and region all come from AWSTask, so every
            // branch below uses the same client settings.
            final LambdaClientBuilder lambdaBuilder = LambdaClient.builder().credentialsProvider( credentialsProvider ).overrideConfiguration( clientConfiguration );
            lambda = lambdaBuilder.region( region ).build();

            if ( LambdaEventSourceMappingTaskConfigurator.CREATE_ACTION.equals( resourceAction ) ) {
                executeCreate( taskResultBuilder, buildLogger, taskContext, lambda, configurationMap ) ;
            } else if ( LambdaEventSourceMappingTaskConfigurator.UPDATE_ACTION.equals( resourceAction ) ) {
                executeUpdate( taskResultBuilder, buildLogger, taskContext, lambda, configurationMap ) ;
            } else if ( LambdaEventSourceMappingTaskConfigurator.DELETE_ACTION.equals( resourceAction ) ) {
                executeDelete( taskResultBuilder, buildLogger, taskContext, lambda, configurationMap ) ;
            } else {
                buildLogger.addErrorLogEntry( String.format( "Unable to execute task, unrecognized task action: %s", resourceAction ) );
                taskResultBuilder.failedWithError();
            }
        } catch ( AwsServiceException ase ) {
            // AwsServiceException is a subclass of SdkException, so this handler has to stay ahead
            // of the SdkException one to keep its own message.
            buildLogger.addErrorLogEntry( "Lambda request rejected by AWS!", ase );
            taskResultBuilder.failedWithError() ;
        } catch ( SdkException ace ) {
            buildLogger.addErrorLogEntry( "Failed to communicate with AWS!", ace );
            taskResultBuilder.failedWithError() ;
        } catch ( Exception e ) {
            // Catches everything else, for example the NumberFormatException that Integer.parseInt
            // throws for a non-numeric batch size, so that too ends as a failed result.
            buildLogger.addErrorLogEntry( "Failed to fetch resource from AWS!", e );
            taskResultBuilder.failedWithError() ;
        } finally {
            if ( lambda != null ) {
                lambda.close();
            }
        }
        // The result reflects any earlier failedWithError call, including the one made inside
        // waitForTransitionCompletion when the target state is not reached.
        return taskResultBuilder.build() ;
    }

    /**
     * Builds a create request from the saved task configuration, sends it, waits for the new
     * mapping's uuid to settle into the requested state, and then publishes its variables.
     */
    private void executeCreate( @NotNull final TaskResultBuilder taskResultBuilder,
                                @NotNull final BuildLogger buildLogger,
                                @NotNull final CommonTaskContext taskContext,
                                @NotNull final LambdaClient lambda,
                                @NotNull final ConfigurationMap configurationMap ) {
        final String functionName = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.FUNCTION_NAME );
        final String eventSourceArn = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.EVENT_SOURCE_ARN );
        // Batch size is required for create, so it is parsed unconditionally; a blank or
        // non-numeric value throws NumberFormatException, which execute() reports as a failure.
        final Integer batchSize = Integer.parseInt( configurationMap.get( LambdaEventSourceMappingTaskConfigurator.BATCH_SIZE ) );
        // The same flag later picks the awaited state: true waits for Enabled, false for Disabled.
        final boolean enabled = configurationMap.getAsBoolean( LambdaEventSourceMappingTaskConfigurator.ENABLED );

        CreateEventSourceMappingRequest.Builder createEventSourceMappingRequestBuilder = CreateEventSourceMappingRequest.builder().functionName( functionName ).eventSourceArn( eventSourceArn ).batchSize( batchSize ).enabled( enabled ) ;
        // Starting position is sent only when AWSLambdaWrapper does not classify the ARN as an SQS
        // source; for an SQS queue both position and timestamp are left out of the request.
        if ( ! AWSLambdaWrapper.isSQSEventSourceArn( eventSourceArn ) ) {
            final String startingPosition = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.STARTING_POSITION );
            createEventSourceMappingRequestBuilder = createEventSourceMappingRequestBuilder.startingPosition( startingPosition ) ;

            // The timestamp is read only when the position is exactly AT_TIMESTAMP; a position
            // such as TRIM_HORIZON skips this block.
            if ( EventSourcePosition.AT_TIMESTAMP.toString().equals( startingPosition ) ) {
                final String startingPositionTimestamp = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.STARTING_POSITION_TIMESTAMP );
                final Date startingPositionTimestampAsDate = AWSLambdaWrapper.tryParseStartingPositionTImestamp( startingPositionTimestamp ) ;
                // The wrapper yields a java.util.Date, while the SDK builder takes an Instant,
                // hence the conversion.
                createEventSourceMappingRequestBuilder = createEventSourceMappingRequestBuilder.startingPositionTimestamp( startingPositionTimestampAsDate.toInstant() ) ;
            }
        }

        buildLogger.addBuildLogEntry( String.format( "Creating event source mapping for source %s and function %s:", eventSourceArn, functionName ) );
        final CreateEventSourceMappingResponse createEventSourceMappingResult = lambda.createEventSourceMapping( createEventSourceMappingRequestBuilder.build() );
        // Only the uuid of the create response is used; the published fields come from the
        // monitor's last get response, so they describe the mapping after the transition, not at
        // creation.
        final GetEventSourceMappingResponse getEventSourceMappingResult = waitForTransitionCompletion( taskResultBuilder, buildLogger, lambda, createEventSourceMappingResult.uuid(), enabled );
        describeResources( buildLogger, getEventSourceMappingResult ) ;
    }

    /**
     * Only uuid and enabled are always sent; functionName and batchSize are added only when
     * non-blank, so empty fields leave those settings unchanged. Starting position is never sent
     * on update.
     */
    private void executeUpdate( @NotNull final TaskResultBuilder taskResultBuilder,
                                @NotNull final BuildLogger buildLogger,
                                @SuppressWarnings( "unused" ) @NotNull final CommonTaskContext taskContext,
                                @NotNull final LambdaClient lambda,
                                @NotNull final ConfigurationMap configurationMap ) {
        final String uuid = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.UUID );
        final boolean enabled = configurationMap.getAsBoolean( LambdaEventSourceMappingTaskConfigurator.ENABLED );

        UpdateEventSourceMappingRequest.Builder updateEventSourceMappingRequestBuilder = UpdateEventSourceMappingRequest.builder().uuid( uuid ).enabled( enabled ) ;
        final String functionName = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.FUNCTION_NAME );
        if ( StringUtils.isNotBlank( functionName ) ) {
            updateEventSourceMappingRequestBuilder = updateEventSourceMappingRequestBuilder.functionName( functionName ) ;
        }
        final String batchSize = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.BATCH_SIZE );
        if ( StringUtils.isNotBlank( batchSize ) ) {
            // Non-blank but non-numeric input throws here and is reported by execute() as a
            // failure.
            updateEventSourceMappingRequestBuilder = updateEventSourceMappingRequestBuilder.batchSize( Integer.parseInt( batchSize ) ) ;
        }

        buildLogger.addBuildLogEntry( String.format( "Updating event source mapping %s:", uuid ) );
        final UpdateEventSourceMappingResponse updateEventSourceMappingResult = lambda.updateEventSourceMapping( updateEventSourceMappingRequestBuilder.build() );
        // Waits on the uuid returned in the update response, using the same enabled flag as the
        // target state.
        final GetEventSourceMappingResponse getEventSourceMappingResult = waitForTransitionCompletion( taskResultBuilder, buildLogger, lambda, updateEventSourceMappingResult.uuid(), enabled );
        describeResources( buildLogger, getEventSourceMappingResult ) ;
    }

    /**
     * Copies the fields the variables need from the get response into an
     * EventSourceMappingConfiguration, so the variable code works on a single type. Fields not
     * copied here are never published.
     */
    private void describeResources( @NotNull final BuildLogger buildLogger, @NotNull final GetEventSourceMappingResponse getEventSourceMappingResult ) {
        EventSourceMappingConfiguration eventSourceMappingConfiguration = EventSourceMappingConfiguration.builder()
                .batchSize( getEventSourceMappingResult.batchSize() )
                .eventSourceArn( getEventSourceMappingResult.eventSourceArn() )
                .functionArn( getEventSourceMappingResult.functionArn() )
                .lastModified( getEventSourceMappingResult.lastModified() )
                .lastProcessingResult( getEventSourceMappingResult.lastProcessingResult() )
                .state( getEventSourceMappingResult.state() )
                .stateTransitionReason( getEventSourceMappingResult.stateTransitionReason() )
                .uuid( getEventSourceMappingResult.uuid() )
                .build() ;

        // Wrapping the single mapping in a one-entry map lets it share the multi-resource variable
        // path.
        final Map<String,EventSourceMappingConfiguration> eventSourceMappings = createEventSourceMappingMap( eventSourceMappingConfiguration ) ;
        describeResourcesByEventSourceMappingConfiguration( buildLogger, eventSourceMappings ) ;
    }

    /**
     * Delete does not wait for any state afterwards; the task step finishes once the delete
     * request is accepted.
     */
    private void executeDelete( @SuppressWarnings( "unused" ) @NotNull final TaskResultBuilder taskResultBuilder,
                                @NotNull final BuildLogger buildLogger,
                                @SuppressWarnings( "unused" ) @NotNull final CommonTaskContext taskContext,
                                @NotNull final LambdaClient lambda,
                                @NotNull final ConfigurationMap configurationMap ) {
        final String uuid = configurationMap.get( LambdaEventSourceMappingTaskConfigurator.UUID );
        // The flag is read under its literal key, which matches the entry listed in the
        // configurator's field collection.
        final boolean doNotFailIfNotExists = configurationMap.getAsBoolean( "doNotFailIfNotExists" );
        // With the flag set, a missing mapping is only logged. Without it, the delete goes to AWS
        // anyway, and a not-found error ends in execute()'s service handler and fails the task.
        if ( doNotFailIfNotExists && ! eventSourceMappingExists( lambda, uuid ) ) {
            buildLogger.addBuildLogEntry( String.format("Event source mapping '%s' does not exist, skipping delete to prevent task failure.", uuid ) );
        } else {
            final DeleteEventSourceMappingRequest deleteEventSourceMappingRequest = DeleteEventSourceMappingRequest.builder().uuid( uuid ).build();
            buildLogger.addBuildLogEntry( String.format( "Deleting event source mapping %s:", uuid ) );
            lambda.deleteEventSourceMapping( deleteEventSourceMappingRequest );
        }
    }

    /**
     * Only ResourceNotFoundException counts as absence; any other error from the get call
     * propagates to execute() and fails the task.
     */
    private boolean eventSourceMappingExists( @NotNull final LambdaClient lambda, @NotNull final String uuid ) {
        final GetEventSourceMappingRequest getEventSourceMappingRequest = GetEventSourceMappingRequest.builder().uuid( uuid ).build() ;
        try {
            lambda.getEventSourceMapping( getEventSourceMappingRequest );
            return true;
        } catch ( ResourceNotFoundException rnfe ) {
            return false ;
        }
    }

    private GetEventSourceMappingResponse waitForTransitionCompletion( @NotNull final TaskResultBuilder taskResultBuilder, @NotNull final BuildLogger buildLogger, @NotNull final LambdaClient lambda, @NotNull final String uuid, final boolean enabled ) {
        // Polling runs at AWSTask's awaitTransitionInterval.
        final LambdaEventSourceMappingStateMonitor lambdaEventSourceMappingStateMonitor = new LambdaEventSourceMappingStateMonitor( lambda, uuid, awaitTransitionInterval ) ;
        final AWSLambdaEventSourceMappingState targetState = enabled ? AWSLambdaEventSourceMappingState.Enabled : AWSLambdaEventSourceMappingState.Disabled ;
        final boolean reachedTargetState = lambdaEventSourceMappingStateMonitor.awaitTargetState( targetState, buildLogger ) ;
        // A timeout or an unexpected state only marks the task failed. The last get response is
        // still returned, so the variables are still published.
        if ( ! reachedTargetState ) {
            taskResultBuilder.failedWithError() ;
        }
        return lambdaEventSourceMappingStateMonitor.getLastGetEventSourceMappingResult();
    }

    private void describeResourcesByEventSourceMappingConfiguration( @NotNull final BuildLogger buildLogger, @NotNull final Map<String,EventSourceMappingConfiguration> eventSourceMappings ) {
        buildLogger.addBuildLogEntry( String.format( "Creating common variables for %s resources affected by task:", String.valueOf( eventSourceMappings.size() ) ) );
        // Keys are UUIDs, so for the single mapping used here the value is just that uuid; with
        // keys a and b it would be a;b.
        createAndLogSingleVariable( buildLogger, VARIABLE_RESOURCES, StringUtils.join( eventSourceMappings.keySet(), ";" ) );
        for (EventSourceMappingConfiguration eventSourceMappingConfiguration : eventSourceMappings.values()) {
            describeSingleResourceByEventSourceMappingConfiguration(buildLogger, eventSourceMappingConfiguration, false);
        }
        if ( ! eventSourceMappings.isEmpty() ) {
            // in theory, we should use .get( 0 ), but that's not supported ...
            Map.Entry<String, EventSourceMappingConfiguration> firstEntry = eventSourceMappings.entrySet().iterator().next();
            // The first entry is published a second time under the first. prefix. LinkedHashMap
            // keeps insertion order, so "first" is the first mapping put in.
            buildLogger.addBuildLogEntry( String.format( "Creating common variables for first resource affected by task:" ) );
            describeSingleResourceByEventSourceMappingConfiguration( buildLogger, firstEntry.getValue(), true );
        }
    }

    private void describeSingleResourceByEventSourceMappingConfiguration( @NotNull final BuildLogger buildLogger, @NotNull final EventSourceMappingConfiguration eventSourceMappingConfiguration, final boolean isFirstResource ) {
        final String uuid = eventSourceMappingConfiguration.uuid();
        buildLogger.addBuildLogEntry( String.format( "Creating resource variables for event source mapping '%s':", uuid ) );

        // Example: uuid abc gives lambda.eventsourcemapping.resources.abc.State, or
        // lambda.eventsourcemapping.first.State when isFirstResource is true.
        final String variablePrefixFunction = isFirstResource ? VARIABLE_FIRST_RESOURCE : VARIABLE_PREFIX_RESOURCES.concat( uuid ).concat( "." ) ;

        // LinkedHashMap keeps the variables created and logged in the order they are put here.
        final Map<String,String> entries = new LinkedHashMap<>() ;
        entries.put( variablePrefixFunction + "UUID", eventSourceMappingConfiguration.uuid() ) ;
        entries.put( variablePrefixFunction + "EventSourceArn", eventSourceMappingConfiguration.eventSourceArn() ) ;
        entries.put( variablePrefixFunction + "FunctionArn", eventSourceMappingConfiguration.functionArn() ) ;
        // String.valueOf on a null Integer yields the text "null" instead of throwing.
        entries.put( variablePrefixFunction + "BatchSize", String.valueOf( eventSourceMappingConfiguration.batchSize() ) ) ;
        entries.put( variablePrefixFunction + "LastProcessingResult", eventSourceMappingConfiguration.lastProcessingResult() ) ;
        entries.put( variablePrefixFunction + "State", eventSourceMappingConfiguration.state() ) ;
        entries.put( variablePrefixFunction + "StateTransitionReason", eventSourceMappingConfiguration.stateTransitionReason() ) ;
        entries.put( variablePrefixFunction + "LastModified", formatISODateTime( eventSourceMappingConfiguration.lastModified() ) ) ;
        createAndLogVariables( buildLogger, entries ) ;
    }

    /**
     * Wraps one configuration in an insertion-ordered map keyed by its uuid, the shape the
     * variable methods iterate over.
     */
    private Map<String,EventSourceMappingConfiguration> createEventSourceMappingMap( @NotNull final EventSourceMappingConfiguration eventSourceMappingConfiguration ) {
        final Map<String,EventSourceMappingConfiguration> eventSourceMappings = new LinkedHashMap<>() ;
        eventSourceMappings.put( eventSourceMappingConfiguration.uuid(), eventSourceMappingConfiguration ) ;
        return eventSourceMappings ;
    }
}
