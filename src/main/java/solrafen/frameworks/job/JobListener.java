package solrafen.frameworks.job;

/**
 * Told of a job's life. A run ends with either jobError or jobFinished, then jobTerminated.
 */
public interface JobListener<T>
{
    void jobStarted(AsJob<T> pJob);

    /** @param pCompleted false when the job was cancelled */
    void jobFinished(AsJob<T> pJob, boolean pCompleted);

    void jobError(AsJob<T> pJob);

    void jobTerminated(AsJob<T> pJob);
}
