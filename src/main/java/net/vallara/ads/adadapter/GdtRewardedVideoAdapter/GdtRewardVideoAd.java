/*
 * Rewarded video ad that the shared loader hands out and that handles the display side. Showing is
 * passed to the singleton GdtRewardVideoLoader under its one shared key. The loader's shown,
 * clicked, closed and rewarded notifications arrive here and go to the base class report methods.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.base.BaseRewardedAd;

public final class GdtRewardVideoAd extends BaseRewardedAd implements BaseAdManager.SharedAd {
    public GdtRewardVideoAd(AdVendorConfig config) {
        super(config);
    }

    @Override
    public final void onShow() {
        GdtRewardVideoLoader.getInstance().requestShow(GdtRewardVideoLoader.adKey, this);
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
    public final void doRelease() {
        super.doRelease();
        // Base release runs first, then this ad is removed from the loader's shared key.
        GdtRewardVideoLoader.getInstance().removeAd(GdtRewardVideoLoader.adKey, this);
    }

    @Override
    public final Activity getLoadActivity() {
        // Returns the activity captured by the most recent loadAd call, which is null until a load
        // has run.
        return GdtRewardVideoLoader.getInstance().activity;
    }

}
