/*
 * Stand-in for the outside ihs framework's notification centre (not served by any registry): a
 * process-wide bus of observers by name; a notification is delivered on the main thread.
 */
package com.ihs.commons.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Notifier {
    private static final Map<String, List<NotificationListener>> observers = new HashMap<>();

    private Notifier() {
    }

    public static synchronized void addObserver(String name, NotificationListener listener) {
        List<NotificationListener> listeners = observers.get(name);
        if (listeners == null) {
            listeners = new ArrayList<>();
            observers.put(name, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeObserver(String name, NotificationListener listener) {
        List<NotificationListener> listeners = observers.get(name);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /** Removes the listener from every name it observes. */
    public static synchronized void removeObserver(NotificationListener listener) {
        for (List<NotificationListener> listeners : observers.values()) {
            listeners.remove(listener);
        }
    }

    public static void post(final String name) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(name);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(name);
                }
            });
        }
    }

    private static void deliver(String name) {
        List<NotificationListener> listeners;
        synchronized (Notifier.class) {
            List<NotificationListener> registered = observers.get(name);
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        for (NotificationListener listener : listeners) {
            listener.onReceive(name, null);
        }
    }
}
