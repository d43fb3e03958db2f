package net.vallara.ads.common.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The two threads of the ads library: the main thread, where vendor SDKs are called and listeners
 * are told, and one background thread that runs bookkeeping, analytics and downloads in order.
 */
public final class ThreadHandlers {

    /**
     * Volatile, so the double-checked lock never hands another thread a half-built instance.
     */
    private static volatile ThreadHandlers instance;

    public final Handler mainHandler;
    public final Handler workHandler;

    private ThreadHandlers() {
        mainHandler = new Handler(Looper.getMainLooper());
        // One work thread for the whole process that is never quit; work posted to it runs in
        // posting order.
        HandlerThread workThread = new HandlerThread("AcbAdsWork");
        workThread.start();
        // getLooper waits until the thread has made its looper, so the handler is ready here.
        workHandler = new Handler(workThread.getLooper());
    }

    public static ThreadHandlers getInstance() {
        if (instance == null) {
            synchronized (ThreadHandlers.class) {
                if (instance == null) {
                    instance = new ThreadHandlers();
                }
            }
        }
        return instance;
    }
}
