/*
 * Lists the grid cells a straight line crosses between two cells, taking both x values before both
 * y values. getLineCells picks a route by direction and slope. Lines that are neither axis-aligned
 * nor at exactly 45 degrees go to stepAlongX when shallower and to stepAlongY when steeper; these
 * intersect the segment joining the two cell centers with each grid line and collect cells in
 * order from start to end. Axis-aligned and 45-degree lines go to buildDiagonalCells with a
 * direction name, which leaves the endpoints out.
 */
package com.norsalix.game.colorfy.painting.line;

import com.norsalix.game.colorfy.picture.data.impl.GridCell;

import java.util.ArrayList;
import java.util.List;

public final class LineRasterizer
{
  /**
   * Two diagonally touching cells get the one cell that shares an edge with both. Longer 45-degree
   * lines get each interior diagonal cell plus two edge neighbours. Horizontal and vertical lines
   * get each cell strictly between the ends.
   */
  private static List<GridCell> buildDiagonalCells(float slope, int startX, int endX, int startY, int endY, String direction)
  {
    List<GridCell> cells = new ArrayList<>();
    int deltaX = startX - endX;
    int distanceX = Math.abs(deltaX);
    int directionIndex = -1;
    GridCell cell;
    // Example: start (2,5) and end (3,6) arrive as left_up_to_right_down, and only (3,5), the cell
    // beside the start, is added.
    if ((distanceX == 1) && (Math.abs(startY - endY) == 1))
    {
      switch (direction.hashCode())
      {
      default: 
        directionIndex = -1;
        break;
      case 921022397: 
        if (direction.equals("left_up_to_right_down")) {
          directionIndex = 0;
        }
        break;
      case 572324349: 
        if (direction.equals("left_down_to_right_up")) {
          directionIndex = 1;
        }
        break;
      case -99671017: 
        if (direction.equals("right_up_to_left_down")) {
          directionIndex = 2;
        }
        break;
      case 2083898281: 
        if (direction.equals("right_down_to_left_up")) {
          directionIndex = 3;
        }
        break;
      }
      switch (directionIndex)
      {
      default: 
        return cells;
      case 0: 
        cell = new GridCell(startX + 1, startY, 0);
        break;
      case 1: 
        cell = new GridCell(startX, startY - 1, 0);
        break;
      case 2: 
        cell = new GridCell(startX - 1, startY, 0);
        break;
      case 3: 
        cell = new GridCell(startX, startY - 1, 0);
      }
      cells.add(cell);
    }
    else if ((slope == 1.0D) || (slope == -1.0D))
    {
      switch (direction.hashCode())
      {
      default: 
        directionIndex = -1;
        break;
      case 921022397: 
        if (direction.equals("left_up_to_right_down")) {
          directionIndex = 0;
        }
        break;
      case 572324349: 
        if (direction.equals("left_down_to_right_up")) {
          directionIndex = 1;
        }
        break;
      case -99671017: 
        if (direction.equals("right_up_to_left_down")) {
          directionIndex = 2;
        }
        break;
      case 2083898281: 
        if (direction.equals("right_down_to_left_up")) {
          directionIndex = 3;
        }
        break;
      }
      int cellX;
      int cellY;
      int step;
      switch (directionIndex)
      {
      default: 
        break;
      case 0: 
        step = 1;
        // Example from (0,0) to (3,3): step 1 adds (1,1), (2,1), (1,0) and step 2 adds (2,2),
        // (3,2), (2,1). The endpoints are left out and no duplicate check is made, so (2,1)
        // appears twice.
        while (step < endX - startX)
        {
          cellX = startX + step;
          cellY = startY + step;
          cells.add(new GridCell(cellX, cellY, 0));
          cells.add(new GridCell(cellX + 1, cellY, 0));
          cells.add(new GridCell(cellX, cellY - 1, 0));
          step += 1;
        }
        break;
      case 1: 
        step = 1;
        while (step < endX - startX)
        {
          cellX = startX + step;
          cellY = startY - step;
          cells.add(new GridCell(cellX, cellY, 0));
          cells.add(new GridCell(cellX - 1, cellY, 0));
          cells.add(new GridCell(cellX, cellY - 1, 0));
          step += 1;
        }
        break;
      case 2: 
        step = 1;
        while (step < deltaX)
        {
          cellX = startX - step;
          cellY = startY + step;
          cells.add(new GridCell(cellX, cellY, 0));
          cells.add(new GridCell(cellX - 1, cellY, 0));
          cells.add(new GridCell(cellX, cellY - 1, 0));
          step += 1;
        }
        break;
      case 3: 
        step = 1;
        while (step < deltaX)
        {
          cellX = startX - step;
          cellY = startY - step;
          cells.add(new GridCell(cellX, cellY, 0));
          cells.add(new GridCell(cellX + 1, cellY, 0));
          cells.add(new GridCell(cellX, cellY - 1, 0));
          step += 1;
        }
        break;
      }
    }
    else
    {
      int step;
      // The loops stop one short of the end cell, so two neighbouring cells on an axis give an
      // empty list.
      if (startX == endX)
      {
        // From getLineCells, a vertical line with startY <= endY arrives as left_up_to_right_down
        // and counts y upward. One with startY > endY arrives as left_down_to_right_up and counts
        // y downward.
        if ((!direction.equals("left_up_to_right_down")) && (!direction.equals("right_up_to_left_down")))
        {
          step = 1;
          while (step < startY - endY)
          {
            cells.add(new GridCell(startX, startY - step, 0));
            step += 1;
          }
        }
        else
        {
          step = 1;
          while (step < endY - startY)
          {
            cells.add(new GridCell(startX, startY + step, 0));
            step += 1;
          }
        }
      }
      else if (startY == endY) {
        // Likewise, a horizontal line with startX < endX arrives as left_up_to_right_down and
        // counts x upward. One with startX > endX arrives as right_up_to_left_down and counts x
        // downward.
        if ((!direction.equals("left_up_to_right_down")) && (!direction.equals("left_down_to_right_up")))
        {
          step = 1;
          while (step < deltaX)
          {
            cells.add(new GridCell(startX - step, startY, 0));
            step += 1;
          }
        }
        else
        {
          step = 1;
          while (step < endX - startX)
          {
            cells.add(new GridCell(startX + step, startY, 0));
            step += 1;
          }
        }
      }
    }
    return cells;
  }
  
