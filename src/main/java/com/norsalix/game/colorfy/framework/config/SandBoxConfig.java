/*
 * Works out the sandbox click mode from stored preferences and the package type, and offers
 * boolean views of it plus two remote values read through AutopilotHelper with LifeTime caching.
 * Each boolean helper calls getSandBoxMode again, so a preference change shows on the next call.
 */
package com.norsalix.game.colorfy.framework.config;

import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;

/**
 * Sand Box Configuration
 */

public final class SandBoxConfig {
    public static String plistPositionChangedEvent = "plist_position_changed";
    private static String sandBoxEnableKey = "sand_box_enable";

    public enum SandBoxMode{
        NO_SAND_BOX("no sandbox"), SINGLE_CLICK("single click"), DOUBLE_CLICK("double click");
        String label;

        SandBoxMode(String label) {
            this.label = label;
        }
    }

    /**
     * Always reports the highest of the three levels, 3.
     */
    public static int getModeLevel(){
        return ModeConstants.modeHigh;
    }

    /**
     * Checked in order: the boolean enable key, then a stored mode name, then the package type.
     */
    public static SandBoxMode getSandBoxMode(){
        // An explicit enable flag wins over everything: true gives DOUBLE_CLICK and false gives
        // NO_SAND_BOX, whatever mode name is stored.
        if(PrefsUtils.contains(sandBoxEnableKey)){
            if(PrefsUtils.getBoolean(sandBoxEnableKey, false)){
                return SandBoxMode.DOUBLE_CLICK;
            }else{
                return SandBoxMode.NO_SAND_BOX;
            }
        }

        String mode = "sand_box_click_mode";
        if(PrefsUtils.contains(mode)){
            // valueOf needs the constant name such as "SINGLE_CLICK", not the label text; any
            // other stored string throws IllegalArgumentException.
            return SandBoxMode.valueOf(PrefsUtils.getString(mode, SandBoxMode.NO_SAND_BOX.toString()));
        }

        if(DeviceUtils.isAltPackage()){
            return SandBoxMode.SINGLE_CLICK;
        }
        return SandBoxMode.NO_SAND_BOX;
    }

    public static boolean isSandBoxEnabled(){
        return !getSandBoxMode().equals(SandBoxMode.NO_SAND_BOX);
    }

    public static boolean isDoubleClickMode(){
        return getSandBoxMode().equals(SandBoxMode.DOUBLE_CLICK);
    }

    public static boolean isSandBoxOnPhone(){
        return isSandBoxEnabled() && !DeviceUtils.isAltPackage();
    }

    public static boolean isAlwaysEnabled(){
        return true;
    }

    public static boolean isToolTestEnabled(){
        // With a default of 1, the flag stays on until the fetched value is anything other than
        // exactly 1.0.
        return AutopilotHelper.getInstance().getDoubleConfig("topic-70zv37xzm", "tool_test", 1, AutopilotHelper.CacheScope.LifeTime) == 1;
    }

    public static double getGiftNumber(){
        return AutopilotHelper.getInstance().getDoubleConfig("topic-71rf8utye", "gift_number", 3, AutopilotHelper.CacheScope.LifeTime);
    }

    public static final class ModeConstants {
        public static final int modeLow = 1, modeMedium = 2, modeHigh = 3;
        private static final int[] modeValues = new int[]{modeLow, modeMedium, modeHigh};

        protected ModeConstants() {
        }
    }
}
