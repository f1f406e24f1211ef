package solrafen.frameworks.io.progress;

/** Watches the bytes a stream transfers. */
public interface StreamProgressWatcher {

    /** Whether the transfer has begun. */
    boolean isStarted();

    /** ms since the transfer began. */
    long getElapsedTimeMS();
}
