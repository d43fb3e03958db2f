/*
 * Switch strategy that slides banners left over 500 ms. The old view moves one ad-view width out
 * to the left and is removed when its animation ends. The new view starts one width to the right
 * and moves to 0, and onFinish runs when that animation ends.
 */
package net.vallara.ads.expressad.switchstyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import net.vallara.ads.expressad.ExpressAdView;

final class SlideSwitchStyle implements SwitchStrategy {
    @Override
    public final void performSwitch(final ExpressAdView adView, final View oldBannerView, View newBannerView, final Runnable onFinish) {
        // old view 消失动画
        if (oldBannerView != null) {
			// The offset uses the measured width, so the ad view should already be measured; with
			// width 0 neither view visibly moves.
			oldBannerView.animate().translationX(-adView.getMeasuredWidth()).setDuration(500).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	adView.removeView(oldBannerView);
	            }
	        }).start();
		}

        // new View 出现动画
        newBannerView.setTranslationX(adView.getMeasuredWidth());
        final ViewPropertyAnimator animator = newBannerView.animate();
        animator.translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                // A view's animate() returns the same animator each time, so the listener is
                // cleared here to keep it from running for later animations on this view.
                animator.setListener(null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onFinish.run();
                // This is cleared after onFinish for the same reason, so a later slide on this
                // view does not call the old onFinish again.
                animator.setListener(null);
            }
        }).start();
    }
}
