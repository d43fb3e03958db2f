/*
 * Stand-in for the outside GL rendering library's view (com.render.gl.GLRenderView), not served by
 * any registry. No GL context is made: the view calls its own hooks on the UI thread,
 * onSurfaceCreated and onSurfaceChanged when it is laid out, onDrawFrame when asked to render, and
 * keeps RenderConfig in step with its size.
 */
package com.render.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.base.render.RenderConfig;

public class GLRenderView extends GLSurfaceView {
    private boolean surfaceCreated;
    private volatile boolean renderRequested;
    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            renderRequested = false;
            onDrawFrame();
        }
    };

    public GLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!surfaceCreated) {
            surfaceCreated = true;
            onSurfaceCreated();
        }
        onSurfaceChanged(w, h);
        requestRender();
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
        RenderConfig.halfWidth = width / 2f;
        RenderConfig.halfHeight = height / 2f;
        RenderConfig.scale = RenderConfig.halfWidth;
    }

    public void onDrawFrame() {
    }

    /** Draws one frame on the UI thread; requests made before it runs share that frame. */
    @Override
    public void requestRender() {
        if (!renderRequested) {
            renderRequested = true;
            post(drawFrame);
        }
    }
}
