package com.norsalix.game.colorfy.painting.touch;

import android.view.MotionEvent;

import com.norsalix.game.colorfy.painting.tool.WipeTool;

/**
 * Which cells a drag with the eraser acts on: cells inside the picture that hold paint, touched
 * by a single finger.
 */
public final class TouchFilter {

    public static boolean shouldHandle(WipeTool tool, MotionEvent event, int x, int y) {
        // Touches with more than one finger never erase. Bounds are checked before the colour is
        // read. A colour of 0 holds no paint, so that cell is passed over.
        return event.getPointerCount() == 1 && x >= 0 && x < tool.grid.width && y >= 0 && y < tool.grid.height
                && tool.grid.getCellColor(x, y) != 0;
    }
}
