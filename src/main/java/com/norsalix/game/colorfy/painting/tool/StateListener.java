package com.norsalix.game.colorfy.painting.tool;

/**
 * Told when the cell numbers of the colouring layer come into view (zoomed in) or leave it.
 */
public interface StateListener {
    /**
     * true when the numbers come into view, false when they leave it.
     */
    void onVisibilityChanged(boolean visible);
}
