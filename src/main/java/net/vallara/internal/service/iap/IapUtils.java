package net.vallara.internal.service.iap;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Helpers for the billing service's answers and the background thread its blocking calls run on.
 */
final class IapUtils {
    private static HandlerThread workerThread;

    /**
     * The RESPONSE_CODE of a billing answer; a missing code means OK (0), as the service leaves it
     * out on success.
     */
    static int getResponseCode(Bundle bundle) {
        // A null bundle is treated like one without a code.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            // Some answers carry the code as a Long, which is narrowed to int here.
            return (int) ((Long) code).longValue();
        }
        // Any other type of value is rejected rather than guessed at.
        throw new IllegalArgumentException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /** The error key of a billing response code. */
    static String getErrorKey(int responseCode) {
        // Codes outside 0 to 8 map to "unknown_error".
        switch (responseCode) {
            case 0:
                return "ok";
            case 1:
                return "cancelled";
            case 2:
                return "service_unavailable";
            case 3:
                return "billing_unavailable";
            case 4:
                return "item_unavailable";
            case 5:
                return "developer_error";
            case 6:
                return "error";
            case 7:
                return "item_already_owned";
            case 8:
                return "item_not_owned";
            default:
                return "unknown_error";
        }
    }

    static synchronized Looper getWorkerLooper() {
        // A thread that has quit is replaced, so the looper returned belongs to a live thread.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread("IapWorker");
            workerThread.start();
        }
        // getLooper() blocks until a newly started thread has prepared its looper.
        return workerThread.getLooper();
    }

    static String getItemType(boolean subscription) {
        // These strings match Purchase.isConsumable(), where only "inapp" is consumable.
        return subscription ? "subs" : "inapp";
    }
}
