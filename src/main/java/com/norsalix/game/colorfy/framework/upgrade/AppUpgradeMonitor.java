/*
 * Decides when to show the upgrade dialog and keeps the counters behind that choice in the
 * appUpgrade preference store. The lazily built singleton resets the counters when the installed
 * build code changes or a new day has begun since the last showing, and recordAlertShown raises
 * them. setupUpgradeMonitor registers an UpgradeAlertListener, which stores the availability flag,
 * asks shouldShowUpgradeAlert about the configured interval, daily and total limits, and then
 * shows an UpgradeDialog. checkForUpgrade is gated by a Store meta value and a config switch and
 * either starts a background thread, at most once per six hours, or posts a task chosen by stored
 * flags. trackVersionUpgrade logs an event whenever the build code changes.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import android.text.TextUtils;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.app.framework.activity.BaseActivity;
import com.ihs.commons.logging.Logger;
import com.ihs.commons.f.j;
import com.ihs.commons.upgrade.a_2;
import com.ihs.commons.upgrade.a_2$2;
import com.ihs.commons.upgrade.a_2$3;
import com.ihs.commons.upgrade.a_2$4;
import com.norsalix.game.colorfy.AppMetaData;
import com.norsalix.game.colorfy.dialogs.UpgradeDialog;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;

import org.json.JSONObject;

public class AppUpgradeMonitor {
    /**
     * This count rises on every recordAlertShown call, and only the constructor's build-change
     * reset clears it.
     */
    private final static String upgradeDismissedTimes = "user_dismissed_count";
    private final static String lastShowedKey = "key_last_showed_time";
    /**
     * Showings counted since the last day change; cleared on a build change and when the
     * constructor finds a positive day gap since the last showing.
     */
    private final static String newVersionCodeInDay = "key_new_version_code_in_day";
    /**
     * Build code the counters were last reset for.
     */
    private final static String lastInstalledVersionCodeKey = "key_new_version_code";

    private final static String CATEGORY_PREFERENCE_NAME = "appUpgrade";
    /**
     * Last value handed to UpgradeAlertListener; false until its first call.
     */
    public boolean isUpgradeAvailable;

    private static volatile AppUpgradeMonitor instance;

    public a_2.a_3 upgradeListener;

    /**
     * Clears the upgrade counters when the installed build code differs from the one stored, or,
     * with none stored, from the first launch's; on first run that equals the build code, so
     * nothing is reset.
     */
    private AppUpgradeMonitor() {


        boolean success = AppContextHolder.getCurrentLaunchInfo().versionCode == PrefsUtils.getIntIn(CATEGORY_PREFERENCE_NAME, lastInstalledVersionCodeKey, AppContextHolder.getFirstLaunchInfo().versionCode);

        // Reset stats after upgrade
        if (!success) {
            // Both counters restart, so a new build gets the full daily and total allowance.
            setNewVersionCodeInDay(0);
            setDismissedCount(0);
            PrefsUtils.putIntIn(CATEGORY_PREFERENCE_NAME, lastInstalledVersionCodeKey, AppContextHolder.getCurrentLaunchInfo().versionCode);
        }

        final long lastShowedTime = PrefsUtils.getLongIn(CATEGORY_PREFERENCE_NAME, lastShowedKey);
        // A positive day gap since the last showing starts a fresh daily count, while the total
        // count is kept.
        int delta = DeviceUtils.daysBetweenLocal(lastShowedTime, System.currentTimeMillis());
        if (delta > 0) {
            setNewVersionCodeInDay(0);
        }
    }

    /**
     * Double-checked locking on the volatile field builds the instance once, so the constructor's
     * resets happen once per process.
     */
    public static AppUpgradeMonitor getInstance() {
        if (instance == null) {
            synchronized (AppUpgradeMonitor.class) {
                if (instance == null) {
                    instance = new AppUpgradeMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the listener that raises the upgrade alert over the activity when the upgrade
     * check finds a newer version; removeUpgradeListener takes it off again.
     */
    public void setupUpgradeMonitor(com.ihs.app.framework.activity.BaseActivity activity) {
        upgradeListener = new UpgradeAlertListener(this, activity);
        // Goes into a_2.a().b, the collection removeUpgradeListener removes from; calling this
        // again replaces the field, so removeUpgradeListener then reaches only the newest
        // listener.
        a_2.a().b.add(upgradeListener);
    }

    static int getDayShownCount() {
        return PrefsUtils.getIntIn(CATEGORY_PREFERENCE_NAME, newVersionCodeInDay, 0);
    }

    public static int getDismissedCount() {
        return PrefsUtils.getIntIn(CATEGORY_PREFERENCE_NAME, upgradeDismissedTimes, 0);
    }

    private static void setDismissedCount(int count) {
        PrefsUtils.putIntIn(CATEGORY_PREFERENCE_NAME, upgradeDismissedTimes, count);
    }

    private static void setNewVersionCodeInDay(int value) {
        PrefsUtils.putIntIn(CATEGORY_PREFERENCE_NAME, newVersionCodeInDay, value);
    }

    public static void checkForUpgrade() {
        a_2 upgradeManager = a_2.a();
        final String store = AppMetaData.get(AppContextHolder.getContext(), "Store");
        // Nothing happens without a Store meta value, or while the UpgradeSwitch config, default
        // false, is off.
        if (!TextUtils.isEmpty(store)) {
            if (!com.ihs.commons.config.ConfigReader.getBoolean(false, new String[]{"libCommons", "AppUpgrade", "UpgradeSwitch"})) {
                Logger.info("HSAppUpgradeMonitor", "upgrade switch closed");
                return;
            }
            j upgradePreferences = j.a(AppContextHolder.getContext(), "framework_app_upgrade");
            int lastUpgradeConfigVersionCode = upgradePreferences.a("PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE", 0);
            // The two flag keys are suffixed with the code found under
            // PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE, for example
            // PREF_KEY_NAME_IS_FORCE_UPGRADE0 when the default 0 applies.
            if (AppContextHolder.getCurrentLaunchInfo().versionCode >= lastUpgradeConfigVersionCode) {
                upgradePreferences.b("PREF_KEY_NAME_IS_FORCE_UPGRADE" + lastUpgradeConfigVersionCode, false);
                upgradePreferences.b("PREF_KEY_NAME_SHOULD_UPGRADE" + lastUpgradeConfigVersionCode, false);
            }
            // 6 * 3600 * 1000 = 21,600,000 ms, six hours after the time under that key; with 0 as
            // the default, the first call always takes this branch.
            if (System.currentTimeMillis() - upgradePreferences.a("PREF_KEY_NAME_LAST_GET_REMOTE_CONFIG_TIME", 0L) >= 6 * 3600 * 1000) {
                upgradePreferences.b("PREF_KEY_NAME_LAST_GET_REMOTE_CONFIG_TIME", System.currentTimeMillis());
                new Thread(new a_2$4(upgradeManager, store, upgradePreferences)).start();
            } else {
                Logger.info("HSAppUpgradeMonitor", "not reach get_map_interval_hour");
                // The force flag is checked first, so when both flags are true only the a_2$2 task
                // is posted.
                if (upgradePreferences.a("PREF_KEY_NAME_IS_FORCE_UPGRADE" + lastUpgradeConfigVersionCode, false)) {
                    Logger.info("HSAppUpgradeMonitor", "force upgrade");
                    upgradeManager.c.post(new a_2$2(upgradeManager));
                } else if (upgradePreferences.a("PREF_KEY_NAME_SHOULD_UPGRADE" + lastUpgradeConfigVersionCode, false)) {
                    Logger.info("HSAppUpgradeMonitor", "upgrade");
                    upgradeManager.c.post(new a_2$3(upgradeManager));
                }
            }
        }
    }

    public static void recordAlertShown() {
        PrefsUtils.putLongIn(CATEGORY_PREFERENCE_NAME, lastShowedKey, System.currentTimeMillis());
        // Each showing raises both the total and the daily count, and stamps the time that
        // shouldShowUpgradeAlert measures its interval from.
        setDismissedCount(getDismissedCount() + 1);
        setNewVersionCodeInDay(getDayShownCount() + 1);
    }

    public static String getUpgradeVersionName() {
        a_2 upgradeManager = a_2.a();
        return upgradeManager.b();
    }

    //统计下版本升级
    public static void trackVersionUpgrade() {
        // Nothing is tracked while AdAvailability.isEnabled() is false.
        if (!AdAvailability.isEnabled()) {
            return;
        }
        int currentCode = AppContextHolder.getCurrentLaunchInfo().versionCode;

        int firstVersionCode = PrefsUtils.getIntIn(CATEGORY_PREFERENCE_NAME, "key_first_version_code", -1);
        int lastVersionCode = PrefsUtils.getIntIn(CATEGORY_PREFERENCE_NAME, "key_last_version_code", -1);

        Logger.debug("Alder", currentCode + "->" + firstVersionCode + "->" + lastVersionCode);

        // The first build code is stored once, but the local copy stays -1, so the very first
        // event reports first_version -1 along with last_version -1.
        if (firstVersionCode == -1) {
            PrefsUtils.putIntIn(CATEGORY_PREFERENCE_NAME, "key_first_version_code", currentCode);
        }

        // An unchanged build code sends nothing; otherwise the stored last code is updated before
        // the event is logged.
        if (currentCode == lastVersionCode) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("first_version", firstVersionCode);
            object.put("current_version", currentCode);
            object.put("last_version", lastVersionCode);
        } catch (Exception e) {
            Logger.debug("Alder", e.getMessage());
        }

        Logger.debug("AlderTest", "Code" + currentCode);
        PrefsUtils.putIntIn(CATEGORY_PREFERENCE_NAME, "key_last_version_code", currentCode);
        Analytics.logEvent("app_upgrade", object);
    }

    /**
     * Takes the monitor's current listener out of the collection if one is set; the field itself
     * stays set.
     */
    static void removeUpgradeListener(AppUpgradeMonitor monitor) {
        if (monitor.upgradeListener != null) {
            a_2 upgradeManager = a_2.a();
            a_2.a_3 listener = monitor.upgradeListener;
            upgradeManager.b.remove(listener);
        }
    }

    // The alert is shown only after the configured interval, below the daily limit and while dismissals stay within the maximum
    static boolean shouldShowUpgradeAlert() {
        // Interval in hours from config, default 3: 3 * 3600 * 1000 = 10,800,000 ms must pass
        // since the last showing.
        if (System.currentTimeMillis() - PrefsUtils.getLongIn(CATEGORY_PREFERENCE_NAME, lastShowedKey) < com.ihs.commons.config.ConfigReader.getInt(3,
                new String[]{"Application", "UpgradeAlert", "TimeIntervalInHour"}) * 3600 * 1000) {
            return false;
        }
        if (getDayShownCount() >= com.ihs.commons.config.ConfigReader.getInt(2, new String[]{"Application", "UpgradeAlert", "DisplayCountLimit"})) {
            return false;
        }
        // The test is <=, so with the default MaxTime of 4 the alert can appear while the count is
        // 0 to 4, five showings per build.
        return getDismissedCount() <= com.ihs.commons.config.ConfigReader.getInt(4, new String[]{"Application", "UpgradeAlert", "MaxTime"});
    }

    /**
     * Raises the upgrade alert over the activity when the check finds a newer version.
     */
    static final class UpgradeAlertListener implements a_2.a_3 {
        final AppUpgradeMonitor monitor;
        final BaseActivity activity;

        UpgradeAlertListener(final AppUpgradeMonitor monitor, final BaseActivity activity) {
            this.monitor = monitor;
            this.activity = activity;
        }

        @Override
        public final void a(boolean isUpgradeAvailable) {
            // Without an activity, the listener only deregisters.
            if (this.activity == null) {
                AppUpgradeMonitor.removeUpgradeListener(this.monitor);
                return;
            }
            this.monitor.isUpgradeAvailable = isUpgradeAvailable;
            AppUpgradeMonitor.getInstance();
            if (AppUpgradeMonitor.shouldShowUpgradeAlert()) {
                final UpgradeDialog dialog = new UpgradeDialog();
                // The dialog cannot be dismissed by the back key or a touch outside.
                dialog.setCancelable(false);
                dialog.show(this.activity.getSupportFragmentManager(), "");
                // When shouldShowUpgradeAlert holds the alert back, this line isn't reached and
                // the listener stays registered for a later call.
                AppUpgradeMonitor.removeUpgradeListener(this.monitor);
            }
        }
    }
}
