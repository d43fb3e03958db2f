package net.vallara;

import android.app.Application;

import net.vallara.ads.common.utils.AppContext;

/**
 * The ads library's start: the app hands over its application once, before it activates any
 * placement.
 */
public final class AcbAdsSdk {

    public interface InitListener {
    }

    private static final AcbAdsSdk INSTANCE = new AcbAdsSdk();

    /** The Firebase analytics instance events also go to; none in this build, so it stays null. */
    public static Object firebaseAnalytics;

    private AcbAdsSdk() {
    }

    public static AcbAdsSdk getInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, InitListener listener) {
        AppContext.init(application);
        VallaRa.ActivityMonitor.ensureInitialized();
    }
}
