/*
 * Animates the tap guide drawn by a GuideRenderer. startWaveAnimation shrinks the radius from 0.5
 * to 0.45, and its end listener queues message 1 on a main-looper timer. That message's callback
 * starts the shrink again while waveRunning is set, so the wave repeats with a waveDelay pause.
 * Two pulse animators feed pulseScaleA and pulseScaleB into the two ring sizes when they run.
 * Every update pushes center, radius, color and ring sizes to the renderer and refreshes it;
 * starting unlocks the renderer for PaintLayer transforms and stopping locks it.
 */
package com.norsalix.game.colorfy.painting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.norsalix.game.colorfy.painting.render.GuideRenderer;

public final class WaveAnimator {

    private static final int tapGuideDelay = com.ihs.commons.config.ConfigReader.getInt(1500, new String[]{});
    private static int waveColor = 0xFF0096FF;
    static final int waveDelay = com.ihs.commons.config.ConfigReader.getInt(300, new String[]{});
    private long fadeDuration = com.ihs.commons.config.ConfigReader.getInt(600, new String[]{});
    private long pulseDuration = com.ihs.commons.config.ConfigReader.getInt(600, new String[]{});
    /**
     * Base radius, set to 0.5 by startWaveAnimation and onTap. Rings are drawn at maxRadius *
     * (pulse + 1), from 0.5 to 1.0 for pulse values 0 to 1.
     */
    float maxRadius;
    private ValueAnimator scaleAnimatorA;
    private ValueAnimator scaleAnimatorB;
    /**
     * Pulse progress in [0, 1], taken from the animators built by createAnimator.
     */
    float pulseScaleA = 0;
    float pulseScaleB = 0;
    float radius;
    PointF center;
    private float lastX = 0;
    private float lastY = 0;
    private boolean paused = false;
    int color = waveColor;
    private int argb1 = waveColor;
    private int argb2 = waveColor;

    /**
     * Declared volatile, so writes from any thread are visible to the handler callback.
     */
    public volatile boolean waveRunning = false;
    com.common.os.handler.MessageTimer waveHandler;
    private ValueAnimator waveAnimator;
    private int redChannel = Color.red(waveColor);
    private int greenChannel = Color.green(waveColor);
    private int blueChannel = Color.blue(waveColor);
    public boolean enabled = true;
    GuideRenderer painter;

    public final class FloatEvaluator implements TypeEvaluator {
        @Override
        public final Object evaluate(float fraction, Object startValue, Object endValue) {
            // Linear interpolation; for example, start 0.5, end 0.45 and fraction 0.5 give 0.475.
            float startFloat = (Float) startValue;
            return startFloat + fraction * (((Float) endValue) - startFloat);
        }
    }

    public WaveAnimator(GuideRenderer render) {
        painter = render;
        waveHandler = new com.common.os.handler.MessageTimer(Looper.getMainLooper(), handlerCallback);
        scaleAnimatorA = createAnimator(fadeDuration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                pulseScaleA = (Float) animation.getAnimatedValue();
                // At a pulse of exactly 0 the radius drops to 0.9 of maxRadius; otherwise it is
                // maxRadius.
                radius = pulseScaleA == 0 ? maxRadius * 0.9f : maxRadius;
                argb1 = Color.argb(0, Color.red(waveColor), Color.green(waveColor), Color.blue(waveColor));
                painter.updateWave(center, radius, color, maxRadius * (pulseScaleA + 1), 38655, maxRadius * (pulseScaleB + 1), 38655);
                painter.refresh();
            }
        }, new AccelerateDecelerateInterpolator());
        scaleAnimatorB = createAnimator(fadeDuration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                pulseScaleB = (Float) animation.getAnimatedValue();
                radius = pulseScaleB == 0 ? maxRadius * 0.9f : maxRadius;
                argb2 = Color.argb(0, Color.red(waveColor), Color.green(waveColor), Color.blue(waveColor));
                painter.updateWave(center, radius, color, maxRadius * (pulseScaleA + 1), 38655, maxRadius * (pulseScaleB + 1), 38655);
                painter.refresh();
            }
        }, new AccelerateDecelerateInterpolator());
        scaleAnimatorB.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Queues message 2 after tapGuideDelay once the second pulse ends.
                waveHandler.sendEmptyMessageDelayed(2, tapGuideDelay);
            }
        });
    }

    // Message 1 restarts the wave pulse while the guide is running.
    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            com.ihs.commons.logging.Logger.debug("guideanimation", "handleMessage mWaveRunning = " + waveRunning);
            com.ihs.commons.logging.Logger.debug("guideanimation", "handleMessage msg.what = " + msg.what);
            if (waveRunning && msg.what == 1) {
                waveAnimator.start();
            }
            return false;
        }
    };

    private static ValueAnimator createAnimator(long duration, ValueAnimator.AnimatorUpdateListener listener, TimeInterpolator interpolator) {
        // Runs from 0 to 1, so listeners receive a pulse fraction.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(listener);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    private void setRendererLocked(boolean locked) {
        // PaintLayer.updateItems skips locked items.
        painter.locked = locked;
    }

    public final void startWaveAnimation() {
        com.ihs.commons.logging.Logger.debug("guideanimation", "startWaveAnimation");
        maxRadius = 0.5f;
        // Shrinks the radius from maxRadius to 90% of it (0.5 to 0.45) over waveDelay
        // milliseconds.
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), Float.valueOf(maxRadius), Float.valueOf(maxRadius * 0.9f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                 // Nothing is drawn until onTap has supplied a center.
                 if (center != null) {
                     painter.updateWave(center, radius, color, maxRadius * (pulseScaleA + 1), 38655, maxRadius * (pulseScaleB + 1), 38655);
                     painter.refresh();
                }
            }
        });
        animator.setDuration(waveDelay);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        waveAnimator = animator;
        waveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Resets to full size before the pause; message 1, sent after waveDelay, then
                // starts this animator again.
                radius = maxRadius;
                waveHandler.removeMessages(waveDelay);
                waveHandler.sendEmptyMessageDelayed(1, waveDelay);
            }
        });
        waveAnimator.start();
        // Set after start; stopWaveAnimation clears it to break the restart loop.
        waveRunning = true;
        // Unlocked so PaintLayer.updateItems moves the guide with the picture.
        setRendererLocked(false);
    }

    public final void onTap(PointF point) {
        maxRadius = 0.5f;
        // Keeps the given point as the center and draws at once with the current radius, even if
        // no animation is running.
        center = point;
        painter.updateWave(center, radius, color, maxRadius * (pulseScaleA + 1), 38655, maxRadius * (pulseScaleB + 1), 38655);
        painter.refresh();
    }

    public final void stopWaveAnimation() {
        com.ihs.commons.logging.Logger.debug("guideanimation", "stopWaveAnimation");
        if (scaleAnimatorA != null) {
            scaleAnimatorA.cancel();
        }
        if (scaleAnimatorB != null) {
            scaleAnimatorB.cancel();
        }
        if (waveAnimator != null) {
            // end() runs the end listener, which queues message 1. The removal below then drops
            // that message, and setting waveRunning to false keeps any later message from
            // restarting the wave.
            waveAnimator.end();
        }
        if (waveHandler != null) {
            waveHandler.removeMessages(1);
        }
        waveRunning = false;
        // Locked so updateItems leaves the stopped guide's transform alone.
        setRendererLocked(true);
    }
}
