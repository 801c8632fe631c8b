/*
 * Blocks the calling thread until a Lambda function's lastUpdateStatus reaches a requested value.
 * awaitTargetLastUpdateStatus subscribes a LoggingSubscriber to a cold Observable whose subscribe
 * body polls getFunctionConfiguration for the given name and qualifier, emitting each response.
 * The method returns true unless the subscriber saw an error. SUCCESSFUL and FAILED are terminal,
 * so reaching the one not asked for fails the wait, while any other status leads to another poll
 * after the interval.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.GetFunctionConfigurationRequest;
import software.amazon.awssdk.services.lambda.model.GetFunctionConfigurationResponse;
import software.amazon.awssdk.services.lambda.model.LastUpdateStatus;

public class LambdaFunctionLastUpdateStatusMonitor
{
    private final LambdaClient lambda;
    private final String functionName;
    /**
     * Passed unchanged into every request; in the Lambda API it selects a version or alias of the
     * function.
     */
    private final String qualifier;
    /**
     * Overwritten on every poll and never cleared, so after a wait it holds the configuration that
     * ended it; null until the first call returns.
     */
    private       GetFunctionConfigurationResponse lastGetFunctionConfigurationResult;
    private final long awaitTransitionInterval;

    /**
     * Holds the string forms so they compare directly with lastUpdateStatusAsString(); with target
     * SUCCESSFUL, a FAILED status throws, and any status outside the set keeps the loop polling.
     */
    private static final Set<String> FINAL_LAST_UPDATE_STATUSES = Set.of( LastUpdateStatus.SUCCESSFUL.toString(), LastUpdateStatus.FAILED.toString() );

    public LambdaFunctionLastUpdateStatusMonitor( final LambdaClient lambda,
                                                  final String functionName,
                                                  final String qualifier,
                                                  final long awaitTransitionInterval )
    {
        this.lambda = lambda;
        this.functionName = functionName;
        this.qualifier = qualifier;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    public boolean awaitTargetLastUpdateStatus( final LastUpdateStatus targetStatus, final BuildLogger buildLogger )
    {
        boolean success = true;

        final Observable<GetFunctionConfigurationResponse> observable = createTargetFunctionLastUpdateStatusObservable( targetStatus );

        final LoggingSubscriber subscriber = new LoggingSubscriber( buildLogger )
                .withOnStartMessage( String.format( "Waiting for function '%s' to reach lastUpdateStatus '%s' ...", functionName, targetStatus.toString() ) )
                .withOnCompletedMessage( String.format( "Function '%s' reached desired lastUpdateStatus '%s'", functionName, targetStatus.toString() ) );

        // With no scheduler the polling loop runs inside this call, so hasError is settled when it
        // is read below.
        observable.subscribe( subscriber );

        success = !subscriber.hasError();

        return success;
    }

    private Observable< GetFunctionConfigurationResponse > createTargetFunctionLastUpdateStatusObservable( final LastUpdateStatus targetStatus )
    {
        return Observable.create( new ObservableOnSubscribe<>()
        {
            @Override
            public void subscribe( @NonNull ObservableEmitter<@NonNull GetFunctionConfigurationResponse> subscriber ) throws Throwable
            {
                // There is no deadline: the loop ends only on the target status, on the other
                // terminal status, or on an exception.
                boolean finished = false;
                boolean success = false;

                while ( !finished ) {
                    try {

                        final GetFunctionConfigurationRequest getFunctionConfigurationRequest = GetFunctionConfigurationRequest.builder()
                                .functionName( functionName )
                                .qualifier( qualifier )
                                .build();

                        lastGetFunctionConfigurationResult = lambda.getFunctionConfiguration( getFunctionConfigurationRequest );

                        subscriber.onNext( lastGetFunctionConfigurationResult );

                        final String currentLastUpdateStatus = lastGetFunctionConfigurationResult.lastUpdateStatusAsString();

                        // toString() of an SDK enum yields the value string the service returns,
                        // which lastUpdateStatusAsString() also gives; for example, target FAILED
                        // succeeds on a FAILED response, while SUCCESSFUL at that point throws
                        // below.
                        success = targetStatus.toString().equals( currentLastUpdateStatus );

                        if ( success ) {
                            finished = true;
                        }
                        else {
                            if ( FINAL_LAST_UPDATE_STATUSES.contains( currentLastUpdateStatus ) ) {
                                throw new RuntimeException( "Reached unexpected final lastUpdateStatus '" + currentLastUpdateStatus + "' instead of desired '" + targetStatus.toString() + "'" );
                            }
                        }

                        if ( !finished ) {
                            // An interrupted sleep is caught like any other failure and reported
                            // through onError.
                            Thread.sleep( awaitTransitionInterval );
                        }

                    }
                    catch ( final Exception e ) {
                        // API errors and the unexpected-final-status exception both end the loop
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
    public GetFunctionConfigurationResponse getLastGetFunctionConfigurationResult()
    {
        return lastGetFunctionConfigurationResult;
    }

    private class LoggingSubscriber extends DefaultObserver< GetFunctionConfigurationResponse >
    {
        private final BuildLogger buildLogger;

        private boolean hasError = false;

        private String onStartMessage = "Waiting for function lastUpdateStatus ...";
        private String onCompletedMessage = "Finished waiting for function lastUpdateStatus.";
        private String onNextMessagePrefix = "... current function lastUpdateStatus: ";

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
        public void onNext( GetFunctionConfigurationResponse getFunctionConfigurationResult )
        {
            // Logs the enum form, whereas the loop compares the raw string; a status the SDK does
            // not model shows up here as the SDK's unknown-value constant.
            final String message = onNextMessagePrefix + getFunctionConfigurationResult.lastUpdateStatus();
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
