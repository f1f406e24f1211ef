package solrafen.frameworks.job;

/**
 * Decides whether a failed job, or call, runs again.
 */
public interface JobRetryHandler
{
    /**
     * @param pError the raw error of the failed execution
     * @param pExecCount number of failed executions so far, 1 for the first failure
     */
    boolean retryRequest(Throwable pError, int pExecCount);
}
