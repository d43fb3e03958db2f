package net.vallara.ads.standby;

import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.config.PlacementConfig;

/**
 * 待命广告位：the pool loaders fall back to when their own placement comes up short. It is the
 * placement configured under "standbyAds" in the library's config; without one there is none.
 */
public final class StandbyManager {

    private static final StandbyManager INSTANCE = new StandbyManager();

    private AdPlacementController standbyController;

    private StandbyManager() {
    }

    public static StandbyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent callers share one controller.
     */
    public synchronized AdPlacementController getStandbyController() {
        if (standbyController == null) {
            PlacementConfig config = PlacementConfig.create("standby", "Standby", AppConfig.getMap("standbyAds"));
            // A missing config is not cached, so the next call reads "standbyAds" again.
            if (config != null) {
                standbyController = new AdPlacementController(AppContext.getContext(), config, null);
            }
        }
        return standbyController;
    }
}
