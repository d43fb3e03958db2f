package net.vallara.ads.d;

import net.vallara.ads.base.AdErrors;

/**
 * Ends a splash load that took longer than its pool allows.
 */
public final class c_2$1 implements Runnable {

    private final c_2 splash;

    public c_2$1(c_2 splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        splash.a(AdErrors.create(4));
    }
}
