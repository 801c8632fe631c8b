/*
 * Polls one Systems Manager automation execution and logs progress to the Bamboo build log.
 * Polling stops when the status reaches a configurable success set, hits a failure set or runs
 * past a timeout. Both public await methods first adjust this instance's status sets and then
 * share awaitTargetStatus. That method runs the polling Observable on the calling thread and
 * reports success when LoggingSubscriber saw no error. The sets are instance state changed in
 * place, so a second wait on the same monitor starts from whatever the first one left.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.HashSet;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.dry.SystemsManagerWrapper;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.AutomationExecution;
import software.amazon.awssdk.services.ssm.model.AutomationExecutionStatus;

public class AutomationExecutionStatusMonitor {
    private final SsmClient awsSimpleSystemsManagement;
    private final String automationExecutionId;
    private final long awaitTransitionInterval;
    
    public static final Set<String> DEFAULT_SUCCESS_STATUSES = Set.of(AutomationExecutionStatus.SUCCESS.toString());
    /**
     * TIMED_OUT here is the execution's own status; it is separate from the deadline this monitor
     * enforces while waiting.
     */
    public static final Set<String> DEFAULT_FAILURE_STATUSES = Set.of(AutomationExecutionStatus.FAILED.toString(),
                                                                      AutomationExecutionStatus.CANCELLED.toString(),
                                                                      AutomationExecutionStatus.TIMED_OUT.toString());
    public static final Set<String> DEFAULT_PENDING_STATUSES = Set.of(AutomationExecutionStatus.PENDING.toString(),
                                                                      AutomationExecutionStatus.IN_PROGRESS.toString(),
                                                                      AutomationExecutionStatus.CANCELLING.toString(),
                                                                      AutomationExecutionStatus.WAITING.toString());

    /**
     * Mutable copies of the immutable defaults, so the await methods can move statuses between
     * sets without touching the shared constants.
     */
    private Set<String> successStatuses = new HashSet<>(DEFAULT_SUCCESS_STATUSES);
    private Set<String> failureStatuses = new HashSet<>(DEFAULT_FAILURE_STATUSES);
    private Set<String> pendingStatuses = new HashSet<>(DEFAULT_PENDING_STATUSES);

    public AutomationExecutionStatusMonitor(final SsmClient awsSimpleSystemsManagement,
            final String automationExecutionId, final long awaitTransitionInterval) {
        this.awsSimpleSystemsManagement = awsSimpleSystemsManagement;
        this.automationExecutionId = automationExecutionId;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }
    
    /**
     * @param buildLogger
     * @param waitForTargetStatusTimeout
     * @param treatWaitingAsSuccess
     * @return whether automation execution has reached success status within wait interval
     */
	public boolean awaitSuccessStatus(final BuildLogger buildLogger, final int waitForTargetStatusTimeout,
			final boolean treatWaitingAsSuccess) {
		// Moves WAITING into the success set, so an execution in that status ends the wait
		// successfully instead of being polled until the timeout.
		if (treatWaitingAsSuccess) {
			pendingStatuses.remove(AutomationExecutionStatus.WAITING.toString());
			successStatuses.add(AutomationExecutionStatus.WAITING.toString());
		}
    	return awaitTargetStatus(buildLogger, waitForTargetStatusTimeout);
	}

    /**
     * @param buildLogger
     * @param waitForTargetStatusTimeout
     * @return whether automation execution has reached stopped status within wait interval
     */
	public boolean awaitStoppedStatus(final BuildLogger buildLogger, final int waitForTargetStatusTimeout) {
        // Waiting for a stop inverts the usual outcome: CANCELLED becomes the target and SUCCESS
        // becomes a failure, because an execution that finished normally was not stopped.
        // CANCELLING is in neither set, so the loop keeps polling through it.
        successStatuses.remove(AutomationExecutionStatus.SUCCESS.toString());
        successStatuses.add(AutomationExecutionStatus.CANCELLED.toString());
        failureStatuses.remove(AutomationExecutionStatus.CANCELLED.toString());
        failureStatuses.add(AutomationExecutionStatus.SUCCESS.toString());
		return awaitTargetStatus(buildLogger, waitForTargetStatusTimeout);
	}
		
	private boolean awaitTargetStatus(final BuildLogger buildLogger, final int waitForTargetStatusTimeout) {
		boolean success = true;
		// Built from the current successStatuses, so the log shows the adjusted targets joined
		// with " or ".
		final String targetStatusSummary  = StringUtils.join(successStatuses, " or ");
		// A timeout of zero or less skips polling and returns true without checking the status.
		if (0 < waitForTargetStatusTimeout) {
            final Observable<AutomationExecution> observable = createTargetStatusObservable(waitForTargetStatusTimeout);
            final LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger)
        		.withOnStartMessage(String.format("... Waiting for automation execution %s to reach desired status %s (timeout: %s)", automationExecutionId, targetStatusSummary, waitForTargetStatusTimeout))
        		.withOnCompletedMessage(String.format("... automation execution %s reached desired status", automationExecutionId));
        	observable.subscribe(subscriber);
			success = !subscriber.hasError(); 
		} else {
			success = true;
			buildLogger.addBuildLogEntry(String.format("... skip waiting for automation execution %s to reach desired status %s (timeout: %s)", automationExecutionId, targetStatusSummary, waitForTargetStatusTimeout));
		}
		return success;
	}
	
	private Observable<AutomationExecution> createTargetStatusObservable(final int waitForTargetStatusTimeout) {
        return Observable.create(new ObservableOnSubscribe<>() {
			@Override
			public void subscribe(@NonNull ObservableEmitter<@NonNull AutomationExecution> subscriber) throws Throwable {
				final long startTime = System.currentTimeMillis();
				// The timeout is in seconds, so 600 gives a deadline 600000 ms after subscription.
				// It is checked only after a status in neither set, so a final status seen past
				// the deadline still decides the result.
				final long endTime = startTime + ( waitForTargetStatusTimeout * 1000 ); 
				boolean finished = false;
				boolean success = false;
                try {
                    // wait at least one second before the first status query
                    Thread.sleep(1000);
                } catch(final InterruptedException e) {
                    subscriber.onError(e);
                    finished = true;
                }
				while (!finished) {
					try {
						final AutomationExecution automationExecution = SystemsManagerWrapper.getAutomationExecution(awsSimpleSystemsManagement, automationExecutionId);
						subscriber.onNext(automationExecution);
						// Compared as the raw string, so a status the SDK has no constant for
						// lands in neither set and keeps the loop polling until the deadline.
						final String currentStatus = automationExecution.automationExecutionStatusAsString();
						success = successStatuses.contains(currentStatus);
						if (success) {
							finished = true; 
						} else {
							// check for unexpected failure or timeout
							if (failureStatuses.contains(currentStatus)) {
								// A failure status ends the wait at once, without waiting for the
								// timeout.
								throw new RuntimeException("Reached unexpected final status '" + currentStatus + "' instead of success status");
							} else {
								if (System.currentTimeMillis() > endTime) {
		                             final String targetStatusSummary  = StringUtils.join(successStatuses, " or ");
		                             final String message = String.format(
		                                 "Did not reach desired status %s within configured timeout of %s seconds.", 
		                                 targetStatusSummary,
		                                 waitForTargetStatusTimeout);
		                             throw new RuntimeException(message);
		                         }
							}
						}
						if (!finished) {
							Thread.sleep(awaitTransitionInterval);
						}
					} catch (final Exception e) {
						// Every exception from the query, the status checks or the sleep ends the
						// loop with a single onError, which sets the subscriber's error flag.
						subscriber.onError(e);
						finished = true;
					}
				}
				// Only a success completes the stream, so an error is never followed by the
				// completion message.
				if (success) {
					subscriber.onComplete();
				}
			}
		});
	}
	
	/**
	 * Receives the emissions on the polling thread, before subscribe returns; awaitTargetStatus
	 * then reads hasError to decide the result.
	 */
	private class LoggingSubscriber extends DefaultObserver<AutomationExecution> {
		private final BuildLogger buildLogger;
		private boolean hasError;
		private String onStartMessage;
		private String onCompletedMessage;
		private String onNextMessagePrefix;

		public LoggingSubscriber(BuildLogger buildLogger) {
			hasError = false;
			onStartMessage = "... waiting for automation execution to reach target status";
			onCompletedMessage = "... automation execution finished.";
			onNextMessagePrefix = "... current automation execution status: ";
			this.buildLogger = buildLogger;
		}
		
		public LoggingSubscriber withOnStartMessage(String message) {
			onStartMessage = message;
			return this;
		}

		public LoggingSubscriber withOnCompletedMessage(String message) {
			onCompletedMessage = message;
			return this;
		}

		public LoggingSubscriber withOnNextMessagePrefix(String message) {
			onNextMessagePrefix  = message;
			return this;
		}

		@Override
		protected void onStart() {
			buildLogger.addBuildLogEntry(onStartMessage);
		}

		@Override
		public void onNext(final AutomationExecution automationExecution) {
			// Logs the typed enum rather than the raw string, so a status unknown to the SDK
			// appears as the SDK's unknown-value constant in the log while the loop still compares
			// the raw text.
			String message = onNextMessagePrefix + automationExecution.automationExecutionStatus();
			buildLogger.addBuildLogEntry(message);
		}

		@Override
		public void onComplete() {
			buildLogger.addBuildLogEntry(onCompletedMessage);
		}

		@Override
		public void onError(final Throwable e) {
			hasError = true;
			buildLogger.addErrorLogEntry("Automation execution failed: " + e.getMessage());
		}
		
		public boolean hasError() {
			return hasError;
		} 
    }
}
