package com.norsalix.game.colorfy.painting.render;

/**
 * The fill mask of the colouring layer: an item that shows nothing until cells are added to it.
 */
public class MaskLayer extends PaintItem {
}
