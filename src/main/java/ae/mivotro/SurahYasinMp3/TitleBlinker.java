/*
 * The Runnable posts itself again after each run, so the loop keeps going on its own until stop()
 * removes the pending post; the running flag only keeps start() from beginning a second, parallel
 * chain.
 */
package ae.mivotro.SurahYasinMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second from start() until stop(). A start while
 * it already runs changes nothing.
 */
public class TitleBlinker {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public TitleBlinker(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public final void run() {
                task.run();
                // The next tick is timed from the end of the task, so a slow task stretches the
                // period past half a second.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        // Clears running first so that a later start() posts a fresh chain.
        running = false;
        handler.removeCallbacks(tick);
    }
}
