/*
 * Polls one change set until its status equals a requested target, logging each observed status to
 * the build log and reporting whether the wait succeeded. awaitTargetStatus builds an RxJava
 * Observable whose subscribe body runs the polling loop, plus a LoggingSubscriber that logs start,
 * each status, completion or error. No scheduler is used, so subscribe runs the loop on the
 * caller's thread and returns only when it ends, and the subscriber's error flag can be read right
 * away. A final status other than the target is signalled as an error; when no-op failures are
 * tolerated, wasNoOpChangeSet records that case for the caller to check afterwards.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import software.amazon.awssdk.services.cloudformation.CloudFormationClient;
import software.amazon.awssdk.services.cloudformation.model.ChangeSetStatus;
import software.amazon.awssdk.services.cloudformation.model.DescribeChangeSetResponse;

/**
 * Watches a change set, whose id must be known when deployment starts, and reports back
 * its status as known.
 * <p>
 * Reaching a final status other than the target status ends the wait with an error.
 * If <code>ignoreNoopCreateChangeSetFailure</code> is true and the failure is due to
 * a no-op change set, this is additionally flagged, see {@link #wasNoOpChangeSet()}.
 * </p>
 */
public class CloudFormationChangeSetStatusMonitor {
    private final CloudFormationClient cloudFormation;
    private final String changeSetId;
    /**
     * Pause between polls in milliseconds, passed to Thread.sleep.
     */
    private final long awaitTransitionInterval;
    private final boolean ignoreNoopCreateChangeSetFailure;
    // set when the change set failed only because it was a no-op
    private boolean wasNoOpChangeSet = false;
    /**
     * Statuses after which the change set will not change further; reaching one that is not the
     * target ends the wait with an error.
     */
    private static final Set<String> FINAL_DEPLOYMENT_STATUSES = Set.of(ChangeSetStatus.CREATE_COMPLETE.toString(), ChangeSetStatus.DELETE_COMPLETE.toString(), ChangeSetStatus.FAILED.toString());

    public CloudFormationChangeSetStatusMonitor(CloudFormationClient cloudFormation, String changeSetId, long awaitTransitionInterval, boolean ignoreNoopCreateChangeSetFailure) {
        this.cloudFormation = cloudFormation;
        this.changeSetId = changeSetId;
        this.awaitTransitionInterval = awaitTransitionInterval;
        this.ignoreNoopCreateChangeSetFailure = ignoreNoopCreateChangeSetFailure;
    }

    /**
     * True only if the target status was seen; every thrown exception, including the one for a
     * tolerated no-op, makes it false, so callers consult wasNoOpChangeSet to tell those apart.
     */
    public boolean awaitTargetStatus(String targetStatus, BuildLogger buildLogger) {
        boolean success = true;
        Observable<DescribeChangeSetResponse> observable = createTargetStatusObservable(targetStatus);

        LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger)
                .withOnStartMessage(String.format("Waiting for change set '%s' to reach status '%s' ...", changeSetId, targetStatus))
                .withOnCompletedMessage(String.format("Change set '%s' reached desired status '%s'", changeSetId, targetStatus))
                ;

        // Blocks until polling stops, since emission happens synchronously inside subscribe;
        // DefaultObserver calls onStart first, which logs the start message.
        observable.subscribe(subscriber);
        success = !subscriber.hasError();

