package com.norsalix.game.colorfy.painting;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.norsalix.game.colorfy.painting.render.PaintItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A software scene: the layers a view draws on its Canvas, in order, after translating by
 * (translateX, translateY) and scaling by scale (pixels per cell).
 */
public class PaintCanvas {
    public Canvas canvas;
    /**
     * Layers are drawn in list order, so each one added later covers those before it. clearLayers
     * empties the whole scene.
     */
    public final List<PaintItem> layers = new ArrayList<>();
    public float scale = 1.0f;
    public float originalScale = 0.0f;
    public float translateX;
    public float translateY;
    public Matrix transformCache;

    public void addLayer(PaintItem layer) {
        layers.add(layer);
    }

    public void clearLayers() {
        layers.clear();
    }
}
