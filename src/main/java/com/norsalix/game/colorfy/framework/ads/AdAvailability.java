package com.norsalix.game.colorfy.framework.ads;

import com.ihs.commons.config.ConfigReader;

/**
 * The switch of the game's usage and ad statistics (position and page events, ad counters,
 * authorization and upgrade events): on unless the app config turns it off.
 */
public final class AdAvailability {

    public static boolean isEnabled() {
        return ConfigReader.getBoolean(true, "Application", "FeatureSwitch", "Statistics");
    }
}
