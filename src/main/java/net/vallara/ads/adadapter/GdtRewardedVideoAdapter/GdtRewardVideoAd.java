package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdLoader;
import net.vallara.ads.base.BaseAd;

public final class GdtRewardVideoAd extends BaseAd implements AdLoader.Ad {
    public GdtRewardVideoAd(AdConfig config) {
        super(config);
    }

    @Override
    public final void load() {
        GdtRewardVideoLoader.getInstance().register(GdtRewardVideoLoader.appId, this);
    }

    @Override
    public final void startLoad() {
        performLoad();
    }

    @Override
    public final void show() {
        performShow();
    }

    @Override
    public final void destroy() {
        performDestroy();
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        GdtRewardVideoLoader.getInstance().unregister(GdtRewardVideoLoader.appId, this);
    }

    @Override
    public final Activity getLoadActivity() {
        return GdtRewardVideoLoader.getInstance().activity;
    }

    @Override
    public final void complete() {
        performComplete();
    }

}
