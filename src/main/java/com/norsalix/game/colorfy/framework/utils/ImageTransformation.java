/*
 * Defines a Glide BitmapTransformation that draws the loaded image through a zero-saturation
 * colour matrix, giving a grey copy. The fixed ID is fed to the disk cache key so Glide can tell
 * transformed results apart from plain ones.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Turns a picture's base image grey, so that in a layered thumbnail only the painted overlay on
 * top shows colour.
 */
public final class ImageTransformation extends BitmapTransformation {
    /**
     * Bytes of a fixed string, hashed into Glide's cache key.
     */
    private static final byte[] ID = "com.norsalix.game.colorfy.ImageTransformation".getBytes(Charset.forName("UTF-8"));

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The pooled target keeps the source size; outWidth and outHeight are not used.
        Bitmap grey = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its grey level.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(toTransform, 0, 0, paint);
        return grey;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }
}
