/*
 * Switch strategy with no animation: it removes the old banner at once, if there is one, and runs
 * onFinish synchronously. The new view is left as it is.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

final class InstantSwitchStyle implements SwitchStrategy {
    @Override
    public final void performSwitch(final ExpressAdView adView, final View oldBannerView, View newBannerView, final Runnable onFinish) {
        if (oldBannerView != null) {
			adView.removeView(oldBannerView);
		}
        onFinish.run();
    }
}
