/*
 * Blocks a Bamboo build until an Elastic Beanstalk environment's health settles, in up to two
 * phases that run one after the other on the calling thread. The first phase polls the environment
 * description until health leaves GREY, then checks that the deployed version label is the
 * expected one. The second phase runs only if the first did not fail: it keeps polling for a fixed
 * period and compares the last health seen with a target. Each phase is a cold Observable built
 * here and consumed by a LoggingSubscriber, whose error flag decides the result.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.Set;

import net.brataro.atlassian.bamboo.taws.ElasticBeanstalkEnvironmentTask;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.elasticbeanstalk.ElasticBeanstalkClient;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentDescription;
import software.amazon.awssdk.services.elasticbeanstalk.model.EnvironmentHealth;

/**
 * One instance is bound to a single client, environment id and poll interval; all other state
 * lives in the observables and subscribers created for each call.
 */
public class ElasticBeanstalkEnvironmentHealthMonitor {

    private final ElasticBeanstalkClient elasticBeanstalk;
    private final String environmentId;
    /**
     * Pause between polls in milliseconds, since it goes straight to Thread.sleep; both phases use
     * it.
     */
    private final long awaitTransitionInterval;

    public ElasticBeanstalkEnvironmentHealthMonitor( final ElasticBeanstalkClient elasticBeanstalk,
                                                     final String environmentId,
                                                     final long awaitTransitionInterval ) {
        this.elasticBeanstalk = elasticBeanstalk;
        this.environmentId = environmentId;
        this.awaitTransitionInterval = awaitTransitionInterval;
    }

    /**
     * Waits for a defined Elastic Beanstalk environment health status, provided it is not grey (which indicates the health status is unknown);
     * optionally verifies that the target health status is present at the end of a configured period.
     * The transition interval passed to the constructor is applied between polls.
     *
     * @param targetHealth            target health status it expects to be present at the end of the provided period
     * @param versionLabel            the application version label it expects the same to be deployed to avoid getting stuck on rolled back defined health status on a previous environment
     * @param waitTimeout             timeout period of seconds before failing if no defined health status is polled
     * @param verifyGreenHealthPeriod time in seconds after which the environment health status is expected to be the target health status
     * @param buildLogger             the Atlassian Bamboo Build Logger to emit messages to the Build console
     * @param requestId               the request ID used when logging new environment events
     * @param processedEventIds       IDs of Elastic Beanstalk environment events that have already been processed
     * @return boolean indicating whether defined (and optional target) health status was reached during the configured period(s) ({@code true}), or not ({@code false})
     */
    public boolean awaitHealthStatus( final EnvironmentHealth targetHealth,
                                      final String versionLabel,
                                      final Integer waitTimeout,
                                      final Integer verifyGreenHealthPeriod,
                                      final BuildLogger buildLogger,
                                      final String requestId,
                                      final Set< String > processedEventIds ) {

        boolean success = true;

        // A null or non-positive timeout skips the first phase entirely and leaves success true,
        // so the verification phase may still run.
        if ( null != waitTimeout && 0 < waitTimeout ) {

            final Observable< EnvironmentDescription> observable = createDefinedHealthStatusObservable( versionLabel, waitTimeout );

            final LoggingSubscriber subscriber = new LoggingSubscriber(  buildLogger, elasticBeanstalk, processedEventIds, requestId )
                            .withOnStartMessage( "Awaiting non grey health status ..." )
                            .withOnCompletedMessage( "Reached non grey health status" );

            // Observable.create without a scheduler runs the polling loop inside this call, so it
            // blocks until the phase ends and the subscriber's flag is final when read below.
            observable.subscribe( subscriber );

            success = !subscriber.hasError();
        }


        // Runs only after a first phase that succeeded or was skipped, and only for a positive
        // period; targetHealth must then be non-null because its toString() builds both messages.
        if ( success && null != verifyGreenHealthPeriod && 0 < verifyGreenHealthPeriod ) {

            final Observable< EnvironmentDescription> observable = createTargetHealthStatusObservable( targetHealth, verifyGreenHealthPeriod );

            final LoggingSubscriber subscriber = new LoggingSubscriber(  buildLogger, elasticBeanstalk, processedEventIds, requestId )
                            .withOnStartMessage( "Verifying expected health status '" + targetHealth.toString() + "' for " + verifyGreenHealthPeriod + " seconds ..." )
                            .withOnCompletedMessage( "Confirmed expected health status '" + targetHealth.toString() + "' after " + verifyGreenHealthPeriod + " seconds" );

            observable.subscribe( subscriber );

            success = !subscriber.hasError();
        }

        return success;
    }

