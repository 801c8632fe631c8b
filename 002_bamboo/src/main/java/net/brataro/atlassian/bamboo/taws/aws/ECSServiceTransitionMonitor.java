/*
 * Tracks an ECS service as it moves toward one of a set of target statuses. Each refresh refetches
 * the service through ECS and accumulates the failures reported. Callers then ask whether the
 * status has been reached, which failures and events are new, and what the latest snapshot is.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.ECSServiceTask;

import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.Service;
import software.amazon.awssdk.services.ecs.model.ServiceEvent;

public class ECSServiceTransitionMonitor {
    private final EcsClient ecs;
    private Service service;
    /**
     * Failures seen across all refreshes, with duplicates removed by equals.
     */
    private final List<Failure> failures;
    private final Set<String> targetStatuses;
    private final Set<String> processedEventIds;

    public ECSServiceTransitionMonitor(EcsClient ecs, Service service, Set<String> targetStatuses,
                                       Set<String> processedEventIds) {
        this.ecs = ecs;
        this.service = service;
        failures = new ArrayList<Failure>();
        this.targetStatuses = targetStatuses;
        this.processedEventIds = processedEventIds;
    }

    public void refresh() {
        List<Failure> newFailures = new ArrayList<Failure>();
        service = ECS.getSingleServiceByService(ecs, service, newFailures);
        for (Failure failure : newFailures) {
            if (!failures.contains(failure))
                failures.add(failure);
        }
    }

    /**
     * Checks the last fetched snapshot, so refresh must run first to see a change. Before any
     * refresh, the result reflects the constructor's service.
     */
    public boolean transitionCompleted() {
        return targetStatuses.contains(service.status());
    }

    /**
     * Returns the accumulated failures that are not in knownFailures, in first-seen order. An
     * empty known list returns all of them.
     */
    public List<Failure> getNewFailures(List<Failure> knownFailures) {
        List<Failure> newFailures = new ArrayList<Failure>(failures);
        newFailures.removeAll(knownFailures);
        return newFailures;
    }

    public List<ServiceEvent> getNewServiceEvents() {
        return ECSServiceTask.determineNewServiceEvents(processedEventIds, service.events());
    }

    public Service getLatestService() {
        return service;
    }

    public String getLatestStatus() {
        return service.status();
    }
}
