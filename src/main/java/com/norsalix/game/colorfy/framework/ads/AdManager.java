/*
 * Gates and shows full-screen interstitial and rewarded ads for a placement and source, and logs
 * analytics events around each attempt. showInterstitial checks a config switch and two cool-down
 * intervals read from config, fetches an ad, and reports through InterstitialResultListener.
 * showReward fetches and shows a rewarded ad and reports through RewardResultListener once the ad
 * closes, or at once when it can't be shown. Both share static state: the last interstitial and
 * reward times that drive the cool-downs, the last will-show and fetch times used for interval
 * analytics, and lastAdResult, which a report posted two seconds after each attempt reads.
 * releaseFacebookAd lets the teardown of the Audience Network activity deliver the close of the
 * pending rewarded ad.
 */
package com.norsalix.game.colorfy.framework.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.stats.AdStatsCounter;
import com.norsalix.game.colorfy.framework.analytics.UserSession;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.BaseInterstitialAd;
import net.vallara.ads.base.BaseRewardedAd;

public final class AdManager {

    /**
     * Epoch milliseconds of the last interstitial show or close; 0 until the first one, so the
     * first cool-down check always passes. Package-private and static, so it is shared by every
     * caller in the process.
     */
    static long lastInterstitialTime;
    /**
     * Set when a rewarded ad is shown and again when it closes; showInterstitial refuses until
     * Reward_Interval_Second has passed since the later of the two.
     */
    static long lastRewardTime;
    /**
     * Set once in the static block at class load, so it marks when this class was first used.
     */
    private static long sessionStartTime;
    /**
     * Stays 0 until the first will-show; that 0 selects the "fetch_time" key and sessionStartTime
     * as the reference.
     */
    private static long lastWillShowTime;
    /**
     * Stays 0 until the first fetch; that 0 selects "interval_first_session_to_fetch" and
     * sessionStartTime as the reference.
     */
    private static long lastFetchTime;
    /**
     * Listener of the rewarded ad now on screen. It is cleared on close or on a failed show.
     */
    private static BaseRewardedAd.RewardedAdListener pendingRewardCallback;
    /**
     * Holds "no_response" or "did_show" as set by the latest attempt; the delayed report reads it
     * when it runs.
     */
    private static String lastAdResult;

    static {
        sessionStartTime = System.currentTimeMillis();
        lastAdResult = null;
    }

    /**
     * Buckets a seconds value into a fixed label for analytics. Bounds are inclusive upward, so
     * exactly 2.0 gives "1-2s". In the 5-10 range each second is a bucket of its own, so 7 gives
     * "6.0-7.0s" and 6.5 gives "6.0-7.0s".
     */
    private static String describeInterval(double w) {
        if (w <= 1d) {
            return "0-1s";
        } else if (w <= 2d) {
            return "1-2s";
        } else if (w <= 2.5d) {
            return "2-2.5s";
        } else if (w <= 3d) {
            return "2.5-3s";
        } else if (w <= 3.5d) {
            return "3-3.5s";
        } else if (w <= 4d) {
            return "3.5-4s";
        } else if (w <= 4.5d) {
            return "4-4.5s";
        } else if (w <= 5d) {
            return "4.5-5s";
        } else if (w <= 10d) {
            // Math.ceil returns a double, so the label carries decimals: 5.2 gives ceil 6.0 and
            // the label "5.0-6.0s".
            return (Math.ceil(w) - 1) + "-" + Math.ceil(w) + "s";
        } else if (w <= 15d) {
            return "10-15s";
        } else if (w <= 30d) {
            return "15-30s";
        } else {
            return "30s+";
        }
    }

