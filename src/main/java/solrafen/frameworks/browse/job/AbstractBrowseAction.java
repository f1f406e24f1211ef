package solrafen.frameworks.browse.job;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A browse action run by jobs. {@link #executeImpl()} submits them; the action ends only when one
 * of them calls {@link #actionCompleted()} or {@link #actionFailed(String, Throwable)} (the first
 * call wins), or when starting or cancelling it fails.
 */
public abstract class AbstractBrowseAction<V> implements BrowseAction<V> {
    private static final Logger sLog = LoggerFactory.getLogger(AbstractBrowseAction.class);

    private final JobExecutor mExecutor;
    private final JobRetryHandler mRetryHandler;
    private final List<AsJob<?>> mJobs = new CopyOnWriteArrayList<AsJob<?>>();
    private final CountDownLatch mEnd = new CountDownLatch(1);
    private volatile AsJob<?> mCancelJob;
    private volatile boolean mCanceled;
    private volatile Throwable mError;

    /**
     * @param pRetryHandler given to the submitted jobs in place of their own; null leaves them as they are
     */
    protected AbstractBrowseAction(JobExecutor pExecutor, JobRetryHandler pRetryHandler) {
        mExecutor = pExecutor;
        mRetryHandler = pRetryHandler;
    }

    /** Submits the jobs that do the work; it may return before they end. */
    protected abstract void executeImpl() throws Exception;

    @Override
    public void execute() {
        try {
            executeImpl();
        } catch (Exception e) {
            actionFailed("Failed to start the action: " + e, e);
        }
    }

    /** Cancels the submitted jobs and runs the cancel job, if any, in the calling thread. */
    @Override
    public void cancel() {
        mCanceled = true;
        for (AsJob<?> job : mJobs) {
            job.cancel();
        }
        AsJob<?> cancelJob = mCancelJob;
        if (cancelJob != null) {
            cancelJob.run();
        }
        actionFailed("Action canceled.", null);
    }

    @Override
    public void waitForEnd() throws InterruptedException {
        mEnd.await();
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    protected boolean isActionCanceled() {
        return mCanceled;
    }

    protected void setCancelJob(AsJob<?> pJob) {
        mCancelJob = pJob;
    }

    protected void submitJob(AsJob<?> pJob) {
        if (mRetryHandler != null && pJob instanceof BaseJob) {
            ((BaseJob<?>) pJob).setRetryHandler(mRetryHandler);
        }
        mJobs.add(pJob);
        mExecutor.submit(pJob);
    }

    protected void actionCompleted() {
        end(null);
    }

    /**
     * Ends the action as failed, unless it has already ended.
     *
     * @param pCause the error; when null, one is made of pMsg
     */
    protected void actionFailed(String pMsg, Throwable pCause) {
        sLog.debug("{}: {}", pMsg, String.valueOf(pCause));
        end(pCause != null ? pCause : new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, pMsg));
    }

    private synchronized void end(Throwable pError) {
        if (mEnd.getCount() > 0) {
            mError = pError;
            mEnd.countDown();
        }
    }
}
