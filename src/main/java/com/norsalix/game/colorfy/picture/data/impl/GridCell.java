package com.norsalix.game.colorfy.picture.data.impl;

/**
 * One cell of the picture grid: its place, the colour it should get and the colour painted on it
 * (0 while unpainted).
 */
public class GridCell {
    public int x;
    public int y;
    public int color;
    public int paintedColor;

    public GridCell(int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int getPaintedColor() {
        return paintedColor;
    }

    /**
     * Compares the target colour, not the painted one.
     */
    public boolean matchesColor(int c) {
        return color == c;
    }
}
