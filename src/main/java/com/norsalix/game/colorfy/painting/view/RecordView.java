/*
 * Replays how a picture was coloured, on a SurfaceView. setPictureData must run before start: it
 * loads the picture, builds a PaintCanvas with a thumbnail action layer under an outline layer,
 * and fits the scale to the screen height. start resets the counters and layers, spreads the
 * painted cells over 20 ms ticks so the reveal takes about five seconds at most, and posts
 * drawRunnable on the ticker. drawRunnable adds one HintSpot per cell; when all cells are added it
 * either hands over to stepRunnable, which cycles the frames recorded in the StrokeStepper, or
 * reports completion. Each redraw is a what-1 message that invalidateHandler turns into
 * invalidate().
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.export.StrokeStepper;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.DimensionUtils;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.painting.PaintCanvas;
import com.norsalix.game.colorfy.painting.layer.PaintActionList;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.render.OutlineLayer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RecordView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = RecordView.class.getSimpleName();

    /**
     * Limit for loopIndex; stepRunnable stops the replay when loopIndex equals this on reaching
     * the last frame.
     */
    private final int maxLoops = com.ihs.commons.config.ConfigReader.getInt(5, new String[]{});
    /**
     * Counts passes through the recorded frames; start resets it to 0.
     */
    private int loopIndex;

    // 当前cell的索引
    private int cellIndex = 0;

    private Picture pictureFile;

    // 此张图中需要绘制的Grid
    private List<GridCell> cells = null;

    // 是否从流中回放涂色过程
    private boolean useStream = false;

    //记录上色的Stepper
    private StrokeStepper stepper;

    /**
     * Holds the transform and layer list that onDraw reads.
     */
    private PaintCanvas paintCanvas;
    /**
     * Receives one HintSpot per painted cell during the reveal.
     */
    private OutlineLayer paintLayer;
    private PaintActionList actions;

    /**
     * Runs both runnables, and its what-1 messages reach invalidateHandler, which it is built
     * with.
     */
    public com.common.os.handler.MessageTimer ticker;

    // 每次绘制的cell的数量
    private int cellsPerFrame = 1;

    private RecordCompleteListener completeListener;

    public RecordView(Context context) {
        super(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordCompleteListener(RecordCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * Requires setPictureData first, because the layers, cells, ticker and stepper are created
     * there.
     */
    public final void start() {
        loopIndex = 0;
        cellIndex = 0;

        paintLayer.clear();
        paintCanvas.clearLayers();
        // Order matters: onDraw draws layers in list order, so the thumbnail goes under the
        // outline layer.
        paintCanvas.addLayer(actions);
        paintCanvas.addLayer(paintLayer);

        // With no cells the layers are set but nothing is posted, so the listener is never called.
        if(cells.size() == 0) {
            return ;
        }

        int msPerFrame = 20;
        int maxEllapseTime = 5000;
        // 总耗时不能超过5秒
        if(cells.size() * msPerFrame > maxEllapseTime) {
            // E.g. 400 cells × 20 ms = 8000 > 5000, so ceil(8000 / 5000) = 2 cells per tick,
            // giving 200 ticks or 4000 ms; at 250 cells, 5000 is not greater, so it stays at 1.
            cellsPerFrame = (int) Math.ceil((double) cells.size() * msPerFrame / maxEllapseTime);
        } else {
            cellsPerFrame = 1;
        }

        if (useStream) {
            try {
                final FileInputStream fis = new FileInputStream(pictureFile.getRecordPath());
                stepper.load(fis);
            } catch (Exception e) {
                e.printStackTrace();
                // If the record file can't be read, the replay falls back to the reveal only.
                useStream = false;
            }
        }

        // First reveal tick runs without delay.
        ticker.post(drawRunnable);
    }

    private Handler.Callback invalidateHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what 1 causes a redraw, but every message is reported as handled.
            if (msg.what == 1) {
                RecordView.this.invalidate();
            }
            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        // Translation first, so it is in screen pixels, while the scale applies to picture
        // coordinates.
        canvas.translate(paintCanvas.translateX, paintCanvas.translateY);
        canvas.scale(paintCanvas.scale, paintCanvas.scale);
        // Set before the loop because the layers draw onto paintCanvas.canvas.
        paintCanvas.canvas = canvas;
        for (int i = 0; i < paintCanvas.layers.size(); i++) {
            if (!paintCanvas.layers.get(i).hidden) {
                paintCanvas.layers.get(i).draw(paintCanvas.canvas);
            }
        }
    }

    // 绘制Picture
    public void setPictureData(String fName) {
        pictureFile = PictureRepositoryImpl.getInstance().getPicture(fName);
        // Stepper playback runs only when a record file exists and is valid.
        useStream = pictureFile.hasRecordFile() && pictureFile.isRecordValid();

        // Throws ClassCastException if the picture info is not a GridPicture.
        GridPicture gridPicture = (GridPicture) pictureFile.getPictureInfo();

        getHolder().addCallback(this);
        // A SurfaceView skips onDraw unless told it draws.
        setWillNotDraw(false);

        int width = gridPicture.width;
        int height = gridPicture.height;

        // Picture height on screen over picture width: e.g. screen 1920 with dimens 600 and 1200
        // gives 960 px, and width 480 gives scale 2.0.
        float scale = (float) (DeviceUtils.getScreenHeight()
                * DimensionUtils.getPixelSize(R.dimen.record_activity_picture_height)
                / DimensionUtils.getPixelSize(R.dimen.record_activity_design_height))/ width;
        // The order of this list is the order in which cells appear.
        cells = gridPicture.painted;

        ticker = new com.common.os.handler.MessageTimer(invalidateHandler);
        paintCanvas = new PaintCanvas();
        stepper = new StrokeStepper();
        paintLayer = new OutlineLayer(new ArrayList<HintSpot>(), width, height);
        actions = new PaintActionList(gridPicture.getThumbnail());

        // 首次设置缩放时保留原始缩放值
        if (paintCanvas.originalScale == 0.0F) {
            paintCanvas.originalScale = paintCanvas.scale;
        }
        paintCanvas.scale = scale;
        paintCanvas.transformCache = null;
        // Zero translation puts the picture at the top-left of the view.
        paintCanvas.translateX = 0.0F;
        paintCanvas.translateY = 0.0F;
    }

    /**
     * Each tick shows only the stepper's current frame, asks for a redraw, schedules the next tick
     * with the current frame's delay, then advances.
     */
    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            paintCanvas.clearLayers();
            paintCanvas.addLayer(new PaintActionList(stepper.getCurrentFrame()));

            ticker.sendEmptyMessage(1);

            ticker.postDelayed(this, stepper.getCurrentDelay());

            stepper.advance();
            // loopIndex rises each time the last frame is reached; the matching pass cancels the
            // tick posted above.
            if (stepper.getFrameIndex() == stepper.getFrameCount() - 1) {
                if (loopIndex == maxLoops) {
                    ticker.removeCallbacks(this);
                    // Needs setRecordCompleteListener to have been called, as does the non-stream
                    // path below.
                    completeListener.onComplete();
                    paintCanvas.clearLayers();
                    // After the last pass the view returns to the outline layer alone.
                    paintCanvas.addLayer(paintLayer);
                    ticker.sendEmptyMessage(1);
                }
                loopIndex++;
            }
        }
    };

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            int i = 0;
            // cellIndex persists across ticks, so each tick adds the next cellsPerFrame cells, or
            // fewer on the last one.
            while (i < cellsPerFrame && cellIndex < cells.size()) {
                paintLayer.addSpot(new HintSpot(new Point(cells.get(cellIndex).x, cells.get(cellIndex).y), cells.get(cellIndex).getColor()));
                cellIndex++;
                i++;
            }

            ticker.sendEmptyMessage(1);

            if (cellIndex == cells.size()) {
                ticker.removeCallbacks(this);

                if (useStream) {
                    // First recorded frame is shown after that frame's own delay.
                    ticker.postDelayed(stepRunnable, stepper.getDelayAt(0));
                } else {
                    completeListener.onComplete();
                }
            } else {
                // Same 20 ms as msPerFrame in start, which the five-second budget relies on.
                ticker.postDelayed(this, 20);
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Drops every pending tick and redraw, stopping whichever runnable is active.
        ticker.removeCallbacksAndMessages(null);
    }

    public interface RecordCompleteListener {
        void onComplete();
    }
}