    /**
     * Nothing is polled until subscribe is called, and each subscription starts its own deadline
     * from that moment.
     */
    private Observable<EnvironmentDescription> createDefinedHealthStatusObservable( final String versionLabel, final Integer waitTimeout ) {

        return Observable.create( new ObservableOnSubscribe<>() {

            @Override
            public void subscribe( @NonNull ObservableEmitter<@NonNull EnvironmentDescription> subscriber ) throws Throwable {

                final long startTime = System.currentTimeMillis();
                // For example, a waitTimeout of 300 gives endTime = startTime + 300000 ms.
                final long endTime = startTime + ( waitTimeout * 1000 );

                boolean finished = false;
                boolean success = false;

                while ( !finished ) {
                    try {

                        // only compare version and health

                        final EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionById( elasticBeanstalk, environmentId, false );

                        // Every sample is emitted before it is judged, so the subscriber logs
                        // events and health even for the poll that ends the phase.
                        subscriber.onNext( environment );

                        // Any health other than GREY counts as defined, RED included, so this
                        // phase waits for a known status, not a good one.
                        final boolean reachedDefinedHealth = !environment.health().equals( EnvironmentHealth.GREY );

                        if ( reachedDefinedHealth ) {

                            final String currentVersionLabel = environment.versionLabel();

                            // make basic validation that the deployed version label is the latest and the health status does not get stuck in a rollback on a previous deployed version label
                            // have to be careful with empty labels

                            if ( StringUtils.isBlank( currentVersionLabel ) && StringUtils.isBlank( versionLabel )
                                            || StringUtils.equals( currentVersionLabel, versionLabel ) ) {
                                // Reached when both labels are blank or when they are equal; &&
                                // binds tighter than ||, so a null expected label with "" deployed
                                // passes, "v2" with "v2" passes, and "v1" against "v2" takes the
                                // else branch.
                                success = true;
                            }
                            else {
                                // Caught below and turned into onError, so a label mismatch ends
                                // the phase as a failure instead of escaping subscribe.
                                throw new RuntimeException( "Expected deployed version label '" + versionLabel + "', but found '" + currentVersionLabel
                                                + "' - this usually means the deployment failed and has been rolled back (check the Elastic Beanstalk logs for details)."
                                );
                            }

                            finished = true;
                        }
                        else {
                            // The deadline is checked only while health is still GREY and only
                            // after a poll, so one poll may start after endTime before the timeout
                            // is raised.
                            if ( System.currentTimeMillis() > endTime ) {
                                throw new RuntimeException( "Did not reach defined (non grey) health status within configured timeout of " + waitTimeout + " seconds." );
                            }
                        }

                        if ( !finished ) {
                            // Sleeping only while unfinished avoids a pointless delay after the
                            // deciding poll.
                            Thread.sleep( awaitTransitionInterval );
                        }
                    }
                    catch ( Exception e ) {
                        // The describe call, the mismatch and timeout exceptions above, and an
                        // interrupted sleep all end the loop here as a failed phase.
                        subscriber.onError( e );
                        finished = true;
                    }
                }

                // onComplete is sent only on success; on the failure path the subscriber has
                // already received onError.
                if ( success ) {
                    subscriber.onComplete();
                }

            }
        } );

    }

