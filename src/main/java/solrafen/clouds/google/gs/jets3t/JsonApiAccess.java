package solrafen.clouds.google.gs.jets3t;

import solrafen.frameworks.util.clock.Chrono;

import java.util.concurrent.TimeUnit;

/**
 * This class is used to track recent failed attempts to access the
 * GS individual objects, via the JSON API (instead of the Interop API).
 *
 * So an attempt is made to use the JSON API, and if an access fails,
 * then the Interop API is used.
 */
public class JsonApiAccess
{

    /*
     * number of seconds before retrying the JSON API access, after
     * a failed attempt
     */
    private final int SECONDS_BEFORE_RETRYING_JSON_API_ACCESS = 300;

    private Long mTimeOfLastFailedAccess = null;

    private Chrono mChrono = new Chrono();

    public synchronized boolean isDisabled()
    {
        if (mTimeOfLastFailedAccess == null)
            return true;
        else if (mChrono.elapsedTime(TimeUnit.SECONDS) - mTimeOfLastFailedAccess > SECONDS_BEFORE_RETRYING_JSON_API_ACCESS)
        {
            // Clearing the time means later calls take the first branch until setFailed is called
            // again.
            mTimeOfLastFailedAccess = null;
            return true;
        }
        else
            return false;
    }

    public synchronized void setFailed()
    {
        // Later isDisabled calls compare against this time for 300 seconds.
        mTimeOfLastFailedAccess = mChrono.elapsedTime(TimeUnit.SECONDS);
    }

}
