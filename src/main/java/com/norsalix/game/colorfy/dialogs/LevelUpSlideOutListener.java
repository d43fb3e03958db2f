/*
 * Runs the second exit stage after the 100 px dip: a 400 ms upward slide past the top edge, then
 * it hands off to LevelUpDismissListener.
 */
package com.norsalix.game.colorfy.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;

final class LevelUpSlideOutListener extends AnimatorListenerAdapter
{
    final LevelUpDialog dialog;

    LevelUpSlideOutListener(LevelUpDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationEnd(final Animator animation)
    {
        // getY already includes the current translation; with top 200, a dip of 100 and height
        // 800, position is 1100 and the bottom edge ends at -100.
        final float position = dialog.mainLayout.getY() + dialog.mainLayout.getHeight();
        final ObjectAnimator fadeTranslate = ObjectAnimator.ofFloat(dialog.mainLayout, "translationY", 0, position * -1);
        fadeTranslate.setDuration(400);
        fadeTranslate.setInterpolator(new FastOutSlowInInterpolator());
        fadeTranslate.addListener(new LevelUpDismissListener(dialog));
        fadeTranslate.start();
    }
}
