/*
 * Static helpers for App Runner: the service ARN check and lookups of a service's operations.
 * ListOperations lists a service's operations newest first.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

import software.amazon.awssdk.services.apprunner.AppRunnerClient;
import software.amazon.awssdk.services.apprunner.model.ListOperationsRequest;
import software.amazon.awssdk.services.apprunner.model.ListOperationsResponse;
import software.amazon.awssdk.services.apprunner.model.OperationSummary;

public final class AppRunnerWrapper {

    private static final String SERVICE_ARN_PATTERN = "arn:aws[a-zA-Z-]*:apprunner:[a-z]{2}(-gov)?-[a-z]+-\\d{1}:\\d{12}:service/[A-Za-z0-9][A-Za-z0-9\\-_]{3,39}/[0-9a-f]{32}";

    private AppRunnerWrapper() {
    }

    public static boolean isValidServiceArn(String serviceArn) {
        return null != serviceArn && serviceArn.matches(SERVICE_ARN_PATTERN);
    }

    public static OperationSummary getOperationSummaryMostRecent(AppRunnerClient appRunner, String serviceArn) {
        ListOperationsResponse response = appRunner.listOperations(ListOperationsRequest.builder().serviceArn(serviceArn).maxResults(1).build());

        return response.operationSummaryList().isEmpty() ? null : response.operationSummaryList().get(0);
    }

    public static OperationSummary getOperationSummaryByOperationId(AppRunnerClient appRunner, String serviceArn, String operationId) {
        for (ListOperationsResponse response : appRunner.listOperationsPaginator(ListOperationsRequest.builder().serviceArn(serviceArn).build())) {
            for (OperationSummary operationSummary : response.operationSummaryList()) {
                if (operationId.equals(operationSummary.id())) {
                    return operationSummary;
                }
            }
        }
        return null;
    }
}
