/*
 * Shrinks the text view to 90% while pressed and springs it back on release, firing the click only
 * after the spring-back ends. A touch down starts a 120 ms press animation that clears idle when
 * it starts and sets it when it ends. An up or cancel sets released and clicked, then asks for the
 * release animation. That animation runs only once idle is true. If the press animation is still
 * running, its end callback sees released and starts the release itself, so the release waits for
 * the press to finish.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norsalix.game.colorfy.framework.ui.MultipleLanguageTextView;

public class CustomButton extends MultipleLanguageTextView implements View.OnTouchListener {

    /**
     * Starts false and turns true only when a press animation ends, so a release without a
     * finished press animation plays nothing.
     */
    boolean idle;
    /**
     * Set on up or cancel and cleared when the release animation ends; the press animation's end
     * callback reads it to decide whether to chain the release.
     */
    boolean released;
    /**
     * False when the gesture was cancelled, so the release animation runs without a click.
     */
    boolean clicked;

    public CustomButton(final Context context) {
        super(context);
        // The view is its own touch listener, so its onTouch sees every event before the view's
        // normal touch handling.
        setOnTouchListener(this);
    }

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Returns at once while the press animation is running; that animation's end callback calls
     * back here once it finishes.
     */
    final void playReleaseAnimation() {
        if (!idle) {
            return;
        }

        final AnimatorSet animatorSet = new AnimatorSet();

        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", new float[]{0.9f, 1});
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", new float[]{0.9f, 1});

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animator) {
                CustomButton.this.released = false;
                if (CustomButton.this.clicked) {
                    // Firing here, not in onTouch, makes click listeners run only after the button
                    // is back to full size.
                    CustomButton.this.performClick();
                }
            }
        });
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        animatorSet.setDuration(120L);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.start();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:

                final AnimatorSet animatorSet = new AnimatorSet();
                final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1, 0.9f);
                final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1, 0.9f);

                animatorSet.setDuration(120L);
                animatorSet.setInterpolator(new FastOutSlowInInterpolator());
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationStart(final Animator animator) {
                        CustomButton.this.idle = false;
                    }

                    @Override
                    public final void onAnimationEnd(final Animator animator) {
                        CustomButton.this.idle = true;
                        if (CustomButton.this.released) {
                            CustomButton.this.playReleaseAnimation();
                        }
                    }
                });
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
                animatorSet.start();
                break;

            // A cancelled gesture springs back too, but clicks nothing.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Only ACTION_UP counts as a click.
                CustomButton.this.clicked = motionEvent.getAction() == MotionEvent.ACTION_UP;
                CustomButton.this.released = true;
                CustomButton.this.playReleaseAnimation();
                break;
        }
        // Returning true consumes every event, so the view's own touch handling never runs and
        // performClick above is the only source of clicks.
        return true;
    }
}
