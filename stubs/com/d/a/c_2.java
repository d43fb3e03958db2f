/*
 * Stand-in for the outside particle library's particle system (obfuscated com.d.a.c_2, not served
 * by any registry): a(parent, interpolator) bursts copies of the bitmap out of the parent's centre
 * in every direction, at the speeds of the initializers in b, fading them out and removing them.
 */
package com.d.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.d.a.a.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class c_2 {
    private static final int PARTICLE_COUNT = 12;
    private static final long TIME_TO_LIVE = 800;

    /** Initializers applied to each particle. */
    public final List<Object> b = new ArrayList<>();
    /** Pixels per dp. */
    public final float c;
    private final Activity activity;
    private final Bitmap bitmap;

    public c_2(Activity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.c = activity.getResources().getDisplayMetrics().density;
    }

    public void a(final ViewGroup parent, Interpolator interpolator) {
        Random random = new Random();
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            float speed = 0;
            for (Object initializer : b) {
                if (initializer instanceof b_2) {
                    speed = ((b_2) initializer).a(random);
                }
            }
            double angle = random.nextDouble() * 2 * Math.PI;
            final ImageView particle = new ImageView(activity);
            particle.setImageBitmap(bitmap);
            parent.addView(particle, new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            particle.setTranslationX((parent.getWidth() - bitmap.getWidth()) / 2f);
            particle.setTranslationY((parent.getHeight() - bitmap.getHeight()) / 2f);
            particle.animate()
                    .translationXBy((float) (Math.cos(angle) * speed * TIME_TO_LIVE))
                    .translationYBy((float) (Math.sin(angle) * speed * TIME_TO_LIVE))
                    .alpha(0f)
                    .setDuration(TIME_TO_LIVE)
                    .setInterpolator(interpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            parent.removeView(particle);
                        }
                    });
        }
    }
}
