package com.norsalix.game.colorfy.painting.tool;

import android.graphics.Point;

import com.norsalix.game.colorfy.picture.data.impl.PictureRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the sparkles over a picture: one on the middle cell of each colour region, with phases
 * spread evenly so that they do not all shine at once.
 */
public class SparkleFactory {

    public List<Sparkle> create(List<PictureRegion> regions, int width, int height) {
        List<Sparkle> sparkles = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            Point[] points = regions.get(i).points;
            if (points == null || points.length == 0) {
                continue;
            }
            // The middle entry of the region's point list: index 2 of 5.
            Point p = points[points.length / 2];
            // Points at or beyond width or height get no sparkle.
            if (p.x < width && p.y < height) {
                // The phase goes by region index, not by sparkles kept: region 3 of 4 gets 0.75,
                // even when some regions were skipped.
                sparkles.add(new Sparkle(p.x, p.y, (float) i / regions.size()));
            }
        }
        return sparkles;
    }
}
