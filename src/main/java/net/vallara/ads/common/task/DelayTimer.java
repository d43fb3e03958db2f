package net.vallara.ads.common.task;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer. Without a handler it runs on the looper of the thread that schedules it (the
 * main looper if that thread has none). Scheduling again replaces the pending run.
 */
public class DelayTimer {

    private Handler handler;
    private Runnable pending;

    public void schedule(Runnable runnable) {
        schedule(runnable, 0);
    }

    public void schedule(Runnable runnable, long delayMillis) {
        Looper looper = Looper.myLooper();
        // The handler is bound when scheduling, so the run lands on the scheduling thread's
        // looper; a thread without a looper falls back to the main one.
        schedule(delayMillis, new Handler(looper != null ? looper : Looper.getMainLooper()), runnable);
    }

    public void schedule(long delayMillis, Handler handler, final Runnable runnable) {
        // Cancel first, so a second schedule replaces the pending run instead of adding another.
        cancel();
        this.handler = handler;
        this.pending = new Runnable() {
            @Override
            public void run() {
                // Cleared before running, so a cancel after the run removes nothing, and the
                // runnable can schedule this timer again.
                pending = null;
                runnable.run();
            }
        };
        handler.postDelayed(pending, delayMillis);
    }

    public void cancel() {
        if (handler != null && pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = null;
    }
}
