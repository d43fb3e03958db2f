package com.norsalix.game.colorfy.framework.ads;

/**
 * On each notification, asks the banner to load again. loadAd skips the request if a load is
 * already pending.
 */
public final class BannerResumeListener implements com.ihs.commons.e.c_2 {
    final BannerAd bannerAd;

    public BannerResumeListener(final BannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    @Override
    public final void a(final String s, final com.ihs.commons.f.c_2 notificationData) {
        this.bannerAd.loadAd();
    }
}
