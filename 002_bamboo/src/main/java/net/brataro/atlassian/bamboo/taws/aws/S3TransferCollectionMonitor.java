/*
 * Aggregates progress across a set of S3 transfer manager transfers: bytes and files done, overall
 * percentage, and a count per state. Total bytes are summed lazily, because a transfer may not
 * know its size yet. Until every transfer reports one, each read re-sums and may return a partial
 * total; after that the value is fixed. The other getters read progress snapshots and completion
 * futures afresh on each call.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import java.util.Collection;
import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;

import software.amazon.awssdk.transfer.s3.model.ObjectTransfer;

public class S3TransferCollectionMonitor
{
    private final Collection<ObjectTransfer> transfers;
    /**
     * Set once every transfer has reported its size; from then on the cached sum is never
     * recomputed.
     */
    private boolean initTotalsComplete;
    private long totalBytesToTransfer;

    public S3TransferCollectionMonitor( Collection<ObjectTransfer> transfers)
    {
        this.transfers = transfers;
        initTotalsComplete = false;
        totalBytesToTransfer = -1;

        tryInitTotals();
    }

    private void tryInitTotals()
    {
        if (initTotalsComplete)
            return;

        boolean allTotalsAvailable = true;

        long combinedTotal = 0;
        for( ObjectTransfer transfer : transfers )
        {
            OptionalLong singleTotal = transfer.progress().snapshot().totalBytes();

            if (singleTotal.isPresent())
            {
                combinedTotal += singleTotal.getAsLong();
            }
            else
            {
                allTotalsAvailable = false;
            }
        }

        // Example: sizes 100 and unknown give a partial total of 100 and another attempt on the
        // next read; once both are known, say 100 and 300, the total 400 is kept.
        initTotalsComplete = allTotalsAvailable;
        totalBytesToTransfer = combinedTotal;
    }

    public boolean allDone()
    {
        for( ObjectTransfer transfer : transfers )
        {
            if (transfer.completionFuture().isDone() == false)
                return false;
        }

        return true;
    }

    public long getBytesTransferred()
    {
        long transferred = 0;
        for( ObjectTransfer transfer : transfers )
        {
            transferred += transfer.progress().snapshot().transferredBytes();
        }

        return transferred;
    }

    public long getTotalBytesToTransfer()
    {
        tryInitTotals();
        return totalBytesToTransfer;
    }

    public double getPercentTransferred()
    {
        tryInitTotals();
        // Example: 50 of 200 bytes gives 25.0; with an empty collection both operands are zero,
        // and the double division yields NaN instead of throwing.
        return ((double) getBytesTransferred()) / ((double) getTotalBytesToTransfer()) * 100.0;
    }

    public int getFilesTransferred()
    {
        int transferred = 0;
        for( ObjectTransfer transfer : transfers )
        {
            // isDone is also true for futures that failed or were cancelled, so those count as
            // transferred.
            if (transfer.completionFuture().isDone() == true)
            {
                transferred++;
            }
        }

        return transferred;
    }

    public int getTotalFilesToTransfer()
    {
        return transfers.size();
    }

    public Map<String,Integer> getCumulatedStates()
    {
        TreeMap<String,Integer> cumulatedStates = new TreeMap<String,Integer>();

        for( TransferState transferState : TransferState.values())
        {
            // Every state starts at zero, so states with no transfers still appear; TreeMap keeps
            // the keys sorted by name.
            cumulatedStates.put( transferState.name(), 0);
        }

        for( ObjectTransfer transfer : transfers )
        {
            TransferState transferState = TransferState.fromTransferFuture( transfer.completionFuture());
            // Transfers whose state maps to null are left uncounted.
            if (null != transferState)
            {
                String stateName = transferState.toString();
                Integer currentCount = cumulatedStates.get( stateName);
                if (null != currentCount)
                {
                    currentCount += 1;
                    cumulatedStates.put( stateName, currentCount);
                }
            }
        }

        return cumulatedStates;
    }
}
