/*
 * Loads and shows one rewarded video at a time through the Bytedance open ad SDK, and turns the
 * SDK's callbacks into the base manager's notify calls. onInitialize runs the shared Toutiao setup
 * and reports success or failure to the caller's handler. loadAd checks the current activity, app
 * config, placement and vendor filter, then requests the ad on the main thread. The loaded ad and
 * the activity captured at load time are kept in fields, which showAd and
 * ToutiaoRewardedVideoAd.getLoadActivity read later, so loadAd must run before either.
 */
package net.vallara.ads.adadapter.ToutiaoRewardedVideoAdapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.lang.ref.WeakReference;

import net.vallara.VallaRa;
import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.common.utils.Logger;

public class RewardedVideoManager extends BaseAdManager {
    /**
     * Key passed with every notify call in this class; ToutiaoRewardedVideoAd and
     * ToutiaoRewardedVideoAdapter pass the same key to the manager's request methods.
     */
    protected static String adKey = "";
    /**
     * Created lazily by getInstance; all three rewarded-video classes go through this one
     * instance.
     */
    private static RewardedVideoManager instance;
    /**
     * Activity captured by loadAd and used again by showAd; the weak reference does not keep the
     * activity alive once it is gone.
     */
    WeakReference<Activity> activityRef;
    /**
     * Assigned only in onRewardVideoAdLoad, and replaced by the next successful load.
     */
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Shared listener attached to each loaded ad, forwarding show, click, close and verified
     * reward to the base notify methods.
     */
    private TTRewardVideoAd.RewardAdInteractionListener rewardListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public final void onAdClose() {
            RewardedVideoManager.this.notifyClosed(RewardedVideoManager.adKey);
        }

        @Override
        public final void onVideoComplete() {
        }

        @Override
        public final void onVideoError() {
        }

        @Override
        public final void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            // Only a verified reward is forwarded; the amount and the reward name are ignored.
            if (rewardVerify) {
                RewardedVideoManager.this.notifyRewarded(RewardedVideoManager.adKey);
            }
        }

        @Override
        public final void onAdShow() {
            RewardedVideoManager.this.notifyShown(RewardedVideoManager.adKey);
        }

        @Override
        public final void onAdVideoBarClick() {
            RewardedVideoManager.this.notifyClicked(RewardedVideoManager.adKey);
        }
    };

    @Override
    protected final void releaseAd() {
    }

    private RewardedVideoManager() {
    }

    /**
     * Double-checked lazy creation, so only the first caller builds the instance.
     */
    static RewardedVideoManager getInstance() {
        if (instance == null) {
            synchronized (RewardedVideoManager.class) {
                if (instance == null) {
                    instance = new RewardedVideoManager();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onInitialize(final Handler handler, final Runnable runnable) {
        // The callback checks isAlreadyInit instead of assuming success, so a failed shared setup
        // is reported through postInitFailure on the caller's handler.
        ToutiaoAdCommon.initialize(new Runnable() {
            @Override
            public final void run() {
                if (ToutiaoAdCommon.isAlreadyInit()) {
                    RewardedVideoManager.this.postInitSuccess(handler, runnable);
                    return;
                }
                RewardedVideoManager.this.postInitFailure(handler, runnable);
            }
        }, handler);
    }

    @Override
    public final void loadAd(BaseAdManager.AdLoader loader) {
        // The loader must be a ToutiaoRewardedVideoAdapter, or this cast throws a
        // ClassCastException.
        final AdVendorConfig config = ((ToutiaoRewardedVideoAdapter) loader).config;
        VallaRa.ActivityMonitor.ensureInitialized();
        final Activity currentActivity = VallaRa.ActivityMonitor.getCurrentActivity();
        // The activity is stored here because showAd has no activity of its own to show on.
        this.activityRef = new WeakReference<>(currentActivity);
        final Activity activity = this.activityRef.get();
        // The app id and app name are only checked for being non-empty; neither is passed to the
        // SDK in this method.
        String appId = AppConfig.getString("", new String[]{"adAdapter", "toutiaorewardedvideo", "appid"});
        String appName = AppConfig.getString("", new String[]{"adAdapter", "toutiaorewardedvideo", "appname"});
        // Checks run in order and the first failure ends the load: a missing activity gives error
        // 23, missing config or placements give 15, and a filtered-out vendor gives 14.
        if (activity == null) {
            Logger.e("Toutiao Rewarded Video must have currentActivity");
            notifyLoadFailed(adKey, AdErrors.create(23));
        } else if (TextUtils.isEmpty(appId)) {
            Logger.d("Toutiao Rewarded Video Adapter onLoad() must have appId");
            notifyLoadFailed(adKey, AdErrors.create(15));
        } else if (TextUtils.isEmpty(appName)) {
            Logger.d("Toutiao Rewarded Video Adapter onLoad() must have appName");
            notifyLoadFailed(adKey, AdErrors.create(15));
        } else if (config.placementIds.length <= 0) {
            Logger.d("Toutiao Rewarded Video Adapter onLoad() must have plamentId");
            notifyLoadFailed(adKey, AdErrors.create(15));
        } else if (!AdVendorFilter.isEnabled(AppContext.getContext(), config)) {
            notifyLoadFailed(adKey, AdErrors.create(14));
        } else {
            // The checks above run on the calling thread; only the SDK request is posted to the
            // main handler.
            ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
                public final void run() {
                    DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    // Falls back to "vertical" when the extras have no videoOrientation entry.
                    String orientation = MapUtils.getString(config.extras, "vertical", new String[]{"videoOrientation"});
                    // Any orientation other than "vertical" is requested as horizontal (2).
                    TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(new AdSlot.Builder().setCodeId(config.placementIds[0]).setSupportDeepLink(true).setImageAcceptedSize(width, height).setOrientation(!orientation.equals("vertical") ? 2 : 1).build(), new TTAdNative.RewardVideoAdListener() {

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
                        public final void onError(int errorCode, String errorMsg) {
                            Logger.e("Toutiao Rewarded Video onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
                            // The error code is only logged; the reported failure carries just the
                            // vendor message.
                            RewardedVideoManager.this.notifyLoadFailed(RewardedVideoManager.adKey, AdErrors.fromVendor("ToutiaoRewarded Video", errorMsg));
                        }

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
                        public final void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                            // The ad is stored and its listener attached before notifyLoaded, so a
                            // show requested on that notification finds a ready ad.
                            RewardedVideoManager.this.rewardVideoAd = ad;
                            RewardedVideoManager.this.rewardVideoAd.setRewardAdInteractionListener(RewardedVideoManager.this.rewardListener);
                            RewardedVideoManager.this.notifyLoaded(RewardedVideoManager.adKey);
                        }

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
                        public final void onRewardVideoCached() {
                        }
                    });
                }
            });
        }
    }

    @Override
    public final void showAd() {
        // Does nothing if no ad has loaded yet or the load-time activity has been collected.
        if (this.rewardVideoAd != null && this.activityRef.get() != null) {
            this.rewardVideoAd.showRewardVideoAd(this.activityRef.get());
        }
    }
}
