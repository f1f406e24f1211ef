package solrafen.frameworks.concurrent;

/**
 * Thrown by a run that must be resumed later: the job stays pending and its executor runs
 * {@link ResumableRunnable#runResume()} after the runnable's delay.
 */
public class ResumableException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final transient ResumableRunnable mRunnable;

    public ResumableException(ResumableRunnable pRunnable, String pMessage)
    {
        super(pMessage);
        mRunnable = pRunnable;
    }

    public ResumableRunnable getRunnable()
    {
        return mRunnable;
    }
}
