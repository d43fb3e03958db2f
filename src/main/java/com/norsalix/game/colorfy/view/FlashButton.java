/*
 * Button layout with a sheen that sweeps across it again and again. initView inflates btn_flash
 * into this FrameLayout, finds the label and flash views, and asks for the animation. The animator
 * is built inside a post so that widths are known, and moves the flash from just off the left edge
 * to just off the right edge over 1200 ms, restarting 1000 ms after each end. Detaching cancels it
 * and clears it, so the next attach builds it again.
 */
package com.norsalix.game.colorfy.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.ui.MultipleLanguageTextView;

public class FlashButton extends FrameLayout {

    private View flashView;
    private MultipleLanguageTextView label;
    /**
     * Null means no animation is built; cleared on detach.
     */
    private ObjectAnimator flashAnimator;

    public FlashButton(Context context) {
        super(context);
        initView();
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.btn_flash, this);
        label = (MultipleLanguageTextView) findViewById(R.id.tv_content);
        flashView = findViewById(R.id.flash);

        showFlash();

    }

    private void showFlash() {
        flashView.setVisibility(VISIBLE);
        startFlashAnimation();
    }

    private void startFlashAnimation() {
        // Posts only when none exists; the check inside run covers a second request queued before
        // the first runs.
        if (flashAnimator == null) {
            flashView.post(new Runnable() {
                @Override
                public void run() {
                    // The constructor and the first attach both ask for the animation.
                    if (flashAnimator != null) {
                        return;
                    }
                    // E.g. a 40 px flash on a 200 px button runs from -40 to 240, starting and
                    // ending fully outside.
                    float x1 = -flashView.getWidth();
                    float x2 = getWidth() + flashView.getWidth();

                    flashAnimator = ObjectAnimator.ofFloat(flashView, "translationX", x1, x2);

                    flashAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    flashAnimator.setDuration(1200);

                    flashAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The first run has no delay; each restart waits 1000 ms.
                            flashAnimator.setStartDelay(1000);
                            flashAnimator.start();
                        }
                    });

                    flashAnimator.start();
                }
            });
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startFlashAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (flashAnimator != null) {
            // Listeners go first, because cancel dispatches onAnimationEnd, which would otherwise
            // restart the animation.
            flashAnimator.removeAllListeners();
            flashAnimator.cancel();
            // Cleared so the next attach rebuilds it with fresh widths.
            flashAnimator = null;
        }
    }
}
