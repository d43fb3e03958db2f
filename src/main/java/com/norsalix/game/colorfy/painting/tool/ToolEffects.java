package com.norsalix.game.colorfy.painting.tool;

/**
 * What the painting screen does when a prop button is tapped, with the prop's tool.
 */
public interface ToolEffects {
    void onPropClicked(PaintTool tool);
}
