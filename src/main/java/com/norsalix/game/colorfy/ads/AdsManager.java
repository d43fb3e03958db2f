/*
 * Sets up and drives the app's ads through the vallara ad SDK, with all state held in static
 * fields. initAds reads the store and ad settings from config, activates the interstitial, express
 * (banner) and reward placements, preloads them, and registers session listeners. On session start
 * those listeners run a repeating timer that calls preloadAds once per preloadPeriod; on session
 * end, or on release, the timer is cancelled. showSplashAd builds a splash ad from the placement's
 * config pool and reports its end through AdsCallback. Until initAds runs, bannerEnabled is false
 * and preloadPeriod is 0, so banners are skipped and no periodic preloading starts.
 */
package com.norsalix.game.colorfy.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.common.os.handler.MessageTimer;
import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.notification.NotificationListener;
import com.norsalix.game.colorfy.activities.MainActivity;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;

import java.util.List;
import java.util.Map;

import net.vallara.VallaRa;
import net.vallara.ads.base.BaseSplashAd;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.splashad.SplashAd;

public final class AdsManager {
    /**
     * Stays false until initAds sets it; it decides whether express placements are activated and
     * preloaded.
     */
    private static boolean bannerEnabled;

    private static final String[] interstitialPlacements = {"Enter2", "Homepage2"};
    private static final String[] expressPlacements = {"Banner2"};
    private static final String[] rewardPlacements = {"Reward2"};

    /**
     * Filled lazily by getRewardPlacement from config, then reused.
     */
    private static String rewardPlacement;
    /**
     * 0 means not read yet; getRewardPreloadCount fills it from config.
     */
    private static int rewardPreloadCount = 0;



    /**
     * Non-null only while a session's periodic preloading is scheduled; both session listeners and
     * release cancel its pending posts before dropping it.
     */
    private static MessageTimer timer;
    /**
     * Milliseconds between periodic preloads; 0 disables them.
     */
    private static int preloadPeriod;
    /**
     * Reposts itself after each run, so one task keeps the preload loop going.
     */
    private static Runnable timerTask;

    public static void initAds() {



        // The "None" store always gets banners; any other store uses its own banner_switch, which
        // defaults to false.
        String storeName = com.norsalix.game.colorfy.AppMetaData.get(AppContextHolder.getContext(), "Store");

        if (storeName.equals("None")) {
            bannerEnabled = true;
        } else {
            bannerEnabled = com.ihs.commons.config.ConfigReader.getBoolean(false,
                    new String[]{"Application", "StoreConfig", storeName, "banner_switch"});
        }

        // Config gives seconds, for example the default 30 becomes 30000 ms; a configured 0 turns
        // off the session timer, because sessionStartListener checks for a positive value.
        preloadPeriod = com.ihs.commons.config.ConfigReader.getInt(30, new String[]{"Application", "AdsConfig", "AdsPreLoadPeriod"}) * 1000;
        com.ihs.commons.notification.Notifier.addObserver("hs.app.session.SESSION_START", sessionStartListener);
        com.ihs.commons.notification.Notifier.addObserver("hs.app.session.SESSION_END", sessionEndListener);

        net.vallara.AcbAdsSdk.getInstance().initialize(AppContextHolder.getApplication(), new net.vallara.AcbAdsSdk.InitListener() {

        });

        // Activate each placement with the ad SDK
        for (String placement : interstitialPlacements) {
            net.vallara.ads.interstitialad.InterstitialAdManager manager = net.vallara.ads.interstitialad.InterstitialAdManager.getInstance();
            String[] placements = {placement};
            Logger.info("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess");
            net.vallara.ads.interstitialad.InterstitialAdManager.init();
            manager.placementManager.activatePlacements(placements);
            // Each put replaces the previous CONFIG_PLACEMENTS value, so once initAds finishes it
            // holds the reward placement array.
            net.vallara.ads.base.config.AppConfig.put("CONFIG_PLACEMENTS", placements);
            Logger.info("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess end");
        }

        if (bannerEnabled) {
            for (String placement : expressPlacements) {
                net.vallara.ads.expressad.ExpressAdManager manager = net.vallara.ads.expressad.ExpressAdManager.getInstance();
                String[] placements = {placement};
                Logger.info("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess ");
                net.vallara.ads.expressad.ExpressAdManager.getInstance().init(net.vallara.ads.common.utils.AppContext.getContext());
                manager.placementManager.activatePlacements(placements);
                net.vallara.ads.base.config.AppConfig.put("CONFIG_PLACEMENTS", placements);
                Logger.info("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess  end");
            }
        }

        net.vallara.ads.rewardad.RewardAdManager rewardManager = net.vallara.ads.rewardad.RewardAdManager.getInstance();
        // Reads the name from config on first use, falling back to "reward".
        String[] rewardPlacementNames = {getRewardPlacement()};
        Logger.info("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess ");
        rewardManager.init();
        rewardManager.placementManager.activatePlacements(rewardPlacementNames);
        net.vallara.ads.base.config.AppConfig.put("CONFIG_PLACEMENTS", rewardPlacementNames);
        Logger.info("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess  end");

        // Runs only after every placement above is activated, so each preload targets an active
        // placement.
        preloadAds();


        // The custom layout switch defaults to true when config has no entry.
        if (com.ihs.commons.config.ConfigReader.getBoolean(true, new String[]{"Application", "FeatureSwitch", "CustomLayout", "switch"})) {
            AdManager.registerAdViews();
        }


        net.vallara.ads.rewardad.RewardAdManager.getInstance().setActivityClass(MainActivity.class);
    }

