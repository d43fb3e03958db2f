/*
 * Keeps one monitor for the application that AppContext holds; its constructor hooks the lifecycle
 * callbacks that count started activities. Network and screen broadcast receivers are registered
 * lazily, with the first listener of each kind. Each receiver calls every listener in its list and
 * passes no detail of the change.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import net.vallara.ads.common.event.EventDispatcher;
import net.vallara.ads.common.utils.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the app and the device for the ads library: the app coming to the foreground (its first
 * started activity), connectivity changes, and the screen turning on or off or being unlocked.
 * Listeners are told on the main thread. A session lasts while an activity is started; its start
 * and end are posted on the EventDispatcher.
 */
public final class AppStateMonitor {

    public interface NetworkListener {
        void onNetworkChanged();
    }

    public interface ForegroundListener {
        void onAppForeground();
    }

    public interface ScreenListener {
        void onStateChanged();
    }

    /**
     * Action names posted on the EventDispatcher when the started-activity count leaves zero and
     * when it returns to zero.
     */
    public static final String SESSION_START = "net.acb.diverse.session.SESSION_START";
    public static final String SESSION_END = "net.acb.diverse.session.SESSION_END";

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built monitor.
     */
    private static volatile AppStateMonitor instance;

    /**
     * Copy-on-write lists let callbacks and receivers iterate a snapshot while listeners are added
     * or removed from other threads.
     */
    private final List<ForegroundListener> foregroundListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkListener> networkListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenListener> screenListeners = new CopyOnWriteArrayList<>();
    private final Application application;
    /**
     * Counts activities started and not yet stopped; changed only in the lifecycle callbacks and
     * read by isSessionStarted without a lock.
     */
    private int startedActivities;
    private boolean networkWatched;
    private boolean screenWatched;

    private AppStateMonitor() {
        // Needs AppContext to already hold an application; if it is null, the next call throws a
        // NullPointerException.
        application = AppContext.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count: going from 0 to 1 starts the session and
                // tells the foreground listeners. Moving from activity A to B starts B before A
                // stops, so the count goes 1, 2, 1 and nothing fires.
                if (startedActivities++ == 0) {
                    EventDispatcher.post(SESSION_START);
                    for (ForegroundListener listener : foregroundListeners) {
                        listener.onAppForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The positive check keeps the count from going below zero when an activity
                // started before registration stops; no SESSION_END is posted then.
                if (startedActivities > 0 && --startedActivities == 0) {
                    EventDispatcher.post(SESSION_END);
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

    /**
     * The monitor of the application AppContext holds.
     */
    public static AppStateMonitor getInstance() {
        // Rebuilt when AppContext now holds a different application; the new monitor counts from
        // zero and has no listeners.
        if (instance == null || instance.application != AppContext.getApplication()) {
            synchronized (AppStateMonitor.class) {
                if (instance == null || instance.application != AppContext.getApplication()) {
                    instance = new AppStateMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Whether a session is on: an activity of the app is started.
     */
    public boolean isSessionStarted() {
        return startedActivities > 0;
    }

    public void addForegroundListener(ForegroundListener listener) {
        // Neither this list nor the network list checks for duplicates, so a listener added twice
        // is called twice.
        foregroundListeners.add(listener);
    }

    public synchronized void addNetworkListener(NetworkListener listener) {
        networkListeners.add(listener);
        if (!networkWatched) {
            networkWatched = true;
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (NetworkListener networkListener : networkListeners) {
                        networkListener.onNetworkChanged();
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void addScreenListener(ScreenListener listener) {
        // Duplicates are skipped, so one removeScreenListener call fully removes a listener.
        if (!screenListeners.contains(listener)) {
            screenListeners.add(listener);
        }
        if (!screenWatched) {
            screenWatched = true;
            // Screen on, screen off and unlock all call the same onStateChanged, so listeners must
            // read the current state themselves.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (ScreenListener screenListener : screenListeners) {
                        screenListener.onStateChanged();
                    }
                }
            }, filter);
        }
    }

    public void removeScreenListener(ScreenListener listener) {
        screenListeners.remove(listener);
    }
}
