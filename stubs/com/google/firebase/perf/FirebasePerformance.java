/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase.perf), not served by any
 * registry: hands out traces that record their attributes and timing and send nothing.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
