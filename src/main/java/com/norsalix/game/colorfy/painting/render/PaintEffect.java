/*
 * Draws one white point per sparkle through the point program. On every draw it works out each
 * point's alpha again from the clock, so it rises and falls over a one-second cycle.
 */
package com.norsalix.game.colorfy.painting.render;

import android.graphics.Color;
import android.os.SystemClock;

import com.norsalix.game.colorfy.painting.tool.Sparkle;

import java.util.List;

/**
 * The sparkle effect over the picture: each sparkle is a white point that brightens and fades
 * once a second, at its own phase.
 */
public class PaintEffect extends PaintItem {
    private static final long CYCLE_MS = 1000;
    private final List<Sparkle> sparkles;
    private float[] values;

    public PaintEffect(List<Sparkle> sparkles) {
        this.sparkles = sparkles;
    }

    @Override
    public void init() {
        compileProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
        // The buffer is sized once, from the list's size at init, so the sparkle list must keep
        // that size afterwards. Before init, values is null and draw does nothing.
        values = new float[sparkles.size() * 6];
    }

    @Override
    public void draw() {
        if (values == null) {
            return;
        }
        float time = (SystemClock.uptimeMillis() % CYCLE_MS) / (float) CYCLE_MS;
        for (int i = 0; i < sparkles.size(); i++) {
            Sparkle sparkle = sparkles.get(i);
            // A triangle wave of the time past phase: time 0.25 and phase 0.75 give (0.5) * 2 - 1
            // = 0, so shine is 1. Time equal to phase gives 0 * 2 - 1 = -1, so shine is 0.
            float shine = 1 - Math.abs(((time - sparkle.phase + 1) % 1) * 2 - 1);
            putPoint(values, i, sparkle.x, sparkle.y, Color.argb((int) (255 * shine), 255, 255, 255));
        }
        drawPoints(toFloatBuffer(values), sparkles.size(), scale / 2);
    }
}