    /**
     * Registers the custom native interstitial view ids and container layout under the "default"
     * outer and inner keys of the shared InterstitialAdManager registry. Each inner map is created
     * when absent, and any entry already under the inner key is replaced.
     */
    public static void registerAdViews() {
        net.vallara.ads.interstitialad.NativeInterstitial.UI.ViewIds interstitialViews = new net.vallara.ads.interstitialad.NativeInterstitial.UI.ViewIds();
        interstitialViews.closeButtonId = R.id.close_btn;
        interstitialViews.titleId = R.id.custom_title;
        interstitialViews.subtitleId = R.id.custom_subtitle;

        net.vallara.ads.base.ContainerView.CustomLayout nativeAdViews = new net.vallara.ads.base.ContainerView.CustomLayout(R.layout.acb_native_interstitial_custom_content);
        nativeAdViews.actionId = R.id.action;
        nativeAdViews.choiceId = R.id.choice;
        // The icon and title ids come from the support library's R, while the other ids come from
        // the app's R.
        nativeAdViews.iconId = android.support.compat.R.id.icon;
        nativeAdViews.imageId = R.id.primary_view;
        nativeAdViews.titleId = android.support.compat.R.id.title;
        nativeAdViews.bodyId = R.id.subtitle;
        // Register both custom layouts for the "default" placement
        net.vallara.ads.interstitialad.InterstitialAdManager interstitialRegistry = net.vallara.ads.interstitialad.InterstitialAdManager.getInstance();
        // Lowercasing with Locale.ENGLISH keeps the key identical whatever the device locale is.
        Map<String, net.vallara.ads.interstitialad.NativeInterstitial.UI.ViewIds> interstitialLayouts = interstitialRegistry.uiLayouts.get("default".toLowerCase(Locale.ENGLISH));
        if (interstitialLayouts == null) {
            interstitialLayouts = new HashMap<>();
            interstitialRegistry.uiLayouts.put("default".toLowerCase(Locale.ENGLISH), interstitialLayouts);
        }
        interstitialLayouts.put("default".toLowerCase(Locale.ENGLISH), interstitialViews);
        Map<String, net.vallara.ads.base.ContainerView.CustomLayout> containerLayouts = interstitialRegistry.customLayouts.get("default".toLowerCase(Locale.ENGLISH));
        if (containerLayouts == null) {
            containerLayouts = new HashMap<>();
            interstitialRegistry.customLayouts.put("default".toLowerCase(Locale.ENGLISH), containerLayouts);
        }
        containerLayouts.put("default".toLowerCase(Locale.ENGLISH), nativeAdViews);
    }

    /**
     * Acts only when the given activity is the Audience Network ad activity and a reward callback
     * is pending; otherwise it does nothing. The listener's own close guard keeps the caller from
     * hearing twice if the ad also reports its close.
     */
    public static void releaseFacebookAd(final Activity activity) {
        if (activity.getComponentName().getClassName().equals("com.facebook.ads.AudienceNetworkActivity") && pendingRewardCallback != null) {
            pendingRewardCallback.onClosed();
            pendingRewardCallback = null;
        }
    }