  public static List<GridCell> getLineCells(int startX, int endX, int startY, int endY)
  {
    List<GridCell> cells = new ArrayList<>();
    // The half-cell offsets cancel, so slope is dy/dx in float. It is infinite for a vertical line
    // and NaN when both cells coincide; neither equals plus or minus one. The axis checks below
    // send both to buildDiagonalCells, where a single cell yields an empty list.
    float slope = (endY + 0.5F - (startY + 0.5F)) / (endX + 0.5F - (startX + 0.5F));
    String direction;
    if ((startX <= endX) && (startY <= endY))
    {
      // In this quadrant the slope is positive, so slope below 1 means a shallow line stepped
      // along x.
      if ((slope != 1.0D) && (startX != endX) && (startY != endY))
      {
        if (slope < 1.0F) {
          return stepAlongX(startX, endX, startY, endY);
        }
        return stepAlongY(startX, endX, startY, endY);
      }
      direction = "left_up_to_right_down";
    }
    else if ((startX <= endX) && (startY >= endY))
    {
      if ((slope != -1.0D) && (startX != endX) && (startY != endY))
      {
        if (slope > -1.0F) {
          return stepAlongX(startX, endX, startY, endY);
        }
        return stepAlongY(startX, endX, startY, endY);
      }
      direction = "left_down_to_right_up";
    }
    else if ((startX >= endX) && (startY <= endY))
    {
      if ((slope != -1.0D) && (startX != endX) && (startY != endY))
      {
        if (slope > -1.0F) {
          return stepAlongX(startX, endX, startY, endY);
        }
        return stepAlongY(startX, endX, startY, endY);
      }
      direction = "right_up_to_left_down";
    }
    else
    {
      if ((startX < endX) || (startY < endY)) {
        return cells;
      }
      if ((slope != 1.0D) && (startX != endX) && (startY != endY))
      {
        if (slope < 1.0F) {
          return stepAlongX(startX, endX, startY, endY);
        }
        return stepAlongY(startX, endX, startY, endY);
      }
      direction = "right_down_to_left_up";
    }
    cells = buildDiagonalCells(slope, startX, endX, startY, endY, direction);
    return cells;
  }
  
