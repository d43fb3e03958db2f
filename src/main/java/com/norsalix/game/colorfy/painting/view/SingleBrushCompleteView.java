/*
 * Draws a check mark that strokes itself in, then fades out and hides the view. sweepAnimator
 * moves progress from 0 to 1 and invalidates on each update; onDraw copies the first pathLength ×
 * progress of the tick into path and strokes it. When the sweep ends, fadeAnimation starts, and
 * its end sets the view GONE. The tick's size follows the smaller measured side and is rebuilt in
 * onMeasure. Nothing in this class starts the sweep; it is reached through the public
 * sweepAnimator field.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ihs.commons.config.ConfigReader;

public class SingleBrushCompleteView extends FrameLayout {

    private Path path;
    private PathMeasure pathMeasure;

    /**
     * Fraction of the tick drawn, from 0 to 1, set by sweep updates.
     */
    private float progress = 0f;
    /**
     * Full tick length, recomputed on each initPath.
     */
    private float pathLength;
    /**
     * Side of the square the tick fits in; it is 0 until onMeasure, so the first initPath from
     * init gives length 0.
     */
    private int size;

    public Paint paint;
    public AlphaAnimation fadeAnimation;
    public ValueAnimator sweepAnimator;

    public SingleBrushCompleteView(Context context) {
        super(context);
        init();
    }

    public SingleBrushCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SingleBrushCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init(){
        // A FrameLayout skips onDraw unless told it draws.
        setWillNotDraw(false);
        pathMeasure = new PathMeasure();
        path = new Path();

        initPaint();
        initPath();
        initSweepAnimation();
        initFadeAnimation();

    }

    private void initFadeAnimation() {
        int duration = ConfigReader.getInt(300, new String[]{});
        // Fades from fully opaque to fully transparent.
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE also removes the view from layout once it is invisible.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void initSweepAnimation(){
        int duration = ConfigReader.getInt(500, new String[]{});
        sweepAnimator = ValueAnimator.ofFloat(0, 1);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Fade is chained to run only after the sweep completes.
                startAnimation(fadeAnimation);
            }
        });

        sweepAnimator.setDuration(duration);
        sweepAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }


    private void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Fixed width of 3 px; calcStrokeWidth is not used here.
        paint.setStrokeWidth(3);
    }

    /**
     * 画个勾
     */
    private void initPath(){
        // Points are fractions of size; e.g. size 100 gives (10,52) → (38,80) → (90,22). Only
        // pathMeasure keeps this path, as path is just the output buffer for onDraw.
        Path tick = new Path();
        tick.moveTo((float) (0.1d * size),  (float)(0.52d * size));
        tick.lineTo((float) (0.38d * size), (float)(0.80d * size));
        tick.lineTo((float) (0.9d * size),  (float)(0.22d * size));
        pathMeasure.setPath(tick, false);
        pathLength = pathMeasure.getLength();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(path == null){
            return;
        }
        // Reset first, since getSegment appends to the destination path.
        path.reset();
            float stop = pathLength * progress;
            // E.g. progress 0.5 copies the first half of the tick, starting with a moveTo.
            pathMeasure.getSegment(0, stop, path, true);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller side keeps the tick inside the view.
        size = Math.min(widthSize, heightSize);
        // Rebuilt on every measure pass, so the tick tracks the current size.
        initPath();
    }

    public static int calcStrokeWidth(int progress) {
        // Maps 0–100 to a width from 8 down to 3: 0 gives 8, 50 gives 5.5 truncated to 5, and 100
        // gives 3.
        return (int) ((1.0 - progress / 100.0) * 5.0 + 3.0);
    }
}
