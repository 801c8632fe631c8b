/*
 * Polls an AWS Lambda function's configuration until its state equals a requested target, and
 * writes each observed state to a Bamboo build log. awaitTargetState builds an RxJava Observable
 * and a LoggingSubscriber. The Observable's subscribe body loops over getFunctionConfiguration
 * calls, and the subscriber turns each emitted response, the completion and any error into log
 * entries. Observable.create with no scheduler runs that loop on the subscribing thread. So
 * awaitTargetState blocks until the target is reached, a different final state appears, or a call
 * fails. The latest response stays in a field that getLastGetFunctionConfigurationResult returns
 * after waiting.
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
import software.amazon.awssdk.services.lambda.model.State;

public class LambdaFunctionStateMonitor
{
    private final LambdaClient lambda;
    private final String functionName;
    private final String qualifier;
    /**
     * Overwritten on every successful poll, so after awaitTargetState it holds the last response
     * seen, even when waiting ended in an error; it stays null until a call succeeds.
     */
    private GetFunctionConfigurationResponse lastGetFunctionConfigurationResult;
    /**
     * Milliseconds passed to Thread.sleep between polls.
     */
    private final long awaitTransitionInterval;

    /**
     * String forms of the states that end the wait; reaching one that is not the target raises an
     * error instead of polling forever.
     */
    private static final Set<String> FINAL_FUNCTION_STATES = Set.of(State.ACTIVE.toString(), State.INACTIVE.toString(), State.FAILED.toString());

    public LambdaFunctionStateMonitor( LambdaClient lambda, String functionName, String qualifier, long awaitTransitionInterval)
    {
        this.lambda = lambda;
        this.functionName = functionName;
        this.qualifier = qualifier;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    /**
     * Returns true only if the subscriber never received onError; the flag is read after subscribe
     * returns, which is after the loop has ended.
     */
    public boolean awaitTargetState( State targetState, BuildLogger buildLogger)
    {
        boolean success = true;

        Observable<GetFunctionConfigurationResponse> observable = createTargetFunctionStateObservable( targetState);
        LoggingSubscriber subscriber = new LoggingSubscriber( buildLogger)
                .withOnStartMessage( String.format( "Waiting for function '%s' to reach state '%s' ...", functionName, targetState.toString()))
                .withOnCompletedMessage( String.format( "Function '%s' reached desired state '%s'", functionName, targetState.toString()));
        // Blocks here for the whole polling loop.
        observable.subscribe( subscriber);

        success = !subscriber.hasError();
        return success;
    }

    private Observable<GetFunctionConfigurationResponse> createTargetFunctionStateObservable( State targetState)
    {
                return Observable.create( new ObservableOnSubscribe<GetFunctionConfigurationResponse>()
                {
                    @Override
                    public void subscribe( @NonNull ObservableEmitter<@NonNull GetFunctionConfigurationResponse> subscriber) throws Throwable
                    {
                        boolean finished = false;
                        boolean success = false;

                        while (finished == false) {
                            try {
                                GetFunctionConfigurationRequest getFunctionConfigurationRequest = GetFunctionConfigurationRequest.builder()
                                        .functionName( functionName)
                                        .qualifier( qualifier)
                                        .build();

                                lastGetFunctionConfigurationResult = lambda.getFunctionConfiguration( getFunctionConfigurationRequest);
                                subscriber.onNext( lastGetFunctionConfigurationResult);

                                String currentState = lastGetFunctionConfigurationResult.stateAsString();
                                // Case-sensitive comparison of the enum's string form with the raw
                                // state string from the response.
                                success = targetState.toString().equals(currentState);
                                if (success) {
                                    finished = true;
                                }
                                else {
                                    if (FINAL_FUNCTION_STATES.contains( currentState)) {
                                        throw new RuntimeException("Reached unexpected final state '" + currentState + "' instead of desired '" + targetState.toString() +"'");
                                    }
                                }

                                if (!finished) {
                                    Thread.sleep( awaitTransitionInterval);
                                }
                            }
                            catch (Exception e)
                            {
                                subscriber.onError( e);
                                finished = true;
                            }
                        }

                        // onComplete is sent only on success, so a run that ended in onError never
                        // also completes.
                        if (success)
                            subscriber.onComplete();
                    }
                });
    }

    public GetFunctionConfigurationResponse getLastGetFunctionConfigurationResult()
    {
        return lastGetFunctionConfigurationResult;
    }

    /**
     * Turns the observable's callbacks into build log lines; messages are set fluently before
     * subscribing, and the error flag is the only result awaitTargetState reads.
     */
    private class LoggingSubscriber extends DefaultObserver<GetFunctionConfigurationResponse>
    {
        private final BuildLogger buildLogger;
        private boolean hasError = false;
        private String onStartMessage = "Waiting for function state ...";
        private String onCompletedMessage = "Finished waiting for function state.";
        private String onNextMessagePrefix = "... current function state: ";

        public LoggingSubscriber( BuildLogger buildLogger)
        {
            this.buildLogger = buildLogger;
        }

        public LoggingSubscriber withOnStartMessage(String message)
        {
            this.onStartMessage = message;
            return this;
        }

        public LoggingSubscriber withOnCompletedMessage(String message)
        {
            this.onCompletedMessage = message;
            return this;
        }

        public LoggingSubscriber withOnNextMessagePrefix(String message)
        {
            this.onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart()
        {
            buildLogger.addBuildLogEntry( onStartMessage);
        }

        @Override
        public void onNext( GetFunctionConfigurationResponse getFunctionConfigurationResult)
        {
            // Logs the enum form of the state for every emitted response, intermediate ones
            // included.
            String message = onNextMessagePrefix + getFunctionConfigurationResult.state();
            buildLogger.addBuildLogEntry( message);
        }

        @Override
        public void onComplete()
        {
            buildLogger.addBuildLogEntry( onCompletedMessage);
        }

        @Override
        public void onError( Throwable e)
        {
            // Records the failure so awaitTargetState returns false; the log line carries only the
            // exception message.
            hasError = true;
            buildLogger.addErrorLogEntry( "Task failed: " + e.getMessage());
        }

        public boolean hasError()
        {
            return hasError;
        }
    }
}
