/*
 * Scales the drawable through the image matrix, recomputed each time the view's frame is set.
 */
package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Fills its width with the picture and keeps the picture's top edge, cropping the bottom.
 */
public class TopCropImageView extends ScaledImageView {

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        Drawable drawable = getDrawable();
        // If there is no drawable, or its size is unknown, the previous matrix stays.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The larger ratio makes the image cover the whole view. A 100x100 drawable in a
            // 200x100 view scales by 2 to 200x200, and its lower 100 px fall outside. The matrix
            // has no translation, so the top-left corner stays fixed.
            float scale = Math.max((float) (right - left) / drawable.getIntrinsicWidth(),
                    (float) (bottom - top) / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(left, top, right, bottom);
    }
}
