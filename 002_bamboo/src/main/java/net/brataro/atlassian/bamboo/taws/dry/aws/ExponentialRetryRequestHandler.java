/*
 * Wraps another RequestHandler and repeats its call when the service fails with one of a listed
 * error codes, sleeping longer before each repeat. Only AwsServiceException is caught, so other
 * exceptions pass straight out. At most maxErrorRetry repeats follow the first try, so the wrapped
 * handler runs at most maxErrorRetry + 1 times. When the code is not listed or the limit is
 * reached, the last exception is rethrown unchanged.
 */
package net.brataro.atlassian.bamboo.taws.dry.aws;

import java.util.List;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;

public class ExponentialRetryRequestHandler implements RequestHandler {

    // Constants for controlling the exponential retry behavior
    private static final int MAX_BACKOFF_IN_MILLISECONDS = 20 * 1000;
    /**
     * The sleep is 2^retryCount * 300 ms: 600, 1200, 2400 and so on, until retry 7 (38400) is
     * capped to 20000.
     */
    private static final int DELAY_SCALE_FACTOR = 300;

    private final RequestHandler wrappedHandler;
    private final List<String> errorCodesToRetry;
    private final boolean skipDelayOnRetries;
    private final int maxErrorRetry;

    /**
     * Defaults to sleeping between retries.
     */
    public ExponentialRetryRequestHandler(final RequestHandler wrappedHandler, final List<String> errorCodesToRetry, final int maxErrorRetry) {
        this(wrappedHandler, errorCodesToRetry, maxErrorRetry, false);
    }

    public ExponentialRetryRequestHandler(final RequestHandler wrappedHandler, final List<String> errorCodesToRetry,
            final int maxErrorRetry, final boolean skipDelayOnRetries) {
        this.wrappedHandler = wrappedHandler;
        this.errorCodesToRetry = errorCodesToRetry;
        this.maxErrorRetry = maxErrorRetry;
        this.skipDelayOnRetries = skipDelayOnRetries;
    }

    @Override
    public Object handleAWSRequest(final RequestConfiguration requestConfiguration) {
        int retryCount = 0;

        while (true) {
            try {
                return wrappedHandler.handleAWSRequest(requestConfiguration);
            } catch (AwsServiceException ase) {
                // retryCount counts retries already made, so with maxErrorRetry 0 the first
                // matching error is rethrown.
                if (shouldRetry(ase, errorCodesToRetry, retryCount)) {
                    retryCount++;
                    if (!skipDelayOnRetries) {
                        pauseExponentially(retryCount);
                    }
                } else {
                    throw ase;
                }
            }
        }
    }

    private boolean shouldRetry(final AwsServiceException ase, final List<String> errorCodesToRetry, final int retryCount) {
        return isRetryException(ase, errorCodesToRetry) && belowMaxRetries(retryCount);
    }

    private boolean isRetryException(final AwsServiceException ase, final List<String> errorCodesToRetry) {
        // Matching uses String equality on the exact error code, so case must agree.
        return errorCodesToRetry.contains(ase.awsErrorDetails().errorCode());
    }

    private boolean belowMaxRetries(final int retryCount) {
        return retryCount < maxErrorRetry;
    }

    /*
     * Pauses the current thread using an exponential back-off strategy.
     */
    private void pauseExponentially(int retryCount) {
        long scaleFactor = DELAY_SCALE_FACTOR;
        long delay = (long) (Math.pow(2, retryCount) * scaleFactor);
        delay = Math.min(delay, MAX_BACKOFF_IN_MILLISECONDS);

        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, and since SdkException is not an
            // AwsServiceException the retry loop does not catch it and stops.
            Thread.currentThread().interrupt();
            throw SdkException.builder()
                    .cause(e)
                    .message(e.getMessage())
                    .build();
        }
    }

}
