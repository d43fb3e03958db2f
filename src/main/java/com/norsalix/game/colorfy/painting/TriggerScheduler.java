/*
 * Decides whether tool triggers may fire and with what timing, from config and the user's state.
 * The constructor creates one bomb tool and one hint tool, and loads the timing and percent
 * settings only if isTriggerReady holds at that moment. getTriggerTime therefore needs that check
 * to have passed at construction. getTriggerTime picks a delay from the combined tool count, and
 * randomPercent draws a value from the configured percent range.
 */
package com.norsalix.game.colorfy.painting;

import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.painting.tool.BombTool;
import com.norsalix.game.colorfy.painting.tool.HintTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class TriggerScheduler {
    public BombTool bombTool;
    private int maxTriggers;
    private int minPercent = 0;
    private int maxPercent = 0;
    private int minLevel = 0;
    private List<List<String>> timeRanges;
    private boolean enabledByConfig = PaintConfig.isToolsEnabled();
    public HintTool hintTool;
    public TriggerListener listener;
    private String name;

    public TriggerScheduler(String toolName) {
        name = toolName;
        bombTool = new BombTool();
        hintTool = new HintTool();
        minLevel = com.ihs.commons.config.ConfigReader.getInt(2, new String[]{});
        if (isTriggerReady()) {
            loadConfig();
        }
    }

    public final boolean isTriggerReady() {
        // In the alternate package, readiness depends only on user level; otherwise it needs tool
        // testing on and sandbox mode off.
        if (DeviceUtils.isAltPackage()) {
            return UserLevelManager.getUserLevel() >= minLevel;
        } else {
            return SandBoxConfig.isToolTestEnabled() && !SandBoxConfig.isSandBoxEnabled();
        }
    }

    private void loadConfig() {
        List<?> timeRangeConfig = com.ihs.commons.config.ConfigReader.getList("Application", "BucketAndBomb", "tools_trigger_time");
        int rangeCount = timeRangeConfig.size();
        timeRanges = new ArrayList();
        for (int i = 0; i < rangeCount; i++) {
            // Each entry has the form low_high_seconds; for example, "0_3_20" means 20 seconds for
            // combined counts 0 through 3.
            timeRanges.add(Arrays.asList(((String) timeRangeConfig.get(i)).split("_")));
        }

        String percentRange = com.ihs.commons.config.ConfigReader.getString("", new String[]{});
        // The string has the form min_max: the part before the first underscore is the minimum and
        // the rest is the maximum, so "10_30" gives 10 and 30. A string without an underscore
        // makes substring throw.
        minPercent = Integer.valueOf(percentRange.substring(0, percentRange.indexOf("_"))).intValue();
        maxPercent = Integer.valueOf(percentRange.substring(percentRange.indexOf("_") + 1)).intValue();
        maxTriggers = com.ihs.commons.config.ConfigReader.getInt(8, new String[]{});
    }

    public final int getTriggerTime() {
        int total = BombTool.getCount() + HintTool.getCount();
        int rangeCount = timeRanges.size();
        for (int i = 0; i < rangeCount; i++) {
            List<String> timeRange = timeRanges.get(i);
            // Bounds are inclusive and the first matching range wins; with no match, the method
            // returns 0.
            if (total >= Integer.valueOf(timeRange.get(0)).intValue() && total <= Integer.valueOf(timeRange.get(1)).intValue()) {
                // Converts seconds to milliseconds.
                return Integer.valueOf(timeRange.get(2)).intValue() * 1000;
            }
        }
        return 0;
    }

    public final float randomPercent() {
        // Draws a whole percent uniformly from minPercent to maxPercent inclusive and divides by
        // 100, so 10 to 30 yields 0.10 to 0.30. A maxPercent below minPercent makes nextInt throw.
        return (float) (new Random().nextInt((maxPercent - minPercent) + 1) + minPercent) / 100.0f;
    }

    public static boolean shouldSkip() {
        // True in the alternate package; otherwise true only when sandbox mode is off.
        return DeviceUtils.isAltPackage() ? true : !SandBoxConfig.isSandBoxEnabled();
    }

    public interface TriggerListener {

    }
}
