/*
 * Stand-in for the outside ihs framework's fetch of the upgrade config for a store (see a_2). The
 * remote config is answered by the app's bundled config (ConfigReader), under
 * libCommons/AppUpgrade/<store>: VersionCode, VersionName, ForceUpgrade. The result goes into the
 * upgrade preferences the app reads (the version name for a_2.b()), and a prompt is posted when
 * the installed build is older.
 */
package com.ihs.commons.upgrade;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.f.j;

public final class a_2$4 implements Runnable {
    private final a_2 manager;
    private final String store;
    private final j prefs;

    public a_2$4(a_2 manager, String store, j prefs) {
        this.manager = manager;
        this.store = store;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        int versionCode = ConfigReader.getInt(0, "libCommons", "AppUpgrade", store, "VersionCode");
        boolean force = ConfigReader.getBoolean(false, "libCommons", "AppUpgrade", store, "ForceUpgrade");
        boolean shouldUpgrade = AppContextHolder.getCurrentLaunchInfo().versionCode < versionCode;

        prefs.b("PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE", versionCode);
        prefs.b("PREF_KEY_NAME_VERSION_NAME", ConfigReader.getString("", "libCommons", "AppUpgrade", store, "VersionName"));
        prefs.b("PREF_KEY_NAME_IS_FORCE_UPGRADE" + versionCode, shouldUpgrade && force);
        prefs.b("PREF_KEY_NAME_SHOULD_UPGRADE" + versionCode, shouldUpgrade);
        if (shouldUpgrade) {
            manager.c.post(force ? new a_2$2(manager) : new a_2$3(manager));
        }
    }
}
