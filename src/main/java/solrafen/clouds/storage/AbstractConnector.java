package solrafen.clouds.storage;

import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.StorageConfig;

import java.io.InputStream;

/**
 * Base of the storage connectors: lifecycle and the executor of browse jobs.
 *
 * @param <O> the stored object type
 * @param <E> the service exception type
 */
public abstract class AbstractConnector<O, E extends Exception> implements Connector {
    private JobExecutor mBrowseExecutor;

    public void connect() throws Exception {
    }

    /**
     * Shuts the browse executor down, if one was made.
     */
    public boolean disconnect() {
        JobExecutor exe;
        synchronized (this) {
            exe = mBrowseExecutor;
            mBrowseExecutor = null;
        }
        if (exe != null) {
            exe.shutdown();
        }
        return true;
    }

    /**
     * @return the browse executor, made by createBrowseExecutor on first use
     */
    public synchronized JobExecutor getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }

    protected abstract JobExecutor createBrowseExecutor();

    /**
     * @return the executor for transfer jobs, or null to run them in the calling thread
     */
    protected JobExecutor getExecutor() {
        return null;
    }

    /**
     * Hook to watch the rate of a transfer stream.
     *
     * @return pStream itself, so callers may cast it back
     */
    protected InputStream prepareStreamMonitoring(InputStream pStream, long pExpectedSize) {
        return pStream;
    }

    public abstract JobRetryHandler getJobRetryHandler();

    public abstract StorageConfig getServiceConfig();
}