    /**
     * Reports false at once when the request is refused or nothing is fetched. It reports true
     * only from the ad's close callback. A null listener is replaced by a no-op, so the later
     * calls need no null checks.
     */
    public static void showInterstitial(final String ad_placement_name, final String source, InterstitialResultListener resultListener) {
        if (resultListener == null) {
            resultListener = new InterstitialResultListener() {
                @Override
                public final void onResult(final boolean result) {
                }
            };
        }
        // Empty names fail before any analytics event is logged.
        if (TextUtils.isEmpty(ad_placement_name) || TextUtils.isEmpty(source)) {
            resultListener.onResult(false);
            return;
        }
        if (!isInterstitialSwitchOn(ad_placement_name, source)) {
            resultListener.onResult(false);
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("call", source);
        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGInterstitial", hashMap);
        // Both intervals are read from Application/AdsConfig/<placement>/<source>, defaulting to
        // 60 and 3 seconds.
        float interstitialInterval = com.ihs.commons.config.ConfigReader.getFloat(60.0f, new String[]{"Application", "AdsConfig", ad_placement_name, source, "Interstitial_Interval_Second"});
        final float rewardInterval = com.ihs.commons.config.ConfigReader.getFloat(3.0f, new String[]{"Application", "AdsConfig", ad_placement_name, source, "Reward_Interval_Second"});
        // Elapsed time is truncated to whole seconds before the compare, and equality still
        // blocks. With the 60s default, 60.9s since the last interstitial gives 60 and refuses,
        // while 61.0s gives 61 and passes, provided the reward gap also exceeds its interval.
        if ((System.currentTimeMillis() - AdManager.lastInterstitialTime) / 1000L <= interstitialInterval || (System.currentTimeMillis() - AdManager.lastRewardTime) / 1000L <= rewardInterval) {
            resultListener.onResult(false);
            return;
        }

        // Per-day counter in preferences, bumped before any ad is fetched. It therefore counts
        // every attempt that passed the gates, whether shown or not; the first attempt of a day
        // logs "source_1".
        final String willKey = "key_today_will_prefix_" + UserSession.currentDay();
        final int willCount = PrefsUtils.getInt(willKey, 0) + 1;
        PrefsUtils.putInt(willKey, willCount);
        final HashMap<String, String> willShowParams = new HashMap<>();
        willShowParams.put("willShow", source);
        willShowParams.put("today_will", source + "_" + willCount);
        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGInterstitial", willShowParams);
        AutopilotHelper.logAppEvent("ad_fullscreen_will_show");

        // The report posted next reads lastAdResult when it runs two seconds later. So it sees
        // "did_show" only if the show below is reached, or whatever a later attempt set within
        // those two seconds.
        AdManager.lastAdResult = "no_response";
        scheduleShowReport(ad_placement_name, source);
        final long currentTimeMillis = System.currentTimeMillis();
        String intervalKey;
        long referenceTime;
        // The first will-show measures from sessionStartTime under "fetch_time"; later ones
        // measure from the previous will-show under "will_time".
        if (AdManager.lastWillShowTime == 0L) {
            intervalKey = "fetch_time";
            referenceTime = AdManager.sessionStartTime;
        } else {
            intervalKey = "will_time";
            referenceTime = AdManager.lastWillShowTime;
        }
        // The elapsed time is cut to whole seconds, then bucketed by DeviceUtils against the
        // boundaries 0 through 600.
        final long elapsedSeconds = (currentTimeMillis - referenceTime) / 1000L;
        final String elapsedRange = DeviceUtils.formatRangeLabelWithSeparator((int) elapsedSeconds, new int[]{0, 1, 3, 5, 10, 30, 60, 120, 300, 600}, "-");
        final LinkedHashMap<String, String> intervalParams = new LinkedHashMap<>();
        intervalParams.put(intervalKey, elapsedRange);
        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGInterstitial", intervalParams);
        // Updated before the fetch, so an attempt that finds no ad still counts as the previous
        // will-show.
        AdManager.lastWillShowTime = System.currentTimeMillis();

        // Only the first ad in the returned list is used.
        final List<BaseInterstitialAd> interstitialAds = net.vallara.ads.interstitialad.InterstitialAdManager.fetch(ad_placement_name);
        final HashMap<String, String> fetchIntervalParams = new HashMap<>();
        String fetchIntervalKey;
        double fetchIntervalSeconds;
        if (AdManager.lastFetchTime != 0L) {
            fetchIntervalKey = "interval_per_fetch";
            // The division is on longs, so describeInterval receives whole seconds: 2.7s elapsed
            // becomes 2.0 and logs "1-2s".
            fetchIntervalSeconds = (System.currentTimeMillis() - AdManager.lastFetchTime) / 1000L;
        } else {
            fetchIntervalKey = "interval_first_session_to_fetch";
            fetchIntervalSeconds = (System.currentTimeMillis() - AdManager.sessionStartTime) / 1000L;
        }
        fetchIntervalParams.put(fetchIntervalKey, describeInterval(fetchIntervalSeconds));
        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGInterstitial", fetchIntervalParams);
        // Updated whether or not the fetch returned any ad.
        AdManager.lastFetchTime = System.currentTimeMillis();
        if (interstitialAds == null || interstitialAds.size() == 0) {
            resultListener.onResult(false);
        } else {
            final BaseInterstitialAd interstitialAd = interstitialAds.get(0);
            final InterstitialResultListener callback = resultListener;
            // The listener is attached before show() so the display and close callbacks reach it.
            interstitialAd.listener = new BaseInterstitialAd.InterstitialAdListener() {
                @Override
                public final void onDisplayed() {
                    final HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("Source", source);
                    // Only the first placement id of the vendor config is logged.
                    hashMap.put("Interstitial_id", interstitialAd.getVendorConfig().placementIds[0]);
                    AdAvailability.logAdEvent("Fullscreen_ad_did_show", hashMap);
                    AutopilotHelper.logAppEvent("ad_fullscreen_impression");
                }

                @Override
                public final void onClosed() {
                    // Re-stamped on close, so the interstitial cool-down runs from the close
                    // rather than from the show.
                    AdManager.lastInterstitialTime = System.currentTimeMillis();
                    callback.onResult(true);
                    interstitialAd.release();
                }
            };
            interstitialAd.show();
            // Also stamped right after show(), so a second request before the close is refused by
            // the cool-down.
            AdManager.lastInterstitialTime = System.currentTimeMillis();
            // Counted as soon as show() returns, without waiting for onDisplayed.
            final String didKey = "key_today_did_prefix_" + UserSession.currentDay();
            final int didCount = PrefsUtils.getInt(didKey, 0) + 1;
            PrefsUtils.putInt(didKey, didCount);
            final HashMap<String, String> didShowParams = new HashMap<>();
            didShowParams.put("didShow", source);
            didShowParams.put("today_did", source + "_" + didCount);
            net.vallara.common.analytics.AnalyticsTracker.logEvent("CGInterstitial", didShowParams);
            AdManager.lastAdResult = "did_show";
        }
    }

    /**
     * The listener is not null-checked here, unlike in showInterstitial. Every path except a show
     * with no ad ready or a show that fails gets its result only from the close callback.
     */
    public static void showReward(final String eventName, final String ad_placement_name, final String source, final RewardResultListener rewardResultListener) {
        if (TextUtils.isEmpty(ad_placement_name) || TextUtils.isEmpty(source)) {
            rewardResultListener.onResult(false, false);
        } else {
            // The stats counters are bumped only while AdAvailability is enabled.
            if (AdAvailability.isEnabled()) {
                ++AdStatsCounter.showRequestCount;
            }
            final HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("willShow", source);
            net.vallara.common.analytics.AnalyticsTracker.logEvent(eventName, hashMap);
            AdManager.lastAdResult = "no_response";
            scheduleShowReport(ad_placement_name, source);
            // After taking an ad, a preload refills the pool for the next request, whether or not
            // this fetch returned anything.
            final List<BaseRewardedAd> rewardAds = net.vallara.ads.rewardad.RewardAdManager.fetch(ad_placement_name);
            net.vallara.ads.rewardad.RewardAdManager.preload(AdsManager.getRewardPreloadCount(), ad_placement_name);
            if (rewardAds == null || rewardAds.size() == 0) {
                rewardResultListener.onResult(false, false);
            } else {
                final BaseRewardedAd rewardedAd = rewardAds.get(0);
                // Also kept in a static field until the close, so releaseFacebookAd can fire the
                // close callback when that activity is released.
                rewardedAd.listener = AdManager.pendingRewardCallback = new BaseRewardedAd.RewardedAdListener() {
                    // Stays false unless onRewarded fires before onClosed, so a viewer who closes
                    // early yields (true, false).
                    boolean rewardGranted = false;
                    boolean closeHandled = false;

                    @Override
                    public final void onRewarded() {
                        this.rewardGranted = true;
                        final HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("reward", source);
                        if (AdAvailability.isEnabled()) {
                            ++AdStatsCounter.rewardCount;
                        }
                        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGReward", hashMap);
                    }

                    @Override
                    public final void onClosed() {
                        // Report the close to the caller only once
                        if (!closeHandled) {
                            // Clears the static only if it still points to this listener, so a
                            // newer rewarded ad's callback is not dropped.
                            if (AdManager.pendingRewardCallback == this) {
                                AdManager.pendingRewardCallback = null;
                            }
                            rewardResultListener.onResult(true, rewardGranted);
                            rewardedAd.release();
                            AdManager.lastRewardTime = System.currentTimeMillis();
                            closeHandled = true;
                        }
                        // Posted to the main looper on every onClosed call, repeats included, so
                        // each close triggers one preload 500 ms later.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                net.vallara.ads.rewardad.RewardAdManager.preload(AdsManager.getRewardPreloadCount(), ad_placement_name);
                            }
                        }, 500L);
                    }

                    @Override
                    public final void onDisplayed() {
                        AutopilotHelper.logAppEvent("ad_reward_impression");
                    }
                };
                // The trace is tagged with the vendor name and ended in the finally block, so it
                // closes on both the success path and the early return.
                final String traceId = net.vallara.ads.base.analytics.FirebaseTraceManager.startTraceWithAttribute("show_reward", "vendor", rewardedAd.getVendorConfig().vendor.name);
                try {
                    rewardedAd.setMuted(true);
                    final Map<String, String> params = new HashMap<>();
                    params.put("placement_name", rewardedAd.getVendorConfig().placementName);
                    params.put("vendor", rewardedAd.getVendorConfig().vendor.name);
                    params.put("adtype", rewardedAd.getVendorConfig().adType);
                    net.vallara.ads.base.analytics.AnalyticsUtils.putIdParams(params, rewardedAd.getVendorConfig().placementIds);
                    // Logged before show() is called, so it is also logged when show() throws.
                    net.vallara.ads.base.analytics.AnalyticsUtils.logEventRepeated("ad_show_success", params, 1);
                    net.vallara.ads.base.analytics.TridentLogManager.TridentLogManagerHolder.getInstance().logTridentEvent("ad_show_success", params, rewardedAd.getMeta());
                    rewardedAd.show();
                } catch (Exception ex) {
                    try {
                        CrashlyticsCore.getInstance().logException(ex);
                    } catch (Throwable ignored) {
                    }
                    // Not shown: the caller gets its result now, as when no ad is ready.
                    AdManager.pendingRewardCallback = null;
                    rewardResultListener.onResult(false, false);
                    return;
                } finally {
                    net.vallara.ads.base.analytics.FirebaseTraceManager.endTrace(traceId);
                }
                // Stamped at show and again at close, so interstitials wait Reward_Interval_Second
                // from the later of the two.
                AdManager.lastRewardTime = System.currentTimeMillis();
                final HashMap<String, String> didShowParams = new HashMap<>();
                didShowParams.put("didShow", source);
                net.vallara.common.analytics.AnalyticsTracker.logEvent(eventName, didShowParams);
                if (AdAvailability.isEnabled()) {
                    ++AdStatsCounter.showSuccessCount;
                }
                AdManager.lastAdResult = "did_show";
            }
        }
    }

    /**
     * Logs "preparesuccess" or "preparefail" under CGReward for the source, and returns whether at
     * least one rewarded ad is ready for the placement. It loads nothing itself.
     */
    public static boolean prepareReward(final String ad_placement_name, final String source) {
        final HashMap<String, String> hashMap = new HashMap<>();
        final int readyCount = net.vallara.ads.rewardad.RewardAdManager.getReadyCount(ad_placement_name);
        String key;
        if (readyCount > 0) {
            key = "preparesuccess";
        } else {
            key = "preparefail";
        }
        hashMap.put(key, source);
        net.vallara.common.analytics.AnalyticsTracker.logEvent("CGReward", hashMap);
        return readyCount > 0;
    }

    /**
     * Returns false when the config key is absent, so interstitials stay off unless configured.
     */
    public static boolean isInterstitialSwitchOn(final String ad_placement_name, final String source) {
        return com.ihs.commons.config.ConfigReader.getBoolean(false, new String[]{"Application", "AdsConfig", ad_placement_name, source, "switch"});
    }

    /**
     * Posts, two seconds later, a fullscreen_ad_show event with placement, source, the value of
     * lastAdResult at that time, and today's will-show count. new Handler() binds to the calling
     * thread's Looper, so the caller must be on a thread that has one. ad_count_today is the
     * interstitial will-show counter, which showReward does not bump.
     */
    private static void scheduleShowReport(final String ad_placement, final String source) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                final int willCount = PrefsUtils.getInt("key_today_will_prefix_" + UserSession.currentDay(), 0);
                final Map<String, Object> map = new HashMap<>();
                map.put("ad_placement", ad_placement);
                map.put("source", source);
                // Null only if no attempt has set it yet; it is then reported as "no_response".
                if (AdManager.lastAdResult == null) {
                    AdManager.lastAdResult = "no_response";
                }
                map.put("result", AdManager.lastAdResult);
                map.put("ad_count_today", willCount);
                AdAvailability.logAdEvent("fullscreen_ad_show", map);
            }
        }, 2000L);
    }

    /**
     * result is true once a shown ad has closed; rewarded is true only if onRewarded fired before
     * that close.
     */
    public interface RewardResultListener {
        void onResult(final boolean result, final boolean rewarded);
    }

    /**
     * result is true only after a shown interstitial closes.
     */
    public interface InterstitialResultListener {
        void onResult(final boolean result);
    }
}
