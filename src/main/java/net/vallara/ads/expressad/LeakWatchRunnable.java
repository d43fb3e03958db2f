/*
 * Runnable that holds an ExpressAdView and, when run, reads the RefWatcher kept by Canary.
 */
package net.vallara.ads.expressad;

import com.squareup.leakcanary.RefWatcher;

import net.vallara.canary.Canary;

public final class LeakWatchRunnable implements Runnable {
    final ExpressAdView view;

    public LeakWatchRunnable(ExpressAdView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        RefWatcher refWatcher = Canary.refWatcher;
    }
}
