package com.norsalix.game.colorfy.framework.utils;

import android.view.MotionEvent;

/**
 * Holds the listener that the touch events of a tool are handed to.
 */
public class TouchDetector {
    /**
     * Fixed at construction and never replaced.
     */
    private final TouchListener listener;

    public TouchDetector(TouchListener listener) {
        this.listener = listener;
    }

    public interface TouchListener {
        boolean onTouch(MotionEvent event);
    }
}
