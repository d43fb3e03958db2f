/*
 * Per-frame listener for the experience count-up. It maps the animator's running total onto the
 * progress of the current level, and each time a level's requirement is crossed it advances its
 * own level counter and plays a label swap. In the swap the old label rises and fades while the
 * new one flies in, pops to 1.3x and settles back; a LevelTextEndListener then writes the new
 * level into the main label. startLevel is read from the view at construction, so it must be set
 * before this listener is built.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;

import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.storage.PictureDataStore;

final class ExpProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final LevelNoticeView levelView;
    int curLevel;
    /**
     * levelBase is the experience used up by levels already completed during this run; levelExp is
     * what the current level needs.
     */
    int levelExp;
    int levelBase;

    /**
     * 经验值变化进度监听
     */
    ExpProgressUpdateListener(LevelNoticeView levelView) {
        super();
        this.levelView = levelView;
        this.curLevel = levelView.startLevel;
        this.levelExp = PictureDataStore.getInstance().getExpToLevelUp(curLevel);
        this.levelBase = 0;

    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Integer updateProgress = (Integer) animation.getAnimatedValue();
        // Example: requirement 100, start 80, gain 50. At value 100 the difference reaches 0, so
        // levelBase becomes 100 and the bar restarts; at 130 it shows 30 of the next level's
        // requirement. Only one level can be crossed per frame, because this is an if rather than
        // a loop.
        if (updateProgress - levelBase - levelExp >= 0) {
            levelBase += levelExp;
            curLevel++;
            levelExp = PictureDataStore.getInstance().getExpToLevelUp(curLevel);


            AnimatorSet levelOutSet = new AnimatorSet();
            ObjectAnimator levelFlyOut = ObjectAnimator.ofFloat(levelView.levelText, "translationY", 0f, -LevelNoticeView.LEVEL_FLY_DISTANCE);
            ObjectAnimator levelAlphaOut = ObjectAnimator.ofFloat(levelView.levelText, "alpha", 1f, 0f);
            levelOutSet.playTogether(levelFlyOut, levelAlphaOut);
            levelOutSet.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            levelOutSet.start();

            String levelFormat = LocalizedContent.getInstance().getString("100011", "Lv. %s");
            levelView.newLevelText.setText(String.format(levelFormat, curLevel));

            AnimatorSet levelInSet = new AnimatorSet();
            ObjectAnimator levelNewFlyIn = ObjectAnimator.ofFloat(levelView.newLevelText, "translationY", LevelNoticeView.LEVEL_NEW_FLY_DISTANCE, 0f);
            levelNewFlyIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            ObjectAnimator levelNewScaleXIn = ObjectAnimator.ofFloat(levelView.newLevelText, "scaleX", 1.3f);
            levelNewScaleXIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            ObjectAnimator levelNewScaleYIn = ObjectAnimator.ofFloat(levelView.newLevelText, "scaleY", 1.3f);
            levelNewScaleYIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            ObjectAnimator levelNewAlphaIn = ObjectAnimator.ofFloat(levelView.newLevelText, "alpha", 0f, 1f);
            levelNewAlphaIn.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            ObjectAnimator levelNewScaleXOut = ObjectAnimator.ofFloat(levelView.newLevelText, "scaleX", 1f);
            ObjectAnimator levelNewScaleYOut = ObjectAnimator.ofFloat(levelView.newLevelText, "scaleY", 1f);
            levelNewScaleXOut.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);
            levelNewScaleYOut.setDuration(LevelNoticeView.FLY_AlPHA_DURATION);

            // The level is passed by value because curLevel keeps changing on later frames.
            levelInSet.addListener(new LevelTextEndListener(levelView, curLevel));
            levelInSet.setInterpolator(new FastOutSlowInInterpolator());

            // Both scale-back animators start only after the fly-in group ends; the interpolator
            // set on levelInSet applies to every child.
            levelInSet.play(levelNewFlyIn).with(levelNewScaleXIn).with(levelNewScaleYIn)
                    .with(levelNewAlphaIn)
                    .before(levelNewScaleXOut).before(levelNewScaleYOut);
            levelInSet.start();
        }
        levelView.setExpProgress(updateProgress - levelBase, levelExp);
    }
}
