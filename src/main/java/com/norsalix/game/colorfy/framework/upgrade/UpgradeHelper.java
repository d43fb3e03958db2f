/*
 * Base for one-off migrations at startup: each subclass names itself and supplies an optional
 * pre-upgrade task and an ordered task list. upgrade runs the pre task once per build code and
 * each list task once by index, keeping progress in the UpgradeVersion preference file under the
 * subclass name.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import android.content.Context;

import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;


import java.util.List;

public abstract class UpgradeHelper {
    protected Context context;

    //
    // Override these methods if needed
    //

    protected Runnable getPreUpgradeTask() {
        return null;
    }

    protected List<Runnable> getUpgradeTasks() {
        return null;
    }

    //
    // Template methods
    //

    /**
     * 1. pre-upgrade task
     * 2. upgrade tasks
     * 3. record the post-upgrade build code
     *
     * @param context the context whose preferences store the upgrade progress
     */
    public final void upgrade(Context context) {
        this.context = context;
        // Number of tasks already done; 0 for a helper that has never run.
        Integer count = this.context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).getInt(getName(), 0);
        final List<Runnable> upgradeRunnables = getUpgradeTasks();
        final Runnable preUpgradeRunnable = getPreUpgradeTask();

        if (preUpgradeRunnable != null && this.context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).getInt(getName() + "Pre", 0) != DeviceUtils.getBuildCode()) {
            try {
                preUpgradeRunnable.run();
            } catch (Exception e) {
                AdAnalytics.logEvent("CGUpgradeException", "error", "pre_" + getName() + "_" + e.getMessage());
            }
        }

        // The build code is recorded even when the pre task threw, so a failing pre task isn't
        // retried in the same build.
        this.context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName() + "Pre", DeviceUtils.getBuildCode()).commit();

        // The tasks are skipped while DeviceUtils.isNewBuild() is true, but the count below is
        // still set to the list size, so that install never runs them later. With three tasks and
        // count 1, tasks 1 and 2 run and the stored count ends at 3.
        if (!DeviceUtils.isNewBuild() && upgradeRunnables != null && upgradeRunnables.size() != 0 && upgradeRunnables.size() > count) {
            for (int i = count; i < upgradeRunnables.size(); i++) {
                try {
                    upgradeRunnables.get(i).run();
                } catch (Exception e) {
                    // A failing task is logged and still counted as done.
                    AdAnalytics.logEvent("CGUpgradeException", "error", i + "_" + getName() + "_" + e.getMessage());
                }
                saveCompletedVersion(i);
            }
        }
        saveCompletedVersion(upgradeRunnables != null ? upgradeRunnables.size() : 0);
        this.context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName() + "Post", DeviceUtils.getBuildCode()).commit();
    }

    private boolean saveCompletedVersion(Integer code) {
        return context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName(), code).commit();
    }

    protected abstract String getName();
}
