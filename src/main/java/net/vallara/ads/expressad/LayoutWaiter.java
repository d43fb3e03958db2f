/*
 * Holds back an ad-switch animation until layout has happened, for an ExpressAdView that was not
 * yet measured when the ad was ready. On the first global-layout callback it removes itself, so
 * the animation runs once. It then animates from the previous ad's view, or the default view, to
 * the current ad's view, and runs onDone afterwards.
 */
package net.vallara.ads.expressad;

import android.os.Build;
import android.view.ViewTreeObserver;

import net.vallara.ads.expressad.switchstyle.SwitchStyle;

final class LayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {

    final ExpressAdView expressAdView;
    final SwitchStyle style;
    final ExpressAdView.ShownAd previousShown;
    final Runnable onDone;

    LayoutWaiter(ExpressAdView expressAdView, SwitchStyle style, ExpressAdView.ShownAd previousShown, Runnable onDone) {
        this.expressAdView = expressAdView;
        this.style = style;
        this.previousShown = previousShown;
        this.onDone = onDone;
    }

    @Override
    public final void onGlobalLayout() {
        // removeOnGlobalLayoutListener exists only from API 16; older systems use the earlier
        // method name.
        if (Build.VERSION.SDK_INT >= 16) {
            expressAdView.currentAd.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            expressAdView.currentAd.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        style.performSwitch(
                expressAdView,
                (previousShown == null) ? expressAdView.defaultView : previousShown.view,
                expressAdView.currentAd.view,
                onDone
        );
    }
}
