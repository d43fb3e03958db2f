/*
 * Per-request rewarded ad object that sends show and release to the shared RewardedVideoManager
 * under its key, and turns the manager's shown, clicked, closed and rewarded callbacks into the
 * base class's reports.
 */
package net.vallara.ads.adadapter.ToutiaoRewardedVideoAdapter;

import android.app.Activity;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.base.BaseRewardedAd;

public final class ToutiaoRewardedVideoAd extends BaseRewardedAd implements BaseAdManager.SharedAd {
    public ToutiaoRewardedVideoAd(AdVendorConfig adConfig) {
        super(adConfig);
    }

    @Override
    public final void onShow() {
        // Showing goes through the manager, which holds the one loaded SDK ad.
        RewardedVideoManager.getInstance().requestShow(RewardedVideoManager.adKey, this);
    }

    @Override
    public final void onShown() {
        reportDisplayed();
    }

    @Override
    public final void onClicked() {
        reportClicked();
    }

    @Override
    public final void onClosed() {
        reportClosed();
    }

    @Override
    public final void onRewarded() {
        reportRewarded();
    }

    @Override
    public final Activity getLoadActivity() {
        // Returns the activity the manager captured during loadAd, which may already be gone.
        return RewardedVideoManager.getInstance().activityRef.get();
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        // Unregisters from the manager after the base release so it gets no further callbacks.
        RewardedVideoManager.getInstance().removeAd(RewardedVideoManager.adKey, this);
    }
}
