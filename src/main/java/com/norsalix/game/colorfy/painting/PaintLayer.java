/*
 * Holds the scene items of a painting view and the shared zoom and touch state, and turns view
 * offsets and scale into per-item GL transforms. Subclasses register items with addItem, then call
 * updateItems on each zoom or pan; locked items keep their last transform. RippleRunnable builds a
 * small tinted square bitmap for a tap effect and reuses it until the color or the scale changes,
 * because onScaleChanged clears it on the main thread. requestRedraw asks the GL surface for a new
 * frame.
 */
package com.norsalix.game.colorfy.painting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.base.render.RenderConfig;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.render.PaintItem;
import com.norsalix.game.colorfy.painting.view.LongPressRippleView;
import com.norsalix.game.colorfy.painting.view.SingleBrushCompleteView;

import java.util.ArrayList;
import java.util.List;

public class PaintLayer {
    public Activity activity;
    public View rootView;
    public float currentScale;
    /**
     * Zero means not yet recorded; onScaleChanged then copies in the value currentScale held
     * before its first change.
     */
    float initialScale = 0;
    List<PaintItem> sceneItems = new ArrayList<>();
    public FrameLayout frame;
    Bitmap rippleBitmap;
    int rippleColor;
    public ViewGroup container;
    public SingleBrushCompleteView completeView;
    public LongPressRippleView longPressView;
    public float touchX;
    public float touchY;
    /**
     * Set by setAlpha; ColoringLayer keeps its own copy as well.
     */
    public int layerAlpha = 0;

    // Emits a particle burst tinted with the spot's color over the layer's frame.
    public static final class RippleRunnable implements Runnable {
        final HintSpot spot;
        final PaintLayer paintLayer;

        public RippleRunnable(PaintLayer paintLayer, HintSpot spot) {
            this.paintLayer = paintLayer;
            this.spot = spot;
        }

        @Override
        public final void run() {
            FrameLayout rippleFrame = paintLayer.frame;

            // Rebuilds only when no bitmap is cached or the tint differs from the cached one.
            if (paintLayer.rippleBitmap == null || paintLayer.rippleColor != spot.color) {
                paintLayer.rippleColor = spot.color;

                // The side grows from 15px at initialScale to 50px when currentScale reaches
                // one-eighth of the screen width. With initialScale 10 on a 1080px screen, a scale
                // of 72.5 gives 15 + (int) (62.5 / 125 * 35) = 32.
                int bitmapWidth = 15 + ((int) ((paintLayer.currentScale - paintLayer.initialScale) / (DeviceUtils.getScreenWidth() / 8.0f - paintLayer.initialScale) * 35.0f));
                int bitmapHeight = bitmapWidth;

                int red = Color.red(spot.color);
                int green = Color.green(spot.color);
                int blue = Color.blue(spot.color);

                paintLayer.rippleBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);

                Bitmap bitmap = paintLayer.rippleBitmap;
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                // Each channel is lightened by 50 and capped at 255 (red 230 becomes 255), and
                // alpha is 191, about 75% opaque.
                canvas.drawColor(Color.argb(191, red + 50 > 255 ? 255 : red + 50, green + 50 > 255 ? 255 : green + 50, blue + 50 > 255 ? 255 : blue + 50));
            }

            com.d.a.c_2 ripple = new com.d.a.c_2(paintLayer.activity, paintLayer.rippleBitmap);
            ripple.b.add(new com.d.a.a.b_2(ripple.c * 0.1f, ripple.c * 0.25f));
            ripple.a(rippleFrame, new LinearInterpolator());
        }
    }

    public void onScaleChanged(float newScale) {
        if (this.initialScale == 0) {
            this.initialScale = this.currentScale;
        }
        this.currentScale = newScale;
        // Dropping the cached bitmap on the main thread makes the next ripple rebuild it at the
        // new size.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                PaintLayer.this.rippleBitmap = null;
            }
        });
    }

    public void setTouchPoint(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    public void updateItems(float newScale, float offsetX, float offsetY) {
        for (int i = 0; i < this.sceneItems.size(); i++) {
            // Locked items are skipped and keep their previous offsets and scale.
            if (!this.sceneItems.get(i).locked) {
                // Maps a pixel offset to normalized device coordinates. With halfWidth 540, x 0
                // gives -1 and x 540 gives 0; y is flipped, so offsetY 0 gives 1 at the top.
                this.sceneItems.get(i).offsetX = offsetX / RenderConfig.halfWidth + -1.0F;
                this.sceneItems.get(i).offsetY = 1.0F - offsetY / RenderConfig.halfHeight;
                this.sceneItems.get(i).scale = newScale;
                this.sceneItems.get(i).updateTransform();
            }
        }
    }

    public void setAlpha(int alpha) {
        this.layerAlpha = alpha;
    }

    public void addItem(PaintItem paintItem) {
        this.sceneItems.add(paintItem);
        // The back-reference lets the item reach this layer.
        paintItem.paintLayer = this;
    }

    public void requestRedraw() {
        if (this.rootView != null) {
            // rootView must be a GLSurfaceView whenever it is set, or this cast throws.
            GLSurfaceView surface = (GLSurfaceView) this.rootView;
            surface.requestRender();
        }
    }
}
