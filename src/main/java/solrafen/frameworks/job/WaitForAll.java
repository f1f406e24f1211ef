/*
 * Waits, in its single attempt, for each job in array order, recording the first error found and
 * whether any job was cancelled. getError(), isCancelled() and hasCompleted() then report on the
 * inner jobs as well as, or instead of, its own run.
 */
package solrafen.frameworks.job;

import java.util.Arrays;
import java.util.List;

/**
 * Waits until every given job is done. Its result is the jobs in the given order, its error the
 * first error one of them stored.
 */
public class WaitForAll extends BaseJob<List<AsJob<?>>>
{
    private final AsJob<?>[] mJobs;
    private final boolean mCancelOnError;
    private volatile boolean mJobCancelled;
    private volatile Throwable mJobError;

    public WaitForAll(AsJob<?>[] pJobs)
    {
        this(pJobs, false);
    }

    /**
     * @param pCancelOnError cancel the jobs still running once one of them failed
     */
    public WaitForAll(AsJob<?>[] pJobs, boolean pCancelOnError)
    {
        // The copy keeps later changes to the caller's array from affecting the wait.
        mJobs = pJobs.clone();
        mCancelOnError = pCancelOnError;
    }

    public void waitForAll() throws InterruptedException
    {
        for (AsJob<?> job : mJobs) {
            job.waitForDone();
            // The error comes from the earliest failed job in array order, not the earliest in
            // time: with jobs [a, b], if b fails and then a fails, a's error is kept.
            if (job.getError() != null && mJobError == null) {
                mJobError = job.getError();
                if (mCancelOnError) {
                    // Cancels every job, including ones already done.
                    for (AsJob<?> other : mJobs) {
                        other.cancel();
                    }
                }
            }
            // Once any job is cancelled, the flag stays set.
            mJobCancelled |= job.isCancelled();
        }
    }

    @Override
    protected void runImpl() throws Throwable
    {
        waitForAll();
    }

    @Override
    public Throwable getError()
    {
        return mJobError != null ? mJobError : super.getError();
    }

    @Override
    public boolean isCancelled()
    {
        return mJobCancelled || super.isCancelled();
    }

    @Override
    public boolean hasCompleted()
    {
        // Ignores this job's own state: it is true when every inner job has completed, even before
        // waitForAll() has run, and true for an empty array.
        for (AsJob<?> job : mJobs) {
            if (!job.hasCompleted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<AsJob<?>> getResult()
    {
        // A fixed-size list backed by the internal copy of the array.
        return Arrays.asList(mJobs);
    }

    public static class WaitForException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public WaitForException(String pMessage)
        {
            super(pMessage);
        }
    }
}
