package com.norsalix.game.colorfy.painting.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.texture.BrushLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A layer of cells, one bitmap pixel per cell of the picture, drawn as a textured quad. Plain
 * spots are painted into the bitmap (colour 0 clears the cell); animated spots (the timed hints
 * of a wrong tap) are kept aside and drawn over it until they have faded.
 */
public class OutlineLayer extends BrushLayer {
    /**
     * Kept out of the bitmap so they can fade away without changing the cell underneath.
     */
    private final List<HintSpot> fadingSpots = new ArrayList<>();
    private final Paint spotPaint = new Paint();

    public OutlineLayer(ArrayList<HintSpot> spots, int width, int height) {
        super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        for (HintSpot spot : spots) {
            // Plain spots go straight into the new bitmap; animated ones start fading.
            addSpot(spot);
        }
    }

    public OutlineLayer(Bitmap cells) {
        // setPixel needs a mutable bitmap, so an immutable one is copied. A mutable one is used as
        // it is and changed in place.
        super(cells.isMutable() ? cells : cells.copy(Bitmap.Config.ARGB_8888, true));
    }

    public void addSpot(HintSpot spot) {
        if (spot.animated) {
            fadingSpots.add(spot);
        } else {
            drawCell(spot.position.x, spot.position.y, spot.color);
        }
    }

    public void drawCell(int x, int y, int color) {
        // x and y must lie inside the bitmap, or setPixel throws IllegalArgumentException.
        bitmap.setPixel(x, y, color);
        setBitmap(bitmap);
    }

    public void clear() {
        fadingSpots.clear();
        bitmap.eraseColor(0);
        setBitmap(bitmap);
    }

    /** Moves the fading spots one step on, drops those that have faded out and redraws. */
    public void refresh() {
        Iterator<HintSpot> iterator = fadingSpots.iterator();
        while (iterator.hasNext()) {
            // advance returns false once a spot has faded; removing through the iterator keeps the
            // loop valid.
            if (!iterator.next().advance()) {
                iterator.remove();
            }
        }
        setBitmap(bitmap);
        if (paintLayer != null) {
            paintLayer.requestRedraw();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (HintSpot spot : fadingSpots) {
            spotPaint.setColor(spot.color);
            // One unit square per cell; the scene's scale sizes it.
            canvas.drawRect(spot.position.x, spot.position.y, spot.position.x + 1, spot.position.y + 1, spotPaint);
        }
    }
}