  // True when the fractional part of the value is below one tenth.
  private static boolean isExactTenth(float value)
  {
    boolean result;
    // Example: 1.05 gives 10 on both sides and counts as exact, while 1.5 gives 10 against 15.
    if ((int)Math.floor(value) * 10 == (int)Math.floor(value * 10.0F)) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }
  
  /**
   * A linear scan, so collecting n cells costs on the order of n squared comparisons.
   */
  private static boolean isNewCell(List<GridCell> cells, int x, int y)
  {
    int i = 0;
    while (i < cells.size())
    {
      if ((x == cells.get(i).x) && (y == cells.get(i).y)) {
        return false;
      }
      i += 1;
    }
    return true;
  }
  
  // Walks the vertical grid lines between both cells and collects the cells on either side of each crossing.
  private static List<GridCell> stepAlongX(int startX, int endX, int startY, int endY)
  {
    // Centers are taken before any swap, and the crossing formula describes the same line either
    // way, so swapping only changes the order of the walk.
    float startCenterX = startX + 0.5F;
    float endCenterX = endX + 0.5F;
    float startCenterY = startY + 0.5F;
    float endCenterY = endY + 0.5F;
    List<GridCell> cells = new ArrayList<>();
    int reversed;
    if (startX > endX)
    {
      // When x decreases along the line, the walk starts at the end cell, and inserting at index 0
      // keeps the result ordered from start to end.
      reversed = 1;
      int swap = endX;
      endX = startX;
      startX = swap;
    }
    else
    {
      reversed = 0;
    }
    int lineX = startX + 1;
    while (lineX <= endX)
    {
      float crossY = (lineX - startCenterX) * (endCenterY - startCenterY) / (endCenterX - startCenterX) + startCenterY;
      // Example: start (0,0), end (3,1). Lines x = 1, 2 and 3 are crossed at y 0.667, 1.0 and
      // 1.333. The middle crossing has a fraction under a tenth and is skipped, giving (0,0),
      // (1,0), (2,1), (3,1).
      if (!isExactTenth(crossY))
      {
        int cellY = (int)Math.floor(crossY);
        int leftX = lineX - 1;
        if (isNewCell(cells, leftX, cellY)) {
          if (reversed != 0) {
            cells.add(0, new GridCell(leftX, cellY, 0));
          } else {
            cells.add(new GridCell(leftX, cellY, 0));
          }
        }
        if (isNewCell(cells, lineX, cellY)) {
          if (reversed != 0) {
            cells.add(0, new GridCell(lineX, cellY, 0));
          } else {
            cells.add(new GridCell(lineX, cellY, 0));
          }
        }
      }
      lineX += 1;
    }
    return cells;
  }
  
  // Walks the horizontal grid lines between both cells and collects the cells on either side of each crossing.
  private static List<GridCell> stepAlongY(int startX, int endX, int startY, int endY)
  {
    float startCenterX = startX + 0.5F;
    float endCenterX = endX + 0.5F;
    float startCenterY = startY + 0.5F;
    float endCenterY = endY + 0.5F;
    List<GridCell> cells = new ArrayList<>();
    int reversed;
    if (startY > endY)
    {
      reversed = 1;
      int swap = endY;
      endY = startY;
      startY = swap;
    }
    else
    {
      reversed = 0;
    }
    int lineY = startY + 1;
    while (lineY <= endY)
    {
      float crossX = (lineY - startCenterY) * (endCenterX - startCenterX) / (endCenterY - startCenterY) + startCenterX;
      // Each crossing of row line lineY adds the cells at rows lineY - 1 and lineY in column
      // floor(crossX), unless crossX lies within a tenth above a column line.
      if (!isExactTenth(crossX))
      {
        int cellX = (int)Math.floor(crossX);
        int lowerY = lineY - 1;
        if (isNewCell(cells, cellX, lowerY)) {
          if (reversed != 0) {
            cells.add(0, new GridCell(cellX, lowerY, 0));
          } else {
            cells.add(new GridCell(cellX, lowerY, 0));
          }
        }
        if (isNewCell(cells, cellX, lineY)) {
          if (reversed != 0) {
            cells.add(0, new GridCell(cellX, lineY, 0));
          } else {
            cells.add(new GridCell(cellX, lineY, 0));
          }
        }
      }
      lineY += 1;
    }
    return cells;
  }
}
