package solrafen.frameworks.job;

import java.util.concurrent.Future;

/**
 * Runs jobs asynchronously.
 */
public interface JobExecutor
{
    /** @return a future giving the job itself once it is done */
    Future<AsJob<?>> submit(AsJob<?> pJob);

    void shutdown();
}
