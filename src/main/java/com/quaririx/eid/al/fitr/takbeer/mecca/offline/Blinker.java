package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(), to blink a view.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
