/*
 * Stand-in for Firebase Performance Monitoring's trace (com.google.firebase.perf.metrics.Trace),
 * not served by any registry: records its attributes and duration and writes them to Android's
 * log when stopped; it sends nothing.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        // No count or length limits here, unlike Firebase.
        attributes.put(attribute, value);
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerformance", name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms " + attributes);
    }
}
