package net.vallara.ads.c;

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
public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    /** The rewarded placements. */
    public final PlacementManager a = new PlacementManager() {
        @Override
        protected PlacementConfig createConfig(String placementId) {
            return a_2.createConfig(placementId);
        }

        @Override
        protected boolean shouldLoad(String placementId) {
            return true;
        }
    };

    /** The app's host activity, the one the rewarded ads are shown over. */
    Class<? extends Activity> activityClass;

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }

    /** Starts the activity tracking the vendors show their videos over. */
    public void b() {
        VallaRa.ActivityMonitor.ensureInitialized();
    }

    public void a(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    private static PlacementConfig createConfig(String placementId) {
        return PlacementConfig.create("rewardad", placementId, AppConfig.getMap("rewardAds", placementId));
    }

    /** Preloads up to count ads of an active placement. */
    public static void a(int count, String placementId) {
        INSTANCE.a.preload(count, placementId);
    }

    /** The ready ad of the placement, taken out of its inventory; empty when none is ready. */
    public static List<BaseRewardedAd> a(String placementId) {
        List<BaseRewardedAd> ads = new ArrayList<>();
        AdPlacementController controller = INSTANCE.a.getPlacement(AppContext.getContext(), placementId);
        if (controller != null) {
            for (Ad ad : controller.fetchAd(1, false, placementId)) {
                ads.add((BaseRewardedAd) ad);
            }
        }
        return ads;
    }

    /** How many ads of the placement are ready. */
    public static int b(String placementId) {
        AdPlacementController controller = INSTANCE.a.getPlacement(AppContext.getContext(), placementId);
        return controller == null ? 0 : controller.getInventorySize();
    }
}
