/*
 * Tool kinds, whose declaration order sets the 1-based effect codes.
 */
package com.norsalix.game.colorfy.painting.tool;

public enum ToolType {
  Bomb,
  Bucket,
  Brush,
  Hint,
    Wipe;
  }
