/*
 * Supplies two upgrade tasks that only write debug log lines naming the task index; UpgradeHelper
 * keeps their progress under the name Test.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import com.ihs.commons.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class TestUpgradeHelper extends UpgradeHelper {
    @Override
    protected String getName() {
        return "Test";
    }

    @Override
    protected List<Runnable> getUpgradeTasks() {
        Runnable runnable0 = new Runnable() {
            @Override
            public void run() {
                Logger.debug("upgrade_test", "version 0");
            }
        };

        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                Logger.debug("upgrade_test", "version 1");
            }
        };

        // UpgradeHelper runs tasks by list index, so runnable0 must come first to be version 0.
        ArrayList<Runnable> runnables = new ArrayList<>();
        runnables.add(runnable0);
        runnables.add(runnable1);

        return runnables;
    }
}
