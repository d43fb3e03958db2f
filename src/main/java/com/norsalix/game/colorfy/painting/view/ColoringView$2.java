package com.norsalix.game.colorfy.painting.view;

import android.animation.ValueAnimator;

public final class ColoringView$2 implements ValueAnimator.AnimatorUpdateListener {
    final ColoringView view;

    public ColoringView$2(ColoringView view) {

        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.animFraction = (float) animation.getAnimatedValue();
        view.renderQueue.sendEmptyMessage(2);
    }
}
