package com.norsalix.game.colorfy.painting.tool;

/**
 * One twinkle of the sparkle effect: a cell of the picture and the moment (0 to 1 of each cycle)
 * at which it shines brightest.
 */
public class Sparkle {
    public final int x;
    public final int y;
    /**
     * Fraction of a cycle in [0, 1), as SparkleFactory sets it.
     */
    public final float phase;

    public Sparkle(int x, int y, float phase) {
        this.x = x;
        this.y = y;
        this.phase = phase;
    }
}
