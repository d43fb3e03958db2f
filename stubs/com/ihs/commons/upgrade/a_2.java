/*
 * Stand-in for the outside ihs framework's app-upgrade manager (obfuscated com.ihs.commons.upgrade,
 * not served by any registry). Its tasks a_2$2 (force upgrade), a_2$3 (upgrade) and a_2$4 (fetch
 * of the upgrade config) are the classes the app starts itself; listeners in b hear whether an
 * upgrade is available. The version name fetched is kept in the upgrade preferences with the flags.
 */
package com.ihs.commons.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.f.j;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class a_2 {

    /** Upgrade listener. */
    public interface a_3 {
        void a(boolean isUpgradeAvailable);
    }

    private static a_2 instance;

    public final List<a_3> b = new CopyOnWriteArrayList<>();
    public final Handler c = new Handler(Looper.getMainLooper());

    private a_2() {
    }

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** Version name of the upgrade last fetched, also in a later process. */
    public String b() {
        return j.a(AppContextHolder.getContext(), "framework_app_upgrade").a("PREF_KEY_NAME_VERSION_NAME", "");
    }

    void notifyListeners(boolean isUpgradeAvailable) {
        for (a_3 listener : b) {
            listener.a(isUpgradeAvailable);
        }
    }
}