    /**
     * Express preloading is skipped inside preloadExpressAds when banners are off; interstitial
     * and reward placements are always preloaded.
     */
    public static void preloadAds() {
        preloadInterstitialAds();
        preloadExpressAds();
        preloadRewardAds();
    }

    private static void preloadInterstitialAds() {
        for (String placement : interstitialPlacements) {
            // Requests one ad for each interstitial placement.
            net.vallara.ads.interstitialad.InterstitialAdManager.preload(1, placement);
        }
    }

    public static void preloadExpressAds() {
        if (!bannerEnabled)
            return;

        for (String placement : expressPlacements) {
            net.vallara.ads.expressad.ExpressAdManager.preload(1, placement);
        }
    }

    public static void preloadRewardAds() {
        // The count comes from config and defaults to 1.
        net.vallara.ads.rewardad.RewardAdManager.preload(getRewardPreloadCount(), getRewardPlacement());
    }


    /**
     * Detaches both session listeners, so a later session start will not restart the timer unless
     * initAds runs again.
     */
    public static void release() {
        // Removing pending posts stops the self-reposting timerTask; nulling the timer lets a
        // later session end skip its cleanup.
        if (timer != null) {
            timer.removeCallbacksAndMessages(null);
            timer = null;
        }
        com.ihs.commons.notification.Notifier.removeObserver(sessionStartListener);
        com.ihs.commons.notification.Notifier.removeObserver(sessionEndListener);
    }

    public static boolean isBannerEnabled() {
        return bannerEnabled;
    }

    // Preloads ads periodically while a session is running
    private static NotificationListener sessionStartListener = new NotificationListener() {
        @Override
        public final void onReceive(String s, com.ihs.commons.utils.NotificationData data) {
            // preloadPeriod is 0 before initAds or when config sets it to 0, and then no timer
            // starts.
            if (preloadPeriod > 0) {
                // A second session start without an end would otherwise leave the old timer's
                // chain running next to the new one.
                if (timer != null) {
                    timer.removeCallbacksAndMessages(null);
                }
                timer = new MessageTimer();
                timerTask = new Runnable() {
                    @Override
                    public final void run() {
                        preloadAds();
                        // Reposting after each run keeps one period between preloads: with 30000
                        // ms they run at 30 s, 60 s, 90 s after session start.
                        timer.postDelayed(timerTask, preloadPeriod);
                    }
                };
                // The first periodic preload waits a full period; it does not run at once.
                timer.postDelayed(timerTask, preloadPeriod);
            }
        }
    };

    private static NotificationListener sessionEndListener = new NotificationListener() {
        @Override
        public final void onReceive(String s, com.ihs.commons.utils.NotificationData data) {
            // The null check covers a session end with no timer running, for example when
            // preloadPeriod is 0.
            if (timer != null) {
                timer.removeCallbacksAndMessages(null);
                timer = null;
            }
        }
    };

