// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// what its blank ads share, with no network: a load answers on the main thread, an ad without
// an app id or placement id gets an error, the ad's view is a plain coloured block with its title,
// its images a solid PNG, and a full-screen ad shows that view over the activity in front when it
// is shown until, after PLAY_MILLIS, it has played and closes (closed earlier, it has not played).
package com.qq.e.comm.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class BlankAds {
    public static final int ERROR_NO_ID = 4001;
    public static final String NO_ID = "app id or placement id is empty";
    public static final long PLAY_MILLIS = 3000;
    /** A 16x16 solid green PNG. */
    public static final String IMAGE_URL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOI2RFDEmIY1TCqYfhqAACkDXAQ7yXxoAAAAABJRU5ErkJggg==";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Application followed;
    private static WeakReference<Activity> front = new WeakReference<>(null);

    private BlankAds() {
    }

    /** The error for an ad that cannot be filled, or null when it can. */
    public static AdError unfilled(String appId, String posId) {
        return TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) ? new AdError(ERROR_NO_ID, NO_ID) : null;
    }

    public static String title(String posId) {
        return "Ad " + posId;
    }

    public static TextView view(Context context, String posId, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(title(posId));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF5CB85C);
        view.setOnClickListener(onClick);
        return view;
    }

    /**
     * Follows the app's activity in front (the one last created or resumed) from its first ad on;
     * the Toutiao stand-in's full-screen ads follow it too.
     */
    public static void follow(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app == followed) {
            return;
        }
        followed = app;
        front = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                front = new WeakReference<>(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                front = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The activity in front, else the given one. */
    public static Context inFront(Context given) {
        return front.get() != null ? front.get() : given;
    }

    /**
     * Shows the view over the activity in front (else the given one); played runs if it stays up
     * PLAY_MILLIS, closed when it goes.
     */
    public static Dialog showOver(Context activity, View view, final Runnable played, final Runnable closed) {
        final Dialog dialog = new Dialog(inFront(activity), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> closed.run());
        dialog.show();
        MAIN.postDelayed(() -> {
            if (dialog.isShowing()) {
                played.run();
                dialog.dismiss();
            }
        }, PLAY_MILLIS);
        return dialog;
    }
}
