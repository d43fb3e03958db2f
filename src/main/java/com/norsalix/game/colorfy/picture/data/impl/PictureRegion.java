/*
 * Stores one region's cells as Points and counts how many are filled through the package-private
 * markFilled and unmarkFilled. The region is complete when that count equals the number of points.
 * Regions compare equal by id alone.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import android.graphics.Point;

import java.util.ArrayList;

public final class PictureRegion {

    public int regionId;
    public Point[] points;
    public int startIndex;

    int filledCount = 0;

    /**
     * Each GridCell is copied into a new Point, so later changes to the input list do not reach
     * the region.
     */
    public PictureRegion(int id, ArrayList<GridCell> cells) {
        regionId = id;
        // With null cells the points array stays null.
        if (cells != null) {
            points = new Point[cells.size()];
            for (int i = 0; i < cells.size(); i++) {
                GridCell point = cells.get(i);
                points[i] = new Point(point.x, point.y);
            }
        }
    }

    public boolean isComplete() {
        return filledCount == points.length;
    }

    void markFilled() {
        filledCount++;
    }

    void unmarkFilled() {
        filledCount--;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PictureRegion && regionId == ((PictureRegion) o).regionId;
    }

}
