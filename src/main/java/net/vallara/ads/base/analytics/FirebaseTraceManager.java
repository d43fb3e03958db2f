/*
 * Starts and stops Firebase Performance traces for callers that hold only a string id.
 * startTraceWithAttribute creates and starts a trace, stores it in a concurrent map under its
 * identity hash and returns that id; endTraceWithAttribute removes the trace by that id,
 * optionally tags it and stops it. Both steps run inside CommonUtils.runSafely.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.utils.CommonUtils;
import net.vallara.ads.common.utils.Logger;

public final class FirebaseTraceManager {

    /**
     * Holds every started trace until its id is passed to an end call; a trace that is never ended
     * stays here.
     */
    private static Map<String, Trace> activeTraces = new ConcurrentHashMap<>();

    public static String startTrace(String traceName) {
        return startTraceWithAttribute(traceName, null, null);
    }

    public static String startTraceWithAttribute(final String traceName, final String attributeName, final String attributeValue) {

        // Each call keeps its own id, so a failure inside runSafely returns an empty one and
        // callers on other threads do not see it.
        final String[] startedTraceId = {""};

        CommonUtils.runSafely(new Runnable() {
            @Override
            public void run() {

                Logger.debug("AcbFirebasePerformanceManager", "startTrace " + traceName);
                Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
                // The attribute is set only when both its name and its value are non-empty.
                if (!TextUtils.isEmpty(attributeName) && !TextUtils.isEmpty(attributeValue)) {
                    trace.putAttribute(attributeName, attributeValue);
                }

                int traceId = System.identityHashCode(trace);
                activeTraces.put(String.valueOf(traceId), trace);
                trace.start();
                Logger.debug("AcbFirebasePerformanceManager", "startTrace done " + traceName);

                startedTraceId[0] = String.valueOf(traceId);
            }
        }, "AcbFirebasePerformanceManager");

        // Empty if the trace could not be created; the end methods return early on an empty id, so
        // passing it back does nothing.
        return startedTraceId[0];
    }

    public static void endTrace(String traceId) {
        endTraceWithAttribute(traceId, null, null);
    }

    public static void endTraceWithAttribute(final String traceId, final String attributeName, final String attributeValue) {
        Logger.debug("AcbFirebasePerformanceManager", "endTrace " + traceId);

        if (activeTraces == null || TextUtils.isEmpty(traceId)) {
            return;
        }
        CommonUtils.runSafely(new Runnable() {
            @Override
            public void run() {

                // Removing rather than reading means a second end call with the same id finds
                // nothing, so each trace is stopped at most once.
                Trace trace = activeTraces.remove(traceId);
                if (trace != null) {
                    if (!TextUtils.isEmpty(attributeName) && !TextUtils.isEmpty(attributeValue)) {
                        trace.putAttribute(attributeName, attributeValue);
                    }
                    trace.stop();

                    Logger.debug("AcbFirebasePerformanceManager", "endTrace done " + traceId);
                }
            }
        }, "AcbFirebasePerformanceManager");
    }

}
