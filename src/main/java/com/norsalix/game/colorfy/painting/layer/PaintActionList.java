package com.norsalix.game.colorfy.painting.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norsalix.game.colorfy.painting.render.PaintItem;

/**
 * A layer of a software scene (PaintCanvas) showing one bitmap, one pixel per cell: the picture's
 * thumbnail, or a frame of a replay.
 */
public class PaintActionList extends PaintItem {
    private final Bitmap frame;

    public PaintActionList(Bitmap frame) {
        this.frame = frame;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null frame leaves the layer blank instead of failing.
        if (frame != null) {
            // Drawn at the origin with no paint; the scene's translate and scale place and size
            // it.
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }
}
