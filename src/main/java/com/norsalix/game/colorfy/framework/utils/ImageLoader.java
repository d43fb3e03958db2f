/*
 * Loads images through Glide into a ScaledImageView, delivering each result to a SimpleTarget
 * callback rather than straight into the view. Every loader takes a fresh id from newLoadId before
 * starting and passes it back with the result to setLoadedDrawable, whose boolean result decides
 * whether loadAnimatedImage starts a GIF. loadLayeredImage runs two requests, a transformed base
 * and an uncached overlay, that share a two-slot bitmap array. Whichever of them finishes second
 * combines both into a LayerDrawable.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import com.ihs.app.framework.AppContextHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;

import java.io.File;

/**
 * Silences the lint check for ignored return values, which covers the options.transform call in
 * loadAnimatedImage.
 */
@SuppressLint("CheckResult")
public final class ImageLoader {

    public static void loadImage(final Context context, final ScaledImageView v, String url) {

        // The options object uses the strategy AUTOMATIC; the same strategy is used for every
        // non-overlay load in this file.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        // Taken before the request starts and captured by the callback, so the drawable is
        // delivered with the id of the request that produced it.
        final long timestamp = v.newLoadId();
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(new SimpleTarget<Drawable>() {@Override public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        v.setLoadedDrawable(resource, timestamp);
                    }
                });
    }

    public static void loadLayeredImage(final Context context, final ScaledImageView v, String url, String overlayUrl) {

        RequestOptions options = new RequestOptions()
                .transform(new ImageTransformation())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        // Slot 0 holds the base bitmap and slot 1 the overlay, and both callbacks share the array.
        // The layer order follows the slot order, so the overlay is drawn on top.
        final Bitmap[] bitmaps = new Bitmap[2];
        // Treats overlayUrl as a local file path: layering happens only when it is non-empty and
        // the file exists. Otherwise the base alone is delivered and no overlay request is made.
        final boolean layered = !TextUtils.isEmpty(overlayUrl) && new File(overlayUrl).exists();
        final long timestamp = v.newLoadId();
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(new SimpleTarget<Drawable>() {@Override public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Without an overlay the drawable is handed over as it is, with no cast to
                        // BitmapDrawable.
                        if (!layered) {
                            v.setLoadedDrawable(resource, timestamp);
                            return;
                        }

                        // The layered path needs the base to decode as a BitmapDrawable; any other
                        // drawable type fails this cast.
                        bitmaps[0] = ((BitmapDrawable) resource).getBitmap();
                        // Wait until both layers have been loaded
                        for (Bitmap bmp : bitmaps) {
                            if (bmp == null) {
                                return;
                            }
                        }
                        // Wraps each bitmap in a new BitmapDrawable built with the application's
                        // resources; index 0 is drawn first, underneath.
                        BitmapDrawable[] layers = new BitmapDrawable[bitmaps.length];
                        for (int i = 0; i < bitmaps.length; i++) {
                            layers[i] = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmaps[i]);
                        }
                        LayerDrawable finalDrawable = new LayerDrawable(layers);
                        v.setLoadedDrawable(finalDrawable, timestamp);
                    }
                });

        if (layered) {
            // The overlay uses strategy NONE and skips the memory cache, where the base uses
            // AUTOMATIC, so the overlay is configured differently from the base.
            RequestOptions optionsTransparent = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);

            Glide.with(context)
                    .load(overlayUrl)
                    .apply(optionsTransparent)
                    .into(new SimpleTarget<Drawable>() {@Override public final void onResourceReady(Drawable resourceTransparent, Transition<? super Drawable> transition) {
                            // Mirrors the base callback: it fills slot 1 and builds the layered
                            // drawable only if the base has already arrived, so the callback that
                            // finds both slots filled does the combining.
                            bitmaps[1] = ((BitmapDrawable) resourceTransparent).getBitmap();
                            for (Bitmap bmp : bitmaps) {
                                if (bmp == null) {
                                    return;
                                }
                            }

                            BitmapDrawable[] layers = new BitmapDrawable[bitmaps.length];
                            for (int i = 0; i < bitmaps.length; i++) {
                                layers[i] = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmaps[i]);
                            }
                            LayerDrawable finalDrawable = new LayerDrawable(layers);
                            v.setLoadedDrawable(finalDrawable, timestamp);
                        }
                    });
        }
    }

    /**
     * A transformation is applied only when isGif is true. The result is started as an animation
     * whatever the flag says, provided setLoadedDrawable accepted it and it is a GifDrawable.
     */
    public static void loadAnimatedImage(Context context, final ScaledImageView v, String url, boolean isGif) {

        // Animated loads use AUTOMATIC disk caching and get ImageTransformation only for GIFs.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        if (isGif) {
            options.transform(new ImageTransformation());
        }

        final long timestamp = v.newLoadId();
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(new SimpleTarget<Drawable>() {@Override public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // start() runs only when setLoadedDrawable returns true and the resource
                        // is a GifDrawable; a static image is shown as it is.
                        if (v.setLoadedDrawable(resource, timestamp) && resource instanceof GifDrawable) {
                            GifDrawable animDrawable = (GifDrawable) resource;
                            animDrawable.start();
                        }
                    }
                });

    }
}
