/*
 * When the animation it listens to ends, fades the notice content in while it rises 60 px over 280
 * ms, and hands over to ExpStartListener when that finishes.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

/**
 * 滑入动画监听器
 */
public final class SlideInEndListener extends AnimatorListenerAdapter {
    final LevelNoticeView levelView;

    public SlideInEndListener(LevelNoticeView levelView) {
        this.levelView = levelView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator contentFlyIn = ObjectAnimator.ofFloat(levelView.contentLayout, "translationY", LevelNoticeView.CONTENT_FLY_DISTANCE, 0f);
        ObjectAnimator contentAlphaIn = ObjectAnimator.ofFloat(levelView.contentLayout, "alpha", 0f, 1f);
        animatorSet.playTogether(contentFlyIn, contentAlphaIn);
        animatorSet.setDuration(LevelNoticeView.FLY_DURATION);

        // The experience stage starts only after the content is fully in.
        animatorSet.addListener(new ExpStartListener(levelView));
        animatorSet.start();
    }
}
