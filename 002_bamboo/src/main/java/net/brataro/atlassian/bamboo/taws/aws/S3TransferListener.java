/*
 * Writes the start, completion and failure of an S3 transfer manager transfer to the build log.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.atlassian.bamboo.build.logger.BuildLogger;

import software.amazon.awssdk.transfer.s3.progress.TransferListener;

public final class S3TransferListener {

    private S3TransferListener() {
    }

    public static TransferListener create(final BuildLogger buildLogger) {
        return new TransferListener() {
            @Override
            public void transferInitiated(Context.TransferInitiated context) {
                buildLogger.addBuildLogEntry("Transfer initiated: " + context.request());
            }

            @Override
            public void transferComplete(Context.TransferComplete context) {
                buildLogger.addBuildLogEntry("Transfer complete (" + context.progressSnapshot().transferredBytes() + " bytes): " + context.request());
            }

            @Override
            public void transferFailed(Context.TransferFailed context) {
                buildLogger.addErrorLogEntry("Transfer failed: " + context.request(), context.exception());
            }
        };
    }
}
