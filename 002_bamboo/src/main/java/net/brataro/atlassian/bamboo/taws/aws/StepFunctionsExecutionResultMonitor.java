package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSStepFunctionsWrapper;

import software.amazon.awssdk.services.sfn.SfnClient;
import software.amazon.awssdk.services.sfn.model.DescribeExecutionResponse;
import software.amazon.awssdk.services.sfn.model.ExecutionStatus;

/**
 * Wrapper class that synchronously monitors a StepFunctions task execution result.
 */
public class StepFunctionsExecutionResultMonitor {

    private final SfnClient stepFunctions;

    private String executionArn;

    private DescribeExecutionResponse lastDescribeExecutionResult = null;

    private final long awaitTransitionInterval;

    public StepFunctionsExecutionResultMonitor(SfnClient stepFunctions, String executionArn, long awaitTransitionInterval) {
        this.stepFunctions = stepFunctions;
        this.executionArn = executionArn;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    /**
     * Retrieve the execution ARN in order to index this execution.
     * This can be especially useful if the execution is not awaited and the user would like to
     * manually interact with it at a later time.
     *
     * @return Execution ARN or {@code null} if currently unknown.
     */
    public String getExecutionArn() {
        return executionArn;
    }

    /**
     * @return Returns the last DescribeExecutionResult as retrieved by polling the executionArn.
     */
    public DescribeExecutionResponse getLastDescribeExecutionResult() {
        return lastDescribeExecutionResult;
    }

    /**
     * Uses the internal step functions client to subscribe to the execution status of the execution referenced by executionArn
     * in order to report back the status of the execution.
     * If the execution takes longer than waitTimeout seconds to finish, this method will abort with a timeout error
     * if waitTimeout > zero.
     * If waitTimeout is {@code null} or <= zero this method describes the execution once and immediately returns
     * whether its status is succeeded or running.
     *
     * @param waitTimeout   The timeout in seconds to wait until the task execution has finished or -1 if the method should immediately return after submission.
     * @param buildLogger   The BuildLogger instance used to continuously output the current execution status.
     * @return {@code true} if this method has finished successfully,
     * {@code false} if an exception occurred or the final execution result state was not successful.
     */
    public boolean awaitExecutionResult(Integer waitTimeout, BuildLogger buildLogger) {
        boolean success = true;
        if (null != waitTimeout && 0 < waitTimeout.intValue()) {
            Observable<DescribeExecutionResponse> observable = createReachedResultStateObservable(waitTimeout);
            LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger, stepFunctions)
                    .withOnStartMessage("... awaiting execution result status (timeout: " + waitTimeout + ")")
                    .withOnCompletedMessage("... finished waiting for execution result status.");
            observable.subscribe(subscriber);
            success = !subscriber.hasError();
        } else {
            lastDescribeExecutionResult = AWSStepFunctionsWrapper.describeExecution(stepFunctions, executionArn);
            String executionStatus = lastDescribeExecutionResult.statusAsString();
            success = ExecutionStatus.SUCCEEDED.name().equals(executionStatus) || ExecutionStatus.RUNNING.name().equals(executionStatus);
            buildLogger.addBuildLogEntry("... not awaiting execution result status (timeout: " + waitTimeout + ")");
        }
        return success;
    }

    /**
     * Creates a Rx-Java observable that continuously polls the last known task execution result periodically.
     *
     * @param waitTimeout The timeout in seconds to wait until the task execution has finished.
     * @return A new observable instance.
     */
    private Observable<DescribeExecutionResponse> createReachedResultStateObservable(final Integer waitTimeout) {
        return Observable.create(new ObservableOnSubscribe<DescribeExecutionResponse>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<@NonNull DescribeExecutionResponse> subscriber) throws Throwable {
                final long startTime = System.currentTimeMillis();
                final long endTime = startTime + waitTimeout.intValue() * 1000;
                boolean finished = false;
                boolean success = false;
                while (!finished) {
                    try {
                        lastDescribeExecutionResult = AWSStepFunctionsWrapper.describeExecution(stepFunctions, executionArn);
                        subscriber.onNext(lastDescribeExecutionResult);
                        String executionStatus = lastDescribeExecutionResult.statusAsString();
                        boolean stillRunning = ExecutionStatus.RUNNING.name().equals(executionStatus);
                        if (!stillRunning) {
                            finished = true;
                            success = ExecutionStatus.SUCCEEDED.name().equals(executionStatus);
                            if (!success) {
                                throw new RuntimeException("Reached non successful execution result status: " + executionStatus);
                            }
                        } else if (System.currentTimeMillis() > endTime) {
                            throw new RuntimeException("Did not reach non running execution status within configured wait timeout of "+waitTimeout+" seconds.");
                        }
                        if (!finished) {
                            Thread.sleep(awaitTransitionInterval);
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                        finished = true;
                    }
                }
                subscriber.onComplete();
            }
        });
    }

    /**
     * Inner class that performs the logging of the run.
     * Also acts as a default observer that can be passed as subscriber to the task execution result RxJava observable.
     */
    private class LoggingSubscriber extends DefaultObserver<DescribeExecutionResponse> {

        /**
         * The build logger which is used for logging messages for this function.
         */
        private final BuildLogger buildLogger;

        /**
         * Flag that will be set to true if an error occurred.
         */
        private boolean hasError = false;

        /**
         * The onStart message that can be set via the withOnStartMessage builder method.
         */
        private String onStartMessage = "... awaiting execution result status";

        /**
         * The onCompleted message that can be set via the withOnCompletedMessage builder method.
         */
        private String onCompletedMessage = "... finished waiting for execution result status.";

        /**
         * The prefix string that is used to compose the text of the onNext message.
         */
        private String onNextMessagePrefix = "... current execution status: ";

        public LoggingSubscriber(BuildLogger buildLogger, SfnClient stepFunctions) {
            this.buildLogger = buildLogger;
        }

        /**
         * Sets the onStartMessage.
         *
         * @param message The message text.
         * @return This subscriber instance.
         */
        public LoggingSubscriber withOnStartMessage(String message) {
            onStartMessage = message;
            return this;
        }

        /**
         * Sets the onCompletedMessage.
         *
         * @param message The message text.
         * @return This subscriber instance.
         */
        public LoggingSubscriber withOnCompletedMessage(String message) {
            onCompletedMessage = message;
            return this;
        }

        /**
         * Sets the prefix for the text of the onNextMessage.
         *
         * @param message The message text prefix.
         * @return This subscriber instance.
         */
        public LoggingSubscriber withOnNextMessagePrefix(String message) {
            onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart() {
            buildLogger.addBuildLogEntry(onStartMessage);
        }

        @Override
        public void onNext(DescribeExecutionResponse describeExecutionResult) {
            StringBuilder summaryMessageBuilder = new StringBuilder(onNextMessagePrefix);
            summaryMessageBuilder.append(describeExecutionResult.statusAsString());
            buildLogger.addBuildLogEntry(summaryMessageBuilder.toString());
        }

        @Override
        public void onComplete() {
            buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        @Override
        public void onError(Throwable e) {
            hasError = true;
            buildLogger.addErrorLogEntry("Task failed: " + e.getMessage());
        }

        public boolean hasError() {
            return hasError;
        }

    }
}
