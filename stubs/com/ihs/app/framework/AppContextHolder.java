/*
 * Stand-in for the outside ihs app framework's application-context holder (not served by any
 * registry). The app's Application calls init(this) from onCreate; the holder then answers the
 * application context, the debug flag and the version codes of the first and the current launch,
 * and posts the framework's session events when the first activity starts and the last one stops.
 */
package com.ihs.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ihs.commons.notification.Notifier;

public final class AppContextHolder {

    /** What is known of one launch of the app. */
    public static final class LaunchInfo {
        public final int versionCode;

        LaunchInfo(int versionCode) {
            this.versionCode = versionCode;
        }
    }

    /** True when the app is built debuggable. */
    public static boolean isDebugging;

    private static Application application;
    private static LaunchInfo firstLaunchInfo;
    private static LaunchInfo currentLaunchInfo;
    private static int startedActivities;

    private AppContextHolder() {
    }

    public static void init(Application app) {
        application = app;
        isDebugging = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int versionCode = 0;
        try {
            versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        currentLaunchInfo = new LaunchInfo(versionCode);
        SharedPreferences prefs = app.getSharedPreferences("framework_launch_info", Context.MODE_PRIVATE);
        if (!prefs.contains("first_version_code")) {
            prefs.edit().putInt("first_version_code", versionCode).apply();
        }
        firstLaunchInfo = new LaunchInfo(prefs.getInt("first_version_code", versionCode));

        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    Notifier.post("hs.app.session.SESSION_START");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    Notifier.post("hs.app.session.SESSION_END");
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    public static LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    public static LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }
}
