package lct.vdispatch.appBase.utils;

import java.util.concurrent.TimeUnit;

/**
 * The type Stop watch.
 */
public class StopWatch {

    /**
     * Both values are null until restart. A non-null elapsed value means the watch is stopped.
     */
    private Long mStartTime, mElapsedNano;

    private void reset() {
        mStartTime = null;
        mElapsedNano = null;
    }

    /**
     * Restart.
     */
    public void restart() {
        reset();
        mStartTime = System.nanoTime();
    }

    /**
     * Stop.
     */
    public void stop() {
        // Calling stop before any start, or a second time, clears the watch, so getTotalMillis
        // then returns 0.
        if (mStartTime == null || mElapsedNano != null) {
            reset();
            return;
        }
        mElapsedNano = System.nanoTime() - mStartTime;
    }

    /**
     * Gets total millis.
     *
     * @return the total millis
     */
    public long getTotalMillis() {
        if (mElapsedNano != null) {
            return TimeUnit.NANOSECONDS.toMillis(mElapsedNano);
        } else if (mStartTime != null) {
            // While the watch runs, this returns the live elapsed time.
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mStartTime);
        } else {
            return 0L;
        }
    }

    /**
     * Gets total seconds.
     *
     * @return the total seconds
     */
    public long getTotalSeconds() {
        // Truncates toward zero, so 1999 ms gives 1 s.
        return TimeUnit.MILLISECONDS.toSeconds(getTotalMillis());
    }

    /**
     * Start new stop watch.
     *
     * @return the stop watch
     */
    public static StopWatch startNew() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.restart();
        return stopWatch;
    }
}
