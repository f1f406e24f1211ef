package solrafen.frameworks.job;

/**
 * A unit of work run once by a {@link JobExecutor} or inline, whose outcome (result, error or
 * cancellation) can be read and waited for.
 */
public interface AsJob<T> extends Runnable
{
    T getResult();

    Throwable getError();

    boolean isCancelled();

    boolean isDone();

    /** Done, with no error and not cancelled. */
    boolean hasCompleted();

    void cancel();

    void addJobListener(JobListener<T> pListener);

    /** Blocks until the job is done. */
    void waitForDone() throws InterruptedException;
}
