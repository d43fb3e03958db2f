/*
 * Calls loadAd on the given banner for every notification received, ignoring its name and data;
 * loadAd itself skips while a load is pending.
 */
package com.norsalix.game.colorfy.framework.ads;

public final class BannerResumeListener implements com.ihs.commons.notification.NotificationListener {
    final BannerAd bannerAd;

    public BannerResumeListener(final BannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    @Override
    public final void onReceive(final String s, final com.ihs.commons.utils.NotificationData notificationData) {
        this.bannerAd.loadAd();
    }
}
