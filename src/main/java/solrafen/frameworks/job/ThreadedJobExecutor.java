/*
 * Runs submitted jobs on a pool of daemon threads and completes each job's future only when the
 * job will not be resumed. execute() runs the job, or calls runResume() on a resumed run, and logs
 * any unchecked throwable. Then, if the job is not done and a ResumableRunnable asks to be
 * resumed, execute() schedules itself again after the job's delay. Otherwise it completes the
 * future with the job.
 */
package solrafen.frameworks.job;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import solrafen.frameworks.concurrent.ResumableRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs jobs on a pool of daemon threads. A {@link ResumableRunnable} job that ends a run asking to
 * be resumed is run again after its delay, without holding a thread meanwhile.
 */
public class ThreadedJobExecutor implements JobExecutor
{
    private static final Logger sLog = LoggerFactory.getLogger(ThreadedJobExecutor.class);

    private final ScheduledThreadPoolExecutor mPool;

    /**
     * @param pPriority thread priority, -1 for the default
     */
    public ThreadedJobExecutor(final int pPriority, final String pThreadName, int pMaxThreads)
    {
        final AtomicInteger count = new AtomicInteger();
        // Gets at least one thread even when pMaxThreads is zero or negative; threads are named
        // pThreadName-1, pThreadName-2 and so on.
        mPool = new ScheduledThreadPoolExecutor(Math.max(1, pMaxThreads), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable pRunnable)
            {
                Thread t = new Thread(pRunnable, pThreadName + "-" + count.incrementAndGet());
                t.setDaemon(true);
                // Only a positive value sets the priority, so -1 or 0 keeps the default one.
                if (pPriority > 0) {
                    t.setPriority(pPriority);
                }
                return t;
            }
        });
    }

    @Override
    public Future<AsJob<?>> submit(final AsJob<?> pJob)
    {
        // A future completed by hand, not the pool's, so it stays pending across the job's resumed
        // runs.
        final CompletableFuture<AsJob<?>> result = new CompletableFuture<AsJob<?>>();
        mPool.execute(new Runnable() {
            @Override
            public void run()
            {
                execute(pJob, false, result);
            }
        });
        return result;
    }

    private void execute(final AsJob<?> pJob, boolean pResume, final CompletableFuture<AsJob<?>> pResult)
    {
        try {
            // The cast holds because a resumed run is scheduled only after the instanceof check
            // below.
            if (pResume) {
                ((ResumableRunnable) pJob).runResume();
            } else {
                pJob.run();
            }
        } catch (RuntimeException | Error e) {
            // The catch lets the future still complete; the job's own state says whether it
            // failed.
            sLog.warn("Job " + pJob + " ended with " + e, e);
        }
        // A job that is done completes the future even if it still asks to be resumed.
        if (!pJob.isDone() && pJob instanceof ResumableRunnable && ((ResumableRunnable) pJob).needRunResume()) {
            // Scheduling after the delay, rather than waiting in place, frees the thread
            // meanwhile.
            mPool.schedule(new Runnable() {
                @Override
                public void run()
                {
                    execute(pJob, true, pResult);
                }
            }, ((ResumableRunnable) pJob).getRunResumeDelay(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        } else {
            pResult.complete(pJob);
        }
    }

    @Override
    public void shutdown()
    {
        mPool.shutdown();
    }
}
