package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application for the ads library; the SDK's initialisation hands it over with init.
 */
public final class AppContext {

    private static Application application;

    private AppContext() {
    }

    public static void init(Application app) {
        // Until init the getters return null, and Logger's debug switches read false.
        application = app;
    }

    /**
     * The same object as getApplication, typed as a Context.
     */
    public static Context getContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }
}
