/*
 * Stand-in for the outside GL rendering library's static render config
 * (com.base.render.RenderConfig), not served by any registry. GLRenderView fills it when its
 * surface changes size.
 */
package com.base.render;

public final class RenderConfig {
    /** Half the surface width and height in pixels: one unit of normalised device coordinates. */
    public static float halfWidth = 1f;
    public static float halfHeight = 1f;
    /** Pixels per GL unit (half the surface width). */
    public static float scale = 1f;

    private RenderConfig() {
    }
}
