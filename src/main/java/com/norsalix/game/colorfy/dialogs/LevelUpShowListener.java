/*
 * Makes the dialog's main layout visible the moment the entrance animation starts, so it appears
 * already offset and at zero alpha.
 */
package com.norsalix.game.colorfy.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class LevelUpShowListener extends AnimatorListenerAdapter
{
    final LevelUpDialog dialog;
    LevelUpShowListener(LevelUpDialog dialog) {
        super();
        this.dialog = dialog;
    }
    @Override
    public final void onAnimationStart(final Animator animation) {
        dialog.mainLayout.setVisibility(View.VISIBLE);
    }
}
