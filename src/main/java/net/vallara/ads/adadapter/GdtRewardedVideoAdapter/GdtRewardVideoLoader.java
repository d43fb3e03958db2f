/*
 * Singleton that owns the one RewardVideoAD for this adapter and feeds its events back through the
 * base manager. An adapter's load request reaches loadAd. It captures the current activity and
 * checks the app id, placements and vendor filter. If they pass, it builds and loads the SDK ad on
 * the main thread. The SDK listener turns each event into a notify call under the shared adKey,
 * and showAd later displays the loaded ad once. Every notification uses the same static key, so
 * all requests share one slot in the base manager.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.VallaRa;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

public class GdtRewardVideoLoader extends BaseAdManager {
    private static GdtRewardVideoLoader instance;
    /**
     * Replaced on every successful load and cleared by releaseAd. showAd reads it, so a show
     * request before the posted load has run finds nothing to display.
     */
    private RewardVideoAD rewardVideoAD;
    protected static String adKey = "";

    /**
     * Package-private so GdtRewardVideoAd can return it as its load activity. It is overwritten on
     * each loadAd call, even when a later check fails.
     */
    Activity activity;

    private GdtRewardVideoLoader() {
    }

    static GdtRewardVideoLoader getInstance() {
        if (instance == null) {
            synchronized (GdtRewardVideoLoader.class) {
                if (instance == null) {
                    instance = new GdtRewardVideoLoader();
                }
            }
        }
        return GdtRewardVideoLoader.instance;
    }

    @Override
    protected final void onInitialize(Handler handler, Runnable runnable) {
    }

    @Override
    protected final void loadAd(AdLoader callback) {
        // The loader callback must be a GdtRewardedVideoAdapter, or this cast throws.
        final AdVendorConfig config = ((GdtRewardedVideoAdapter) callback).config;
        VallaRa.ActivityMonitor.ensureInitialized();
        activity = VallaRa.ActivityMonitor.getCurrentActivity();
        final String id = AppConfig.getString("", new String[]{"adAdapter", "gdtrewardedvideo", "appid"});

        if (activity == null) {
            Logger.e("Gdt Interstitial Adapter onLoad() must have activity");
            notifyLoadFailed(GdtRewardVideoLoader.adKey, AdErrors.create(23));
            return;
        }
        // Checks run in order and only the first failure is reported: activity, app id,
        // placements, then the vendor filter. A missing app id and an empty placement list report
        // the same error code.
        if (TextUtils.isEmpty(id)) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have appId");
            notifyLoadFailed(GdtRewardVideoLoader.adKey, AdErrors.create(15));
        } else if (config.placementIds.length <= 0) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(GdtRewardVideoLoader.adKey, AdErrors.create(15));
        } else if (!AdVendorFilter.isEnabled(AppContext.getContext(), config)) {
            notifyLoadFailed(GdtRewardVideoLoader.adKey, AdErrors.create(14));
        } else {
            // The SDK ad is built and loaded on the main handler, so this method returns before
            // any listener callback fires.
            ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    rewardVideoAD = new RewardVideoAD(activity, id, config.placementIds[0], new RewardVideoADListener() {
                        @Override
                        public void onADClick() {
                            notifyClicked(adKey);
                        }

                        @Override
                        public void onADExpose() {

                        }

                        @Override
                        public void onADClose() {
                            notifyClosed(adKey);
                        }

                        @Override
                        public void onADLoad() {
                            notifyLoaded(adKey);
                        }

                        @Override
                        public void onVideoCached() {

                        }

                        @Override
                        public void onADShow() {
                            notifyShown(adKey);
                        }

                        @Override
                        public void onReward() {
                            notifyRewarded(adKey);
                        }

                        @Override
                        public void onVideoComplete() {

                        }

                        @Override
                        public void onError(AdError adError) {
                            String msg;
                            // A null error still produces a failure report, with a fixed message.
                            if (adError == null) {
                                msg = "Gdt Error null";
                            } else {
                                msg = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                            }
                            // Any SDK error is reported as a load failure under the shared key.
                            notifyLoadFailed(adKey, AdErrors.fromVendor("GdtRewardedVideo", msg));
                        }
                    });
                    rewardVideoAD.loadAD();
                }
            });
        }
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    protected final void showAd() {
        // The hasShown check keeps one loaded ad from being shown twice, so a second show request
        // without a new load does nothing.
        if (rewardVideoAD != null && !rewardVideoAD.hasShown()) {
            rewardVideoAD.showAD();
        }
    }

    @Override
    protected final void releaseAd() {
        // Only drops the reference, so showAd is skipped until another load assigns a new ad.
        if (rewardVideoAD != null) {
            rewardVideoAD = null;
        }
    }
}
