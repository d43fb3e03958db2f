/*
 * Runs when the experience count-up animator finishes: marks the count-up stage done on the shared
 * LevelNoticeView, then brings in its button by sliding it up 60 px while fading it in.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

/**
 * 经验值进度值动画监听
 */
final class ExpAnimEndListener extends AnimatorListenerAdapter {
    final LevelNoticeView levelView;

    ExpAnimEndListener(LevelNoticeView levelView) {
        super();
        this.levelView = levelView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        //经验值动画完成
        levelView.cupAnimDone = true;
        //按钮飞入
        AnimatorSet buttonInSet = new AnimatorSet();
        ObjectAnimator buttonFlyIn = ObjectAnimator.ofFloat(levelView.button, "translationY", 60f, 0f);
        ObjectAnimator buttonAlphaIn = ObjectAnimator.ofFloat(levelView.button, "alpha", 0f, 1f);
        // after(80L) puts an 80 ms delay ahead of the pair, on top of the 120 ms start delay, so
        // the button starts moving 200 ms after the count ends. The set-wide duration below
        // overrides the children's own durations.
        buttonInSet.play(buttonFlyIn).with(buttonAlphaIn).after(80L);
        buttonInSet.setStartDelay(120L);
        buttonInSet.setDuration(LevelNoticeView.FLY_DURATION);
        buttonInSet.start();
    }
}
