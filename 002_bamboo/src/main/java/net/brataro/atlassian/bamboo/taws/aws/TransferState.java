/*
 * State of one S3 transfer, named as in SDK v1's Transfer.TransferState, read from the transfer's
 * completion future.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import java.util.concurrent.CompletableFuture;

public enum TransferState {
    Waiting,
    InProgress,
    Completed,
    Canceled,
    Failed
    ;

    public static TransferState fromTransferFuture(CompletableFuture<?> transferFuture) {
        if (null == transferFuture) {
            return null;
        }
        if (!transferFuture.isDone()) {
            return InProgress;
        }
        if (transferFuture.isCancelled()) {
            return Canceled;
        }
        if (transferFuture.isCompletedExceptionally()) {
            return Failed;
        }
        return Completed;
    }
}
