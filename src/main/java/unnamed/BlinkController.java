/*
 * Drives a repeating tick through one main-looper Handler; start clears any pending tick before
 * posting, so at most one chain runs at a time.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every blink period from start() until stop(). */
public class BlinkController {
    private static final long BLINK_PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps the chain going; the first tick comes one period
            // after start, not at once.
            handler.postDelayed(this, BLINK_PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** A second start restarts the period rather than adding a second chain. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, BLINK_PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
