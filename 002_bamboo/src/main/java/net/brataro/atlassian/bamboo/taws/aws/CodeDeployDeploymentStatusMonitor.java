/*
 * Blocks a build until a CodeDeploy deployment reaches a chosen status, logging every poll to the
 * Bamboo build log. awaitTargetStatus builds an RxJava Observable whose subscribe callback polls
 * GetDeployment in a loop and emits each DeploymentInfo to a LoggingSubscriber. The stream ends
 * with onComplete on the target status, or with onError on another final status or on any
 * exception. No scheduler is involved, so subscribing runs the whole loop on the calling thread
 * and the subscriber's error flag is settled when subscribe returns.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import software.amazon.awssdk.services.codedeploy.CodeDeployClient;
import software.amazon.awssdk.services.codedeploy.model.DeploymentInfo;
import software.amazon.awssdk.services.codedeploy.model.DeploymentStatus;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentRequest;
import software.amazon.awssdk.services.codedeploy.model.GetDeploymentResponse;

public class CodeDeployDeploymentStatusMonitor {
    private final CodeDeployClient amazonCodeDeploy;
    private final String deploymentId;
    /**
     * Pause between polls, passed straight to Thread.sleep and so measured in milliseconds.
     */
    private final long awaitTransitionInterval;
    /**
     * After any of these statuses a deployment no longer changes, so reaching one that is not the
     * target means the wait can never succeed.
     */
    private static final Set<String> FINAL_DEPLOYMENT_STATUSES = Set.of(
            DeploymentStatus.FAILED.toString(),
            DeploymentStatus.STOPPED.toString(),
            DeploymentStatus.SUCCEEDED.toString()
    );

    public CodeDeployDeploymentStatusMonitor(CodeDeployClient amazonCodeDeploy, String deploymentId, long awaitTransitionInterval) {
        this.amazonCodeDeploy = amazonCodeDeploy;
        this.deploymentId = deploymentId;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    /**
     * Returns true when the target status was reached and false after any failure, which has
     * already gone to the error log; the call returns only when polling ends.
     */
    public boolean awaitTargetStatus(DeploymentStatus targetStatus, final BuildLogger buildLogger) {
        boolean success = true;

        Observable<DeploymentInfo> observable = createTargetStatusObservable(targetStatus);

        LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger)
                .withOnStartMessage(String.format("Waiting for deployment '%s' to reach status '%s' ...",
                        deploymentId, targetStatus.toString()))
                .withOnCompletedMessage(String.format("Deployment '%s' reached desired status '%s'",
                        deploymentId, targetStatus.toString()));

        observable.subscribe(subscriber);
        // Valid only after subscribe returns; by then polling has finished, because it ran on this
        // thread.
        success = !subscriber.hasError();

        return success;
    }

    private Observable<DeploymentInfo> createTargetStatusObservable(final DeploymentStatus targetStatus) {
        return Observable.create(new ObservableOnSubscribe<DeploymentInfo>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<@NonNull DeploymentInfo> subscriber) throws Throwable {
                boolean finished = false;
                boolean success = false;

                do {
                    try {
                        GetDeploymentRequest getDeploymentRequest = GetDeploymentRequest.builder()
                                .deploymentId(deploymentId)
                                .build();

                        GetDeploymentResponse getDeploymentResult = amazonCodeDeploy.getDeployment(getDeploymentRequest);
                        DeploymentInfo deploymentInfo = getDeploymentResult.deploymentInfo();

                        // Emitted before the status check so the last status seen, target or not,
                        // is also logged.
                        subscriber.onNext(deploymentInfo);

                        String currentStatus = deploymentInfo.statusAsString();
                        // Compared as strings, so a status the SDK does not know keeps the loop
                        // polling instead of failing it.
                        success = targetStatus.toString().equals(currentStatus);

                        if (success) {
                            finished = true;
                        } else if (FINAL_DEPLOYMENT_STATUSES.contains(currentStatus)) {
                            // Thrown inside the try so the catch below turns it into onError; for
                            // example, waiting for Succeeded while the deployment shows Failed
                            // ends here.
                            throw new RuntimeException("Reached unexpected final status '" + currentStatus + "'" +
                                    " instead of desired '" + targetStatus.toString() + "'");
                        }

                        if (!finished) {
                            // Skipped once finished so the method does not wait again after the
                            // target is reached.
                            Thread.sleep(awaitTransitionInterval);
                        }
                    } catch (Exception e) {
                        // SDK errors, the final-status exception and an interrupted sleep all end
                        // polling here; success is still false, so onComplete is not sent as well.
                        subscriber.onError(e);
                        finished = true;
                    }
                } while (!finished);

                // Only the target status leads to onComplete, because an Observable must not
                // signal both onError and onComplete.
                if (success) {
                    subscriber.onComplete();
                }
            }
        });
    }

    /**
     * Turns the stream's outcome into a flag that awaitTargetStatus reads after subscribing; the
     * with... setters return this so messages can be chained before subscription.
     */
    private class LoggingSubscriber extends DefaultObserver<DeploymentInfo> {
        private final BuildLogger buildLogger;
        private boolean hasError = false;
        private String onStartMessage = "Waiting for deployment status ...";
        private String onCompletedMessage = "Finished waiting for deployment status.";
        private String onNextMessagePrefix = "... current deployment status: ";

        public LoggingSubscriber(BuildLogger buildLogger) {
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
            onNextMessagePrefix = message;
            return this;
        }

        /**
         * DefaultObserver calls onStart once on subscription, before the emitter's first poll, so
         * the start message always comes first.
         */
        @Override
        public void onStart() {
            buildLogger.addBuildLogEntry(onStartMessage);
        }

        @Override
        public void onNext(DeploymentInfo deploymentInfo) {
            // Produces lines such as "... current deployment status: InProgress (Pending: 0,
            // InProgress: 2, Succeeded: 1, Failed: 0, Skipped: 0)"; the bracketed part is left out
            // when the deployment has no overview.
            String message = onNextMessagePrefix + deploymentInfo.status();

            if (null != deploymentInfo.deploymentOverview()) {
                message = message.concat(" (" + CodeDeploy.formatDeploymentOverview(deploymentInfo.deploymentOverview()) + ")");
            }

            buildLogger.addBuildLogEntry(message);
        }

        public void onComplete() {
            buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        public void onError(Throwable e) {
            // Set before logging; it is the only signal awaitTargetStatus reads to report failure.
            hasError = true;

            buildLogger.addErrorLogEntry("Task failed: " + e.getMessage());
        }

        public boolean hasError() {
            return hasError;
        }
    }
}
