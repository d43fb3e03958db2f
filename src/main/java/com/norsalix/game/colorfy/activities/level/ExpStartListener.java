/*
 * Starts the experience stage once the content has come in. The cup animation plays at once. After
 * a one-second delay the count-up runs from startExp by expGained, with its frames and its end
 * handled by the other listeners, while an "EXP +" label flies in, fades in and then fades out.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;

/**
 * 经验值进度条变化动画监听
 */
final class ExpStartListener extends AnimatorListenerAdapter {
    final LevelNoticeView levelView;

    ExpStartListener(LevelNoticeView levelView) {
        super();
        this.levelView = levelView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        levelView.cupAnimation.playAnimation();

        // Duration grows with the gain at 360 ms per 100 experience, so 50 experience takes 180
        // ms; a gain of 0 gives a zero-length run.
        float time = levelView.expGained / 100.0F * 360.0F;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(levelView.startExp, levelView.startExp + levelView.expGained).setDuration((long) time);
        valueAnimator.setStartDelay(1000L);
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.addUpdateListener(new ExpProgressUpdateListener(levelView));
        valueAnimator.addListener(new ExpAnimEndListener(levelView));
        valueAnimator.start();


        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator expAddFlyIn = ObjectAnimator.ofFloat(levelView.expAddText, "translationY", 50f, 0f);
        expAddFlyIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
        ObjectAnimator expAddAlphaIn = ObjectAnimator.ofFloat(levelView.expAddText, "alpha", 0f, 1f);
        expAddAlphaIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
        ObjectAnimator expAddAlphaOut = ObjectAnimator.ofFloat(levelView.expAddText, "alpha", 1f, 0f);
        expAddAlphaOut.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
        // Uses the same 1000 ms delay as the counter, so the label appears with it. The fade-out
        // waits for the fly-in pair, about 720 ms in total.
        animatorSet.setStartDelay(1000L);
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        //先飞入
        animatorSet.play(expAddFlyIn)
                //同时淡入
                .with(expAddAlphaIn)
                //随后淡出
                .before(expAddAlphaOut);
        animatorSet.start();
    }
}
