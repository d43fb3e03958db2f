/*
 * Draws a white circle outline that grows and fades out after a long press. Each constructor
 * builds the same tick callback, and resetRipple hands it to a MessageTimer. A message with what 0
 * does one tick: it grows the radius by radiusStep, sets the stroke to 18% of the radius and
 * lowers alpha by 20. It then redraws and queues the next tick 50 ms later until alpha reaches 0.
 * RippleCenterRunnable supplies the center and the first tick.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.common.os.handler.MessageTimer;

public class LongPressRippleView extends View {
    private final int startDelay;
    public MessageTimer ticker;
    /**
     * Radius added per tick. At the default 0 the circle keeps radius 0 unless a caller sets a
     * step.
     */
    public float radiusStep = 0f;
    float centerX;
    float centerY;
    public Paint fillPaint;
    public Paint ringPaint;
    public float rippleRadius;
    public float maxRadius;
    /**
     * Shared by the timer built in resetRipple, so it must be assigned before resetRipple runs, as
     * every constructor does.
     */
    Handler.Callback callback;

    public LongPressRippleView(Context context) {
        super(context);
        startDelay = 0;
        fillPaint = new Paint();
        ringPaint = new Paint();
        callback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                // Starting from alpha 204, the ticks give 184, 164, down to 24, then 4. Since 4 is
                // below 10 it becomes 0, so a ripple lasts ten ticks.
                if (message.what == 0) {
                    rippleRadius += radiusStep;

                    // The ring thickens with its size; for example a radius of 50 px gives a 9 px
                    // stroke.
                    fillPaint.setStrokeWidth(0.18F * rippleRadius);

                    int alpha = fillPaint.getAlpha();
                    alpha -= 20;
                    if (alpha < 10) {
                        alpha = 0;
                    }
                    fillPaint.setAlpha(alpha);
                    invalidate();
                    // Rescheduling stops once the paint is fully transparent. A new ripple needs
                    // its alpha restored, as initPaint does.
                    if (fillPaint.getAlpha() != 0) {
                        ticker.sendEmptyMessageDelayed(0, 50L);
                    }
                }

                return true;
            }
        };
        resetRipple();
    }

    public LongPressRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startDelay = 0;
        fillPaint = new Paint();
        ringPaint = new Paint();
        callback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                if (message.what == 0) {
                    rippleRadius += radiusStep;

                    fillPaint.setStrokeWidth(0.18F * rippleRadius);

                    int alpha = fillPaint.getAlpha();
                    alpha -= 20;
                    if (alpha < 10) {
                        alpha = 0;
                    }
                    fillPaint.setAlpha(alpha);
                    invalidate();
                    if (fillPaint.getAlpha() != 0) {
                        ticker.sendEmptyMessageDelayed(0, 50L);
                    }
                }

                return true;
            }
        };
        resetRipple();
    }

    public LongPressRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startDelay = 0;
        fillPaint = new Paint();
        ringPaint = new Paint();
        callback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                if (message.what == 0) {
                    rippleRadius += radiusStep;

                    fillPaint.setStrokeWidth(0.18F * rippleRadius);

                    int alpha = fillPaint.getAlpha();
                    alpha -= 20;
                    if (alpha < 10) {
                        alpha = 0;
                    }
                    fillPaint.setAlpha(alpha);
                    invalidate();
                    if (fillPaint.getAlpha() != 0) {
                        ticker.sendEmptyMessageDelayed(0, 50L);
                    }
                }

                return true;
            }
        };
        resetRipple();
    }

    /**
     * Puts the ripple back at radius 0 with fresh paints and a new timer bound to callback.
     */
    private void resetRipple() {
        rippleRadius = 0;

        initPaint(fillPaint);
        initPaint(ringPaint);

        ticker = new MessageTimer(callback);
    }

    /**
     * White anti-aliased outline with stroke width 0 (a hairline until the first tick widens it)
     * and alpha 204, which is 80% of 255.
     */
    public static void initPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.0F);
        paint.setAlpha(204);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only fillPaint is drawn. Its STROKE style makes the circle a ring rather than a disc.
        canvas.drawCircle(centerX, centerY, rippleRadius, fillPaint);
    }
}
