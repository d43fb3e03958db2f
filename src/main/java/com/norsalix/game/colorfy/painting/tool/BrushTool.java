package com.norsalix.game.colorfy.painting.tool;

import android.view.MotionEvent;

/**
 * The brush of one palette colour (colorSelection): a tap paints the cell under the finger with
 * it, and a drag after a long press paints every new cell it crosses.
 */
public class BrushTool extends PaintTool {
    private StartListener startListener;
    private ResetListener resetListener;
    /**
     * The cell last painted, so a drag paints a cell only on entering it.
     */
    private int lastX = -1;
    private int lastY = -1;

    @Override
    public ToolType getType() {
        return ToolType.Brush;
    }

    @Override
    public void setStartListener(StartListener listener) {
        this.startListener = listener;
    }

    @Override
    public void setResetListener(ResetListener listener) {
        this.resetListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Every enable or disable, whichever it is, tells the reset listener.
        if (resetListener != null) {
            resetListener.onReset();
        }
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        lastX = toCell(event.getX(), offsetX);
        lastY = toCell(event.getY(), offsetY);
        paint(lastX, lastY, getCurrentColor());
        if (startListener != null) {
            startListener.onStart();
        }
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        int x = toCell(event.getX(), offsetX);
        int y = toCell(event.getY(), offsetY);
        // A move only repaints on reaching another cell, and it goes through onTouchDown, so the
        // start listener hears each new cell too.
        if (x != lastX || y != lastY) {
            onTouchDown(event);
        }
    }

    final int toCell(float position, float offset) {
        // Floor keeps positions before the offset negative: half a cell before gives -1, not 0.
        return (int) Math.floor((position - offset) / cellSize);
    }
}
