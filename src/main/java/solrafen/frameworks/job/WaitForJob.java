package solrafen.frameworks.job;

/**
 * Waits for one job. Its result is the waited job.
 */
public class WaitForJob extends BaseJob<AsJob<?>>
{
    private final AsJob<?> mJob;

    public WaitForJob(AsJob<?> pJob)
    {
        mJob = pJob;
    }

    /**
     * @return the waited job's result, or null if it failed or was cancelled
     */
    public Object waitForResult() throws Exception
    {
        mJob.waitForDone();
        return mJob.hasCompleted() ? mJob.getResult() : null;
    }

    @Override
    protected void runImpl() throws Throwable
    {
        mJob.waitForDone();
    }

    @Override
    public AsJob<?> getResult()
    {
        return mJob;
    }
}
