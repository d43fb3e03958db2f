/*
 * Per-frame update for the activity's bar. It turns the animated experience into a percentage of
 * the level requirement and mirrors that on the bar, the label and the flash overlay's width.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;

final class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener{
    final LevelNoticeActivity activity;
    final int expToLevelUp;
    final int barWidth;

    ProgressUpdateListener(LevelNoticeActivity activity, int expToLevelUp, int barWidth) {
        this.activity = activity;
        this.expToLevelUp = expToLevelUp;
        this.barWidth = barWidth;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Integer animatedValue = (Integer) animation.getAnimatedValue();
        // Example: 90 of 120 gives 75, and a bar 600 px wide gets a 450 px flash. The modulo turns
        // a value exactly at the requirement into 0.
        int percent = (animatedValue * 100 / expToLevelUp) % 100;
        activity.expProgressBar.setProgress(percent);

        activity.progressText.setText(percent + "%");

        // The cast requires flashView to sit in a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) activity.flashView.getLayoutParams();
        layoutParams.width = (barWidth * percent) / 100;
        activity.flashView.setLayoutParams(layoutParams);
    }
}
