/*
 * Polls an ECS service until it reaches steady state and then, optionally, checks that it stays
 * steady for a set period, writing progress to the build log. awaitSteadyState runs up to two
 * phases. Each phase is a cold Observable whose subscribe callback loops: it refetches the service
 * through ECS, emits it, and sleeps between polls. A LoggingSubscriber logs each emitted snapshot
 * and records whether the phase ended in error, which decides the result. Both phases overwrite
 * the shared service field, so getService returns the last snapshot fetched.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.ECSServiceTask;

import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.Deployment;
import software.amazon.awssdk.services.ecs.model.DeploymentRolloutState;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.Service;
import software.amazon.awssdk.services.ecs.model.ServiceEvent;

public class ECSServiceSteadyStateMonitor {
    private final EcsClient ecs;
    /**
     * Starts as the constructor's service and is replaced by each poll's result. getService
     * exposes whichever snapshot is current.
     */
    private Service service;
    /**
     * The pause between polls in milliseconds, as passed to Thread.sleep.
     */
    private final long awaitTransitionInterval;

    public ECSServiceSteadyStateMonitor(EcsClient ecs, Service service, long awaitTransitionInterval) {
        this.ecs = ecs;
        this.service = service;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    public Service getService() {
        return service;
    }

    /**
     * Returns true when every enabled phase finished without error. A null or non-positive timeout
     * or period disables that phase, so with both disabled the method returns true without
     * polling. Verification runs only if the wait phase succeeded or was skipped.
     */
    public boolean awaitSteadyState(final Integer waitTimeout, final Integer verifySteadyStatePeriod,
                                    final BuildLogger buildLogger, final Set<String> processedEventIds) {
        boolean success = true;

        if (null != waitTimeout && 0 < waitTimeout) {
            Observable<Service> observable = createReachedSteadyStateObservable(waitTimeout);
            LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger, ecs, processedEventIds)
                    .withOnStartMessage("... awaiting steady state")
                    .withOnCompletedMessage("... reached steady state");
            // No scheduler is applied, so subscribe runs the polling loop on this thread and
            // returns only after it terminates; hasError can therefore be read right afterwards.
            observable.subscribe(subscriber);
            success = !subscriber.hasError();
        }
        if (success && null != verifySteadyStatePeriod && 0 < verifySteadyStatePeriod) {
            Observable<Service> observable = createKeepsSteadyStateObservable(verifySteadyStatePeriod);
            LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger, ecs, processedEventIds)
                    .withOnStartMessage("... verifying steady state for " + verifySteadyStatePeriod + " seconds")
                    .withOnCompletedMessage("... confirmed steady state after " + verifySteadyStatePeriod + " seconds");
            observable.subscribe(subscriber);
            success = !subscriber.hasError();
        }
        return success;
    }

    /**
     * A cold observable that awaits ECS reaching steady state within the configured timeout
     * @param waitTimeout The timeout in seconds that is the maximum time the observable will wait for the ECS service to reach steady state.
     * @return Observable that will time out after the configured timeout to reach steady state and emit the
     * {@linkplain Service} in each iteration.
     */
    @SuppressWarnings("BusyWait")
    private Observable<Service> createReachedSteadyStateObservable(final Integer waitTimeout) {
        // Each subscription gets its own deadline and loop. The loop ends when the service is
        // steady, when the deadline has passed, or when any exception occurs.
        return Observable.create(new ObservableOnSubscribe<Service>() {
            @SuppressWarnings("InfiniteLoopStatement")
            @Override
            public void subscribe(@NonNull ObservableEmitter<@NonNull Service> subscriber) throws Throwable {
                long startTime = System.currentTimeMillis();
                // Sets the deadline in milliseconds; a 300 second timeout, for example, gives
                // startTime + 300000.
                long endTime = startTime + waitTimeout * 1000;
                boolean finished = false;
                boolean success = false;
                while (!finished) {
                    try {
                        List<Failure> newFailures = new ArrayList<Failure>();
                        service = ECS.getSingleServiceByService(ecs, service, newFailures);
                        subscriber.onNext(service);
                        // The deadline is checked only when the service is not steady, so every
                        // subscription fetches at least once and a steady result is accepted even
                        // if it arrives after the deadline.
                        success = ECS.hasSteadyState(service);
                        if (success) {
                            finished = true;
                            List<Deployment> deployments = service.deployments();
                            // Only the first deployment in the list is examined. A FAILED rollout
                            // state turns the steady result into an error that carries the rollout
                            // reason.
                            if (deployments.size() > 0) {
                                Deployment deployment = deployments.get(0);
                                if (null != deployment.rolloutState() &&
                                        DeploymentRolloutState.FAILED.equals(deployment.rolloutState())) {
                                    String message = String.format(
                                            "Circuit breaker enabled and rolloutState is 'FAILED', " +
                                            "rolloutStateReason: '%s'", deployment.rolloutStateReason()
                                    );
                                    throw new RuntimeException(message);
                                }
                            }
                        }
                        else if (System.currentTimeMillis() > endTime) {
                            // Polling past the deadline without reaching steadiness becomes an
                            // error that names the timeout.
                            throw new RuntimeException(
                                    "Did not reach steady state within configured wait timeout of " +
                                            waitTimeout + " seconds.");
                        }
                        // There is no sleep after the final poll, so a steady service is reported
                        // without extra delay.
                        if (!finished)
                            Thread.sleep(awaitTransitionInterval);
                    } catch (Exception e) {
                        // Any failure ends the loop and is passed to the subscriber. This covers
                        // fetch errors, a failed rollout, the timeout and an interrupted sleep.
                        subscriber.onError(e);
                        finished = true;
                    }
                }
                // After a failed-rollout error, success is still true. The emitter has already
                // terminated through onError, so RxJava drops this onComplete and the phase still
                // counts as failed.
                if (success)
                    subscriber.onComplete();
            }
        });
    }

    /**
     * A cold observable that verifies the ECS is still in a steady state after reaching that state
     * @param waitPeriod The period in seconds that is the time frame for which the ECS service will be verified to be
     *                   in steady state (subsequent to reaching the steady state).
     * @return Observable that will time out after the configured period to verify the service is in steady state and
     * emit the {@linkplain Service} in each iteration.
     */
    @SuppressWarnings("BusyWait")
    private Observable<Service> createKeepsSteadyStateObservable(final Integer waitPeriod) {
        // Polls while the current time is within the window and fails as soon as one poll sees a
        // service that is not steady.
        return Observable.create(new ObservableOnSubscribe<Service>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<@NonNull Service> subscriber) throws Throwable {
                long startTime = System.currentTimeMillis();
                // The loop condition is tested before each poll, so a poll may start right at the
                // window's end, and the phase can last about one interval longer than the period.
                long endTime = startTime + waitPeriod * 1000;
                boolean lostSteadyState = false;
                while (System.currentTimeMillis() <= endTime) {
                    try {
                        List<Failure> newFailures = new ArrayList<Failure>();
                        service = ECS.getSingleServiceByService(ecs, service, newFailures);
                        subscriber.onNext(service);
                        lostSteadyState = !ECS.hasSteadyState(service);
                        // A single non-steady snapshot is enough to fail the whole verification.
                        if (lostSteadyState)
                            throw new RuntimeException("Encountered non steady state within " +
                                    "configured verification period of " + waitPeriod + " seconds!");
                        Thread.sleep(awaitTransitionInterval);
                    } catch (Exception e) {
                        subscriber.onError(e);
                        // Leaves the loop immediately after an error instead of polling on until
                        // the window closes.
                        break;
                    }
                }
                // After a fetch error lostSteadyState is still false, so onComplete is called as
                // well. The emitter ignores it because onError already ended the sequence.
                if (!lostSteadyState)
                    subscriber.onComplete();
            }
        });
    }

    /**
     * Observer for one phase. It logs the start, each polled service with its new events and
     * counts, and the end or the error, and it remembers whether an error arrived.
     */
    private class LoggingSubscriber extends DefaultObserver<Service> {
        private final BuildLogger buildLogger;
        private final Set<String> processedEventIds;
        /**
         * Set by onError and read by awaitSteadyState after subscribe returns.
         */
        private boolean hasError = false;
        /**
         * These defaults are replaced through the chainable setters; awaitSteadyState sets the
         * start and completion messages for each phase.
         */
        private String onStartMessage = "... awaiting steady state";
        private String onCompletedMessage = "... finished waiting for steady state.";
        private String onNextMessagePrefix = "... current status:";

        public LoggingSubscriber(BuildLogger buildLogger, EcsClient ecs, Set<String> processedEventIds) {
            this.buildLogger = buildLogger;
            this.processedEventIds = processedEventIds;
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
            onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart() {
            buildLogger.addBuildLogEntry(onStartMessage);
        }

        @Override
        public void onNext(Service service) {
            // Both phases' subscribers share the same processedEventIds set, which is handed to
            // ECSServiceTask to pick out the events that count as new.
            List<ServiceEvent> newServiceEvents =
                    ECSServiceTask.determineNewServiceEvents(processedEventIds, service.events());
            ECSServiceTask.logServiceEvents(buildLogger, newServiceEvents);
            // Builds one summary line, such as '... current status: Desired: 2 Pending: 0 Running:
            // 2 Deployments: 1', followed by one indented line per deployment.
            StringBuilder summaryMessageBuilder = new StringBuilder(onNextMessagePrefix);
            summaryMessageBuilder.append(" Desired: ");
            summaryMessageBuilder.append(service.desiredCount());
            summaryMessageBuilder.append(" Pending: ");
            summaryMessageBuilder.append(service.pendingCount());
            summaryMessageBuilder.append(" Running: ");
            summaryMessageBuilder.append(service.runningCount());
            List<Deployment> deployments = service.deployments();
            summaryMessageBuilder.append(" Deployments: ");
            summaryMessageBuilder.append(deployments.size());
            buildLogger.addBuildLogEntry(summaryMessageBuilder.toString());
            for (Deployment deployment : deployments) {
                StringBuilder deploymentMessageBuilder = new StringBuilder("        Deployment: ");
                deploymentMessageBuilder.append(deployment.id());
                deploymentMessageBuilder.append(" Status: ");
                deploymentMessageBuilder.append(deployment.status());
                deploymentMessageBuilder.append(" Desired: ");
                deploymentMessageBuilder.append(deployment.desiredCount());
                deploymentMessageBuilder.append(" Pending: ");
                deploymentMessageBuilder.append(deployment.pendingCount());
                deploymentMessageBuilder.append(" Running: ");
                deploymentMessageBuilder.append(deployment.runningCount());
                buildLogger.addBuildLogEntry(deploymentMessageBuilder.toString());
            }
        }

        @Override
        public void onComplete() {
            buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        @Override
        public void onError(Throwable e) {
            // Only the throwable's message is logged, prefixed with 'Task failed: '.
            hasError = true;
            buildLogger.addErrorLogEntry("Task failed: " + e.getMessage());
        }

        public boolean hasError() {
            return hasError;
        }
    }
}
