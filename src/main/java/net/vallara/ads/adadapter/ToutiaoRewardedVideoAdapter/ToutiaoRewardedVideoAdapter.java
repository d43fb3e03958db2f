/*
 * Adapter entry point for Toutiao rewarded video: it creates ToutiaoRewardedVideoAd objects,
 * checks for a placement and then queues itself with the shared RewardedVideoManager. Cancelling,
 * readiness and SDK setup are all passed on to that singleton.
 */
package net.vallara.ads.adadapter.ToutiaoRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.common.utils.Logger;

public class ToutiaoRewardedVideoAdapter extends BaseAdAdapter implements BaseAdManager.AdLoader {
    public ToutiaoRewardedVideoAdapter(Context context, AdVendorConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    public final BaseAdManager.SharedAd createAd(AdVendorConfig adConfig) {
        return new ToutiaoRewardedVideoAd(adConfig);
    }

    @Override
    public final void configure() {
        this.config.setDefaults(100, 5);
    }

    @Override
    public final void onLoad() {
        // Checked here as well as in the manager so an adapter with no placement fails at once
        // without queuing a request.
        if (this.config.placementIds.length <= 0) {
            Logger.d("Admob reward Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.create(15));
            return;
        }
        // The manager later casts this adapter back to read its config.
        RewardedVideoManager.getInstance().requestLoad(RewardedVideoManager.adKey, this);
    }

    @Override
    public final void onCancel() {
        super.onCancel();
        RewardedVideoManager.getInstance().cancelLoad(RewardedVideoManager.adKey, this);
    }

    @Override
    public final boolean isReady() {
        // Readiness comes from the shared manager, so every adapter instance gives the same
        // answer.
        return RewardedVideoManager.getInstance().isReady();
    }

    public static boolean initSDK(Context context) {
        // Returns true and does not use the context.
        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // Setup is handed to the shared manager singleton.
        RewardedVideoManager.getInstance().initialize(application, runnable);
    }
}
