package solrafen.transfer.proxy;

import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;

/**
 * Services the proxy shares between its sessions: the executor that runs the transfer jobs.
 */
public class TrapServices
{
    private final JobExecutor mTransferExecutor;

    /**
     * @param pMaxThreads threads running transfer jobs; a multipart upload needs two at least, one
     *        of them waiting for the parts
     */
    public TrapServices(int pMaxThreads)
    {
        mTransferExecutor = new ThreadedJobExecutor(-1, "trap-transfer", pMaxThreads);
    }

    public JobExecutor getTransferExecutor()
    {
        return mTransferExecutor;
    }

    public void shutdown()
    {
        mTransferExecutor.shutdown();
    }
}
