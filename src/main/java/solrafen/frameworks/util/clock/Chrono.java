package solrafen.frameworks.util.clock;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time elapsed since it was created, on the monotonic clock.
 */
public class Chrono {
    private final long mStart = System.nanoTime();

    public long elapsedMillis() {
        return elapsedTime(TimeUnit.MILLISECONDS);
    }

    public long elapsedTime(TimeUnit pUnit) {
        return pUnit.convert(System.nanoTime() - mStart, TimeUnit.NANOSECONDS);
    }
}
