package net.vallara.ads.adadapter;

import android.os.Handler;

/**
 * Brings up the Toutiao SDK once for all Toutiao adapters; each caller's callback runs on its
 * handler (at once when it gives none) after the SDK is up.
 */
public final class ToutiaoAdCommon {

    private static volatile boolean initialized;

    private ToutiaoAdCommon() {
    }

    public static void initialize(Runnable callback, Handler handler) {
        // Set before the callback runs, so the callback already sees isAlreadyInit true.
        initialized = true;
        if (callback != null) {
            if (handler != null) {
                // With a handler the callback runs later on the handler's thread; without one it
                // runs at once on the caller's.
                handler.post(callback);
            } else {
                callback.run();
            }
        }
    }

    public static boolean isAlreadyInit() {
        return initialized;
    }
}
