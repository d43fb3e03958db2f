/*
 * Finishes an ad switch once the switch animation is done. For a native ad that is not released
 * and has a bubble view, it sets up the bubble animation when the vendor's bubble setting enables
 * it. It then releases the replaced ad, removes that view's animator listener, notifies the view's
 * listener, and calls resetSwitching. That call clears switchInProgress and re-arms preloading and
 * the timer.
 */
package net.vallara.ads.expressad;

import android.os.Handler;

import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.expressad.nativead.BubbleAnimationRunnable;
import net.vallara.ads.expressad.nativead.BubbleLoopListener;
import net.vallara.ads.expressad.nativead.NativeAdViewBinder;

final class PostShowTask implements Runnable {

    final ExpressAdView view;
    final ExpressAdView.ShownAd previousShown;

    PostShowTask(ExpressAdView view, ExpressAdView.ShownAd shown) {
        this.view = view;
        this.previousShown = shown;
    }

    @Override
    public final void run() {
        if (view.currentAd.ad instanceof NativeAdViewBinder) {
            NativeAdViewBinder adViewBinder = (NativeAdViewBinder) view.currentAd.ad;
            if (!adViewBinder.released && adViewBinder.bubbleView != null) {
                ExpressVendorConfig conf = (ExpressVendorConfig) adViewBinder.getVendorConfig();
                ExpressVendorConfig.BubbleConfig bubblesConfig = conf.bubbleConfig;
                ExpressVendorConfig.BubbleSetting bubbleSetting = bubblesConfig.setting;
                if (bubbleSetting.enabled) {
                    adViewBinder.bubbleView.setNeedBubble(bubbleSetting.needBubble);
                    adViewBinder.bubbleView.initBubble();
                    adViewBinder.handler = new Handler();
                    // The handler and runnable are stored on the binder so the bubble loop
                    // listener can drive repeated animation frames.
                    adViewBinder.refreshRunnable = new BubbleAnimationRunnable(adViewBinder);
                    adViewBinder.bubbleView.setAnimationStateListener(new BubbleLoopListener(adViewBinder, bubblesConfig));
                }
            }
        }
        if (this.previousShown != null) {
            // The previous ad is released only now, after the animation has used its view.
            this.previousShown.ad.release();
            this.previousShown.view.animate().setListener(null);
        }
        if (view.listener != null) {
            view.listener.onShow();
        }
        view.resetSwitching();
    }
}
