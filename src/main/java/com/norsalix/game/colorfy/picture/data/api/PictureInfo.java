/*
 * Read-only view of a grid picture: cell totals, grid size, regions, points, thumbnail and id,
 * with recycle to release it. Two nested callbacks report load completion and paint changes.
 */
package com.norsalix.game.colorfy.picture.data.api;

import android.graphics.Bitmap;

import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.PictureRegion;

import java.util.List;

public interface PictureInfo {

    int getCellCount();

    int getFilledCellCount();

    int getRowCount();

    int getColumnCount();

    boolean isFinished();

    List<PictureRegion> getRegions();

    List<GridCell> getPoints();

    Bitmap getThumbnail();

    String getId();

    void recycle();

    interface LoadListener {
        void onLoaded();
    }

    interface PaintListener {
        void onPaintChanged(int code, boolean reset);
    }
}
