/*
 * Builds a full-size animation frame view off the main thread and attaches it on the main thread.
 * On construction, the frame limit from PaintConfig is read and capped at 8, then loadThread runs
 * prepareFrames. prepareFrames creates an invisible ImageView holding an AnimationDrawable and
 * posts the addView call to uiHandler. The view also records the last touch coordinates before
 * normal touch handling.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.utils.SafeHandler;
import com.norsalix.game.colorfy.painting.PaintConfig;

public class BombAnimView extends LinearLayout {

    public int frameCount;
    public ImageView frameView;
    public AnimationDrawable frameAnimation;

    /**
     * Bound to the main looper, so runnables posted from loadThread change the view tree on the UI
     * thread.
     */
    public SafeHandler uiHandler = new SafeHandler(Looper.getMainLooper());
    public Thread loadThread;

    public BombAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BombAnimView(Context context) {
        super(context);
        init();
    }

    public BombAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        frameCount = PaintConfig.getFrameLimit();
        // Caps the configured limit: a limit of 12 becomes 8, and 5 stays 5.
        if (frameCount > 8) {
            frameCount = 8;
        }
        startLoadThread();
    }

    private void startLoadThread() {
        // A second call while the loader is still running returns without starting another thread.
        if (loadThread != null && loadThread.isAlive()) {
            return;
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prepareFrames();
                } catch (Exception e) {
                    AdAnalytics.logError(e.toString());
                }
            }
        });
        loadThread.start();
    }

    /**
     * Views are built on the calling thread (loadThread from init), and only the attach step is
     * handed to the UI thread.
     */
    public final void prepareFrames() {
        frameView = new ImageView(getContext());
        frameView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameView.setImageResource(R.drawable.bomb_anim_frame);
        // Starts invisible, so nothing shows until it is made visible and frameAnimation is
        // started.
        frameView.setVisibility(View.INVISIBLE);
        // The cast requires the resource to inflate to an AnimationDrawable.
        frameAnimation = (AnimationDrawable) frameView.getDrawable();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addView(frameView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
        });
    }

    public float touchX, touchY;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Stores the raw coordinates and leaves the default touch handling and its return value
        // unchanged.
        touchX = e.getX();
        touchY = e.getY();
        return super.onTouchEvent(e);
    }
}