        return success;
    }

    /**
     * Isolated into its own method to reduce some of the ugly buildup of code
     * so the main flow is more responsive.
     *
     * @param targetStatus
     * @return An observable that will stop as soon as target status is reached or exception is thrown.
     */
    private Observable<DescribeChangeSetResponse> createTargetStatusObservable(String targetStatus) {
        return Observable.create(new ObservableOnSubscribe<DescribeChangeSetResponse>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<@NonNull DescribeChangeSetResponse> subscriber) throws Throwable {
                boolean finished = false;
                boolean success = false;
                // The target check runs before the final-status check, so a final status such as
                // CREATE_COMPLETE given as the target finishes normally.
                while(!finished) {
                    // NB wrapping it all in one try, so if there's an error it notifies the OnError machinery
                    // and wraps it all up, instead of carrying on just draining resources and never telling anyone anything.
                    try {
                        // Only the status is needed, so paged changes are ignored and no stack
                        // name is passed; a failing API call is caught below and ends the wait
                        // through onError.
                        DescribeChangeSetResponse describeChangeSetResult = CloudFormation.getSingleChangeSetDescription(cloudFormation, changeSetId, null, true);
                        subscriber.onNext(describeChangeSetResult);

                        String currentStatus = describeChangeSetResult.statusAsString();
                        // these checks don't seem super cohesive, maybe better to have embedded within conditions?
                        success = targetStatus.equals(currentStatus);
                        // Example: with ignoreNoopCreateChangeSetFailure set and status FAILED
                        // whose reason starts 'No updates are to be performed', the flag is set
                        // before throwing, so the error path still runs but the caller can treat
                        // the result as a no-op.
                        if (success) {
                            finished = true;
                        } else if (FINAL_DEPLOYMENT_STATUSES.contains(currentStatus)) {
                            // we've hit a final status and it was not our target status,
                            // which might be OK in the special case of a noop change set failure
                            // when ignoreNoopCreateChangeSetFailure is set
                            if (ignoreNoopCreateChangeSetFailure && CloudFormation.isNoopChangeSet(describeChangeSetResult)) {
                                // ok, so it's not failed, just a no-op, but then we would never finish
                                // and our downstream steps would look at the status and think it failed
                                // so we have to set a flag and capture the no-op result
                                // for later to be consumed
                                wasNoOpChangeSet = true;
                                // just break out of all our loops because we've failed at this point
                                // except we supposedly "failed fine"
                                throw new RuntimeException("Reached final status '" + currentStatus + "' due to '" + describeChangeSetResult.statusReason() + "'");
                            } else {
                                // we've hit an unexpected, real failure or some strange end result,
                                // and throw to get out of the observable and throw up the stack to
                                // let humans know that things went wrong.
                                throw new RuntimeException("Reached unexpected final status '" + currentStatus + "' instead of desired '" + targetStatus + "' due to '" + describeChangeSetResult.statusReason() + "'");
                            }
                        }

                        // No sleep once the target is reached; the thrown final-status cases skip
                        // it by jumping to the catch.
                        if (!finished) {
                            Thread.sleep(awaitTransitionInterval);
                        }
                    } catch (Exception e) {
                        // The throws in this same try land here, so every exit other than success
                        // goes through onError once and stops the loop; an interrupted sleep ends
                        // the same way.
                        subscriber.onError(e);
                        finished = true;
                    }
                }
                // onComplete is sent only on success, because onError and onComplete are mutually
                // exclusive terminal signals.
                if (success) {
                    subscriber.onComplete();
                }
            }
        });
    }

    /**
     * Flag to be read after the observable has completed.
     *
     * @return true if this was a no-op change set; false otherwise
     */
    public boolean wasNoOpChangeSet() {
        return this.wasNoOpChangeSet;
    }

    /**
     * A finer-grained subscriber than the default, in order to log individual steps
     * with configurable messages.
     *
     * Each emitted change set description is only used for logging its status.
     * TODO could consider using onNext to set the flag for wasNoOpChangeSet
     */
    private class LoggingSubscriber extends DefaultObserver<DescribeChangeSetResponse> {
        private final BuildLogger buildLogger;
        /**
         * hasError is the only result awaitTargetStatus reads; the message fields are defaults
         * that the with* methods replace before subscribing.
         */
        private boolean hasError = false;
        private String onStartMessage = "Waiting for change set status ...";
        private String onCompletedMessage = "Finished waiting for change set status.";
        private String onNextMessagePrefix = "... current change set status: ";

        public LoggingSubscriber(BuildLogger buildLogger) {
            this.buildLogger = buildLogger;
        }

        /**
         * Fluent setters return this so configuration chains onto the constructor; they must run
         * before subscribe, since the messages are read during it.
         */
        public LoggingSubscriber withOnStartMessage(String message) { this.onStartMessage = message; return this; }
        public LoggingSubscriber withOnCompletedMessage(String message) { this.onCompletedMessage = message; return this; }
        public LoggingSubscriber withOnNextMessagePrefix(String message) { this.onNextMessagePrefix = message; return this; }

        @Override
        public void onStart() {
            this.buildLogger.addBuildLogEntry(this.onStartMessage);
        }

        @Override
        public void onNext(DescribeChangeSetResponse describeChangeSetResult) {
            // notably, we've lost all the detailed change info, just printing the status, probably makes sense.
            String message = onNextMessagePrefix + describeChangeSetResult.status();
            // Logs the status enum, so a value the SDK does not know appears as
            // UNKNOWN_TO_SDK_VERSION.
            this.buildLogger.addBuildLogEntry(message);
        }

        @Override
        public void onComplete() {
            this.buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        @Override
        public void onError(Throwable e) {
            // This flag is awaitTargetStatus's only failure signal; the logged text is the
            // exception message, e.g. the final status and reason built in the polling loop.
            this.hasError = true;
            this.buildLogger.addErrorLogEntry("Create change set failed: " + e.getMessage());
        }

        public boolean hasError() { return this.hasError; }
    }
}
