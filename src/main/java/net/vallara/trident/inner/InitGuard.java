/*
 * Answers, once per Application object, whether initialization should run now.
 */
package net.vallara.trident.inner;

import android.app.Application;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class InitGuard {
    /**
     * Weak keys let a discarded Application be collected and drop out of the set.
     */
    private static final Set<Application> initialized = Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());

    /** True only the first time for an application. */
    public static synchronized boolean tryInitialize(Application application) {
        return initialized.add(application);
    }
}
