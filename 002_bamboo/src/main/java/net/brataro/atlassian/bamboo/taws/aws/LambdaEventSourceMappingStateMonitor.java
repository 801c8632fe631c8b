/*
 * Blocks the calling thread until a Lambda event source mapping, identified by its UUID, reaches a
 * requested state. awaitTargetState subscribes a LoggingSubscriber to a cold Observable whose
 * subscribe body polls getEventSourceMapping and emits each response. It returns true unless the
 * subscriber saw an error. Enabled and Disabled are treated as terminal, so reaching the wrong one
 * fails the wait, while any other state leads to another poll after the interval.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSLambdaEventSourceMappingState;

import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.GetEventSourceMappingRequest;
import software.amazon.awssdk.services.lambda.model.GetEventSourceMappingResponse;

public class LambdaEventSourceMappingStateMonitor
{
    private final LambdaClient lambda;
    private final String uuid;
    /**
     * Overwritten on every poll and never cleared, so after a wait it holds the response that
     * ended it; it stays null until the first call returns.
     */
    private       GetEventSourceMappingResponse lastGetEventSourceMappingResult;
    private final long awaitTransitionInterval;

    /**
     * Built from the enum names so the entries match the raw state strings the API returns; a
     * target outside this set still succeeds once it is matched exactly.
     */
    private static final Set<String> FINAL_DEPLOYMENT_STATES = Set.of( AWSLambdaEventSourceMappingState.Enabled.name(), AWSLambdaEventSourceMappingState.Disabled.name() );

    public LambdaEventSourceMappingStateMonitor( final LambdaClient lambda, final String uuid, final long awaitTransitionInterval )
    {
        this.lambda = lambda;
        this.uuid = uuid;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    public boolean awaitTargetState( final AWSLambdaEventSourceMappingState targetState, final BuildLogger buildLogger )
    {
        boolean success = true;

        final Observable<GetEventSourceMappingResponse> observable = createTargetStateObservable( targetState );

        final LoggingSubscriber subscriber = new LoggingSubscriber( buildLogger )
                        .withOnStartMessage( String.format( "Waiting for event source mapping '%s' to reach state '%s' ...", uuid, targetState.name() ) )
                        .withOnCompletedMessage( String.format( "Event source mapping '%s' reached desired state '%s'", uuid, targetState.name() ) );

        // With no scheduler the polling loop runs inside this call, so hasError is settled by the
        // time it is read below.
        observable.subscribe( subscriber );

        success = !subscriber.hasError();

        return success;
    }

    private Observable< GetEventSourceMappingResponse > createTargetStateObservable( final AWSLambdaEventSourceMappingState targetState )
    {
        return Observable.create( new ObservableOnSubscribe<>()
        {
            @Override
            public void subscribe( @NonNull ObservableEmitter<@NonNull GetEventSourceMappingResponse> subscriber ) throws Throwable
            {
                // There is no deadline: the loop ends only on the target state, on a terminal
                // state other than it, or on an exception.
                boolean finished = false;
                boolean success = false;

                while ( !finished ) {
                    try {

                        final GetEventSourceMappingRequest getEventSourceMappingRequest = GetEventSourceMappingRequest.builder()
                                        .uuid( uuid )
                                        .build();

                        lastGetEventSourceMappingResult = lambda.getEventSourceMapping( getEventSourceMappingRequest );

                        subscriber.onNext( lastGetEventSourceMappingResult );

                        final String currentState = lastGetEventSourceMappingResult.state();

                        // Plain string equality with the enum name: with target Enabled, only
                        // "Enabled" succeeds, while a "Disabled" response throws below.
                        success = targetState.name().equals( currentState );

                        if ( success ) {
                            finished = true;
                        }
                        else {
                            if ( FINAL_DEPLOYMENT_STATES.contains( currentState ) ) {
                                throw new RuntimeException( "Reached unexpected final state '" + currentState + "' instead of desired '" + targetState.name() + "'" );
                            }
                        }

                        if ( !finished ) {
                            // An interrupted sleep is caught like any other failure and reported
                            // through onError.
                            Thread.sleep( awaitTransitionInterval );
                        }

                    }
                    catch ( final Exception e ) {
                        // API errors and the unexpected-terminal-state exception both end the loop
                        // here; success stays false, so onComplete is skipped.
                        subscriber.onError( e );
                        finished = true;
                    }
                }

                if ( success ) {
                    subscriber.onComplete();
                }
            }
        } );
    }

    /**
     * Reflects the last poll even when the wait failed, and is null if no call ever returned.
     */
    public GetEventSourceMappingResponse getLastGetEventSourceMappingResult()
    {
        return lastGetEventSourceMappingResult;
    }

    private class LoggingSubscriber extends DefaultObserver< GetEventSourceMappingResponse >
    {
        private final BuildLogger buildLogger;

        private boolean hasError = false;

        private String onStartMessage = "Waiting for event source mapping state ...";
        private String onCompletedMessage = "Finished waiting for event source mapping state.";
        private String onNextMessagePrefix = "... current event source mapping state: ";

        public LoggingSubscriber( final BuildLogger buildLogger )
        {
            this.buildLogger = buildLogger;
        }

        public LoggingSubscriber withOnStartMessage( final String message )
        {
            onStartMessage = message;
            return this;
        }

        public LoggingSubscriber withOnCompletedMessage( final String message )
        {
            onCompletedMessage = message;
            return this;
        }

        public LoggingSubscriber withOnNextMessagePrefix( final String message )
        {
            onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart()
        {
            buildLogger.addBuildLogEntry( onStartMessage );
        }

        @Override
        public void onNext( GetEventSourceMappingResponse getEventSourceMappingResult )
        {
            // state() is the raw string, so values the enum does not know are still logged as the
            // service sent them.
            final String message = onNextMessagePrefix + getEventSourceMappingResult.state();
            buildLogger.addBuildLogEntry( message );
        }

        @Override
        public void onComplete()
        {
            buildLogger.addBuildLogEntry( onCompletedMessage );
        }

        @Override
        public void onError( Throwable e )
        {
            // Read only after subscribe returns, on the same thread that set it.
            hasError = true;
            buildLogger.addErrorLogEntry( "Task failed: " + e.getMessage() );
        }

        public boolean hasError()
        {
            return hasError;
        }
    }

}