    /**
     * The callback fires when the splash ad fails or when it is dismissed. It also
     * fires when no ad can be built, through the error raised below.
     */
    public static void showSplashAd(Activity activity, ViewGroup viewGroup, String placement, final AdsCallback callback) {

        // Logged before any ad is requested, so it also counts attempts that fail.
        AdAnalytics.logEvent("CGSplash",
                "willShow", "open");
        net.vallara.ads.splashad.SplashAdCallback listener = new net.vallara.ads.splashad.SplashAdCallback() {
            @Override
            public final void onShown(BaseSplashAd ad) {

                AdAnalytics.logEvent("CGSplash",
                        "didShow", "open");
            }

            @Override
            public final void onFailed(net.vallara.error.AcbError error) {
                callback.onFinished();
            }

            @Override
            public final void onDismissed(BaseSplashAd ad) {
                callback.onFinished();
            }
        };

        // Placement settings for the splash ad are looked up under "splashAds" using the placement
        // argument as the key.
        Map acMap = net.vallara.ads.base.config.AppConfig.getMap();
        Map placementMap = MapUtils.getMap(acMap,
                "splashAds", placement);
        // Adapter vendor settings are assigned to a static field, so every splash ad uses the same
        // map.
        net.vallara.ads.splashad.AdAdapterConfig.vendors = MapUtils.getMap(acMap, "adAdapter");

        // create may return null, and the pool or its item list may be missing or empty; each case
        // leaves poolItem null.
        net.vallara.ads.config.PlacementConfig config = net.vallara.ads.config.PlacementConfig.create("splashad", placement, placementMap);
        net.vallara.ads.config.PlacementConfig.PoolItem poolItem = null;
        if (config != null) {
            net.vallara.ads.config.PlacementConfig.PoolConfig poolConfig = config.poolConfig;
            if (poolConfig != null) {

                List<net.vallara.ads.config.PlacementConfig.PoolItem> poolList = poolConfig.items;
                if (poolList != null && !poolList.isEmpty()) {
                    // Only the first pool item is used; later items are ignored.
                    poolItem = poolList.get(0);
                }
            }
        }

        SplashAd splashAd = new SplashAd(activity, viewGroup, poolItem, listener);
        if (splashAd.poolItem == null
                || splashAd.vendorConfigs.isEmpty()) {
            // Error code 2 goes through the listener's onFailed, so the callback still finishes;
            // the return skips the timeout and the load.
            splashAd.fail(net.vallara.ads.base.AdErrors.create(2));
            return;
        }

        // Limit how long the splash ad may take
        if (splashAd.poolItem.loadTimeoutInMillisecond > 0) {
            splashAd.timeoutTimer = new net.vallara.ads.common.task.DelayTimer();
            splashAd.timeoutTimer.schedule(new SplashAd.LoadTimeout(splashAd), splashAd.poolItem.loadTimeoutInMillisecond);
        }
        // The timeout timer is already running, so its limit covers the whole load.
        splashAd.load(0);
    }

    /**
     * Shows an interstitial through AdManager.
     */
    public static void showInterstitial(String placement, String source, AdManager.InterstitialResultListener listener) {
        AdManager.showInterstitial(placement, source, listener);
    }

    public static void onResume(Activity activity) {
        // Callers must forward their Activity's onResume and onPause here so the SDK's activity
        // monitor stays current.
        VallaRa.ActivityMonitor.onResume(activity);
    }

    public static void onPause(Activity activity) {
        VallaRa.ActivityMonitor.onPause(activity);
    }

    public static String getRewardPlacement() {

        // A null or empty name triggers a config read, so a config value that is empty is read
        // again on every call.
        if (TextUtils.isEmpty(rewardPlacement)) {
            rewardPlacement = com.ihs.commons.config.ConfigReader.getString("reward",
                    new String[]{"Application", "AdsConfig", "Reward_placement_name"});
        }

        return rewardPlacement;
    }

    public static int getRewardPreloadCount() {
        // When config itself returns 0, the count stays 0 and config is read again on each call.
        if (rewardPreloadCount == 0) {
            rewardPreloadCount = com.ihs.commons.config.ConfigReader.getInt(1, new String[]{"Application", "AdsConfig", "Reward_preload_count"});
        }
        return rewardPreloadCount;
    }

    /**
     * Tells the caller that the splash step is over, whether the ad was dismissed or failed.
     */
    public interface AdsCallback {
        void onFinished();
    }
}
