package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ColoringView$3 extends AnimatorListenerAdapter {
    final ColoringView view;

    public ColoringView$3(ColoringView view) {

        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        view.atMinScale = true;
        view.animating = false;
    }
}
