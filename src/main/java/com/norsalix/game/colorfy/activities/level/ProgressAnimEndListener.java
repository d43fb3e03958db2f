/*
 * Ends one run of the activity's experience bar and decides what follows. It removes the run's
 * share from the remaining experience. If the run reached the level requirement, it raises the
 * level, shows the level-up banner the first time and pops the level label. While experience
 * remains after a full bar, it starts another run from zero for the next level with a new instance
 * of itself; otherwise it marks the bar stage done and loads the animated picture if the entrance
 * stage is also done.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;

final class ProgressAnimEndListener implements Animator.AnimatorListener {
    final LevelNoticeActivity activity;
    final int endExp;
    final int startExp;
    final int expToLevelUp;

    ProgressAnimEndListener(LevelNoticeActivity activity, int endExp, int startExp, int expToLevelUp) {
        this.activity = activity;
        this.endExp = endExp;
        this.startExp = startExp;
        this.expToLevelUp = expToLevelUp;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {

        // Example: a run from 70 to 100 with 50 left leaves 20, while a run that stops short of
        // the requirement uses up everything and leaves 0.
        activity.exp -= (endExp - startExp);
        if (endExp == expToLevelUp) {
            activity.level++;
            if (!activity.levelUpAnimShown) {
                Animation showTaskAnimation = AnimationUtils.loadAnimation(activity, R.anim.show_exp);
                activity.levelUpLayout.startAnimation(showTaskAnimation);
                activity.levelUpAnimShown = true;
            }
            activity.levelNumText.setText(String.format(LocalizedContent.getInstance().getString("100011", "Lv. %s"), activity.level));
            activity.showViewWithScale(activity.levelNumText, 0, 333, null);
        }
        // 如果当前等级进度时填满仍然还有经验则 升级
        if (endExp == expToLevelUp && activity.exp > 0) {
            activity.expProgress = 0;
            int userLevelExp = PictureDataStore.getInstance().getExpToLevelUp(activity.level);
            int preProgress = activity.expProgress;
            int dstProgress = preProgress + activity.exp >= userLevelExp ? userLevelExp : preProgress + activity.exp;

            int width = activity.expProgressBar.getWidth();
            Animation flashAnim = AnimationUtils.loadAnimation(activity, R.anim.flash);
            activity.flashView.startAnimation(flashAnim);
            ValueAnimator animator = ValueAnimator.ofInt(preProgress, dstProgress).setDuration(300);
            animator.addUpdateListener(new ProgressUpdateListener(activity, userLevelExp, width));
            animator.addListener(new ProgressAnimEndListener(activity, dstProgress, preProgress, userLevelExp));
            animator.start();
        } else {
            activity.expAnimDone = true;
            if (activity.expAnimDone && activity.showAnimDone && activity.picture.hasAnimatedImage()) {
                ImageLoader.loadAnimatedImage(activity, activity.targetImage, activity.picture.getAnimatedImagePath(), false);
            }
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
