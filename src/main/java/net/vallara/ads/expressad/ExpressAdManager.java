package net.vallara.ads.expressad;

import android.content.Context;

import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.prefs.SharedPrefsHelper;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementManager;
import net.vallara.ads.expressad.download.NativeAdThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生广告管理：the express placements the app activates, configured under "expressAds" in the
 * library's config.
 */
public final class ExpressAdManager {

    /**
     * Created when the class loads; there is only this instance.
     */
    private static final ExpressAdManager INSTANCE = new ExpressAdManager();

    /** Wraps each shown ad in a view that names its vendor and ids. */
    public boolean showDebugInfo;

    public final PlacementManager placementManager = new PlacementManager() {
        @Override
        protected PlacementConfig createConfig(String placementId) {
            return ExpressAdManager.createConfig(placementId);
        }

        @Override
        protected boolean shouldLoad(String placementId) {
            // Every active placement loads; none is held back.
            return true;
        }
    };

    private ExpressAdManager() {
    }

    public static ExpressAdManager getInstance() {
        return INSTANCE;
    }

    /** Readies the theme manager the express views draw their ads with; once. */
    public synchronized void init(Context context) {
        NativeAdThemeManager themeManager = NativeAdThemeManager.getInstance();
        // A set context marks the theme manager as ready, so later calls return at once. A null
        // context leaves it unset for a later call.
        if (themeManager.context != null || context == null) {
            return;
        }
        // The application context, so the singleton never keeps an activity.
        themeManager.context = context.getApplicationContext();
        themeManager.storage = SharedPrefsHelper.getNamed("acb_express_theme");
        try {
            // A missing value reads as "{}"; a stored value that is not JSON resets to an empty
            // map instead of failing init.
            themeManager.themeConfig = new JSONObject(themeManager.storage.getString("kPreferenceKey_ThemeStorePathMap", "{}"));
        } catch (JSONException e) {
            themeManager.themeConfig = new JSONObject();
        }
    }

    private static PlacementConfig createConfig(String placementId) {
        // Config from "expressAds"/<placementId>; null when it is missing or empty.
        return ExpressAdConfig.fromConfig("expressad", placementId, AppConfig.getMap("expressAds", placementId));
    }

    /** Null for a placement that is not active or has no config. */
    public AdPlacementController getController(Context context, String placementId) {
        return placementManager.getPlacement(context, placementId);
    }

    /**
     * Goes through the single instance.
     */
    public static void preload(int count, String placementId) {
        INSTANCE.placementManager.preload(count, placementId);
    }
}
