/*
 * Wraps one loaded TTBannerAd as a framework banner. The constructor stretches the SDK banner view
 * to fill its parent. It also routes the SDK's click and show events to the base click and
 * impression reports. createView returns that SDK view, and doRelease detaches the listener on the
 * main thread.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTBannerAd;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BannerAdBase;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

public final class ToutiaoBannerAd extends BannerAdBase {
    private TTBannerAd bannerAd;

    public ToutiaoBannerAd(AdVendorConfig config, TTBannerAd bannerAd) {
        super(config);

        this.bannerAd = bannerAd;

        // Existing layout params are edited in place and set again; a view with none gets new
        // MATCH_PARENT params.
        ViewGroup.LayoutParams lp = this.bannerAd.getBannerView().getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.bannerAd.getBannerView().setLayoutParams(lp);

        // SDK show events count as impressions and SDK clicks as ad clicks.
        this.bannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                onAdClick();
            }

            @Override
            public void onAdShow(View view, int type) {
                onAdImpression();
            }
        });
    }

    @Override
    public final View createView(Context context) {
        // The context is not used; the view always comes from the wrapped SDK banner.
        return bannerAd.getBannerView();
    }

    @Override
    public final void doRelease() {
        super.doRelease();

        // Clearing the listener and the field is posted to the main thread, so it runs after this
        // method has returned.
        ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerAd != null) {
                    bannerAd.setBannerInteractionListener(null);
                    bannerAd = null;
                }
            }
        });
    }
}
