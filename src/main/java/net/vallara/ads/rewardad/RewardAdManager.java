package net.vallara.ads.rewardad;

import android.app.Activity;

import net.vallara.VallaRa;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseRewardedAd;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 激励视频广告管理：the rewarded placements the app activates, configured under "rewardAds" in
 * the library's config.
 */
public final class RewardAdManager {

    /**
     * Created eagerly, so the static helpers below can use it without a null check.
     */
    private static final RewardAdManager INSTANCE = new RewardAdManager();

    /** The rewarded placements. */
    public final PlacementManager placementManager = new PlacementManager() {
        @Override
        protected PlacementConfig createConfig(String placementId) {
            return RewardAdManager.createConfig(placementId);
        }

        @Override
        protected boolean shouldLoad(String placementId) {
            // Every rewarded placement that is asked for is loaded, and none is held back.
            return true;
        }
    };

    /** The app's host activity, the one the rewarded ads are shown over. */
    Class<? extends Activity> activityClass;

    private RewardAdManager() {
    }

    public static RewardAdManager getInstance() {
        return INSTANCE;
    }

    /** Starts the activity tracking the vendors show their videos over. */
    public void init() {
        VallaRa.ActivityMonitor.ensureInitialized();
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    private static PlacementConfig createConfig(String placementId) {
        // Each placement reads its own entry of the "rewardAds" map, keyed by placement id.
        return PlacementConfig.create("rewardad", placementId, AppConfig.getMap("rewardAds", placementId));
    }

    /** Preloads up to count ads of an active placement. */
    public static void preload(int count, String placementId) {
        INSTANCE.placementManager.preload(count, placementId);
    }

    /** The ready ad of the placement, taken out of its inventory; empty when none is ready. */
    public static List<BaseRewardedAd> fetch(String placementId) {
        // A new list on each call, so the caller may keep or change it.
        List<BaseRewardedAd> ads = new ArrayList<>();
        AdPlacementController controller = INSTANCE.placementManager.getPlacement(AppContext.getContext(), placementId);
        if (controller != null) {
            // Asks for at most one ad, so the list holds zero or one element.
            for (Ad ad : controller.fetchAd(1, false, placementId)) {
                // An ad of any other kind throws ClassCastException here.
                ads.add((BaseRewardedAd) ad);
            }
        }
        return ads;
    }

    /** How many ads of the placement are ready. */
    public static int getReadyCount(String placementId) {
        AdPlacementController controller = INSTANCE.placementManager.getPlacement(AppContext.getContext(), placementId);
        // A placement that can't be found counts as 0 ready.
        return controller == null ? 0 : controller.getInventorySize();
    }
}
