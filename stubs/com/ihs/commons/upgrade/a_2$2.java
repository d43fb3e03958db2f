/*
 * Stand-in for the outside ihs framework's force-upgrade prompt (see a_2): tells the upgrade
 * listeners that an upgrade is available.
 */
package com.ihs.commons.upgrade;

public final class a_2$2 implements Runnable {
    private final a_2 manager;

    public a_2$2(a_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.notifyListeners(true);
    }
}
