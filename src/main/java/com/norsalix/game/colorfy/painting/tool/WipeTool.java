/*
 * Eraser tool that works only while the host is fading: it converts each touch from pixels to a
 * cell and paints it with 0, which the base class's sandbox rules turn into clearing that cell.
 * Touch-down always paints and logs eraser use. Moves act only in sandbox mode, and they skip a
 * repeat of the last handled cell and any cell the TouchFilter rejects. A TouchDetector listener
 * holds the same move logic, and every setEnabled call notifies the reset listener and refreshes
 * the outline when the tool is enabled.
 */
package com.norsalix.game.colorfy.painting.tool;

import android.view.MotionEvent;

import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.framework.utils.TouchDetector;
import com.norsalix.game.colorfy.painting.touch.TouchFilter;
import com.norsalix.game.colorfy.picture.GameState;

public class WipeTool extends PaintTool {
    private ResetListener resetListener;
    /**
     * Set by the first handled move and never cleared in this class, so the move-path eraser log
     * fires at most once per instance.
     */
    private boolean strokeStarted = false;
    /**
     * Holds the last cell a move painted. It starts at (0,0), so a first move onto cell (0,0) is
     * skipped as a repeat.
     */
    private int lastX = 0;
    private int lastY = 0;
    private TouchDetector.TouchListener touchListener = new TouchDetector.TouchListener() {
        @Override
        public final boolean onTouch(MotionEvent event) {
            // Same handling as onTouchMove. Returning true, which happens only while fading,
            // consumes the event.
            if (WipeTool.this.host.isFading()) {
                int x = (int) Math.floor((event.getX() - WipeTool.this.offsetX) / WipeTool.this.cellSize);
                int y = (int) Math.floor((event.getY() - WipeTool.this.offsetY) / WipeTool.this.cellSize);
                if (SandBoxConfig.isSandBoxEnabled()) {
                    if (!WipeTool.this.strokeStarted) {
                        Analytics.logEraserUse(WipeTool.this.grid.getId());
                    }
                    if (!(x == WipeTool.this.lastX && y == WipeTool.this.lastY)) {
                        if (TouchFilter.shouldHandle(WipeTool.this, event, x, y)) {
                            WipeTool.this.paint(x, y, 0);
                            WipeTool.this.lastX = x;
                            WipeTool.this.lastY = y;
                        }
                    }
                }
                WipeTool.this.strokeStarted = true;
                return true;
            }
            return false;
        }
    };
    private TouchDetector touchDetector = new TouchDetector(touchListener);

    @Override
    public final ToolType getType() {
        return ToolType.Wipe;
    }

    @Override
    public final void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        if (this.host.isFading()) {
            // Unlike moves, touch-down paints in both modes and does not update lastX and lastY.
            paint((int) Math.floor((event.getX() - this.offsetX) / this.cellSize), (int) Math.floor((event.getY() - this.offsetY) / this.cellSize), 0);
            Analytics.logEraserUse(this.grid.getId());
            GameState.getInstance();
            // The autopilot event is sent once: the preference starts true and is cleared right
            // after logging, and the check passes only in the first session with sandbox on.
            if (GameState.getSessionCount() == 1 && SandBoxConfig.isSandBoxEnabled() && PrefsUtils.getBooleanIn("SandBox_Autopolit", "first_eraser_use_sequence_1", true)) {
                AutopilotHelper.getInstance();
                AutopilotHelper.logEvent("topic-6zb1ki89j", "first_eraser_use_sequence_1", AutopilotHelper.CacheScope.LifeTime);
                PrefsUtils.putBooleanIn("SandBox_Autopolit", "first_eraser_use_sequence_1", false);
            }
        }
    }

    @Override
    public final void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // The reset listener runs on every enable or disable, but the outline is refreshed only
        // when enabling. This needs an attached host.
        super.setEnabled(enabled);
        if (this.resetListener != null) {
            this.resetListener.onReset();
        }
        if (this.host.outlineRenderer != null && enabled) {
            this.host.outlineRenderer.refresh();
        }
    }

    @Override
    public final void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
        if (this.host.isFading()) {
            // Pixel to cell: x 130 with offsetX 10 and cellSize 24 gives floor(5.0) = 5, and x 5
            // gives floor(-0.21) = -1, which paintStep ignores as off the grid.
            int x = (int) Math.floor((event.getX() - this.offsetX) / this.cellSize);
            int y = (int) Math.floor((event.getY() - this.offsetY) / this.cellSize);
            if (SandBoxConfig.isSandBoxEnabled()) {
                if (!this.strokeStarted) {
                    Analytics.logEraserUse(this.grid.getId());
                }
                if (!(x == this.lastX && y == this.lastY) && TouchFilter.shouldHandle(this, event, x, y)) {
                    paint(x, y, 0);
                    this.lastX = x;
                    this.lastY = y;
                }
            }
            this.strokeStarted = true;
        }
    }
}
