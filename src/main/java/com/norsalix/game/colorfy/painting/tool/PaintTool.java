/*
 * Base class for painting tools. It turns a cell tap into a change on the attached GridPicture,
 * queues a HintSpot on the host's outline layer, and shows or cancels the brush, bomb and hint
 * overlay effects on the paint layer. attach must run first, because every painting path reads
 * grid and reaches the outline layer through host. paint sends each cell either to the sandbox
 * rules in paintStep or to the guided rules in queuePaint, and both end in fillCell, which queues
 * the spot before writing the grid. Subclasses supply getType and override the touch and listener
 * hooks, which do nothing here, while progress listeners are held weakly and reached through
 * notifyListeners.
 */
package com.norsalix.game.colorfy.painting.tool;

import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ihs.commons.config.ConfigReader;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.picture.GameState;
import com.norsalix.game.colorfy.painting.ColoringLayer;
import com.norsalix.game.colorfy.painting.PaintLayer;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.render.OutlineLayer;
import com.norsalix.game.colorfy.painting.view.LongPressRippleView;
import com.norsalix.game.colorfy.painting.view.RippleCenterRunnable;
import com.norsalix.game.colorfy.painting.view.SingleBrushCompleteView;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRegion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PaintTool {
    private boolean enabled;
  /**
   * cellSize, offsetX and offsetY map touch pixels to cell indices in subclasses such as WipeTool,
   * as cell = floor((pixel - offset) / cellSize).
   */
  public float cellSize;
  public float offsetX;
  public float offsetY;
    /**
     * Read from config when the tool is built, with a default of 500. queuePaint passes it as the
     * third HintSpot argument when a tapped cell belongs to another group. colorSelection,
     * declared on the same line, holds the picked region, and its regionId is the current color.
     */
    private int continuedTimeMs = ConfigReader.getInt(500, new String[]{"Application", "continued_time"});public PictureRegion colorSelection;
  public ColoringLayer host;
  public PaintListener listener;
    public boolean locked = false;
  public GridPicture grid;
    /**
     * Guided mode skips cells that are already done and fills a cell whose group equals color. Any
     * other cell only gets a timed HintSpot in the current color, and the grid is left untouched.
     */
    private void queuePaint(int x, int y, int color) {
        if (!isCellDone(x, y)) {

            if (this.grid.getCellGroupId(x, y) == color) {
                fillCell(x, y, color);
            } else {
                getLayout().addSpot(new HintSpot(new Point(x, y), getCurrentColor(), continuedTimeMs));
            }
        }
    }
  /**
   * The tool holds its listeners through weak references so it does not keep them alive, and
   * addListener prunes the cleared entries.
   */
  private List<WeakReference<ProgressListener>> listeners = new ArrayList<>();
  /**
   * Sandbox mode ignores cells off the grid or in group 0. Take a group-5 cell tapped with color
   * 7: an empty cell gets a translucent 7, a second tap clears it back to 0, and a cell already
   * showing 5 is left alone.
   */
  private void paintStep(int x, int y, int color) {
    if (!isOutOfBounds(x, y) && grid.getCellGroupId(x, y) != 0) {
      // The eraser clears any colored cell whatever its color, and it skips uncolored cells so
      // that no empty spot is queued.
      if (getType() == ToolType.Wipe) {
        if (grid.getCellColor(x, y) != 0) {
          fillCell(x, y, 0);
        }
      } else {
        if (grid.getCellGroupId(x, y) == color) {
          fillCell(x, y, color);
        } else {
                    // A cell that already shows its correct color is protected from wrong-color
                    // taps.
                    if (grid.getCellGroupId(x, y) == grid.getCellColor(x, y)) {
                        return;
                    }
                    if (grid.getCellColor(x, y) != 0) {
                        fillCell(x, y, 0);
                    } else {
            // a wrong color is shown translucent
            int gridColor = Color.argb(102, Color.red(color), Color.green(color), Color.blue(color));
            fillCell(x, y, gridColor);
            Analytics.logWrongCell(grid.getId());
          }
        }

        // This runs for every in-bounds, non-eraser sandbox paint, so the first-sandbox-paint
        // event can fire more than once while the session count is 1.
        GameState.getInstance();
        if (GameState.getSessionCount() == 1) {
          Analytics.logFirstSandboxPaint();
        }
      }
    }
  }

  public abstract ToolType getType();

  // effectType is the 1-based position of the tool type
  public void cancelEffect(int effectType) {
        // Both lookups log an error and return instead of throwing when the host or its paint
        // layer is absent.
        if (getLayout() == null) {
            AdAnalytics.logError("getRectLayout_null_3");
            return;
        }
        OutlineLayer outline = getLayout();
        if (outline.paintLayer == null) {
            AdAnalytics.logError("mRender_is_null_4");
            return;
        }
        PaintLayer renderLayer = outline.paintLayer;

        // effectType 3 maps to values()[2], which is Brush, while 0 or any value above 5 throws
        // ArrayIndexOutOfBoundsException.
        switch(ToolType.values()[effectType - 1]) {
      case Bucket:
        break;
      case Brush:
          // Only a visible completeView is torn down, and a hidden or absent one is left as it is.
          if (renderLayer.completeView != null && renderLayer.completeView.getVisibility() == View.VISIBLE) {
              SingleBrushCompleteView completeView = renderLayer.completeView;
              if (completeView.sweepAnimator != null) {
                  // Listeners are removed before end(), so ending the sweep does not fire its end
                  // callbacks.
                  completeView.sweepAnimator.removeAllListeners();
                  completeView.sweepAnimator.end();
                  completeView.sweepAnimator.cancel();
              }
              if (completeView.fadeAnimation != null) {
                  completeView.fadeAnimation.cancel();
              }
              completeView.clearAnimation();

              renderLayer.completeView.setVisibility(View.GONE);
          }
        break;
      case Bomb:
      case Wipe:
      default:
        break;
    }
  }

  /**
   * fillCell needs an attached host, since getLayout returns null without one. The spot is queued
   * for drawing before the grid cell is updated.
   */
  public void fillCell(int x, int y, int color) {
    getLayout().addSpot(new HintSpot(new Point(x, y), color));
    grid.paintCell(x, y, color);
  }

    public void onTouchDown(MotionEvent event) {
    }

    // effectType is the 1-based position of the tool type
    public void showEffect(HintSpot spot, int effectType) {
    if (getLayout() == null) {
            AdAnalytics.logError("getRectLayout_null_2");
      return;
    }
        OutlineLayer outline = getLayout();
    if (outline.paintLayer == null) {
            AdAnalytics.logError("mRender_is_null_3");
      return;
    }
        PaintLayer renderLayer = outline.paintLayer;
    // Without an activity no overlay view can be created, so nothing is shown.
    if (!(renderLayer.activity != null)) {
      return;
    }

        switch (ToolType.values()[effectType - 1]) {
      case Brush:
        // The overlay view is created once and reused, so later calls only move and restyle it.
        if (renderLayer.completeView == null) {
          renderLayer.completeView = new SingleBrushCompleteView(renderLayer.activity);
          renderLayer.completeView.setBackgroundColor(renderLayer.activity.getResources().getColor(R.color.window_background));
          renderLayer.container.addView(renderLayer.completeView);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) renderLayer.completeView.getLayoutParams();
        // Cell coordinates become screen pixels here: cell x 4 at scale 20.5 with touchX 10 gives
        // a left margin of floor(92) = 92, and the view is ceil(20.5) = 21 pixels square, covering
        // one cell.
        layoutParams.leftMargin = (int) Math.floor(spot.position.x * renderLayer.currentScale + renderLayer.touchX);
        layoutParams.topMargin = (int) Math.floor(spot.position.y * renderLayer.currentScale + renderLayer.touchY);
        layoutParams.height = (int) Math.ceil(renderLayer.currentScale);
        layoutParams.width = (int) Math.ceil(renderLayer.currentScale);
        renderLayer.completeView.setLayoutParams(layoutParams);
        SingleBrushCompleteView completeView = renderLayer.completeView;
        float stroke = SingleBrushCompleteView.calcStrokeWidth(renderLayer.layerAlpha);
        completeView.paint.setStrokeWidth(stroke);
        SingleBrushCompleteView singleBrushCompleteView = renderLayer.completeView;
        int color = spot.color;
        singleBrushCompleteView.paint.setColor(color);
        renderLayer.completeView.setVisibility(View.VISIBLE);
        renderLayer.completeView.initSweepAnimation();
        renderLayer.completeView.sweepAnimator.start();
        break;
      case Bomb:
          if (renderLayer.longPressView == null) {
              renderLayer.longPressView = new LongPressRippleView(renderLayer.activity);
              // The ripple view is a fixed 130dp square whatever the zoom.
              int width = (int) DeviceUtils.dpToPx(130.0f);
              int height = (int) DeviceUtils.dpToPx(130.0f);
              RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(width, height);
              renderLayer.longPressView.setLayoutParams(newParams);
              renderLayer.container.addView(renderLayer.longPressView);
          }
          RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) renderLayer.longPressView.getLayoutParams();
          // The ripple is centered on the cell: with a cell origin of 92, a view 390 pixels wide
          // and scale 21, the left margin is 92 - 195 + 10 = -93.
          int leftMargin = (int) Math.ceil(spot.position.x * renderLayer.currentScale + renderLayer.touchX);
          int topMargin = (int) Math.ceil(spot.position.y * renderLayer.currentScale + renderLayer.touchY);
          rlParams.leftMargin = leftMargin - rlParams.width / 2 + (int) Math.ceil(renderLayer.currentScale) / 2;
          rlParams.topMargin = topMargin - rlParams.height / 2 + (int) Math.ceil(renderLayer.currentScale) / 2;
          renderLayer.longPressView.setLayoutParams(rlParams);
          LongPressRippleView longPressRippleView = renderLayer.longPressView;
          LongPressRippleView.initPaint(longPressRippleView.fillPaint);
          LongPressRippleView.initPaint(longPressRippleView.ringPaint);
          longPressRippleView.rippleRadius = DeviceUtils.dpToPx(30.0f);
          longPressRippleView.maxRadius = DeviceUtils.dpToPx(30.0f);
          longPressRippleView.radiusStep = DeviceUtils.dpToPx(2.0f);
          longPressRippleView.ticker.post(new RippleCenterRunnable(longPressRippleView));
        break;
      case Hint:
        // The hint frame is created once and then sized to exactly one cell, using the same
        // mapping as the brush.
        if (renderLayer.frame == null) {
          renderLayer.frame = new FrameLayout(renderLayer.activity);
          renderLayer.container.addView(renderLayer.frame);
        }
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) renderLayer.frame.getLayoutParams();
        relativeLayoutParams.leftMargin = (int) Math.floor(spot.position.x * renderLayer.currentScale + renderLayer.touchX);
        relativeLayoutParams.topMargin = (int) Math.floor(spot.position.y * renderLayer.currentScale + renderLayer.touchY);
        relativeLayoutParams.width = (int) Math.ceil(renderLayer.currentScale);
        relativeLayoutParams.height = (int) Math.ceil(renderLayer.currentScale);
        renderLayer.frame.setLayoutParams(relativeLayoutParams);
        // The ripple runnable is queued on the frame's message queue, so it runs after this call
        // returns.
        renderLayer.frame.post(new PaintLayer.RippleRunnable(renderLayer, spot));
        break;
      case Bucket:
      case Wipe:
      default:
        break;
    }
    }

    /**
     * The listener setters are empty hooks here, and WipeTool overrides setResetListener.
     */
    public void setProgressListener(ProgressListener listener) {
    }

    public void setActionListener(ActionListener listener) {
    }

    public void setResetListener(ResetListener listener) {
    }

    public void setStartListener(StartListener listener) {
    }

    /**
     * Call this before any painting or effect method, since all of them read grid or host.
     */
    public final void attach(ColoringLayer host, GridPicture grid) {
        this.host = host;
        this.grid = grid;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This is also true for group-0 cells when no color is selected, because getCurrentColor then
     * returns 0.
     */
    public final boolean matchesCurrentColor(int x, int y) {
    return grid.getCellGroupId(x, y) == getCurrentColor();
  }
  /**
   * The loop iterates over a copy, so a listener that registers another one during onProgress does
   * not cause a ConcurrentModificationException. Cleared references are skipped here, not removed.
   */
  protected final void notifyListeners(int progress) {
        for (WeakReference<ProgressListener> progressListenerWeakReference : new ArrayList<>(listeners)) {
            if (progressListenerWeakReference != null) {
                ProgressListener listener = progressListenerWeakReference.get();
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        }
  }

    public void onTouchMove(MotionEvent event) {
    }

  /**
   * Listeners are compared by identity, so the same instance is stored only once.
   */
  protected final void addListener(ProgressListener listener) {
    if (listener == null) {
      return;
    }

    // drops stale references while looking for a duplicate
    Iterator<WeakReference<ProgressListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      WeakReference<ProgressListener> objWeakReference = iterator.next();
      if (objWeakReference != null) {
        ProgressListener foundListener = objWeakReference.get();
        if (foundListener != null) {
          if (foundListener == listener) {
            return;
          }
          continue;
        }
      }
      // Only null or cleared references reach this point, because live entries that don't match
      // take the continue.
      iterator.remove();
    }

    WeakReference<ProgressListener> weakReference = new WeakReference<>(listener);
    listeners.add(weakReference);
  }

  private boolean isOutOfBounds(int x, int y) {
    // Valid cells run from 0 to width - 1 and from 0 to height - 1.
    return x < 0 || x >= grid.width || y < 0 || y >= grid.height;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Group-0 cells count as done, so they are never filled or hinted.
   */
  public final boolean isCellDone(int x, int y) {
        return grid.getCellColor(x, y) == grid.getCellGroupId(x, y) || grid.getCellGroupId(x, y) == 0;
  }



  /**
   * For an unfinished cell, cellList.get(0) requires getRegionCells to return at least one cell.
   * Each cell is drawn with its own getColor, while the grid writes the whole list with the first
   * cell's color.
   */
  public final void fillRegion(int x, int y) {
        if (!isCellDone(x, y)) {

            List<GridCell> cellList = grid.getRegionCells(x, y);

      OutlineLayer renderer = getLayout();
            GridPicture picture = this.grid;

      for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
        GridCell cell = cellList.get(cellIndex);
        renderer.drawCell(cell.x, cell.y, cell.getColor());
      }

      picture.paintCells(cellList, cellList.get(0).getColor());

      // onPaintEnd fires only after the grid has been written.
      if (listener != null) {
        listener.onPaintEnd();
      }
    }
  }

  public final int getCurrentColor() {
    return colorSelection != null ? colorSelection.regionId : 0;
  }

  /**
   * The sandbox flag is read on every call, so changing it switches the rules between taps.
   * onPaintStart fires after the cell has been handled, even when nothing changed.
   */
  public final void paint(int x, int y, int color) {
    if (SandBoxConfig.isSandBoxEnabled()) {
      paintStep(x, y, color);
    } else {
      queuePaint(x, y, color);
    }

        if (listener != null) {
            listener.onPaintStart();
        }
    }

  /**
   * cancelEffect and showEffect check for a null result and return early.
   */
  public final OutlineLayer getLayout() {
    if (host != null) {
      return host.previewRenderer;
    } else {
            AdAnalytics.logError("getRectLayout_null_1");
      return null;
    }
  }


  public interface PaintListener {
    void onPaintStart();
    void onPaintEnd();
  }

  public interface ProgressListener {
    void onProgress(int progress);
  }

  public interface ResetListener {
    void onReset();
  }

  public interface ActionListener {
    void onAction();
  }

  public interface StartListener {
    void onStart();
  }
}
