/*
 * Polls one OpsWorks deployment until it reaches a wanted status, and reports progress to a Bamboo
 * build log. awaitTargetStatus builds an Observable whose subscribe body loops: it fetches the
 * deployment through AWSOpsWorksWrapper.getSingleDeploymentById, emits it, and sleeps between
 * polls. The inner LoggingSubscriber writes each emitted status to the log and records whether
 * onError was reached, and that flag becomes the boolean result. The Observable is created without
 * a scheduler, so the whole loop runs on the caller's thread and awaitTargetStatus blocks until
 * the loop ends.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.amazonaws.services.opsworks.AWSOpsWorks;
import com.amazonaws.services.opsworks.model.Deployment;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.google.common.collect.ImmutableSet;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import net.brataro.atlassian.bamboo.taws.aws.dry.AWSOpsWorksWrapper;

public class OpsWorksDeploymentStatusMonitor
{
    /**
     * Statuses after which a deployment no longer changes. Reaching one that is not the target
     * ends the wait with an error instead of polling forever.
     */
    private static final Set<String> FINAL_DEPLOYMENT_STATUSES = ImmutableSet.<String>builder().add(
            AWSOpsWorksWrapper.DEPLOYMENT_STATUS_SUCCESSFUL,
            AWSOpsWorksWrapper.DEPLOYMENT_STATUS_FAILED).build();

    private final AWSOpsWorks awsOpsWorks;
    private final String deploymentId;
    /**
     * Pause between polls in milliseconds, passed straight to Thread.sleep.
     */
    private final long awaitTransitionInterval;

    public OpsWorksDeploymentStatusMonitor(AWSOpsWorks awsOpsWorks, String deploymentId, long awaitTransitionInterval)
    {
        this.awsOpsWorks = awsOpsWorks;
        this.deploymentId = deploymentId;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    /**
     * Returns true once the deployment reports targetStatus. It returns false when the other final
     * status appears, when the lookup throws, or when the wait is interrupted. Error text goes to
     * the build log rather than being thrown.
     */
    public boolean awaitTargetStatus(final String targetStatus, final BuildLogger buildLogger)
    {
        boolean success = true;

        Observable<Deployment> observable = createTargetStatusObservable(targetStatus);

        LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger)
            .withOnStartMessage(String.format("Waiting for deployment '%s' to reach status '%s' ...", deploymentId, targetStatus))
            .withOnCompletedMessage(String.format("Deployment '%s' reached desired status '%s'", deploymentId, targetStatus));
        // subscribe returns only after the polling loop has finished, so hasError is read after
        // the outcome is fixed.
        observable.subscribe(subscriber);
        success = ! subscriber.hasError();

        return success;
    }

    private Observable<Deployment> createTargetStatusObservable(final String targetStatus)
    {
        return Observable.create(new ObservableOnSubscribe<Deployment>() {
            @Override public void subscribe( @NonNull ObservableEmitter<@NonNull Deployment> subscriber) throws Throwable {
                boolean finished = false;
                boolean success = false;

                while (! finished)
                {
                    try
                    {
                        // Each pass fetches a fresh Deployment. An empty or ambiguous lookup
                        // throws and is reported through onError like any other failure.
                        Deployment deployment = AWSOpsWorksWrapper.getSingleDeploymentById(awsOpsWorks, deploymentId);
                        subscriber.onNext(deployment);

                        String currentStatus = deployment.getStatus();
                        // With targetStatus "successful", a "running" deployment keeps the loop
                        // going, while "failed" is final but not the target, so the exception
                        // below lands in the catch block.
                        success = targetStatus.equals(currentStatus);
                        if (success)
                        {
                            finished = true;
                        }
                        else if (FINAL_DEPLOYMENT_STATUSES.contains(currentStatus))
                        {
                            throw new RuntimeException(
                                    "Reached unexpected final status '" + currentStatus + "' instead of desired '" + targetStatus + "'");
                        }

                        if (! finished)
                        {
                            // The sleep happens only when the target is not yet reached, so a
                            // match on the first poll returns without delay.
                            Thread.sleep(awaitTransitionInterval);
                        }
                    }
                    catch (Exception e)
                    {
                        // Every exception, including the unexpected-final-status one thrown above,
                        // ends the loop through onError, so onComplete is not sent after an error.
                        subscriber.onError(e);
                        finished = true;
                    }
                }

                if (success)
                {
                    subscriber.onComplete();
                }
            }
        });
    }

    /**
     * Observer that turns stream events into build log lines and remembers whether an error
     * arrived. The default texts are replaced through the with... methods before subscribing.
     */
    private class LoggingSubscriber extends DefaultObserver<Deployment>
    {
        private final BuildLogger buildLogger;

        private boolean hasError = false;

        private String onStartMessage = "Waiting for deployment status ...";
        private String onCompletedMessage = "Finished waiting for deployment status.";
        private String onNextMessagePrefix = "... current deployment status: ";

        public LoggingSubscriber(BuildLogger buildLogger)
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

        /**
         * DefaultObserver calls this from onSubscribe, so the start message is logged before the
         * first poll.
         */
        @Override
        public void onStart()
        {
            buildLogger.addBuildLogEntry(onStartMessage);
        }

        @Override
        public void onNext(Deployment deployment)
        {
            // Produces, for example, "... current deployment status: running (Duration: 42)". The
            // duration part is left out while getDuration returns null.
            String message = onNextMessagePrefix + deployment.getStatus();
            if (null != deployment.getDuration())
            {
            	message = message.concat(" (Duration: " + deployment.getDuration() + ")");
            }
            buildLogger.addBuildLogEntry(message);
        }

        @Override
        public void onComplete()
        {
            buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        @Override
        public void onError(Throwable e)
        {
            // Set before logging, so hasError reflects the failure that awaitTargetStatus turns
            // into false.
            hasError = true;
            buildLogger.addErrorLogEntry("Task failed: " + e.getMessage());
        }

        public boolean hasError()
        {
            return hasError;
        }
    }
}
