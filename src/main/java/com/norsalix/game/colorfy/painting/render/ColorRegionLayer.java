package com.norsalix.game.colorfy.painting.render;

import android.content.Context;
import android.graphics.Color;

import java.nio.FloatBuffer;

/**
 * The numbered cells under the paint: every cell of the picture as a grey square, darker for the
 * regions that come first in the palette (colorIndices holds each cell's 1-based region order,
 * pixelIndices its place as y * width + x).
 */
public class ColorRegionLayer extends PaintItem {
    private final int[] colorIndices;
    private final int[] pixelIndices;
    private final int width;
    private FloatBuffer points;

    public ColorRegionLayer(int[] colorIndices, int[] pixelIndices, int width, Context context) {
        this.colorIndices = colorIndices;
        this.pixelIndices = pixelIndices;
        this.width = width;
    }

    @Override
    public void init() {
        compileProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
        // Starting at 1 keeps the divisor above zero even for an empty palette or all-zero orders.
        int maxOrder = 1;
        for (int order : colorIndices) {
            maxOrder = Math.max(maxOrder, order);
        }
        float[] values = new float[pixelIndices.length * 6];
        for (int i = 0; i < pixelIndices.length; i++) {
            // Integer maths: order 1 of 4 gives 160 + 20 = 180, and the last region gives 240. The
            // two index arrays are read in step, so they must be the same length.
            int grey = 160 + 80 * colorIndices[i] / maxOrder;
            // With width 10, index 23 is the cell at (3, 2).
            putPoint(values, i, pixelIndices[i] % width, pixelIndices[i] / width, Color.rgb(grey, grey, grey));
        }
        points = toFloatBuffer(values);
    }

    @Override
    public void draw() {
        if (points != null) {
            drawPoints(points, pixelIndices.length, scale);
        }
    }
}
