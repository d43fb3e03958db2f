/*
 * Keeps one placement's pool of loaded ads in ranked order and decides when to fetch more. Three
 * strategies are created in a fixed priority order: pool loading, higher-cpm loading and
 * preemption. refreshStrategies starts or stops each one from the preload mode, the pool size,
 * pending AdLoader requests and whether loading is allowed. Results come back through onSuccess
 * and onFailure, which fill the pool, serve or fail queued loaders and notify listeners. Almost
 * every change is posted to one static background handler shared by all controllers, and pool
 * access is guarded by the controller's own monitor.
 */
package net.vallara.ads.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.perf.metrics.AddTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AppStateMonitor;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.RegisterNetworkListenerTask;
import net.vallara.ads.base.analytics.AnalyticsUtils;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.base.analytics.FirebaseTraceManager;
import net.vallara.ads.common.event.BroadcastListener;
import net.vallara.ads.common.event.EventDispatcher;
import net.vallara.ads.common.prefs.SharedPrefsHelper;
import net.vallara.ads.common.session.SessionClient;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.load.strategy.HigherCpmStrategy;
import net.vallara.ads.load.strategy.LoadStrategy;
import net.vallara.ads.load.strategy.PreemptionStrategy;
import net.vallara.ads.load.strategy.AdStrategy;
import net.vallara.report.CableReportTracker;
import net.vallara.trident.utils.ProviderCaller;

/**
 * controller -> 每个AD子Placement的广告管理单元
 * Controller持有该Placement的Inventory广告池，以及正在进行中的load策略和preemption策略
 * 且只允许同时存在一个load策略或者preemption策略
 */

