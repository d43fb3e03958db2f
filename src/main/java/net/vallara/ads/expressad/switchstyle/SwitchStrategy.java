/*
 * Contract for replacing the old banner with the new one inside an ExpressAdView and calling
 * onFinish once the switch is complete.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

interface SwitchStrategy {
    void performSwitch(final ExpressAdView adView, final View oldBannerView, View newBannerView, final Runnable onFinish);
}
