/*
 * Polls the status of one App Runner operation on a service and writes progress to the Bamboo
 * build log. Polling stops when the operation succeeds, fails, is missing too often or runs past a
 * timeout. The loop lives inside an RxJava Observable created without a scheduler, so subscribing
 * runs the whole loop on the calling thread, and awaitTargetStatus can read the subscriber's error
 * flag right after subscribe returns. Every fetched summary is also stored in lastSummary for
 * getLastSummary, and LoggingSubscriber turns each emission, completion or error into a log entry.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.dry.AppRunnerWrapper;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.apprunner.AppRunnerClient;
import software.amazon.awssdk.services.apprunner.model.OperationStatus;
import software.amazon.awssdk.services.apprunner.model.OperationSummary;

public class AppRunnerServiceOperationStatusMonitor {
    private final AppRunnerClient appRunner;
    private final String serviceArn;
    private final String operationId;
    private final long awaitTransitionInterval;
    /**
     * Written by the polling loop on each query and possibly null; it holds the last queried
     * result once awaitSuccessStatus returns.
     */
    private OperationSummary lastSummary;
    
    private static final Set<String> DEFAULT_SUCCESS_STATUSES = Set.of(OperationStatus.SUCCEEDED.toString());
    /**
     * ROLLBACK_SUCCEEDED also ends the wait as a failure, because the operation's change was
     * rolled back rather than completed.
     */
    private static final Set<String> DEFAULT_FAILURE_STATUSES = Set.of(OperationStatus.FAILED.toString(), 
    		                                                           OperationStatus.ROLLBACK_FAILED.toString(),
    		                                                           OperationStatus.ROLLBACK_SUCCEEDED.toString());
    private static final Set<String> DEFAULT_PENDING_STATUSES = Set.of(OperationStatus.IN_PROGRESS.toString(), 
    		                                                           OperationStatus.PENDING.toString(),
                                                                       OperationStatus.ROLLBACK_IN_PROGRESS.toString());
	/**
	 * Compared with a counter that is never reset, so the fourth missing summary in total ends the
	 * wait, even when found summaries came in between.
	 */
	protected static final int MAX_OPERATION_NOT_FOUND_COUNT = 3;
	public AppRunnerServiceOperationStatusMonitor(final AppRunnerClient appRunner, final String serviceArn,
            final String operationId, final long awaitTransitionInterval) {
        this.appRunner = appRunner;
        this.serviceArn = serviceArn;
        this.operationId = operationId;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    public OperationSummary getLastSummary() {
    	return lastSummary;
    }
    
	public boolean awaitSuccessStatus(final BuildLogger buildLogger, final int waitForTargetStatusTimeout) {
		return awaitTargetStatus(buildLogger, waitForTargetStatusTimeout);
	}
		
	private boolean awaitTargetStatus(final BuildLogger buildLogger, final int waitForTargetStatusTimeout) {
		boolean success = true;
		final String targetStatusSummary  = StringUtils.join(DEFAULT_SUCCESS_STATUSES, " or ");
		// A timeout of zero or less skips polling entirely and reports success without checking
		// the status.
		if (0 < waitForTargetStatusTimeout) {
            final Observable<OperationSummary> observable = createTargetStatusObservable(waitForTargetStatusTimeout);
            final LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger)
        		.withOnStartMessage(String.format("... Waiting for operation %s to reach desired status %s (timeout: %s)", operationId, targetStatusSummary, waitForTargetStatusTimeout))
        		.withOnCompletedMessage(String.format("... operation %s reached desired status", operationId));
        	observable.subscribe(subscriber);
			// Success here means that no error reached the subscriber; it is not taken from the
			// completion event.
			success = !subscriber.hasError(); 
		} else {
			success = true;
			buildLogger.addBuildLogEntry(String.format("... skip waiting operation %s to reach desired status %s (timeout: %s)", operationId, targetStatusSummary, waitForTargetStatusTimeout));
		}
		return success;
	}
	
	private Observable<OperationSummary> createTargetStatusObservable(final int waitForTargetStatusTimeout) {
        return Observable.create(new ObservableOnSubscribe<>() {
			@Override
			public void subscribe(@NonNull ObservableEmitter<@NonNull OperationSummary> subscriber) throws Throwable {
				final long startTime = System.currentTimeMillis();
				// The timeout is in seconds, so 300 gives a deadline 300000 ms after the
				// subscription starts. The deadline is checked only after a status that is neither
				// success nor failure.
				final long endTime = startTime + ( waitForTargetStatusTimeout * 1000 ); 
				boolean finished = false;
				boolean success = false;
				int operationNotFoundCount = 0;
                try {
                    // wait at least one second to avoid swallowed operation not found
                    // error during first call after starting operation
                    Thread.sleep(1000);
                } catch(final InterruptedException e) {
                    subscriber.onError(e);
                    finished = true;
                }
				// Each pass queries once and then finishes, throws into the catch below, or sleeps
				// awaitTransitionInterval ms before the next query.
				while (!finished) {
					try {
						final OperationSummary operationSummary = AppRunnerWrapper.getOperationSummaryByOperationId(appRunner, serviceArn, operationId);
						lastSummary = operationSummary; // consume outside of observable
						if (null != operationSummary) {
							subscriber.onNext(operationSummary);
						}
						// A missing summary is not treated as a failure at first: it is retried
						// after the usual interval until the count limit is passed.
						if (null == operationSummary) {
							operationNotFoundCount++;
							if (operationNotFoundCount > MAX_OPERATION_NOT_FOUND_COUNT) {
								final String message = String.format("Could not retrieve OperationSummary for %s for %d times, assuming failure.", operationId, operationNotFoundCount);
								throw new RuntimeException(message); 
							}
							// retry until the operation becomes available
							Thread.sleep(awaitTransitionInterval);
							continue;
						}
						// Comparing the raw status string means that any value in neither set
						// keeps the loop polling until the deadline.
						final String currentStatus = operationSummary.statusAsString();
						success = DEFAULT_SUCCESS_STATUSES.contains(currentStatus);
						if (success) {
							finished = true; 
						} else {
							// check for unexpected failure or timeout
							if (DEFAULT_FAILURE_STATUSES.contains(currentStatus)) {
								throw new RuntimeException("Reached unexpected final status '" + currentStatus + "' instead of SUCCEEDED status");
							} else {
								if (System.currentTimeMillis() > endTime) {
		                             final String targetStatusSummary  = StringUtils.join(DEFAULT_SUCCESS_STATUSES, " or ");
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
						// Every exception ends the loop with a single onError call: the ones
						// thrown above for a failure status, the timeout or repeated missing
						// summaries, and an interrupted sleep.
						subscriber.onError(e);
						finished = true;
					}
				}
				// onComplete is sent only on success, so the completion log entry never follows an
				// error entry.
				if (success) {
					subscriber.onComplete();
				}
			}
		});
	}
	
	/**
	 * Hands the outcome to awaitTargetStatus through hasError. Its messages are set with the with
	 * methods before subscribing, because onStart logs as soon as the subscription starts.
	 */
	private class LoggingSubscriber extends DefaultObserver<OperationSummary> {
		private final BuildLogger buildLogger;
		private boolean hasError;
		private String onStartMessage;
		private String onCompletedMessage;
		private String onNextMessagePrefix;

		public LoggingSubscriber(BuildLogger buildLogger) {
			hasError = false;
			onStartMessage = "... waiting for operation to reach target status";
			onCompletedMessage = "... operation finished.";
			onNextMessagePrefix = "... current operation status: ";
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
		public void onNext(final OperationSummary operationSummary) {
			String message;
			if (null != operationSummary) {
				message = onNextMessagePrefix + operationSummary.status();
			} else {
				message = onNextMessagePrefix + "not available";
			}
			buildLogger.addBuildLogEntry(message);
		}

		@Override
		public void onComplete() {
			buildLogger.addBuildLogEntry(onCompletedMessage);
		}

		@Override
		public void onError(final Throwable e) {
			hasError = true;
			buildLogger.addErrorLogEntry("Operation failed: " + e.getMessage());
		}
		
		public boolean hasError() {
			return hasError;
		} 
    }
}
