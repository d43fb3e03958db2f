package net.vallara.ads.splashad;

import java.util.Map;

/**
 * Static holder only. SplashAd reads the map to decide which vendors may be built.
 */
public final class AdAdapterConfig {

    /** The library config's "adAdapter" section: the vendors set up in this app, by lower-case name. */
    public static Map vendors;

    private AdAdapterConfig() {
    }
}
