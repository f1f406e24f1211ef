package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.BaseJob;

/**
 * Base of the transfer jobs: each attempt runs {@link #initializeTransfer()} (where jobs install
 * their retry handler) and then {@link #runImpl()}.
 */
public abstract class BaseTransferJob<T> extends BaseJob<T>
{
    /** Part index, or -1 for a start job and -2 for a finish job. */
    private final long mIndex;

    public BaseTransferJob()
    {
        this(-1L);
    }

    public BaseTransferJob(long pIndex)
    {
        mIndex = pIndex;
    }

    protected void initializeTransfer() throws Exception
    {
    }

    @Override
    protected void runAttempt() throws Throwable
    {
        initializeTransfer();
        runImpl();
    }

    @Override
    protected String getDescription()
    {
        return mIndex >= 0 ? super.getDescription() + " #" + mIndex : super.getDescription();
    }
}
