/*
 * Waits for a fixed set of ECS tasks to reach one of the caller's target statuses, logging a
 * per-status tally on every poll. The constructor counts the statuses of the given tasks.
 * awaitTargetStatus then subscribes a LoggingSubscriber to an Observable whose loop runs on the
 * caller's thread and describes the same task ARNs every interval. Each result goes to the
 * subscriber's onNext, which replaces currentTasks and currentFailures and recounts; only then
 * does the loop test those updated tasks for completion. A timeout or any error ends the loop
 * through onError, which makes the wait return false.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DefaultObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.DescribeTasksResponse;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.Task;

public class ECSTaskTargetStatusMonitor {
    private final EcsClient ecs;

    private final String clusterNameOrArn;

    /**
     * The ARNs polled each time come from this list, so a task missing from a later result is
     * still requested.
     */
    private final List<Task> initialTasks;

    private List<Task> currentTasks;

    /**
     * Starts empty, so logging before the first poll reports no failures.
     */
    private List<Failure> currentFailures = new LinkedList<>();

    private final long awaitTransitionInterval;

    private final BuildLogger buildLogger;

    /**
     * These sets only grow across polls, so a status seen once keeps its key in statusCounts and
     * is logged as 0 after every task has left it.
     */
    private final LinkedHashSet<String> nonDesiredStatuses = new LinkedHashSet<>();
    private final LinkedHashSet<String> desiredStatuses = new LinkedHashSet<>();
    private final LinkedHashMap<String, Integer> statusCounts = new LinkedHashMap<>();

    public ECSTaskTargetStatusMonitor(EcsClient ecs,
                                      String clusterNameOrArn,
                                      List<Task> tasks,
                                      long awaitTransitionInterval,
                                      BuildLogger buildLogger)
    {
        this.ecs = ecs;
        this.clusterNameOrArn = clusterNameOrArn;
        this.initialTasks = tasks;
        this.awaitTransitionInterval = awaitTransitionInterval;
        this.buildLogger = buildLogger;

        // initial count
        this.currentTasks = tasks;
        updateStatusCounts();
    }

    /**
     * Built from initialTasks rather than the latest result, so every poll asks for the same tasks
     * in the same order.
     */
    private Collection<String> getTaskArns() {
        List<String> taskArns = new ArrayList<>(initialTasks.size());

        for(Task task : initialTasks) {
            taskArns.add(task.taskArn());
        }

        return taskArns;
    }

    /**
     * Reads currentTasks, which onNext has already replaced with the latest result before the loop
     * calls this.
     */
    private boolean allTasksReachedTargetStatus(List<Task> tasks, List<String> targetStatuses) {
        // Fewer tasks than requested counts as not done; for example, 2 of 3 with the third
        // reported as a failure.
        if(currentTasks.size() < initialTasks.size()) {
            return false;
        }

        for(Task task : currentTasks) {
            // A task must have settled, with its last status equal to its desired one, and that
            // status must be a target; with target RUNNING, a task at PENDING desiring RUNNING
            // fails, and so does one at STOPPED desiring STOPPED.
            if(!task.lastStatus().equals(task.desiredStatus())) {
                return false;
            }

            if(!targetStatuses.contains(task.lastStatus())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the live map, which later polls keep updating.
     */
    public LinkedHashMap<String, Integer> getStatusCounts() {
        return statusCounts;
    }

    private void updateCurrentResults(DescribeTasksResponse describeTasksResult) {
        this.currentTasks = describeTasksResult.tasks();
        this.currentFailures = describeTasksResult.failures();

        updateStatusCounts();
    }

    public List<Task> getCurrentTasks() {
        return currentTasks;
    }

    /**
     * Keys go in non-desired first, then desired, each in first-seen order; for example, two tasks
     * desiring RUNNING, one PENDING and one RUNNING, give PENDING: 1, RUNNING: 1.
     */
    private void updateStatusCounts() {
        // find statuses we expect
        for(Task task : currentTasks) {
            String desiredStatus = task.desiredStatus();

            if(!desiredStatuses.contains(desiredStatus)) {
                desiredStatuses.add(desiredStatus);
            }

            String lastStatus = task.lastStatus();
            // A last status already known as desired is not listed as non-desired, but one first
            // seen as non-desired stays in that set even if a task later desires it.
            if(!desiredStatuses.contains(lastStatus) && !nonDesiredStatuses.contains(lastStatus)) {
                // non desired status discovered
                nonDesiredStatuses.add(lastStatus);
            }
        }

        LinkedHashSet<String> allStatuses = new LinkedHashSet<>(nonDesiredStatuses);
        allStatuses.addAll(desiredStatuses);

        // add status key entries
        for(String status : allStatuses) {
            // Resets every known status to 0 before counting; put on an existing key keeps its
            // place, so the log order stays stable across polls.
            statusCounts.put(status, 0);
        }

        // count statuses
        for(Task task : currentTasks) {
            String lastStatus = task.lastStatus();

            // Never null, since every last status was added as a key above.
            int currentCount = statusCounts.get(lastStatus);
            statusCounts.put(lastStatus, currentCount + 1);
        }
    }

    private void logStatusCounts() {
        LinkedHashMap<String, Integer> statusCounts = getStatusCounts();

        // Produces a line such as "... PENDING: 1, RUNNING: 2", followed by a failure note when
        // the last result had failures.
        StringBuilder statusCountBuilder = new StringBuilder("... ");
        for(Map.Entry<String, Integer> statusCount : statusCounts.entrySet()) {
            statusCountBuilder.append(statusCount.getKey());
            statusCountBuilder.append(": ");
            statusCountBuilder.append(statusCount.getValue());
            statusCountBuilder.append(", ");
        }

        // chop off last ', '
        statusCountBuilder.delete(statusCountBuilder.length() - 2, statusCountBuilder.length());

        // include failure info if present
        if (!currentFailures.isEmpty()) {
            statusCountBuilder.append(" - encountered ");
            statusCountBuilder.append(currentFailures.size());
            statusCountBuilder.append(" request failures:");
        }

        buildLogger.addBuildLogEntry(statusCountBuilder.toString());

        // log failures if present
        if (!currentFailures.isEmpty()) {
            // Each failure goes to the error log with its ARN and reason, after the summary line.
            logFailureDetails(buildLogger, currentFailures);
        }
    }

    private void logFailureDetails(BuildLogger buildLogger, List<Failure> failures) {
        for (Failure failure : failures) {
            buildLogger.addErrorLogEntry(
                    String.format("... failure for ARN '%s' with reason '%s'", failure.arn(), failure.reason())
            );
        }
    }

    /**
     * Returns true without polling for a zero or negative timeout; a null timeout waits with no
     * deadline, and a positive one is in seconds.
     */
    public boolean awaitTargetStatus(Integer waitForTargetStatusTimeout, List<String> targetStatuses) {
        boolean success = true;

        String targetStatusSummary = StringUtils.join(targetStatuses, " or ");

        // Only a non-null, non-positive value skips; null falls through to the waiting branch.
        if(null != waitForTargetStatusTimeout && 0 >= waitForTargetStatusTimeout) {
            // skip waiting
            success = true;
            buildLogger.addBuildLogEntry(
                    String.format("... skip waiting for %s tasks to reach desired status %s (timeout: %s)",
                            initialTasks.size(), targetStatusSummary, waitForTargetStatusTimeout)
            );
        } else {
            // wait for target status
            Observable<DescribeTasksResponse> observable = createReachedTargetStatusObservable(waitForTargetStatusTimeout, targetStatuses);

            LoggingSubscriber subscriber = new LoggingSubscriber(buildLogger, ecs)
                    .withOnStartMessage(
                            String.format("... waiting for %s tasks to reach desired status %s (timeout: %s)",
                                    initialTasks.size(), targetStatusSummary, waitForTargetStatusTimeout)
                    )
                    .withOnCompletedMessage(
                            String.format("... %s tasks reached desired status",
                                    initialTasks.size())
                    );

            // Runs the polling loop synchronously, so hasError below reflects the finished stream.
            observable.subscribe(subscriber);

            success = !subscriber.hasError();
        }

        return success;
    }

    private Observable<DescribeTasksResponse> createReachedTargetStatusObservable(Integer waitForTargetStatusTimeout,
                                                                                List<String> targetStatuses)
    {
        return Observable.create(new ObservableOnSubscribe<DescribeTasksResponse>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<@NonNull DescribeTasksResponse> subscriber) throws Throwable {
                long startTime = System.currentTimeMillis();

                // Stays null for a null timeout, which turns off the deadline check, so the loop
                // runs until every task reaches a target status or an error occurs.
                Long endTime = null;
                if(null != waitForTargetStatusTimeout) {
                    endTime = startTime + waitForTargetStatusTimeout * 1000;
                }

                boolean finished = false;
                boolean success = false;

                // wait a second before getting status of tasks
                // to allow time for tasks to transition
                try {
                    // If this sleep is interrupted, the error is reported and the loop is skipped;
                    // success stays false, so onComplete is not called.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    subscriber.onError(e);
                    finished = true;
                }

                while(!finished) {
                    try {
                        // Requests the initial task ARNs in the given cluster on every pass.
                        DescribeTasksResponse describeTasksResult = ECS.describeTasks(ecs, clusterNameOrArn, getTaskArns());
                        // onNext updates currentTasks before the check on the next line, which
                        // depends on that order.
                        subscriber.onNext(describeTasksResult);

                        success = allTasksReachedTargetStatus(describeTasksResult.tasks(), targetStatuses);

                        if(success) {
                            finished = true;
                        } else if(null != endTime && System.currentTimeMillis() > endTime) {
                            // The deadline is checked only after an unsuccessful poll; with a 60 s
                            // timeout and a 15000 ms interval, the last poll can start just under
                            // 60 s, so the error comes after the next poll, up to about 75 s.
                            String targetStatusSummary = StringUtils.join(targetStatuses, " or ");
                            String message = String.format("Did not reach desired status %s within configured timeout of %s seconds.", targetStatusSummary, waitForTargetStatusTimeout);
                            throw new RuntimeException(message);
                        }

                        if(!finished) {
                            Thread.sleep(awaitTransitionInterval);
                        }
                    } catch (Exception e) {
                        // Catches the timeout, ECS errors and interrupted sleeps alike, and ends
                        // the loop.
                        subscriber.onError(e);
                        finished = true;
                    }
                }

                if(success) {
                    subscriber.onComplete();
                }
            }
        });
    }

    /**
     * Holds the failures from the latest poll only, replaced on each poll rather than accumulated.
     */
    public List<Failure> getCurrentFailures() {
        return currentFailures;
    }

    /**
     * Besides logging, this observer drives the monitor's state: its onNext is what updates
     * currentTasks, currentFailures and statusCounts.
     */
    private class LoggingSubscriber extends DefaultObserver<DescribeTasksResponse> {
        private final BuildLogger buildLogger;

        private boolean hasError = false;

        private String onStartMessage = "... waiting for tasks to reach desired status";

        private String onCompletedMessage = "... tasks reached desired status.";

        private String onNextMessagePrefix = "... ";

        public LoggingSubscriber(BuildLogger buildLogger, EcsClient ecs) {
            this.buildLogger = buildLogger;
        }

        public LoggingSubscriber withOnStartMessage(String message) {
            this.onStartMessage = message;
            return this;
        }

        public LoggingSubscriber withOnCompletedMessage(String message) {
            this.onCompletedMessage = message;
            return this;
        }

        public LoggingSubscriber withOnNextMessagePrefix(String message) {
            this.onNextMessagePrefix = message;
            return this;
        }

        @Override
        public void onStart() {
            buildLogger.addBuildLogEntry(onStartMessage);

            // Logs the counts from the constructor's tasks, before any poll.
            logStatusCounts();
        }

        @Override
        public void onNext(DescribeTasksResponse describeTasksResult) {
            updateCurrentResults(describeTasksResult);
            logStatusCounts();
        }

        @Override
        public void onComplete() {
            buildLogger.addBuildLogEntry(onCompletedMessage);
        }

        @Override
        public void onError(Throwable e) {
            hasError = true;

            // The flag set above is what makes awaitTargetStatus return false.
            buildLogger.addErrorLogEntry("Task failed: " + e.getMessage());
        }

        public boolean hasError() {
            return hasError;
        }
    }
}