public final class AdPlacementController implements AdStrategy.StrategyListener, AppStateMonitor.NetworkListener,
        AppStateMonitor.ForegroundListener {

    /**
     * 广告池本地变量
     */
    private List<AdLoader> loaderRequests = new ArrayList<>();

    /**
     * Kept ranked by compareAds, highest cpm first and, at equal cpm, the sooner-expiring ad
     * first; addAds keeps that order by inserting at the ranked position, so the head is always
     * the best ad.
     */
    private LinkedList<Ad> inventory = new LinkedList<>();

    // 子Placement的配置
    public PlacementConfig config;

    /**
     * Listeners are told through ListenerNotifier on the main handler after a strategy adds ads in
     * onSuccess.
     */
    public interface PlacementListener {

        /**
         * callback when inventory changed
         */
        void onInventoryChanged();
    }

    /**
     * Filled in the constructor in the order load, higher-cpm, preemption; shouldRunStrategy
     * treats this order as priority.
     */
    private List<AdStrategy> strategies;

    private Context context;

    private PlacementManager callback;

    /**
     * Number of ads still wanted under INITIATIVE preload: set by preloadAds, reduced by the net
     * growth seen in addAds, and cleared by resetInitiative.
     */
    private int initiativeCount = 0;

    /**
     * Size of loaderRequests taken at the last onSuccess; read only by the failure logging in
     * onFailure, and zeroed once queued loaders have been failed.
     */
    private int loaderSize = 0;

    /**
     * Last error passed to onFailure, kept for outside readers.
     */
    public AcbError loadResult;

    public AdPlacementController(Context context,
                                 PlacementConfig config, PlacementManager callback) {
        Logger.info("AcbAdPlacementController" + "  construct  " + this);
        Logger.info( "AcbAdPlacementController"+ "  construct  " + "isPreload  "
                + (config != null && config.preload != null));
        this.config = config;
        // Only the application context is held, so the controller does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // The add order here fixes strategy priority: load strategy first, then higher-cpm, then
        // preemption.
        this.strategies = new ArrayList<>();
        this.strategies.add(getLoadStrategy());
        this.strategies.add(getCpmStrategy());
        this.strategies.add(getPreemptionStrategy());

        // A nonzero count left under this per-placement key is reported as that many "dead"
        // discards, then reset to zero so the same ads are not reported again.
        String kAdsCount = "AdsCount" + "_" +config.placementId;
        Integer integerAdsCount = SharedPrefsHelper.getInstance().getInt(kAdsCount);
        if (integerAdsCount != 0) {
            Logger.info("AcbAdPlacementController" + "_AdsCount", "Dead Ads: " + integerAdsCount);
            Map<String, String> params =  new HashMap<>();
            params.put("placement_name", config.placementId);
            params.put("reason", "dead");
            AnalyticsUtils.logEventRepeated("ad_discard", params, integerAdsCount);
            SharedPrefsHelper.getInstance().putInt(kAdsCount, 0);
        }

        // APP and SESSION preload both watch network changes, and APP also watches the foreground.
        // The first applyPreloadStrategy is posted to the controller handler so it runs on the
        // shared thread, in order with later posted work.
        if (hasPreloadConfig()) {
            if (config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.APP
                    || config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.SESSION) {
                if (config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.APP) {
                    AppStateMonitor.getInstance().addForegroundListener(this);
                }
                AppStateMonitor monitor = AppStateMonitor.getInstance();
                ThreadHandlers.getInstance().workHandler.post(new RegisterNetworkListenerTask(monitor, this));
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        applyPreloadStrategy();
                    }
                });
            }
        }

    }

    /**
     * remove ad from ad inventory, load more ads if necessary
     */
    private synchronized void removeAd(Ad ad) {
        // A given ad is removed wherever it sits; null means take the head, which is the
        // highest-ranked ad. Expire listeners are cleared first so a late expiry callback cannot
        // queue a second removal.
        if (ad != null) {
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            inventory.remove(ad);
        } else if (inventory.size() > 0) {
            ad = inventory.get(0);
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            inventory.remove(0);
        }
        // The stored count is refreshed after every removal, whichever branch ran.
        AnalyticsUtils.saveAdsCount(config, inventory.size());

        // Only expired ads are logged as discarded and released here; an unexpired ad taken out by
        // fetchAd is returned to the caller as it is.
        if (ad != null && ad.isExpired()) {
            // analytics event logging
            Map<String, String> params = new HashMap<>();
            params.put("placement_name", ad.getVendorConfig().placementName);
            params.put("vendor", ad.getVendorConfig().vendor.name);
            AnalyticsUtils.putIdParams(params, ad.getVendorConfig().placementIds);
            params.put("reason", "expired");
            AnalyticsUtils.logEventRepeated("ad_discard", params, 1);

            ad.release();
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug("AdPlacementController Inventory", "Ad" + " Inventory : "
                    + inventory.size() + "   :removed");
        }

        logInventory("remove ad from");

        // Posting the refresh lets the strategies react to the smaller pool after this call
        // returns, even when it is called from inside fetchAd.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshStrategies();
            }
        });
    }

    /**
     * Each ad is inserted at its sorted position. An ad whose load activity is finishing or
     * destroyed is released and skipped. With deDuplicate set, one of each equal pair is released
     * and dropped. Example: an equal ad at cpm 2.0 arriving while one at 1.5 is stored evicts the
     * 1.5 one; with equal cpm the later-expiring one stays.
     */
    private synchronized void addAds(boolean deDuplicate, List<Ad> targetInventory, List<Ad> ads) {
        // Starting size, used below to count how many ads this call added on net.
        int preCount = targetInventory.size();
        for (int i = 0; i < ads.size(); i++) {
            final Ad ad = ads.get(i);

            boolean isRemove = false;

            Activity activity = ad.getLoadActivity();
            if (activity != null) {
                // Activity.isDestroyed exists only from API level 17, so older devices check
                // isFinishing alone.
                if (Build.VERSION.SDK_INT < 17) {
                    isRemove = activity.isFinishing();
                } else {
                    isRemove = activity.isDestroyed() || activity.isFinishing();
                }
            }
            if (isRemove) {
                ad.release();
                continue;
            }

            // Expiry callbacks can arrive on any thread, so both post removeAd to the controller
            // handler instead of editing the pool directly.
            ad.setAdExpireListener(new Ad.ExpireListener() {
                @Override
                public void onExpired(final Ad ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });
            ad.setAdCacheExpireListener(new Ad.CacheExpireListener() {
                @Override
                public void onCacheExpired(final Ad ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });

            if (config.vendor.preCacheIcon) {
                ad.preLoadIcon();
            }
            if (config.vendor.preCacheImage) {
                ad.preLoadImage();
            }

            // The new ad goes before the first stored ad that it ranks equal to or above. Example:
            // stored cpms [3.0, 2.0, 1.0] and a new 2.0 with the same expiry gives compare 0 at
            // index 1, so the result is [3.0, 2.0(new), 2.0(old), 1.0].
            int position = -1;
            for (int j = 0; j < targetInventory.size(); j++) {
                if (compareAds(ad, targetInventory.get(j)) >= 0) {
                    position = j;
                    break;
                }
            }
            if (position == -1) {
                position = targetInventory.size();
                // add at tail
                targetInventory.add(ad);
            } else {
                targetInventory.add(position, ad);
            }
            if (Logger.isDebugEnabled()) {
                Logger.debug("AcdAd-Test", "add ad(" + ad.getAdinfo()
                        + ") into inventory");
            }


            // 对广告进行去重
            if (deDuplicate) {
                // Finds the first other ad equal to the new one. position already points at the
                // new ad, so it is dropped unless the new ad wins, in which case position moves to
                // the old ad at j.
                int j;
                for (j = 0; j < targetInventory.size(); j++) {
                    Ad ad2 = targetInventory.get(j);
                    if (ad == ad2) {
                        continue;
                    }
                    if (ad.equals(ad2)) {
                        // minus, 低者优先替换，否则新填充者优先
                        if (ad.getCpm() > ad2.getCpm()
                                || (ad.getCpm() < ad2.getCpm() ? false :
                                ad.getExpiredTime() > ad2.getExpiredTime())) {
                            position = j;
                        }
                        break;
                    }
                }
                // no duplicate found, nothing to remove; otherwise the lower one (old or new) goes
                if (j == targetInventory.size()) {
                    position = -1;
                }
                // The loser's listeners are cleared before release so its expiry cannot later post
                // a removeAd for an ad no longer in the pool.
                if (position != -1 && targetInventory.size() > 0) {
                    final Ad ad2 = targetInventory.get(position);
                    ad2.setAdExpireListener(null);
                    ad2.setAdCacheExpireListener(null);
                    ad2.release();
                    targetInventory.remove(position);

                    if (Logger.isDebugEnabled()) {
                        Logger.debug("AcdAd-Test", "remove ad(" + ad2.getAdinfo()
                                + ") from inventory");
                    }
                }
            }
        }
        // Under INITIATIVE preload, net additions count toward the wanted number. Example:
        // initiativeCount 3, preCount 2, size now 4 gives 3 - 2 = 1 still wanted; reaching 0 also
        // clears the higher-cpm target.
        if (config.preload != null &&
                (config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.INITIATIVE)) {
            initiativeCount -= targetInventory.size() - preCount;
            if (initiativeCount < 0) {
                initiativeCount = 0;
            }
            if (initiativeCount == 0) {
                higherCpm = -1;
            }
        }

        logInventory("add ad to");
        // Persists the pool size after additions, as removeAd does after removals.
        AnalyticsUtils.saveAdsCount(config, inventory.size());
        // For the "NewCableReport" placement, filling the pool up to its preload target records
        // the current time in CableReportTracker.
        if (config.placementId.equals("NewCableReport")) {
            if (config.preload != null && inventory.size() >= config.preload.inventory) {
                CableReportTracker.getInstance().lastReportTime = System.currentTimeMillis();
            }
        }

        logPoolState();
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception counts as not installed.
     * Crashlytics logging is wrapped so that reporting cannot itself throw.
     */
    private static boolean isPackageInstalled(final String packageName) {
        final PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * Returns false if any strategy earlier in the list is running. A strategy not in the list
     * gets index -1, so the loop is skipped and it may run. Example: preemption (index 2) is
     * blocked while the load or higher-cpm strategy runs.
     */
    private boolean shouldRunStrategy(AdStrategy strategy) {

        int j = 0;
        try {
            j = strategies.indexOf(strategy);
        } catch (Throwable ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable ignored) {
            }
        }
        for (int i = 0; i < j; i++) {
            if (strategies.get(i).getState() == AdStrategy.State.STATE_RUNNING) {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive result means ad1 ranks above ad2. Example: equal cpm, ad1 expires at 200 and ad2
     * at 100, so the result is -1 and ad2 ranks first.
     */
    private static int compareAds(Ad ad1, Ad ad2) {
        if (ad1.getCpm() > ad2.getCpm()) {
            return 1;
        } else if (ad1.getCpm() < ad2.getCpm()) {
            return -1;
        }
        // cpm相同条件下，即将过期的排在最前面
        if (ad1.getExpiredTime() > ad2.getExpiredTime()) {
            return -1;
        }
        if (ad1.getExpiredTime() < ad2.getExpiredTime()) {
            return 1;
        }
        return 0;
    }

    /**
     * log current the inventory size
     *
     * @param reason the description of why the inventory changed
     */
    private void logInventory(String reason) {
        if (Logger.isDebugEnabled() && config != null && config.preload != null) {
            Logger.debug("AcdAd-Test", reason + " inventory. currentInventory="
                    + inventory.size() + ", inventory=" + config.preload.inventory);
        }
    }

    /**
     * 从广告池中过滤已经安装的app的广告
     *
     * @param ads 新添加的广告
     */
    private static void filterPackages(List<Ad> ads) {
        // Edits the given list in place through its iterator; ads with an empty package name are
        // always kept.
        for (Iterator<Ad> iterator = ads.iterator(); iterator.hasNext();) {
            Ad ad = iterator.next();
            if (!TextUtils.isEmpty(ad.getPackageName()) && isPackageInstalled(ad.getPackageName())) {
                iterator.remove();
                if (Logger.isDebugEnabled()) {
                    Logger.debug("AcdAd-Test", "Remove ad(packageName="
                            + ad.getPackageName() + ") due to filterPackage");
                }
            }
        }
    }


    private boolean hasPreloadConfig() {
        return config.preload != null;
    }

    /**
     * Re-registers the session listener and, depending on the preload strategy,
     * requests a load or disables loading.
     */
    private void applyPreloadStrategy() {
        // Removed first so each pass starts unregistered. Only SESSION adds the listener back, so
        // switching to another mode leaves it off.
        EventDispatcher.removeListener(sessionListener);
        if (config.preload != null) {
            switch (config.preload.strategy) {
                case SESSION:
                    boolean isSessionStart = false;
                    EventDispatcher.addListener("net.acb.diverse.session.SESSION_START", sessionListener);
                    EventDispatcher.addListener("net.acb.diverse.session.SESSION_END", sessionListener);
                    // Asks the session provider whether a session is active; a null result counts
                    // as no session, so loading is disabled.
                    Bundle result = ProviderCaller.call(AppContext.getContext(), SessionClient.getUri(AppContext.getContext()),
                            "METHOD_IS_SESSION_START", null);
                    if (result != null) {
                        isSessionStart = result.getBoolean("EXTRA_IS_SESSION_START");
                    }
                    if (isSessionStart) {
                        requestLoad(null);
                    } else {
                        disableLoading();
                    }
                    break;
                case APP:
                    boolean isScreenOn;
                    try {
                        // If the screen state cannot be read, the screen is treated as off and
                        // loading is disabled.
                        isScreenOn = ((PowerManager) AppContext.getContext()
                                .getSystemService(Context.POWER_SERVICE)).isScreenOn();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                        isScreenOn = false;
                    }
                    if (isScreenOn) {
                        requestLoad(null);
                    } else {
                        disableLoading();
                    }
                    break;
                // INITIATIVE and any other mode leave the loading flags as they are; INITIATIVE
                // loading is driven by preloadAds.
                default:
                    break;
            }
        }
    }

    // if network connected && wifi on only && wifi not reached,return false
    private ConnectivityManager connectivityManager;
    /**
     * Returns false without a preload config or an active connection. When wifi-only preloading is
     * set, a connected mobile network also gives false. Any failure while reading network state
     * leaves networkInfo null, which counts as offline.
     */
    private boolean isNetworkAvailable() {
        if (!hasPreloadConfig()) {
            return false;
        }
        NetworkInfo networkInfo = null;
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) AppContext.getContext().getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable ignored) {
            }
        }
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        } else if (!(config.preloadOnlyInWifi) || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 获取广告池中未过期的最高cpm值
     *
     * @return 广告价值
     */
    private synchronized Float getTopCpm() {
        // The pool is ranked, so the first unexpired ad has the top cpm; if the pool is empty or
        // all ads have expired, Float.MAX_VALUE comes back.
        Float ret = Float.MAX_VALUE;
        for (Ad ad : inventory) {
            if (!ad.isExpired()) {
                ret = ad.getCpm();
                break;
            }
        }
        return ret;
    }

    /**
     * @return true代表inventory里面无广告
     */
    private synchronized boolean isInventoryEmpty() {
        return inventory.isEmpty();
    }

    /**
     * 带有广告池加载策略
     */
    private LoadStrategy loadStrategy;

    /**
     * 带有高CPM加载策略
     */
    private HigherCpmStrategy cpmStrategy;

    /**
     * 带有插队加载策略
     */
    private PreemptionStrategy preemptionStrategy;


    /**
     * The three getters create each strategy once, wire it to this placement and route its results
     * to onSuccess and onFailure here.
     */
    private synchronized LoadStrategy getLoadStrategy() {
        if (loadStrategy == null) {
            loadStrategy = new LoadStrategy(config.poolConfig, config.loadStrategy);
            loadStrategy.setPlacement(config);
            loadStrategy.listener = this;
        }
        return loadStrategy;
    }

    private synchronized HigherCpmStrategy getCpmStrategy() {
        if (cpmStrategy == null) {
            cpmStrategy = new HigherCpmStrategy(config.poolConfig, config.loadStrategy);
            cpmStrategy.setPlacement(config);
            cpmStrategy.listener = this;
        }
        return cpmStrategy;
    }

    private synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(config.poolConfig, config.preemption);
            preemptionStrategy.setPlacement(config);
            preemptionStrategy.listener = this;
        }
        return preemptionStrategy;
    }

    /**
     * cpm that new ads must beat under INITIATIVE preload; -1 means no target, and runLoadStrategy
     * then loads by count instead.
     */
    private float higherCpm = -1;
    /**
     * Clears the initiative demand and also stops preload loading until the next
     * requestLoad(null).
     */
    private void resetInitiative() {
        initiativeCount = 0;
        higherCpm = -1;
        disableLoading();
    }

    private void disableLoading() {
        adLoadAllowed = false;
        refreshStrategies();
    }

    /**
     * Set only from network availability in requestLoad(null) and cleared by disableLoading; it
     * gates preload loading but not queued AdLoader requests.
     */
    private boolean adLoadAllowed;

    /**
     * The load strategy is updated first, so the later strategies see its new running state when
     * they call shouldRunStrategy.
     */
    private void refreshStrategies() {
        runLoadStrategy();
        runCpmStrategy();
        runPreemptionStrategy();
    }

    /**
     * Works out how many ads preload wants. INITIATIVE uses initiativeCount unless a higher-cpm
     * target exists, in which case the higher-cpm strategy does the work. Other modes use the
     * shortfall, e.g. target 5 with 3 stored gives 2. Pending loaders keep the strategy running
     * even when the count is 0.
     */
    private void runLoadStrategy() {
        int count = 0;
        if (config.preload != null) {
            if (config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.INITIATIVE) {
                if (higherCpm > 0) {
                    count = 0;
                } else {
                    count = initiativeCount;
                }
            } else {
                count = config.preload.inventory - inventory.size();
            }
        }
        if ((config.preload == null || !adLoadAllowed || count <= 0)
                && loaderRequests.size() == 0) {
            getLoadStrategy().stop();
            if (Logger.isDebugEnabled()) {
                Logger.debug("AdPlacementController", "Stop AdLoad Strategy");
            }
        } else {
            if ((config.preload != null && adLoadAllowed && count > 0)
                    || loaderRequests.size() > 0) {

                // The name shows what triggered the run: queued loaders take precedence, then
                // INITIATIVE preload, otherwise automatic refill.
                String strategyName = "auto";
                if (loaderRequests.size() > 0) {
                    strategyName = "loader";
                    getLoadStrategy().setStrategyName(strategyName);
                } else if (config.preload.strategy ==
                        PlacementConfig.PreloadConfig.Strategy.INITIATIVE) {
                    strategyName = "preload";
                    getLoadStrategy().setStrategyName(strategyName);
                } else {
                    getLoadStrategy().setStrategyName(strategyName);
                }
                getLoadStrategy().startDefault();
                if (Logger.isDebugEnabled()) {
                    Logger.debug("AdPlacementController", "Start AdLoad Strategy");
                }
            }
        }
    }

    /**
     * Runs only for INITIATIVE preload, while no earlier strategy is running, and only with both a
     * remaining count and a cpm target set by preloadAds.
     */
    private void runCpmStrategy() {

        Logger.debug(getClass().getName(), "higherCPMStrategyModified");
        if (config.preload != null &&
                config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.INITIATIVE
                && shouldRunStrategy(getCpmStrategy())) {
            if (initiativeCount != 0 && higherCpm > 0) {

                getCpmStrategy().start(higherCpm);
            } else {

                getCpmStrategy().stop();
            }

        } else {

            getCpmStrategy().stop();
        }
    }

    /**
     * Preemption runs when enabled, when neither earlier strategy is running and when the pool has
     * ads; it is given the best unexpired cpm, or Float.MAX_VALUE if every ad has expired.
     */
    private void runPreemptionStrategy() {
        Logger.debug(getClass().getName(), "preemptionStrategyModified");
        if (config.preemption.enable &&
                shouldRunStrategy(getPreemptionStrategy()) && !isInventoryEmpty()) {

            getPreemptionStrategy().start(getTopCpm());
        } else {

            getPreemptionStrategy().stop();
        }
    }

    /**
     * 广告池的策略执行中的log，Esti-snapshot
     */
    private synchronized void logPoolState() {
        // Each pooled ad is written as its own verbose line; the final summary line carries only
        // the placement id and the brackets.
        if (Logger.isVerboseEnabled()) {
            StringBuilder printString = new StringBuilder();
            printString.append("Placement—> " + config.placementId + ", ");
            printString.append("Ad in pool:{ ");
            Iterator iterAd = inventory.iterator();
            while (iterAd.hasNext()) {
                Ad ad = (Ad) iterAd.next();
                Logger.verbose("[ad " + ad.getVendorConfig().describe() + " ], ");
            }
            printString.append("} END");
            Logger.verbose(printString.toString());
        }
    }

    /**
     * Walks the pool best-first and takes up to count unexpired ads, skipping duplicates when
     * loaderDeDuplicate is set. Expired ads seen before the limit is reached are dropped, while
     * those after it stay for later. Returns an empty list without logging when count is 0 or
     * less.
     */
    @AddTrace(name = "fetchAd")
    public synchronized List<Ad> fetchAd(int count, boolean countAuto, String showId) {
        String fetchAdTrace = FirebaseTraceManager.startTrace("fetchAd");
        try {
            List<Ad> ads = new ArrayList<>();
            List<Ad> expiredAd = new ArrayList<>();
            if (count <= 0) {
                return ads;
            }

            for (Ad ad : inventory) {
                if (!ad.isExpired()) {
                    // 存货中查找重复的,淘汰dup
                    if (!config.loaderDeDuplicate || !NetworkUtils.containsAd(ads, ad)) {
                        ad.setUITag(showId);
                        ads.add(ad);
                    } else if (Logger.isDebugEnabled()) {
                        Logger.info( "Duplicate ad {" + ad.getAdinfo() + "}");
                    }
                } else {
                    expiredAd.add(ad);
                }
                if (ads.size() == count) {
                    break;
                }
            }
            // Removal waits until the walk is over so the pool is not changed while it is being
            // iterated.
            for (Ad ad : ads) {
                removeAd(ad);
            }
            for (Ad ad : expiredAd) {
                removeAd(ad);
            }

            // Only explicit fetches are logged. Example: count 3 with 1 ad returned logs 3
            // fetches, 1 success and 2 failures, and the failure reason depends on whether the
            // load strategy is still busy.
            if (!countAuto) {
                Map<String, String> params = new HashMap<>();
                params.put("placement_name", config.placementId);
                AnalyticsUtils.logEventRepeated("ad_fetch", params, count);
                AnalyticsUtils.logEventRepeated("ad_fetch_success", params, ads.size());
                Map<String, String> map = new HashMap<>();
                map.put("placement_name", config.placementId);
                map.put("reason", getLoadStrategy().getState() != AdStrategy.State.STATE_IDLE
                        ? "ad_fetch_failed_when_loading" : "ad_fetch_failed_loading_finished");
                AnalyticsUtils.logEventRepeated("ad_fetch_failed", map, count - ads.size());
            }

            // Refreshing afterwards lets the strategies refill the ads just taken.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshStrategies();
                }
            });
            return ads;
        } finally {
            FirebaseTraceManager.endTrace(fetchAdTrace);
        }
    }


    /**
     * 预加载广告池广告的功能
     *
     * @param prediction 预加载的广告数量
     */
    public void preloadAds(Context context, int prediction) {
        // Works only under INITIATIVE preload. If the pool already has enough ads, the cpm of the
        // prediction-th best ad becomes the target, but only when some pool item's first
        // configured cpm is higher. Example: cpms [5, 3, 1], prediction 2 and a top estimate of 4
        // give target 3 and initiativeCount 2. With 3 stored and prediction 5, two more ads are
        // loaded by count.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (config.preload != null &&
                        config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.INITIATIVE) {
                    Map<String, String> params = new HashMap<>();
                    params.put("placement_name", config.placementId);
                    AnalyticsUtils.logEventRepeated("ad_preload", params, prediction);
                    // Locked because the pool is read by index while other threads may change it.
                    synchronized (AdPlacementController.this) {
                        if (prediction <= inventory.size()) {
                            if (!config.loaded || prediction <= 0) {
                                return;
                            }
                            higherCpm
                                    = inventory.get(prediction - 1).getCpm();
                            float topEstimateCpm = 0;
                            for (int j = 0; j < config.poolConfig.items.size(); j++) {
                                if (!config.poolConfig.items.get(j).ads.isEmpty()) {
                                    float vendorConfigCpm = config.poolConfig.items.get(j).ads.get(0).cpm;
                                    if (vendorConfigCpm > topEstimateCpm) {
                                        topEstimateCpm = vendorConfigCpm;
                                    }
                                }
                            }
                            if (higherCpm < topEstimateCpm) { // 预期上限不够
                                initiativeCount = prediction;
                            } else {
                                initiativeCount = 0;
                                higherCpm = -1;
                                return;
                            }
                        } else {
                            initiativeCount = prediction - inventory.size();
                            higherCpm = -1;
                        }
                    }
                    // Loads only if the network allows; the new count or target is then applied by
                    // refreshStrategies.
                    requestLoad(null);
                } else if (Logger.isDebugEnabled()) {
                    Logger.info("Controller "
                            + "Preload strategy is not initiative, can't call this function");
                }
            }
        });
    }

    /**
     * 传入自定的可信广告池，manager 保证广告池内的广告可靠不会过期
     *
     * @param ads 自定的可信广告池
     */
    public void addPreloadedAds(final List<Ad> ads) {
        // Runs on the controller thread and goes straight into addAds, so unlike onSuccess it does
        // no sorting and no package filtering.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                addAds(config.deDuplicate, inventory, ads);
                refreshStrategies();
            }
        });
    }

    /**
     * The batch is sorted with compareAds in ascending order and, if enabled, stripped of apps
     * already installed before it joins the pool.
     */
    @Override
    public void onSuccess(AdStrategy strategy, List<Ad> ads) {
        Logger.debug(getClass().getName(), new StringBuilder()
                .append(strategy == getLoadStrategy() ? "LoadStrategy" : "PreemptionStrategy")
                .append(" loaded ").append(ads == null ? 0 : ads.size()).append(" ads").toString());
        Collections.sort(ads, new InventoryComparator());
        if (this.config.packageFilter) {
            filterPackages(ads);
        }

        addAds(config.deDuplicate, inventory, ads);

        // Queued loaders are offered ads in queue order while the pool is non-empty; one whose
        // loadMore returns 0 leaves the queue, and the others wait for later results.
        Iterator<AdLoader> iter = loaderRequests.iterator();
        loaderSize = loaderRequests.size();
        for (; (iter.hasNext()) && (getInventorySize() != 0); ) {
            AdLoader loader = iter.next();
            if (loader.loadMore() == 0) {
                // load 足够则移除
                iter.remove();
            }
        }
        // Listeners are notified on the main handler, not on the thread that delivered the
        // results.
        ThreadHandlers.getInstance().mainHandler.post(new ListenerNotifier(this));

        refreshStrategies();
    }

    /**
     * A failure of the load strategy fails every queued loader, using the given error or
     * AdErrors.create(20) when none is given, and empties the queue.
     */
    @Override
    public void onFailure(AdStrategy strategy, AcbError adError) {
        loadResult =adError;
        if (strategy == getLoadStrategy()) {
            Iterator<AdLoader> iter = loaderRequests.iterator();
            if (adError != null) {
                // Extra event logging, only for error code 22 on the "NewBannerTest2" placement,
                // records how many loaders were waiting.
                if (loaderSize > 1 && adError.code == 22 && config.placementId.equals("NewBannerTest2")) {
                    FirebaseEventLogger.logEventParam("AcbAds_Adapter_Special","onAdLoadFinished","loadedLoaderSize size = " + loaderSize);
                } else if (loaderRequests.size() > 0 && adError.code == 22 && config.placementId.equals("NewBannerTest2")) {
                    FirebaseEventLogger.logEventParam("AcbAds_Adapter_Special","onAdLoadFinished","loader size = " + loaderRequests.size());
                }
            }

            while (iter.hasNext()) {
                iter.next().postFailure(adError != null ? adError : AdErrors.create(20));
                iter.remove();
                loaderSize = 0;
            }
        }

        // Under INITIATIVE preload, a failed load or higher-cpm run drops the remaining demand and
        // disables loading until preloadAds asks again.
        if ((strategy == getLoadStrategy() || strategy == getCpmStrategy())
                && config.preload != null &&
                config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.INITIATIVE) {
            resetInitiative();
        }
    }

    /**
     * A null config is ignored. The swap happens on the controller thread, in order with other
     * posted work; the preload mode is reapplied and then all three strategies get the new config.
     */
    public void updateConfig(final PlacementConfig config) {
        if (config == null) {
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                AdPlacementController.this.config = config;

                Logger.info( "AcbAdPlacementController" + "  updateConfig  " + "isPreload  "
                        + (config != null && config.preload != null));
                if (config.preload != null &&
                        config.preload.strategy != PlacementConfig.PreloadConfig.Strategy.INITIATIVE) {
                    resetInitiative();
                }

                applyPreloadStrategy();

                getLoadStrategy().updateConfig(config.poolConfig, config.loadStrategy);
                getLoadStrategy().setPlacement(config);
                getCpmStrategy().updateConfig(config.poolConfig, config.loadStrategy);
                getCpmStrategy().setPlacement(config);
                getPreemptionStrategy().updateConfig(config.poolConfig, config.preemption);
                getPreemptionStrategy().setPlacement(config);
            }
        });
    }

    /**
     * A given loader is queued and runs even while preload loading is disabled; null only
     * recomputes adLoadAllowed from the network. Exceptions are reported and swallowed so the
     * shared handler thread keeps running.
     */
    public void requestLoad(final AdLoader loader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                String requestLoadTrace = FirebaseTraceManager.startTrace("load_controller_thread");
                try {
                    if (loader != null) {
                        Logger.debug("AcdAd-Test", loader.placementName + ": initiative request");
                        loaderRequests.add(loader);
                    } else if(isNetworkAvailable()) {
                        adLoadAllowed = true;
                    } else {
                        adLoadAllowed = false;
                    }
                    refreshStrategies();
                } catch (Exception ex) {
                    try {
                        CrashlyticsCore.getInstance().logException(ex);
                    } catch (Throwable ignored) {
                    }
                } finally {
                    FirebaseTraceManager.endTrace(requestLoadTrace);
                }
            }
        });

    }

    /**
     * Guarded by its own monitor rather than the controller's; ListenerNotifier copies it under
     * that monitor before calling out.
     */
    final Set<PlacementListener> listeners = new HashSet<>();

    public void addListener(PlacementListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Only APP preload reacts to the foreground, by checking the screen again through
     * applyPreloadStrategy.
     */
    @Override
    public void onAppForeground() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    return;
                }
                if (config.preload != null && config.preload.strategy == PlacementConfig.PreloadConfig.Strategy.APP) {
                    applyPreloadStrategy();
                }
            }
        });
    }

    private boolean paused = false;

    /**
     * Starts false, so the first connected report always triggers applyPreloadStrategy.
     */
    private boolean lastNetworkState;

    /**
     * Acts only when the connected state flips, e.g. false to true, and ignores repeated reports
     * of the same state.
     */
    @Override
    public void onNetworkChanged() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    return;
                }
                NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo();
                boolean currentNetworkState = NetworkUtils.isNetworkConnected(networkInfo);
                if (currentNetworkState != lastNetworkState) {
                    applyPreloadStrategy();
                    lastNetworkState = currentNetworkState;
                }
            }
        });
    }

    /**
     * Static, so every controller shares one background thread and all their posted work runs in
     * sequence on it.
     */
    private static Handler handler;

    /**
     * Raw Comparator that casts both arguments to Ad and delegates to compareAds.
     */
    final class InventoryComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareAds((Ad) o1, (Ad) o2);
        }
    }

    /**
     * Dropping the loader and then refreshing lets the load strategy stop if nothing else needs
     * it.
     */
    void cancelLoadRequest(final AdLoader loader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    Logger.debug("AcdAd-Test", loader.placementName + ": cancelled");
                    loaderRequests.remove(loader);
                    refreshStrategies();
                }
            }
        });
    }

    public void removeListener(PlacementListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Any state other than idle counts as loading.
     */
    public synchronized boolean isLoading() {
        return loadStrategy != null && loadStrategy.getState() != AdStrategy.State.STATE_IDLE;
    }

    /**
     * Reads the head ad even if it has expired, and returns 0 for an empty pool, unlike getTopCpm,
     * which skips expired ads.
     */
    public synchronized float getTopCpmValue() {
        if (inventory.isEmpty()) {
            return 0;
        }
        return inventory.getFirst().getCpm();
    }

    /**
     * Matches are collected under the lock first, and each is then passed through removeAd, so the
     * pool is not changed while it is being iterated.
     */
    public void removeAdsForActivity(final Activity activity) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Ad> toBeRemoved = null;
                synchronized (AdPlacementController.this) {
                    for (Ad ad : inventory) {
                        if (activity == ad.getLoadActivity()) {
                            if (toBeRemoved == null) {
                                toBeRemoved = new ArrayList<>();
                            }
                            toBeRemoved.add(ad);
                        }
                    }
                }
                if (toBeRemoved != null) {
                    for (Ad ad : toBeRemoved) {
                        removeAd(ad);
                    }
                }
            }
        });
    }

    /**
     * Every session event of either type re-runs applyPreloadStrategy on the controller thread,
     * which rechecks whether a session is active.
     */
    private BroadcastListener sessionListener = new BroadcastListener() {
        @Override
        public void onEvent(String type) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    applyPreloadStrategy();
                }
            });
        }
    };

    /**
     * Static and synchronized, so the background HandlerThread is started once and then reused by
     * every controller.
     */
    protected static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("com.acb.loadcontroller.AcbAdPlacementController",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public synchronized int getInventorySize() {
        return inventory.size();
    }
}
