package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Picture thumbnail. Each image load takes a new id; a drawable that arrives for an older id
 * (a recycled cell that was rebound meanwhile) is dropped.
 */
public class ScaledImageView extends ImageView {

    private long loadId;

    public ScaledImageView(Context context) {
        super(context);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final long newLoadId() {
        // Ids start at 1 and only grow, so a later load always has a larger id.
        return ++loadId;
    }

    /**
     * Shows the drawable only when it belongs to the latest load; returns whether it was shown.
     */
    public final boolean setLoadedDrawable(Drawable drawable, long id) {
        // A drawable for an older id is dropped, and the caller learns this from the false result.
        if (id != loadId) {
            return false;
        }
        setImageDrawable(drawable);
        return true;
    }
}
