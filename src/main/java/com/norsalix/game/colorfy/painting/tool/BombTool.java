package com.norsalix.game.colorfy.painting.tool;

import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;

/**
 * The bomb prop and its stock. A bomb dropped on a cell paints every unfinished cell of the
 * square around it, RADIUS cells each way, with its right colour, and uses up one bomb. The stock
 * is kept in the preferences; listeners hear the count left after each bomb.
 */
public class BombTool extends PaintTool {
    private static final String COUNT_KEY = "props_bomb_count";
    public static final int RADIUS = 2;

    public static int getCount() {
        return PrefsUtils.getInt(COUNT_KEY, 0);
    }

    public static void addCount(int count) {
        PrefsUtils.putInt(COUNT_KEY, getCount() + count);
    }

    @Override
    public ToolType getType() {
        return ToolType.Bomb;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        addListener(listener);
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        // Floor, not a cast, so a touch left of or above the grid gives a negative cell and is
        // dropped below; a cast would turn -0.5 into cell 0.
        int x = (int) Math.floor((event.getX() - offsetX) / cellSize);
        int y = (int) Math.floor((event.getY() - offsetY) / cellSize);
        // With no bomb left, or a touch off the grid, nothing is painted and no bomb is spent.
        if (getCount() <= 0 || x < 0 || x >= grid.width || y < 0 || y >= grid.height) {
            return;
        }
        for (int i = x - RADIUS; i <= x + RADIUS; i++) {
            for (int j = y - RADIUS; j <= y + RADIUS; j++) {
                // out-of-range cells read as group 0, so they count as done
                if (!isCellDone(i, j)) {
                    fillCell(i, j, grid.getCellGroupId(i, j));
                }
            }
        }
        // The effect kind is the tool's ordinal plus one, so reordering ToolType changes it.
        showEffect(new HintSpot(new Point(x, y), Color.WHITE), ToolType.Bomb.ordinal() + 1);
        // The bomb is spent only after painting, and listeners then hear the stored count.
        addCount(-1);
        notifyListeners(getCount());
    }
}
