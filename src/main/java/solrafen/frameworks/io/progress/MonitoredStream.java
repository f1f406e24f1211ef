package solrafen.frameworks.io.progress;

/** A stream whose progress is watched. */
public interface MonitoredStream {

    StreamProgressWatcher getProgressWatcher();
}
