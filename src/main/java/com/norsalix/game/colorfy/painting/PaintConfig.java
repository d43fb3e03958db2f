package com.norsalix.game.colorfy.painting;

import com.ihs.commons.config.ConfigReader;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.painting.tool.PropType;

/**
 * Settings of the bomb and hint props (from the app config under Application/BucketAndBomb, with
 * defaults), their names in the event log, and the counters of props received.
 */
public final class PaintConfig {
    /**
     * The config section every key below is read from; path appends the key to it.
     */
    private static final String[] TOOLS = {"Application", "BucketAndBomb"};
    private static final String COUNTER_PREFIX = "props_counter_";

    private static String[] path(String key) {
        return new String[]{TOOLS[0], TOOLS[1], key};
    }

    public static boolean isToolsEnabled() {
        return ConfigReader.getBoolean(true, path("tools_enable"));
    }

    /** Frames of the bomb explosion. */
    public static int getFrameLimit() {
        return ConfigReader.getInt(8, path("bomb_frame_limit"));
    }

    /** Delay between two shakes of an empty prop button, in ms. */
    public static int getShakeLoopDelay() {
        return ConfigReader.getInt(10000, path("shake_interval"));
    }

    public static long getShakeDuration() {
        // Milliseconds. The int from the config is widened to long.
        return ConfigReader.getInt(300, path("shake_duration"));
    }

    /** Delay between the shakes of one burst, in ms. */
    public static long getShakeRepeatDelay() {
        return ConfigReader.getInt(100, path("shake_repeat_interval"));
    }

    /** "bomb" or "bucket" (the hint), with "fall_" before it for a falling prop. */
    public static String toolName(boolean falling, PropType type) {
        String name;
        // Every type other than the three bomb types counts as the hint and is named "bucket".
        switch (type) {
            case Bomb:
            case Bomb_Free:
            case Bomb_AD:
                name = "bomb";
                break;
            default:
                name = "bucket";
                break;
        }
        return falling ? "fall_" + name : name;
    }

    /** How a prop was received and which: "manual_bomb", "free_fall_bucket", ... */
    public static String describeTool(String source, PropType type) {
        // Every type except plain Bomb and Hint counts as falling. Source "free" with Bomb_Free
        // gives "free_fall_bomb"; with Bomb it gives "free_bomb".
        return source + "_" + toolName(type != PropType.Bomb && type != PropType.Hint, type);
    }

    public static String getRewardScene(boolean falling, PropType type) {
        return "toolReward_" + toolName(falling, type);
    }

    public static String toolEventKey(PropType type) {
        // Always uses the falling name: Hint_Free gives "free_fall_bucket_show", Bomb_AD gives
        // "reward_fall_bomb_show".
        boolean free = type == PropType.Bomb_Free || type == PropType.Hint_Free;
        return (free ? "free_" : "reward_") + toolName(true, type) + "_show";
    }

    public static void logEvent(String category, String action, String label) {
        AdAnalytics.logEvent(category, action, label);
    }

    /** Adds value to the named counter, kept in the preferences. */
    public static void increaseCounter(String name, double value) {
        // Counters are kept as decimal strings, so two increments of 1 store "2.0".
        PrefsUtils.putString(COUNTER_PREFIX + name, String.valueOf(getCounter(name) + value));
    }

    private static double getCounter(String name) {
        // A counter never written reads as 0. A stored value that is not a number makes
        // parseDouble throw.
        return Double.parseDouble(PrefsUtils.getString(COUNTER_PREFIX + name, "0"));
    }

    /** Bombs received so far. */
    public static double getRewardBombCount() {
        return getCounter("bomb_get_number");
    }

    /** Rewarded ads that gave a prop so far. */
    public static double getRewardToolCount() {
        return getCounter("reward_show_number");
    }
}
