/*
 * Runs a job's attempts in one call to run(): each attempt goes through runAttempt(), which calls
 * runImpl() unless overridden, and failures go to the retry handler until it refuses, with
 * cancellation checked only between attempts. A ResumableException ends the call without finishing
 * the job, so run() can be called again. Once the job ends, mDone is set under the object's
 * monitor to release waitForDone(), and then each listener hears the outcome. The static
 * asCallable() applies the same retry rule to a plain Callable.
 */
package solrafen.frameworks.job;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import solrafen.frameworks.concurrent.ResumableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the jobs. {@link #run()} runs attempts of {@link #runImpl()} until one succeeds or the
 * retry handler, which sees the raw error, says stop; only then is the error stored through
 * {@link #setError(Throwable)}, which subclasses may override to translate it.
 */
public abstract class BaseJob<T> implements AsJob<T>
{
    private static final Logger sLog = LoggerFactory.getLogger(BaseJob.class);

    private final List<JobListener<T>> mListeners = new CopyOnWriteArrayList<JobListener<T>>();
    private volatile JobRetryHandler mRetryHandler;
    private volatile Throwable mError;
    private volatile boolean mCancelled;
    private volatile boolean mDone;
    /**
     * Not volatile; it makes jobStarted fire on the first call to run() only, not again when a
     * resumed job is run again.
     */
    private boolean mStarted;
    /**
     * Counts failed attempts across every call to run(), so the handler gets 1 for the first
     * failure, 2 for the second, and so on.
     */
    private int mExecCount;

    protected abstract void runImpl() throws Throwable;

    /** One attempt. */
    protected void runAttempt() throws Throwable
    {
        runImpl();
    }

    @Override
    public void run()
    {
        // A job that is already done is never run again; a second run() returns at once.
        if (mDone) {
            return;
        }
        if (!mStarted) {
            mStarted = true;
            for (JobListener<T> l : mListeners) {
                l.jobStarted(this);
            }
        }
        // If the job was cancelled before the loop, no attempt runs; it ends done with no error,
        // and listeners get jobFinished(job, false).
        while (!mCancelled) {
            try {
                runAttempt();
                break;
            } catch (ResumableException e) {
                // stays pending: the executor resumes it
                sLog.debug("{} to be resumed: {}", getDescription(), e.getMessage());
                // Returning here skips marking done and the listeners, so waiters keep waiting
                // until a later run() finishes the job.
                return;
            } catch (Throwable t) {
                mExecCount++;
                JobRetryHandler handler = mRetryHandler;
                // A cancelled job, or one with no handler, stores its first error at once.
                if (!mCancelled && handler != null && handler.retryRequest(t, mExecCount)) {
                    sLog.debug("{} retried after: {}", getDescription(), t.toString());
                    continue;
                }
                // Gets the raw error only after retries are refused, so a subclass that overrides
                // setError translates the final error only.
                setError(t);
                break;
            }
        }
        synchronized (this) {
            // Set under the same monitor that waitForDone() checks, so notifyAll() cannot fire
            // between a waiter's check and its wait().
            mDone = true;
            notifyAll();
        }
        // Waiters are released before the listeners run; each listener gets jobError or
        // jobFinished, then jobTerminated.
        for (JobListener<T> l : mListeners) {
            if (mError != null) {
                l.jobError(this);
            } else {
                l.jobFinished(this, !mCancelled);
            }
            l.jobTerminated(this);
        }
    }

    protected void setError(Throwable pError)
    {
        sLog.debug("{} failed: {}", getDescription(), String.valueOf(pError));
        mError = pError;
    }

    @Override
    public Throwable getError()
    {
        return mError;
    }

    public void setRetryHandler(JobRetryHandler pHandler)
    {
        mRetryHandler = pHandler;
    }

    protected String getDescription()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void cancel()
    {
        mCancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return mCancelled;
    }

    @Override
    public boolean isDone()
    {
        return mDone;
    }

    @Override
    public boolean hasCompleted()
    {
        return mDone && mError == null && !mCancelled;
    }

    @Override
    public void addJobListener(JobListener<T> pListener)
    {
        mListeners.add(pListener);
    }

    @Override
    public synchronized void waitForDone() throws InterruptedException
    {
        // The loop guards against wakeups that come before mDone is set.
        while (!mDone) {
            wait();
        }
    }

    @Override
    public abstract T getResult();

    /**
     * @return a callable running pTask again while pHandler asks for it; the last error is thrown
     */
    public static <V> Callable<V> asCallable(final Callable<V> pTask, final JobRetryHandler pHandler)
    {
        return new Callable<V>() {
            @Override
            public V call() throws Exception
            {
                // The count starts at 1 to match the handler's failure count; with a null handler
                // the first exception is thrown, and the loop has no bound other than the
                // handler's answer.
                for (int count = 1; ; count++) {
                    try {
                        return pTask.call();
                    } catch (Exception e) {
                        if (pHandler == null || !pHandler.retryRequest(e, count)) {
                            throw e;
                        }
                    }
                }
            }
        };
    }
}
