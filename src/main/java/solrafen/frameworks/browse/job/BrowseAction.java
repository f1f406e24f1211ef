package solrafen.frameworks.browse.job;

/**
 * An asynchronous browse command (such as mv or cp): started by {@link #execute()}, it ends once
 * it has completed or failed.
 */
public interface BrowseAction<V> {

    /** Starts the action. A failure to start ends it as failed. */
    void execute();

    /** Stops the action, which then ends as failed unless it has already ended. */
    void cancel();

    /** Blocks until the action has ended. */
    void waitForEnd() throws InterruptedException;

    /** @return why the action failed, or null if it completed or has not ended */
    Throwable getError();
}
