/*
 * Dismisses the level-up dialog once the final upward slide that LevelUpSlideOutListener attaches
 * it to has finished.
 */
package com.norsalix.game.colorfy.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class LevelUpDismissListener extends AnimatorListenerAdapter
{
    final LevelUpDialog dialog;

    LevelUpDismissListener(LevelUpDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationEnd(final Animator animation)
    {
        dialog.dismiss();
    }
}
