package com.norsalix.game.colorfy.framework.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.norsalix.game.colorfy.activities.view.ScaledImageView;

/**
 * This target shows an animated drawable on a ScaledImageView, tagged with the load id that was
 * current when the request started, and then starts it with the configured loop count.
 */
public final class ImageTargetCallback extends SimpleTarget<Drawable> {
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
    
    @Override public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        if (view.setLoadedDrawable(resource, timestamp)) {
            GifDrawable animDrawable = (GifDrawable) resource;
            int loopCount = this.loopCount;

            // -1 loops forever, 0 uses the animation's own loop count
            if (loopCount <= 0 && loopCount != -1 && loopCount != 0) {
                throw new IllegalArgumentException("Loop count must be greater than 0, or equal to "
                        + "GlideDrawable.LOOP_FOREVER, or equal to GlideDrawable.LOOP_INTRINSIC");
            }
            // With 0 the animation's intrinsic count is used, and an intrinsic count of 0 becomes -1
            // (forever). For example, an intrinsic count of 0 plays forever, while 3 plays three times.
            animDrawable.setLoopCount(loopCount);
            animDrawable.start();
        }
    }
}
