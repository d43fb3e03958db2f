/*
 * Shows a GridPicture through a ColoringLayer on a GL surface and keeps the zoom and pan state as
 * scale, offsetX and offsetY. A GestureDetector turns taps into pen fills or an animated zoom-in,
 * turns scrolls into clamped panning and turns a long press into drag painting. A
 * ScaleGestureDetector pinches between fitScale and viewWidth/8 around the focus point. Animations
 * post message 1 or 2 to renderQueue, and frameCallback recomputes scale and offsets from the
 * current fraction. Each frame copies scale and offsets into the current pen and ColoringLayer.
 * setPicture and setPixelRender must come before the surface is sized and before touches, because
 * onSurfaceChanged reads the picture and calls pixelRender.prepare.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.common.os.handler.MessageTimer;
import com.norsalix.game.colorfy.activities.DrawingActivity;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.painting.ColoringLayer;
import com.norsalix.game.colorfy.painting.tool.BrushTool;
import com.norsalix.game.colorfy.painting.tool.PaintTool;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.render.gl.GLRenderView;

public class ColoringView extends GLRenderView implements PaintTool.ProgressListener {

    private final static String TAG = "ColoringView";

    /*
    Painting Environment
     */

    private Context context;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean autoFit = true;
    /**
     * Running product of pinch factors; scale follows it unless a limit is reached, and animations
     * keep the two equal.
     */
    float targetScale;

    public int viewWidth;
    public int viewHeight;

    public PaintTool currentPen;
    private PaintTool lastSelectPen;
    ColoringLayer pixelRender;
    private GridPicture picture;
    public ValueAnimator scaleAnimator;

    /**
     * Limit flags: while one is set, onScale refuses a pinch that would go further past that
     * limit.
     */
    boolean atMaxScale = false;
    boolean atMinScale = false;

    private Matrix matrix = new Matrix();
    /**
     * left/top hold the resting offsets from first layout, which are the largest offsets panning
     * may reach; right/bottom receive the content extents during scrolling.
     */
    private final RectF contentRect = new RectF();

    /*
    Animation
     */

    private ValueAnimator initAnimator;
    /**
     * Fraction from 0 to 1 of the tap zoom-in, read by message 1.
     */
    float animProgress = 0;
    private float contentRight;
    private float contentBottom;
    /**
     * Scale added to fitScale by the end of the tap zoom-in.
     */
    private float scaleOffset;
    public float scaleRange;
    private float centerX;
    private float centerY;
    public AnimatorSet animatorSet = null;
    /**
     * Read by message 2 as the distance from the resting origin at the start of a zoom-out.
     */
    public float startOffsetX;
    public float startOffsetY;
    public boolean animating = false;

    /*
    Guide
     */

    private float selectedX = 0;
    private float selectedY = 0;
    /**
     * Visible window in cell units, recomputed by updateSelection.
     */
    private int visibleLeft = 0;
    private int visibleRight = 0;
    private int visibleTop = 0;
    private int visibleBottom = 0;

    /*
    Detection control
     */

    private boolean dragging = false;
    /**
     * Cleared when a surface is created and set after setup in onSurfaceChanged; touches are
     * dropped until it is true.
     */
    public boolean initialized = false;
    /**
     * Only the first surface change computes the fitted scale and offsets, so later surfaces keep
     * the current zoom.
     */
    private boolean firstLayout = true;

    /*
    Coloring
     */

    public float offsetX;
    public float offsetY;
    public float fitScale;
    public float maxScale;
    public float scale;
    private float zoomInRatio = 0;
    public float pinchRatio = 0;
    /**
     * Relays animation updates as messages 1 and 2 to frameCallback.
     */
    MessageTimer renderQueue;
    private int touchMode = ColoringView.TouchMode.NONE;

    /*
    Data
     */

    public int pictureWidth;
    public int pictureHeight;

    /**
     * Integer constants; touchMode holds one of them.
     */
    static final class TouchMode {

        public final static int NONE = 1;
        public final static int SINGLE = 2;
        public final static int MULTI = 3;

        private final static int[] MODES = {NONE, SINGLE, MULTI};

        protected TouchMode() {
        }
    }


    /*
    Handle Messages
     */

    Handler.Callback frameCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 (tap zoom-in): with fitScale 10, scaleOffset 100 and progress 0.5,
                    // scale is 60, and the offsets are halfway from the resting origin to origin
                    // plus (centerX, centerY).
                    offsetX = contentRect.left + centerX * animProgress;
                    offsetY = contentRect.top + centerY * animProgress;
                    scale = fitScale + scaleOffset * animProgress;
                    targetScale = scale;
                    requestRender();
                    break;
                case 2:
                    // Message 2 (zoom-out): fraction 0 gives fitScale + scaleRange at origin plus
                    // the start offsets, and fraction 1 gives fitScale at the resting origin.
                    offsetX = contentRect.left + startOffsetX * (1 - animFraction);
                    offsetY = contentRect.top + startOffsetY * (1 - animFraction);
                    scale = (fitScale + scaleRange * (1 - animFraction));
                    targetScale = scale;
                    requestRender();
            }

            // Every message, known or not, is reported as handled.
            return true;
        }
    };


    public float animFraction = 0;

    public ColoringView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes GestureDetector keep delivering scroll and tap
                // callbacks for this touch sequence.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // While the layer alpha is 100 or less, a tap goes to the pen as a fill and never
                // zooms.
                if (pixelRender.alpha <= 100) {
                    /*
                    Tap to fill pixel
                     */
                    if (currentPen != null) {
                        currentPen.onTouchDown(e);
                        requestRender();
                    }
                    return true;
                }

                // Zoom-in on tap starts only from the fitted state; the exact comparison holds
                // because a pinch below the fit and the zoom-out leave scale exactly equal to
                // fitScale.
                if (scale == fitScale) {
                    atMinScale = false;
                    // With fitScale 10, maxScale 135 and zoomInRatio 0.8, scaleOffset is 100, so
                    // the zoom ends at scale 110.
                    scaleOffset = (maxScale - fitScale) * zoomInRatio;
                    centerX = (viewWidth - (fitScale + scaleOffset) * pictureHeight) / 2f;
                    centerY = (viewHeight - (fitScale + scaleOffset) * pictureWidth) / 2f;

                    // Set before starting, so onTouchEvent rejects input until onAnimationEnd
                    // clears it.
                    animating = true;
                    animProgress = 0;
                    initAnimator = ValueAnimator.ofFloat(0, 1);
                    initAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            animProgress = (float) animation.getAnimatedValue();
                            // Updates go through renderQueue instead of setting the fields here,
                            // so frameCallback applies them.
                            renderQueue.sendEmptyMessage(1);
                        }
                    });
                    initAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animating = false;
                            // Once zoomed in, the guide target is re-picked for the new view and
                            // its wave is stopped.
                            if (pixelRender.shouldShowGuide()) {
                                updateSelection(false);
                                beginFill();
                            }
                        }
                    });
                    initAnimator.setDuration(500);
                    initAnimator.start();
                    // After this, the first pinch multiplies targetScale by the factor directly
                    // instead of seeding it from scale.
                    autoFit = false;
                }

                return true;
            }


            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Panning is single-finger only and only when zoomed past the fit; multi-finger
                // moves are left to the scale detector.
                if (e2.getPointerCount() > 1 || scale <= fitScale) {
                    return false;
                }

                // The move is applied first, then the content extents (25dp margin included) are
                // rebuilt to test it.
                offsetX -= distanceX;
                offsetY -= distanceY;
                contentRight = scale * pictureHeight + DeviceUtils.dpToPx(25) + offsetX;
                contentBottom = scale * pictureWidth + DeviceUtils.dpToPx(25) + (viewHeight - viewWidth) / 2 + offsetY;
                // If both axes overshoot, the whole move is undone. If one axis overshoots, it
                // snaps to the resting edge when past left or top, or it is reverted when the far
                // edge would come inside the view, and the other axis keeps its move.
                if ((offsetX > contentRect.left || contentRight < viewWidth) && (offsetY > contentRect.top || contentBottom < viewHeight)) {
                    offsetX += distanceX;
                    offsetY += distanceY;
                } else if (offsetX > contentRect.left || contentRight < viewWidth) {
                    if (offsetX > contentRect.left) {
                        offsetX = contentRect.left;
                    } else {
                        offsetX += distanceX;
                    }
                } else if (offsetY > contentRect.top || contentBottom < viewHeight) {
                    if (offsetY > contentRect.top) {
                        offsetY = contentRect.top;
                    } else {
                        offsetY += distanceY;
                    }
                }

                contentRect.right = contentRight;
                contentRect.bottom = contentBottom;

                // The guide moves only if its cell has left the visible window.
                updateSelection(false);
                requestRender();

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Starts drag painting: later ACTION_MOVE events that the detector does not take
                // are sent to the pen until ACTION_UP.
                dragging = true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored, so panning has no momentum.
                return false;
            }
        });

        autoFit = true;
        // With autoFit on, the first pinch gives 1 × scale × factor, which seeds targetScale from
        // the current scale.
        targetScale = 1;
        // Sizes come from the screen, not from the surface dimensions passed to onSurfaceChanged.
        this.viewWidth = DeviceUtils.getScreenWidth();
        this.viewHeight = DeviceUtils.getScreenHeight();
        renderQueue = new MessageTimer(frameCallback);

        // Config integers are treated as percentages: a value of 75 gives 0.75.
        zoomInRatio = com.ihs.commons.config.ConfigReader.getInt(80, new String[]{}) / 100f;
        pinchRatio = com.ihs.commons.config.ConfigReader.getInt(80, new String[]{}) / 100f;
    }

    /**
     * Runs only in sandbox mode while the guide is shown. It finds the visible cell window, picks
     * a nearby cell of the pen colour and moves the guide there when the old target is off-screen
     * or force is set.
     */
    private void updateSelection(boolean force) {

        if (!SandBoxConfig.isSandBoxEnabled()) {
            return;
        }

        if (!pixelRender.shouldShowGuide()) {
            return;
        }

        // find in cell size
        visibleLeft = (int) Math.ceil(-offsetX / scale);
        visibleTop = (int) Math.ceil(-offsetY / scale);

        if (visibleLeft < 0) {
            visibleLeft = 0;
        }

        if (visibleTop < 0) {
            visibleTop = 0;
        }

        // Screen size in whole cells minus a margin of 1 column and 3 rows: a 1080 px width at
        // scale 50 gives 21 - 1 = 20.
        int visibleWidth = (int) Math.floor(DeviceUtils.getScreenWidth() / scale) - 1;
        int visibleHeight = (int) Math.floor(DeviceUtils.getScreenHeight() / scale) - 3;
        visibleRight = visibleLeft + visibleWidth;
        visibleBottom = visibleTop + visibleHeight;

        Point point;

        if (scale > 0) {
            int x = visibleLeft;
            int y = visibleTop;
            // Centre of the window; candidates are ranked by distance to it.
            int mx = visibleLeft + (visibleRight - visibleLeft) / 2;
            int my = visibleTop + (visibleBottom - visibleTop) / 2;
            for (int i = visibleLeft; i < visibleRight; i++) {
                for (int j = visibleTop; j < visibleBottom; j++) {
                    // A cell wins if it has the pen colour and is strictly nearer the centre on
                    // both axes than the current best. The search starts at the top-left corner.
                    if (picture.getCellGroupId(i, j) == currentPen.getCurrentColor() &&
                            Math.abs(i - mx) < Math.abs(i - x) && Math.abs(j - my) < Math.abs(j - y)) {
                        // Requires at least one same-coloured 4-neighbour, so lone cells are
                        // skipped.
                        if (picture.getCellGroupId(i - 1, j) == currentPen.getCurrentColor()
                                || picture.getCellGroupId(i + 1, j) == currentPen.getCurrentColor()
                                || picture.getCellGroupId(i, j - 1) == currentPen.getCurrentColor()
                                || picture.getCellGroupId(i, j + 1) == currentPen.getCurrentColor()) {

                            // 方框内的颜色的试图居中,其次距离中心点最近
                            x = i;
                            y = j;
                        }
                    }
                }
            }

            // The corner cell can never pass the strict test, so a best still at the corner means
            // no match, and (0, 0) is used.
            if (x == visibleLeft && y == visibleTop) {
                point = new Point(0, 0);
            } else {
                point = new Point(x, y);
            }
        } else {
            point = new Point(0, 0);
        }


        // Keeps the current target while it is still inside the window, unless a forced update is
        // requested at a positive scale.
        if ((!(selectedX >= visibleLeft && selectedX <= visibleRight)
                || !(selectedY >= visibleTop && selectedY <= visibleBottom))
                || (force && scale > 0)) {
            selectedX = point.x;
            selectedY = point.y;
            // The 0.5 shift points the guide at the centre of the cell.
            pixelRender.getTapGuide().onTap(new PointF(selectedX + 0.5f, selectedY + 0.5f));
        }


    }


    /**
     * Pulls the offsets back inside bounds, using the contentRight/contentBottom the caller just
     * computed. An offset past the resting origin is snapped back to it, and a far edge inside the
     * view is shifted out: with viewWidth 1080 and contentRight 1000, offsetX gains 80. Corner
     * cases fix both axes.
     */
    public void clampToBounds() {
        if ((offsetX > contentRect.left || contentRight < viewWidth) && (offsetY > contentRect.top || contentBottom < viewHeight)) {
            if (offsetX > contentRect.left && offsetY > contentRect.top) {
                offsetX -= (offsetX - contentRect.left);
                offsetY -= (offsetY - contentRect.top);
            } else if (offsetX > contentRect.left && contentBottom < viewHeight) {
                offsetX -= (offsetX - contentRect.left);
                offsetY += viewHeight - contentBottom;
            } else if (contentRight < viewWidth && offsetY > contentRect.top) {
                offsetX += (viewWidth - contentRight);
                offsetY -= (offsetY - contentRect.top);
            } else if (contentRight < viewWidth && contentBottom < viewHeight) {
                offsetX += viewWidth - contentRight;
                offsetY += (viewHeight - contentBottom);
            }
        } else if (contentRight < viewWidth || offsetX > contentRect.left) {
            if (offsetX > contentRect.left) {
                offsetX -= (offsetX - contentRect.left);
            } else if (contentRight < viewWidth) {
                offsetX += viewWidth - contentRight;
            }
        } else if (contentBottom < viewHeight || offsetY > contentRect.top) {
            if (offsetY > contentRect.top) {
                offsetY -= (offsetY - contentRect.top);
            } else if (contentBottom < viewHeight) {
                offsetY += viewHeight - contentBottom;
            }
        }
    }


    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();

        // A new surface makes the next onSurfaceChanged run setup and prepare the layer again.
        initialized = false;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

        if (!initialized) {
            super.onSurfaceChanged(width, height);

            // The picture must already be set; its thumbnail dimensions give the grid size in
            // cells.
            pictureWidth = picture.getThumbnail().getWidth();
            pictureHeight = picture.getThumbnail().getHeight();

            if (firstLayout) {
                // Fits the picture inside a 25dp margin on each side: with viewWidth 1080, 50dp =
                // 150 px and pictureHeight 93, scale is 10. maxScale is 1080 / 8 = 135, the same
                // bound onScale uses.
                scale = (viewWidth - DeviceUtils.dpToPx(50)) / ((float) pictureHeight);
                fitScale = scale;
                maxScale = ((float) viewWidth) / 8;

                offsetX = DeviceUtils.dpToPx(25);
                // Centres the picture vertically at the fitted scale.
                offsetY = (viewHeight - scale * pictureHeight) / 2;

                // offscreen content, can swipe
                contentRight = scale * pictureHeight + DeviceUtils.dpToPx(25) + offsetX;
                contentBottom = scale * pictureWidth + DeviceUtils.dpToPx(25) + (viewHeight - viewWidth) / 2 + offsetY;
                // Records the resting offsets as the pan and clamp origin; right/bottom stay 0
                // until a scroll sets them.
                contentRect.set(offsetX, offsetY, 0, 0);

                matrix.postScale(fitScale, fitScale, 0, -(viewHeight - viewWidth) / (fitScale * 2));
            }


            // pixelRender must already be set; it is prepared on every setup pass, not only the
            // first layout.
            pixelRender.prepare();

            requestRender();

            initialized = true;
        }

        firstLayout = false;
    }

    @Override
    public void onDrawFrame() {
        super.onDrawFrame();
        // The pen gets the same scale and offsets the layer draws with, so its touches map onto
        // the cells shown.
        syncPenState();
        pixelRender.updateItems(scale, offsetX, offsetY);
    }

    private void syncPenState() {
        currentPen.offsetX = offsetX;
        currentPen.offsetY = offsetY;
        currentPen.cellSize = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        syncPenState();
    }

    public PaintTool getLastSelectPen() {
        return lastSelectPen;
    }

    public void setPen(PaintTool pen) {
        // The previous pen is disabled before the switch, so only one pen is enabled at a time.
        if (currentPen != null) {
            currentPen.setEnabled(false);
        }

        currentPen = pen;
        currentPen.attach(pixelRender, picture);
        currentPen.setEnabled(true);
        currentPen.setProgressListener(this);

        // Only brushes are remembered; onProgress returns to this one.
        if (currentPen instanceof BrushTool){
            lastSelectPen = currentPen;
        }
        // Forces a new guide target for the new pen's colour.
        updateSelection(true);

        if (pixelRender.getTapGuide() != null && pixelRender.getTapGuide().enabled) {
            pixelRender.getTapGuide().startWaveAnimation();
        }

        requestRender();
    }

    /**
     * In sandbox mode, stops the guide wave and logs an analytics event; the pinch, tap-zoom end
     * and endFill pair around it.
     */
    public void beginFill() {
        if (SandBoxConfig.isSandBoxEnabled()) {
            pixelRender.getTapGuide().stopWaveAnimation();

            Analytics.logEvent("6");
        }
    }

    public void endFill() {
        if (SandBoxConfig.isSandBoxEnabled()) {
            pixelRender.getTapGuide().startWaveAnimation();
        }
    }

    public float getInitPositionX() {
        return offsetX;
    }

    public float getInitPositionY() {
        return offsetY;
    }



    @Override
    public void onProgress(int progress) {
        // When the current tool reports progress 0, the view switches back to the last brush.
        if (progress == 0) {
            setPen(lastSelectPen);
        }
    }

    public boolean tapping = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Until setup has run and the picture, pen and layer are all present, events are logged
        // and consumed without effect.
        if (!this.initialized) {
            AdAnalytics.logError("");
            return true;
        }

        if (picture == null) {
            AdAnalytics.logError("");
            return true;
        }

        if (currentPen == null) {
            AdAnalytics.logError("");
            return true;
        }

        if (pixelRender == null) {
            AdAnalytics.logError("");
            return true;
        }

        // Input is refused while a zoom animation drives the offsets.
        if (animating) {
            return false;
        }

        boolean detectorProcessed = gestureDetector.onTouchEvent(event);
        if (!detectorProcessed) {

            // Raw actions are handled only when the gesture detector did not take the event.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (dragging) {
                        currentPen.onTouchMove(event);
                        requestRender();
                        detectorProcessed = true;
                    }
            }
        }

        // The scale detector sees every event, whatever the gesture detector returned.
        boolean scaleProcessed = scaleDetector.onTouchEvent(event);
        // Updated after the scale detector runs, so onScaleBegin sees the mode left by the
        // previous event.
        touchMode = event.getPointerCount() == 2 ? TouchMode.MULTI : TouchMode.SINGLE;

        return scaleProcessed || detectorProcessed;
    }

    /**
     * To handle events while scaling
     */
    final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Restarts the guide wave for the length of the pinch; onScaleEnd stops it again.
            if (pixelRender.shouldShowGuide()) {
                endFill();
            }

            // Returning false cancels the pinch unless the last event had two pointers.
            return touchMode == TouchMode.MULTI;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float factor = scaleGestureDetector.getScaleFactor();

            if (atMaxScale && factor > 1) {
                return false;
            } else if (atMinScale && factor < 1) {
                return false;
            }

            // The first pinch after autoFit seeds targetScale from the current scale (1 × scale ×
            // factor).
            if (autoFit) {
                targetScale = targetScale * (scale * factor);
                autoFit = false;
            } else {
                targetScale *= factor;
            }

            // no overflow on the end: the target stops at the limit and the event is taken, so
            // pinching back acts at once
            if (targetScale > viewWidth / 8f) {
                factor = viewWidth / 8f / scale;
                targetScale = viewWidth / 8f;
                scale = targetScale;
                atMaxScale = true;
            } else if (targetScale < fitScale) {
                targetScale = fitScale;
                scale = fitScale;
                atMinScale = true;
                offsetX = contentRect.left;
                offsetY = contentRect.top;

                requestRender();
                return true;
            } else {
                atMinScale = false;
                atMaxScale = false;
                scale = targetScale;
            }

            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();

            // Keeps the content point under the fingers fixed: offsetX 100, focusX 500 and factor
            // 1.5 move offsetX to -100, and the point 400 px in becomes 600 px in, still at 500.
            float contentFocusX = focusX - offsetX;
            float contentFocusY = focusY - offsetY;

            offsetX -= (factor * contentFocusX - contentFocusX);
            offsetY -= (factor * contentFocusY - contentFocusY);

            // Extents are rebuilt for the new scale before clamping, since clampToBounds reads
            // them.
            contentRight = scale * pictureHeight + DeviceUtils.dpToPx(25) + offsetX;
            contentBottom = scale * pictureWidth + DeviceUtils.dpToPx(25) + (viewHeight - viewWidth) / 2 + offsetY;

            clampToBounds();
            requestRender();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

            // After the pinch, the guide moves only if its target left the view, and its wave is
            // stopped while the guide shows.
            updateSelection(false);

            if (pixelRender.shouldShowGuide()) {
                beginFill();
            }
        }
    }


    public PaintTool getCurrentPen() {
        return currentPen;
    }

    public void setPicture(GridPicture picture) {
        this.picture = picture;
    }

    /**
     * Links the layer back to this view, its parent and the activity. The context must be a
     * DrawingActivity and the parent a ViewGroup, so this call belongs after the view is placed in
     * its layout.
     */
    public void setPixelRender(ColoringLayer pixelRender) {
        this.pixelRender = pixelRender;
        this.pixelRender.rootView = this;
        this.pixelRender.container = (ViewGroup) getParent();
        this.pixelRender.activity = (DrawingActivity) context;
    }

    /** Zoom back out to the whole picture at its end: each frame posts message 2 with the fraction. */
    public static final class ZoomOutUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final ColoringView view;

        public ZoomOutUpdateListener(ColoringView view) {

            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The fraction is stored on the view for message 2 to read when renderQueue delivers
            // it.
            view.animFraction = (float) animation.getAnimatedValue();
            view.renderQueue.sendEmptyMessage(2);
        }
    }

    public static final class ZoomOutEndListener extends AnimatorListenerAdapter {
        final ColoringView view;

        public ZoomOutEndListener(ColoringView view) {

            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            // Ends at the fitted scale, so further pinching out is refused, and touch input is
            // accepted again.
            view.atMinScale = true;
            view.animating = false;
        }
    }

    /** Zoom in on a cell: scale and offsets move from their start by the fraction of each delta. */
    public static final class ZoomToCellUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Holds the start values and the deltas for each property, so the fraction alone sets
         * every frame.
         */
        public ZoomToCellUpdateListener(ColoringView view, float startScale, float scaleDelta, float startX, float deltaX, float startY, float deltaY) {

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
            // targetScale follows scale, so a later pinch starts from the scale shown, and the
            // render is requested directly, not through renderQueue.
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

    public static final class ZoomToCellEndListener extends AnimatorListenerAdapter {
        public ZoomToCellEndListener(ColoringView view, int x, int y) {

            this.view = view;
            this.x = x;
            this.y = y;
        }
        @Override
        public void onAnimationEnd(Animator valueAnimator) {
            super.onAnimationEnd(valueAnimator);
            // Ends at the upper limit, so further pinching in is refused, and the guide is moved
            // to the centre of cell (x, y).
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
}
