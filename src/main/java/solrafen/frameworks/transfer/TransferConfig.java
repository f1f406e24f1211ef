/*
 * Holds transfer settings read from configuration properties and writes them back out under the
 * same six keys. initFrom puts the defaults in place and then lets the properties override them.
 * doUpdateFrom only overrides, so a key absent from an update keeps the value already held instead
 * of going back to its default. getWaitForParallelTransfer packages the two section-wait values
 * for TransferSection.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Transfer settings: the slow-stream monitor (expected rate in kbps, 0 for none; halt threshold;
 * first delay and period in seconds) and the wait of parallel sections for the first one (ms).
 */
public class TransferConfig extends BaseConfig
{
    private static final String RATE = "solrafen.io-monitor.expected-rate-kbps";
    private static final String HALT = "solrafen.io-monitor.halt-threshold";
    private static final String FIRST_DELAY = "solrafen.io-monitor.first-delay";
    private static final String PERIOD = "solrafen.io-monitor.period";
    private static final String MAX_WAIT = "solrafen.transfer.section.max-wait-for-start";
    private static final String WAIT_DELAY = "solrafen.transfer.section.wait-for-start-delay";

    /**
     * Units: the rate is in kbps, the halt threshold is a count of slow periods, the first delay
     * and the period are in seconds, and the two wait values below are in milliseconds.
     */
    private int mIoMonitoringExpectedRateKbps;
    private int mIoMonitoringHaltThreshold;
    private int mIoMonitoringFirstDelay;
    private int mIoMonitoringPeriod;
    private long mMaxToWait4Start;
    private long mWait4StartDelay;

    public TransferConfig(Properties pProps)
    {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps)
    {
        super.initFrom(pProps);
        // The defaults must come before read, which uses the current value as its fallback. With
        // no keys set, the rate is 256 kbps, a stream is halted after 6 slow periods, checks start
        // after 60 s and repeat every 10 s, and sections wait at most 300000 ms, looking every
        // 2000 ms.
        mIoMonitoringExpectedRateKbps = 256;
        mIoMonitoringHaltThreshold = 6;
        mIoMonitoringFirstDelay = 60;
        mIoMonitoringPeriod = 10;
        mMaxToWait4Start = 300000L;
        mWait4StartDelay = 2000L;
        read(pProps);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps)
    {
        // For example, an update that carries only the period key at 30 changes the period and
        // leaves the other five fields as they were.
        super.doUpdateFrom(pProps);
        read(pProps);
    }

    /** A key missing from pProps keeps the current value. */
    private void read(ConfigProps pProps)
    {
        mIoMonitoringExpectedRateKbps = pProps.getIntProperty(RATE, mIoMonitoringExpectedRateKbps);
        mIoMonitoringHaltThreshold = pProps.getIntProperty(HALT, mIoMonitoringHaltThreshold);
        mIoMonitoringFirstDelay = pProps.getIntProperty(FIRST_DELAY, mIoMonitoringFirstDelay);
        mIoMonitoringPeriod = pProps.getIntProperty(PERIOD, mIoMonitoringPeriod);
        mMaxToWait4Start = pProps.getLongProperty(MAX_WAIT, mMaxToWait4Start);
        mWait4StartDelay = pProps.getLongProperty(WAIT_DELAY, mWait4StartDelay);
    }

    @Override
    protected void doToProperties(Properties pProps)
    {
        // All six keys are written, defaults included, so properties written here rebuild the same
        // values through initFrom.
        super.doToProperties(pProps);
        pProps.setProperty(RATE, String.valueOf(mIoMonitoringExpectedRateKbps));
        pProps.setProperty(HALT, String.valueOf(mIoMonitoringHaltThreshold));
        pProps.setProperty(FIRST_DELAY, String.valueOf(mIoMonitoringFirstDelay));
        pProps.setProperty(PERIOD, String.valueOf(mIoMonitoringPeriod));
        pProps.setProperty(MAX_WAIT, String.valueOf(mMaxToWait4Start));
        pProps.setProperty(WAIT_DELAY, String.valueOf(mWait4StartDelay));
    }

    @Override
    public TransferConfig clone()
    {
        return (TransferConfig) super.clone();
    }

    /**
     * Returns a new object on each call, holding the values current at that time. With the
     * defaults and 299000 ms elapsed, its next delay is min(2000, 1000) = 1000 ms.
     */
    public TransferSection.WaitForSectionZero getWaitForParallelTransfer()
    {
        return new TransferSection.WaitForSectionZero(mMaxToWait4Start, mWait4StartDelay);
    }

    public int getIoMonitoringExpectedRateKbps()
    {
        return mIoMonitoringExpectedRateKbps;
    }

    public void setIoMonitoringExpectedRateKbps(int pRateKbps)
    {
        mIoMonitoringExpectedRateKbps = pRateKbps;
    }

    public int getIoMonitoringHaltThreshold()
    {
        return mIoMonitoringHaltThreshold;
    }

    public int getIoMonitoringFirstDelay()
    {
        return mIoMonitoringFirstDelay;
    }

    public int getIoMonitoringPeriod()
    {
        return mIoMonitoringPeriod;
    }
}
