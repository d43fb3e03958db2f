/*
 * Two ordered upgrade tasks for the time stamp behind the new-category marker. UpgradeHelper runs
 * only the tasks not yet completed, so a user already past task 0 runs task 1 alone.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import com.norsalix.game.colorfy.framework.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewTagUpgradeHelper extends UpgradeHelper {
    @Override
    protected String getName() {
        return "NewTagUpgradeHelper";
    }

    @Override
    protected List<Runnable> getUpgradeTasks() {
        Runnable upgradeTask0 = new Runnable() {
            @Override
            public void run() {
                int year = PrefsUtils.getInt("First_Calendar_Year", 0);
                int month = PrefsUtils.getInt("First_Calendar_Month", 0);
                int day = PrefsUtils.getInt("First_Calendar_Day", 0);

                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, and only the date is set, so the time of day
                // keeps its current value.
                calendar.set(year, month, day);

                PrefsUtils.putLong("first_launch_new_category_time_key", calendar.getTimeInMillis());

            }
        };

        Runnable upgradeTask1 = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                // Run after task 0 in the same upgrade, this overwrites that value with the
                // current time and restarts the new-picture count at zero.
                PrefsUtils.putLong("first_launch_new_category_time_key", calendar.getTimeInMillis());

                PrefsUtils.putInt("Add_New_Picture_Count_New_Key", 0);
            }
        };

        List<Runnable> runnables = new ArrayList<>();
        runnables.add(upgradeTask0);
        runnables.add(upgradeTask1);

        return runnables;
    }
}