    /**
     * Unlike the first phase, this one always polls for the whole period and judges only the
     * status seen last; intermediate statuses are logged but never checked.
     */
    private Observable<EnvironmentDescription> createTargetHealthStatusObservable( final EnvironmentHealth targetHealth, final Integer waitPeriod ) {

        return Observable.create( new ObservableOnSubscribe<EnvironmentDescription>() {

            @Override
            public void subscribe( @NonNull ObservableEmitter<@NonNull EnvironmentDescription> subscriber ) throws Throwable {

                final long startTime = System.currentTimeMillis();
                // A waitPeriod of 60 stops polling once more than 60000 ms have passed; because
                // the first check happens at startTime, any positive period gets at least one
                // poll.
                final long endTime = startTime + ( waitPeriod * 1000 );

                // Remains "unknown" only if no poll got as far as reading health, and that value
                // then fails the comparison below.
                String currentHealthStatus = "unknown";

                while ( System.currentTimeMillis() <= endTime ) {
                    try {

                        final EnvironmentDescription environment = ElasticBeanstalk.getSingleEnvironmentDescriptionById( elasticBeanstalk, environmentId, false );

                        subscriber.onNext( environment );

                        // Kept as the raw string so that it can be compared with
                        // targetHealth.toString(), the SDK's string form of the enum.
                        currentHealthStatus = environment.healthAsString();

                        Thread.sleep( awaitTransitionInterval );

                    }
                    catch ( Exception e ) {
                        subscriber.onError( e );
                        return;
                    }
                }

                // The outcome rests on this final sample alone: a status that matched for most of
                // the period but differs at the last poll still fails.
                if ( StringUtils.isNotBlank( currentHealthStatus ) && currentHealthStatus.equals( targetHealth.toString() ) ) {
                    subscriber.onComplete();
                }
                else {
                    subscriber.onError( new RuntimeException( "Unexpected health status '" + currentHealthStatus + "' after configured period of " + waitPeriod + " seconds (expected '" + targetHealth + "')" ) );
                }
            }
        } );

    }

    /**
     * Generic logging subscriber for Elastic Beanstalk environment health status observables.
     * It logs new environment events on each update
     * and can be configured with custom log messages for the different lifecycle events.
     */
    private class LoggingSubscriber extends DefaultObserver< EnvironmentDescription > {

        private final BuildLogger buildLogger;
        private final ElasticBeanstalkClient elasticBeanstalk;
        private final Set<String> processedEventIds;
        private final String requestId;

        /**
         * Set by onError and read by awaitHealthStatus after subscribe returns; a plain field is
         * enough because the whole phase runs on the calling thread.
         */
        private boolean hasError = false;

        private String onStartMessage = "Waiting for health status ...";
        private String onCompletedMessage = "Finished waiting for health status.";
        private String onNextMessagePrefix = "... current health status: ";

        public LoggingSubscriber( final BuildLogger buildLogger,
                                  final ElasticBeanstalkClient elasticBeanstalk,
                                  final Set< String > processedEventIds,
                                  final String requestId ) {

            this.buildLogger = buildLogger;
            this.elasticBeanstalk = elasticBeanstalk;
            this.processedEventIds = processedEventIds;
            this.requestId = requestId;
        }

        /**
         * Returns this so the setters chain onto the constructor; they must be called before
         * subscribing, because onStart reads the start message at once.
         */
        public LoggingSubscriber withOnStartMessage( final String message ) {
            onStartMessage = message;
            return this;
        }

        public LoggingSubscriber withOnCompletedMessage( final String message ) {
            onCompletedMessage = message;
            return this;
        }

        public LoggingSubscriber withOnNextMessagePrefix( final String message ) {
            onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart() {
            // DefaultObserver calls onStart from onSubscribe, which happens before the emitter's
            // loop begins, so this entry precedes every poll result.
            buildLogger.addBuildLogEntry( onStartMessage );
        }

        @Override
        public void onNext( EnvironmentDescription environmentDescription ) {
            // Called once per emitted sample, so events are fetched at the same rate as health is
            // polled, before the health line for that sample.
            ElasticBeanstalkEnvironmentTask.logNewEvents( buildLogger, elasticBeanstalk, requestId, processedEventIds );

            buildLogger.addBuildLogEntry( onNextMessagePrefix + environmentDescription.health() );
        }

        @Override
        public void onComplete() {
            buildLogger.addBuildLogEntry( onCompletedMessage );
        }

        @Override
        public void onError( Throwable e ) {
            hasError = true;
            // Only the message is logged, with the same prefix whether the cause was a timeout, a
            // version mismatch or an API error.
            buildLogger.addErrorLogEntry( "Task failed: " + e.getMessage() );
        }

        public boolean hasError() {
            return hasError;
        }
    }

}
