/*
 * Tracks whether an ExpressAdView is really on screen and tells one listener each time that answer
 * flips. Pre-draw passes, broadcasts, pause and resume of the view's activity, and screen-state
 * changes all lead to refreshVisible. refreshVisible runs checkVisible and compares the result
 * with the cached three-state visibleState. After each refresh a DelayTimer opens a 500 ms window;
 * pre-draw events inside it only set checkPending, and one deferred refresh runs when the window
 * ends. dispose resets the state, cancels the timer and detaches the pre-draw listener, lifecycle
 * callbacks, screen listener and receiver.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.core.CrashlyticsCore;

import java.lang.reflect.Field;

import net.vallara.ads.base.AppStateMonitor;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

public final class VisibilityTracker implements AppStateMonitor.ScreenListener {

    /**
     * Called with no arguments on every change; the receiver reads the new state back through
     * isVisible.
     */
    interface VisibilityListener {
        public void onVisibilityChanged();
    }

    /**
     * Length of the throttle window opened after each refresh; pre-draw events inside it are
     * merged into one recheck when it ends.
     */
    static final long RECHECK_DELAY_MS = 500;

    // -1 = not checked yet, 0 = invisible, 1 = visible
    int visibleState = -1;
    /**
     * Called without a null check in refreshVisible, so it must be set before any refresh can run.
     */
    VisibilityListener listener;

    /**
     * While false, refreshVisible returns without checking or scheduling anything; volatile makes
     * a write on one thread visible to reads on others.
     */
    volatile boolean attached = false;
    ExpressAdView view;
    /**
     * Found once in the constructor from the view's context chain; while it is null, checkVisible
     * always reports invisible.
     */
    public Activity activity;

    /**
     * Non-null only while a throttle window is open; the timer callback nulls it before it runs
     * any deferred refresh.
     */
    net.vallara.ads.common.task.DelayTimer pendingCheck;
    /**
     * Set by pre-draw events that arrive during the window, and cleared after the deferred refresh
     * returns.
     */
    boolean checkPending;

    /**
     * Pre-draw fires on every frame the tree draws, so the check is posted to a Handler on the
     * current looper instead of running inside the draw pass; returning true lets the frame draw.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        public final boolean onPreDraw() {
            final VisibilityTracker tracker = VisibilityTracker.this;
            new Handler().post(new Runnable() {
                public final void run() {
                    // while a delayed check is scheduled, only remember that another one is needed
                    if (tracker.pendingCheck == null) {
                        VisibilityTracker.refreshVisible(tracker);
                    } else {
                        tracker.checkPending = true;
                    }
                }
            });
            return true;
        }
    };

    /**
     * Any broadcast it receives refreshes at once and does not wait for an open window.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            VisibilityTracker.refreshVisible(VisibilityTracker.this);
        }
    };

    /**
     * Only pause and resume of the tracked activity count; the identity checks ignore every other
     * activity.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        public final void onActivityCreated(Activity activity, Bundle bundle) {
        }

        public final void onActivityDestroyed(Activity activity) {
        }

        public final void onActivityPaused(Activity activity) {
            if (activity == VisibilityTracker.this.activity) {
                VisibilityTracker.refreshVisible(VisibilityTracker.this);
            }
        }

        public final void onActivityResumed(Activity activity) {
            if (activity == VisibilityTracker.this.activity) {
                VisibilityTracker.refreshVisible(VisibilityTracker.this);
            }
        }

        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public final void onActivityStarted(Activity activity) {
        }

        public final void onActivityStopped(Activity activity) {
        }
    };

    /**
     * The activity is looked up here and again each time the view is attached to a window.
     */
    VisibilityTracker(ExpressAdView view, VisibilityListener listener) {
        this.view = view;
        this.activity = findActivity(view);
        this.listener = listener;
    }

    /**
     * Unwraps the view's context through ContextWrapper base contexts until an Activity turns up;
     * if none does, it repeats with each ancestor view's context. For example, a wrapper around an
     * Activity returns that Activity on the second pass of the inner loop. Returns null once a
     * parent is missing or is not a View, which is the top of the hierarchy.
     */
    static Activity findActivity(View view) {
        while (true) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (view.getParent() == null || !(view.getParent() instanceof View)) {
                return null;
            }
            view = (View) view.getParent();
        }
    }

    /**
     * False both while unchecked (-1) and while invisible (0).
     */
    final boolean isVisible() {
        return this.visibleState == 1;
    }

    /**
     * Notifies only when the new result differs from the cached state or nothing is cached, so the
     * first refresh after construction or dispose always notifies. E.g. with visibleState 1, a
     * false check gives visible 0, which differs from 1, so the state becomes 0 and the listener
     * fires.
     */
    static void refreshVisible(final VisibilityTracker tracker) {
        if (tracker.attached) {
            int visible = 0;
            if (checkVisible(tracker.view, tracker.activity)) {
                visible = 1;
            }
            if (tracker.visibleState == -1 || visible != (tracker.visibleState == 1 ? 1 : 0)) {
                StringBuilder sb = new StringBuilder("Visible Change! Visible = ");
                boolean nowVisible;
                if (visible != 0) {
                    nowVisible = true;
                } else {
                    nowVisible = false;
                }
                Logger.debug("ExpressVisibleChange", sb.append(nowVisible).toString());
                tracker.visibleState = visible;
                tracker.listener.onVisibilityChanged();
            }
            // Each refresh restarts the window; cancelling the old timer leaves the newest timer
            // as the only one that clears pendingCheck.
            if (tracker.pendingCheck != null) {
                tracker.pendingCheck.cancel();
            }
            tracker.pendingCheck = new net.vallara.ads.common.task.DelayTimer();
            tracker.pendingCheck.schedule(new Runnable() {
                // pendingCheck is cleared first so that the deferred refresh can open a new window
                // of its own.
                public final void run() {
                    tracker.pendingCheck = null;
                    if (tracker.checkPending) {
                        VisibilityTracker.refreshVisible(tracker);
                        tracker.checkPending = false;
                    }
                }
            }, RECHECK_DELAY_MS);
        }
    }

    /**
     * True only when every test passes, in this order: activity known, root view present, view
     * VISIBLE, screen on, view attached, every ancestor View VISIBLE, part of the view inside the
     * visible rect, and activity resumed. Each failure logs its reason with the elapsed
     * milliseconds and gives false.
     */
    static boolean checkVisible(View view, Activity activity) {
        long currentTimeMillis = System.currentTimeMillis();
        if (activity == null) {
            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = mActivity, time = " + (System.currentTimeMillis() - currentTimeMillis));
        } else if (view.getRootView() == null) {
            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getRootView, time = " + (System.currentTimeMillis() - currentTimeMillis));
        } else if (view.getVisibility() != View.VISIBLE) {
            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getVisibility, time = " + (System.currentTimeMillis() - currentTimeMillis));
        } else {
            boolean isScreenOn;
            // Any failure reading the power service counts as screen off; the Crashlytics call is
            // guarded too, so its own failure changes nothing.
            try {
                isScreenOn = ((PowerManager) activity.getSystemService("power")).isScreenOn();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                    isScreenOn = false;
                } catch (Throwable ignored) {
                    isScreenOn = false;
                }
            }
            if (!isScreenOn) {
                Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isScreenOn, time = " + (System.currentTimeMillis() - currentTimeMillis));
            } else {
                // the view is attached to a window when its mAttachInfo field is set
                Field[] declaredFields = View.class.getDeclaredFields();
                boolean attachedToWindow = false;
                // Every field whose name has that suffix is read; a non-null value marks the view
                // attached, and an access failure leaves the flag unchanged.
                for (int i = 0; i < declaredFields.length; i++) {
                    if (declaredFields[i].getName().endsWith("mAttachInfo")) {
                        declaredFields[i].setAccessible(true);
                        try {
                            if (declaredFields[i].get(view) != null) {
                                attachedToWindow = true;
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            try {
                                CrashlyticsCore.getInstance().logException(e);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                if (attachedToWindow) {
                    View current = view;
                    // Walks up while the parent is a View; the first hidden ancestor ends the
                    // check with false.
                    while (current.getParent() != null && (current.getParent() instanceof View)) {
                        View parent = (View) current.getParent();
                        if (parent.getVisibility() != View.VISIBLE) {
                            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = " + parent + "not visible" + ", time = " + (System.currentTimeMillis() - currentTimeMillis));
                            return false;
                        }
                        current = parent;
                    }
                    // getGlobalVisibleRect is false when no part of the view lies inside the
                    // window's visible area.
                    if (view.getGlobalVisibleRect(new Rect())) {
                        // the activity's own mResumed field decides the result
                        Field[] activityFields = Activity.class.getDeclaredFields();
                        // The first field whose name has that suffix and reads without
                        // IllegalAccessException decides the result; if none is read, the result
                        // is false.
                        for (int i = 0; i < activityFields.length; i++) {
                            if (activityFields[i].getName().endsWith("mResumed")) {
                                activityFields[i].setAccessible(true);
                                try {
                                    boolean resumed = ((Boolean) activityFields[i].get(activity)).booleanValue();
                                    Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + resumed + ", reason = mResumed, time = " + (System.currentTimeMillis() - currentTimeMillis));
                                    return resumed;
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                    try {
                                        CrashlyticsCore.getInstance().logException(e);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                        Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false time = " + (System.currentTimeMillis() - currentTimeMillis));
                        return false;
                    }
                    Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getGlobalVisibleRect, time = " + (System.currentTimeMillis() - currentTimeMillis));
                    return false;
                }
                Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isAttachedToWindow, time = " + (System.currentTimeMillis() - currentTimeMillis));
            }
        }
        return false;
    }

    @Override
    public final void onStateChanged() {
        // Runs the refresh on the main handler from ThreadHandlers, not on the caller's thread.
        ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
            public final void run() {
                VisibilityTracker.refreshVisible(VisibilityTracker.this);
            }
        });
    }

    public final void dispose() {
        // Clearing attached first makes any refresh still queued on a handler return at once;
        // visibleState -1 makes the next refresh notify whatever it finds.
        this.attached = false;
        this.visibleState = -1;
        if (this.pendingCheck != null) {
            this.pendingCheck.cancel();
            this.pendingCheck = null;
        }
        AppStateMonitor.getInstance().removeScreenListener(this);
        this.view.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        ((Application) this.view.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets dispose be called either way.
        try {
            this.view.getContext().unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
