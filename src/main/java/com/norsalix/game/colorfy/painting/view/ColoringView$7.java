package com.norsalix.game.colorfy.painting.view;

import android.animation.ValueAnimator;

public final class ColoringView$7 implements ValueAnimator.AnimatorUpdateListener {
    public ColoringView$7(ColoringView view, float startScale, float scaleDelta, float startX, float deltaX, float startY, float deltaY) {

        this.view = view;
        this.startScale = startScale;
        this.scaleDelta = scaleDelta;
        this.startX = startX;
        this.deltaX = deltaX;
        this.startY = startY;
        this.deltaY = deltaY;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float fraction = (float) valueAnimator.getAnimatedValue();
        view.scale = startScale + scaleDelta*fraction;
        view.targetScale = view.scale;
        view.offsetX = startX + deltaX*fraction;
        view.offsetY = startY + deltaY*fraction;
        view.requestRender();
    }
    final float startScale;
    final float scaleDelta;
    final float startX;
    final float deltaX;
    final float startY;
    final float deltaY;

    final ColoringView view;
}
