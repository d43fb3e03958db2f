/*
 * Repeats the action button's flash after each finish, waiting repeatDelay between runs, and stops
 * after maxRepeatCount finishes unless that count is negative.
 */
package net.vallara.ads.expressad.nativead;

import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;

public final class BubbleLoopListener implements FlashBubbleTextView.FlashListener {
    final NativeAdViewBinder binder;
    final ExpressVendorConfig.BubbleConfig config;

    public BubbleLoopListener(NativeAdViewBinder binder, ExpressVendorConfig.BubbleConfig config) {
        this.binder = binder;
        this.config = config;
    }

    /**
     * The finished flash is counted before the comparison, so maxRepeatCount 3 reposts after
     * flashes 1 and 2 and stops after the third; 0 stops after the first.
     */
    public final void onFlashFinished() {
        // a negative repeat count repeats without limit
        if (this.config.maxRepeatCount >= 0) {
            NativeAdViewBinder binder = this.binder;
            binder.shownCount++;
            if (this.binder.shownCount >= this.config.maxRepeatCount) {
                return;
            }
        }
        // Once doRelease has nulled the handler, nothing is reposted and the loop ends.
        if (this.binder.handler != null) {
            this.binder.handler.postDelayed(this.binder.refreshRunnable, this.config.repeatDelay);
        }
    }
}
