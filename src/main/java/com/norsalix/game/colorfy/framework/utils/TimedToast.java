/*
 * Shows a long toast and schedules its cancel on the main thread after durationMillis. Durations
 * beyond the long toast length end when the toast does.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast for the given number of milliseconds.
 */
public final class TimedToast {

    public static void show(Context context, String text, int durationMillis) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, durationMillis);
    }
}
