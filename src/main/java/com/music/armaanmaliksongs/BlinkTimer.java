package com.music.armaanmaliksongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delay milliseconds on the main thread. The owner starts it by posting task
 * on handler and setting running, and stops it by removing task and clearing running; task posts
 * itself again only while running is set.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delay = 500L;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so a runnable that clears running ends the repeats.
                // Each run starts delay ms after the previous one finished, not on a fixed beat.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
