/*
 * Starts one flash of the binder's bubble view; bubbleView is read only when the runnable runs, so
 * it must be set by then.
 */
package net.vallara.ads.expressad.nativead;

public final class BubbleAnimationRunnable implements Runnable {
    final NativeAdViewBinder binder;

    public BubbleAnimationRunnable(NativeAdViewBinder binder) {
        this.binder = binder;
    }

    public final void run() {
        this.binder.bubbleView.playFlash();
    }
}
