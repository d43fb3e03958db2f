/*
 * Reloads the given banner on each notification received, but skips the load when
 * ConnectivityHelper reports no network; the notification name and data are ignored.
 */
package com.norsalix.game.colorfy.framework.ads;

import com.norsalix.game.colorfy.framework.network.ConnectivityHelper;

public final class BannerForegroundListener implements com.ihs.commons.notification.NotificationListener {
    final BannerAd bannerAd;

    public BannerForegroundListener(final BannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    @Override
    public final void onReceive(final String s, final com.ihs.commons.utils.NotificationData notificationData) {
        if (ConnectivityHelper.getNetworkType() != ConnectivityHelper.NetworkType.NETWORK_NO) {
            this.bannerAd.loadAd();
        }
    }
}
