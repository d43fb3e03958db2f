package com.norsalix.game.colorfy.framework.utils;

import android.graphics.drawable.Drawable;

import com.norsalix.game.colorfy.activities.view.ScaledImageView;

/**
 * This target shows an animated drawable on a ScaledImageView, tagged with the load id that was
 * current when the request started, and then starts it with the configured loop count.
 */
public final class ImageTargetCallback extends com.bumptech.glide.f.a.f {
    final ScaledImageView view;
    final long timestamp;
    /**
     * Rule for this value: -1 means loop forever, 0 means use the drawable's own count, and any
     * positive number is used as given.
     */
    final int loopCount = 1;

    public ImageTargetCallback(ScaledImageView view, long timestamp) {
        super();

        this.view = view;
        this.timestamp = timestamp;
    }
    
    @Override public final void a(Object oo) {Drawable resource = (Drawable) oo;
        if (view.setLoadedDrawable(resource, timestamp)) {
            com.bumptech.glide.load.d.e.c_2 animDrawable = (com.bumptech.glide.load.d.e.c_2) resource;
            int loopCount = this.loopCount;

            // -1 loops forever, 0 uses the animation's own loop count
            if (loopCount <= 0 && loopCount != -1 && loopCount != 0) {
                throw new IllegalArgumentException("Loop count must be greater than 0, or equal to "
                        + "GlideDrawable.LOOP_FOREVER, or equal to GlideDrawable.LOOP_INTRINSIC");
            }
            // If the animation's intrinsic count is also 0, it is turned into -1 (forever). For
            // example, an intrinsic count of 0 plays forever, while 3 plays three times.
            if (loopCount == 0) {
                loopCount = animDrawable.a.a.a.g();
                loopCount = (loopCount == 0) ? -1 : loopCount;
            }
            animDrawable.c = loopCount;
            animDrawable.start();
        }
    }
}
