package com.norsalix.game.colorfy.painting.render;

import android.graphics.PointF;

/**
 * The tap guide: a dot on the cell to tap with two rings pulsing out of it (WaveAnimator drives
 * it). Sizes are in cells, colours ARGB; the two rings are drawn as large translucent points.
 */
public class GuideRenderer extends PaintItem {
    private PointF center;
    private float radius;
    private int color;
    private float ringRadiusA;
    private int ringColorA;
    private float ringRadiusB;
    private int ringColorB;
    /**
     * Three points (ring B, ring A, dot) times the six floats putPoint writes for each.
     */
    private final float[] values = new float[18];

    public GuideRenderer(PointF center) {
        this.center = center;
    }

    @Override
    public void init() {
        compileProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
    }

    /**
     * Only stores the values; refresh asks for the frame that shows them.
     */
    public void updateWave(PointF center, float radius, int color, float ringRadiusA, int ringColorA, float ringRadiusB, int ringColorB) {
        this.center = center;
        this.radius = radius;
        this.color = color;
        this.ringRadiusA = ringRadiusA;
        this.ringColorA = ringColorA;
        this.ringRadiusB = ringRadiusB;
        this.ringColorB = ringColorB;
    }

    /** Asks the layer holding the guide for a new frame. */
    public void refresh() {
        if (paintLayer != null) {
            paintLayer.requestRedraw();
        }
    }

    @Override
    public void draw() {
        // Nothing is drawn while the item is locked, or before it has a center.
        if (locked || center == null) {
            return;
        }
        // center is the middle of a cell, the points are placed by their cell's corner
        putPoint(values, 0, center.x - 0.5f, center.y - 0.5f, ringColorB);
        putPoint(values, 1, center.x - 0.5f, center.y - 0.5f, ringColorA);
        putPoint(values, 2, center.x - 0.5f, center.y - 0.5f, color);
        // Points are drawn in index order, so the dot lands on top of the rings. All three share
        // one size, the largest diameter in pixels: radius 1.5 at scale 20 gives 60.
        drawPoints(toFloatBuffer(values), 3, 2 * scale * Math.max(radius, Math.max(ringRadiusA, ringRadiusB)));
    }
}
