/*
 * Holds the most recently resumed activity for callers that need an Activity. ensureInitialized
 * hooks the application's lifecycle callbacks once AppContext has an application. Resume events
 * store the activity, and pause or destroy events clear it only when they name the stored one.
 */
package net.vallara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.vallara.ads.common.utils.AppContext;

import java.lang.ref.WeakReference;

public final class VallaRa {

    private VallaRa() {
    }

    /**
     * Keeps the activity in the foreground, which the vendor SDKs load and show their ads from.
     * The app's own resume and pause hooks report it; once initialised the application's
     * lifecycle callbacks report it too.
     */
    public static final class ActivityMonitor {

        /**
         * Weak so a finished activity can still be collected; it starts empty, so
         * getCurrentActivity returns null before the first resume.
         */
        private static WeakReference<Activity> current = new WeakReference<>(null);
        private static boolean initialized;

        private ActivityMonitor() {
        }

        public static synchronized void ensureInitialized() {
            Application application = AppContext.getApplication();
            // Without an application it returns before setting the flag, so a later call can still
            // register; the flag keeps the callbacks from being registered twice.
            if (initialized || application == null) {
                return;
            }
            initialized = true;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    onResume(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    onPause(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Treated like a pause, so a destroyed activity never stays current.
                    onPause(activity);
                }
            });
        }

        public static synchronized void onResume(Activity activity) {
            current = new WeakReference<>(activity);
        }

        public static synchronized void onPause(Activity activity) {
            // Identity check: if B resumed before A's pause arrives, A's pause leaves B in place.
            if (current.get() == activity) {
                current = new WeakReference<>(null);
            }
        }

        /** The resumed activity; null while none is. */
        public static synchronized Activity getCurrentActivity() {
            return current.get();
        }
    }
}
