package solrafen.frameworks.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * A runnable that may end a run unfinished and ask to be resumed later, instead of blocking a
 * thread while it waits.
 */
public interface ResumableRunnable extends Runnable
{
    long getRunResumeDelay(TimeUnit pUnit);

    boolean needRunResume();

    void runResume();
}
