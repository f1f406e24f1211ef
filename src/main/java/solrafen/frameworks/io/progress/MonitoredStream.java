package solrafen.frameworks.io.progress;

/** A stream whose progress is watched. */
public interface MonitoredStream {

    StreamProgressWatcher getProgressWatcher();

    long getBytesTransferred();

    boolean isHalted();

    /** Ends the stream early: reads then see its end. */
    void halt();
}
