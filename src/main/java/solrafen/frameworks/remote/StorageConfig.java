package solrafen.frameworks.remote;

/**
 * Settings of a storage connector and of its service.
 */
public interface StorageConfig {

    /** The rate below which a transfer stream is slow; 0 for no watch. */
    int getIoMonitoringExpectedRateKbps();

    /** Slow periods in a row after which a stream is halted. */
    int getIoMonitoringHaltThreshold();

    /** Seconds before the first check of a stream. */
    int getIoMonitoringFirstDelay();

    /** Seconds between two checks. */
    int getIoMonitoringPeriod();
}
