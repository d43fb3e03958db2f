package com.norsalix.game.colorfy.painting.tool;

import android.graphics.Point;

import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;

/**
 * The hint prop (the magnifier) and its stock: it finds a cell still to paint in the selected
 * colour (colorSelection), marks it with a burst and uses up one hint. The stock is kept in the
 * preferences; listeners hear the count left after each hint.
 */
public class HintTool extends PaintTool {
    /**
     * The key the stock is stored under; another key starts from 0.
     */
    private static final String COUNT_KEY = "props_hint_count";

    public static int getCount() {
        return PrefsUtils.getInt(COUNT_KEY, 0);
    }

    public static void addCount(int count) {
        // Read-modify-write of the stored count; a negative count spends.
        PrefsUtils.putInt(COUNT_KEY, getCount() + count);
    }

    @Override
    public ToolType getType() {
        return ToolType.Hint;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        addListener(listener);
    }

    /**
     * Returns the cell found, or null (and keeps the hint) when there is no hint left or the
     * selected colour is finished.
     */
    public GridCell findCell() {
        if (getCount() <= 0) {
            return null;
        }
        // Nothing is spent until a cell is found.
        GridCell cell = grid.firstCellOf(getCurrentColor());
        if (cell == null) {
            return null;
        }
        // The burst takes the cell's target colour; the effect kind is Hint's ordinal plus one.
        showEffect(new HintSpot(new Point(cell.x, cell.y), cell.getColor()), ToolType.Hint.ordinal() + 1);
        addCount(-1);
        notifyListeners(getCount());
        return cell;
    }
}
