package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PointF;

public final class ColoringView$8 extends AnimatorListenerAdapter {
    public ColoringView$8(ColoringView view, int x, int y) {

        this.view = view;
        this.x = x;
        this.y = y;
    }
    @Override
    public void onAnimationEnd(Animator valueAnimator) {
        super.onAnimationEnd(valueAnimator);
        view.atMinScale = false;
        view.atMaxScale = true;
        view.tapping = false;
        view.pixelRender.getTapGuide().onTap(new PointF(x + 0.5f, y + 0.5f));
        view.pixelRender.getTapGuide().startWaveAnimation();
        view.pixelRender.getTapGuide().stopWaveAnimation();
    }

    final ColoringView view;
    final int x;
    final int y;
}
