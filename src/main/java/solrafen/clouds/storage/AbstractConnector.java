package solrafen.clouds.storage;

import solrafen.frameworks.io.progress.MonitoredStream;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.StorageConfig;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the storage connectors: lifecycle and the executor of browse jobs.
 *
 * @param <O> the stored object type
 * @param <E> the service exception type
 */
public abstract class AbstractConnector<O, E extends Exception> implements Connector {
    private static final Logger sLog = LoggerFactory.getLogger(AbstractConnector.class);
    private static final ScheduledExecutorService sIoMonitor = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
        Thread t = new Thread(pRunnable, "io-monitor");
        t.setDaemon(true);
        return t;
    });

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
     * Watches the rate of a transfer stream: after the first delay, a stream that moves fewer
     * bytes than the expected rate asks for in as many periods in a row as the halt threshold is
     * halted, so that its reader sees an early end and can ask again from there. An expected
     * rate of 0 watches nothing.
     *
     * @return pStream itself, so callers may cast it back
     */
    protected InputStream prepareStreamMonitoring(InputStream pStream, final long pExpectedSize) {
        final StorageConfig cfg = getServiceConfig();
        if (pStream instanceof MonitoredStream && cfg.getIoMonitoringExpectedRateKbps() > 0) {
            final MonitoredStream stream = (MonitoredStream) pStream;
            final long minBytes = cfg.getIoMonitoringExpectedRateKbps() * 1000L / 8 * cfg.getIoMonitoringPeriod();
            class RateCheck implements Runnable {
                private long mLast;
                private int mSlow;
                private volatile ScheduledFuture<?> mTask;

                @Override
                public void run() {
                    long bytes = stream.getBytesTransferred();
                    mSlow = bytes - mLast < minBytes ? mSlow + 1 : 0;
                    mLast = bytes;
                    if (bytes < pExpectedSize && mSlow >= cfg.getIoMonitoringHaltThreshold()) {
                        sLog.warn("Halting slow stream after [" + bytes + "] of [" + pExpectedSize + "] bytes");
                        stream.halt();
                    }
                    if ((bytes >= pExpectedSize || stream.isHalted()) && mTask != null) {
                        mTask.cancel(false);
                    }
                }
            }
            RateCheck check = new RateCheck();
            check.mTask = sIoMonitor.scheduleAtFixedRate(check, cfg.getIoMonitoringFirstDelay(), cfg.getIoMonitoringPeriod(), TimeUnit.SECONDS);
        }
        return pStream;
    }

    public abstract JobRetryHandler getJobRetryHandler();

    public abstract StorageConfig getServiceConfig();
}
