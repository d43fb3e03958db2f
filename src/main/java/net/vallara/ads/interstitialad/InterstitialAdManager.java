package net.vallara.ads.interstitialad;

import android.app.Activity;
import android.content.Context;

import net.vallara.VallaRa;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseInterstitialAd;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 插屏广告管理：the interstitial placements the app activates, configured under
 * "interstitialAds" in the library's config.
 */
public final class InterstitialAdManager {

    /**
     * Created when the class loads; there is only this instance.
     */
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    /** Native interstitial views by placement, then vendor (lower case). */
    public final Map<String, Map<String, NativeInterstitial.UI.ViewIds>> uiLayouts = new HashMap<>();
    /** Custom ad layouts by placement, then vendor (lower case). */
    public final Map<String, Map<String, ContainerView.CustomLayout>> customLayouts = new HashMap<>();

    public final PlacementManager placementManager = new PlacementManager() {
        @Override
        protected PlacementConfig createConfig(String placementId) {
            return InterstitialAdManager.createConfig(placementId);
        }

        @Override
        protected boolean shouldLoad(String placementId) {
            // Every active placement loads; none is held back.
            return true;
        }
    };

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    /** Starts the activity tracking the vendors show their interstitials over. */
    public static void init() {
        // getActivity gives the activity this tracking follows.
        VallaRa.ActivityMonitor.ensureInitialized();
    }

    public static Activity getActivity() {
        return VallaRa.ActivityMonitor.getCurrentActivity();
    }

    private static PlacementConfig createConfig(String placementId) {
        // Config from "interstitialAds"/<placementId>, parsed as a plain PlacementConfig.
        return PlacementConfig.create("interstitialad", placementId, AppConfig.getMap("interstitialAds", placementId));
    }

    /** Null for a placement that is not active or has no config. */
    public AdPlacementController getController(Context context, String placementId) {
        return placementManager.getPlacement(context, placementId);
    }

    public static void preload(int count, String placementId) {
        INSTANCE.placementManager.preload(count, placementId);
    }

    /** The ready ad of the placement, taken out of its inventory; empty when none is ready. */
    public static List<BaseInterstitialAd> fetch(String placementId) {
        List<BaseInterstitialAd> ads = new ArrayList<>();
        // Uses the context from AppContext, so the library must be initialised first.
        AdPlacementController controller = INSTANCE.getController(AppContext.getContext(), placementId);
        if (controller != null) {
            for (Ad ad : controller.fetchAd(1, false, placementId)) {
                // Every ad of an interstitial placement must be a BaseInterstitialAd; any other
                // type throws ClassCastException.
                ads.add((BaseInterstitialAd) ad);
            }
        }
        return ads;
    }
}
