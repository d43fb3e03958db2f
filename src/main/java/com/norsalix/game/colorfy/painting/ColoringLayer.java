/*
 * Builds and coordinates the render items for coloring one grid picture. The constructor loads the
 * picture bitmap, makes a half-transparent grayscale copy, creates sparkles and derives the zoom
 * thresholds. prepare() then creates the GL items and registers them in the inherited scene list.
 * On each zoom or pan, updateItems maps the new scale to an alpha, cross-fades the pixel buffer
 * against the fill, hint and outline items, posts a hint-visibility change to the main thread, and
 * lets PaintLayer apply the transform. prepare() must run before updateItems, since the items
 * updateItems touches are created in prepare().
 */
package com.norsalix.game.colorfy.painting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.painting.tool.SparkleFactory;
import com.norsalix.game.colorfy.painting.tool.Sparkle;
import com.norsalix.game.colorfy.painting.tool.StateListener;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.render.ColorRegionLayer;
import com.norsalix.game.colorfy.painting.render.GuideRenderer;
import com.norsalix.game.colorfy.painting.render.MaskLayer;
import com.norsalix.game.colorfy.painting.render.OutlineLayer;
import com.norsalix.game.colorfy.painting.render.PaintEffect;
import com.norsalix.game.colorfy.painting.render.PaintItem;
import com.norsalix.game.colorfy.painting.texture.BrushLayer;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ColoringLayer extends PaintLayer {
    /**
     * Bounds of the zoom band over which alpha falls, as fractions of cellSize; updateItems
     * offsets both by scale.
     */
    private static final float alphaMax = com.ihs.commons.config.ConfigReader.getFloat(0.12f, new String[]{});
    private static final float alphaMin = com.ihs.commons.config.ConfigReader.getFloat(0.01f, new String[]{});
    public BrushLayer pixelBuffer;
    public ColorRegionLayer fillRenderer;
    public PaintEffect hintRenderer;
    public OutlineLayer outlineRenderer;
    private int[] colorIndices;
    private int[] pixelIndices;
    private Context context;
    private Bitmap templateBitmap;
    private Bitmap grayBitmap;
    private GridPicture template;
    /**
     * Alpha points lost per whole unit of scale inside the fade band; set in the constructor.
     */
    private int alphaSteps = 1;
    /**
     * Current fade value: 255 at or below the fade band and 0 above it. It is copied into the
     * pixel buffer, and its complement goes to the other items.
     */
    public int alpha = 0;
    private int width;// picture region width
    private int height;// picture region height

    private float scale = 0;

    /**
     * Last visibility reported to overlayCallback. It starts true, so the first report is a hide
     * once alpha is 100 or less.
     */
    boolean hintShown = true;
    private float cellSize = 0;

    /**
     * Region whose points become the outline; reset to 0 when out of range.
     */
    public int selectedIndex = 0;
    private List<Sparkle> sparkles = new ArrayList<>();
    private Paint paint = new Paint();
    public MaskLayer fillMask;
    public StateListener overlayCallback;
    public OutlineLayer previewRenderer;

    /**
     * Reads the tap-guide preference, which is true when it was never stored.
     */
    public static boolean shouldShowTapGuide() {
        return PrefsUtils.getBoolean("Show_Tap_Guide_Animation", true);
    }

    private GuideRenderer tapGuideTool;
    private WaveAnimator tapGuide;

    /**
     * Created on first use and kept; prepare() calls this before it uses the field directly.
     */
    private GuideRenderer getTapGuideTool() {
        if (this.tapGuideTool == null) {
            this.tapGuideTool = new GuideRenderer(new PointF(50, 50));
        }
        return this.tapGuideTool;
    }

    private ArrayList<HintSpot> createOutlineList() {
        ArrayList<HintSpot> outlineList = new ArrayList<>();
        // An index past the last region or below zero falls back to the first region.
        if (selectedIndex > template.getRegions().size() - 1 || selectedIndex < 0) {
            selectedIndex = 0;
        }
        for (Point p : ((PictureRegion) template.getRegions().get(selectedIndex)).points) {
            // Each point gets a gray marker with alpha 102 of 255, about 40% opaque.
            HintSpot hintSpot = new HintSpot(new Point(p.x, p.y), Color.argb(102, 136, 136, 136));
            outlineList.add(hintSpot);
        }
        return outlineList;
    }

    public ColoringLayer(GridPicture gridPicture, Context context) {
        this.context = context;
        template = gridPicture;
        templateBitmap = FileUtils.loadBitmap(gridPicture.project.getFilePath());
        width = gridPicture.width;
        height = gridPicture.height;

        paint.setColor(Color.BLACK);
        paint.setTextSize(0.5f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(ResourcesCompat.getFont(this.context, R.font.gotham_book));

        // ARGB_4444 keeps four bits per channel.
        Bitmap greyTemplate = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(greyTemplate);
        Paint greyPaint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 removes color, and drawing with alpha 128 leaves the copy about half
        // transparent.
        colorMatrix.setSaturation(0);
        greyPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        greyPaint.setAlpha(128);// 50% transparent
        canvas.drawBitmap(templateBitmap, 0, 0, greyPaint);
        grayBitmap = greyTemplate;
        sparkles = new SparkleFactory().create(gridPicture.getRegions(), width, height);
        // Pixels per picture cell when the picture fits the screen width minus a 50dp margin. For
        // a 1080px screen where 50dp is 150px and a 93-cell-wide picture, (1080 - 150) / 93 = 10.
        scale = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(50f)) / this.grayBitmap.getWidth();
        // One-eighth of the screen width less the fit scale; with the numbers above, 135 - 10 =
        // 125.
        cellSize = DeviceUtils.getScreenWidth() / 8.0f - (float) scale;
        // Spreads 255 over the band width so alpha nears 0 at the upper bound. With cellSize 125
        // and bounds 0.01 and 0.12, the band is 13.75 wide and steps is (int) 18.5 = 18.
        alphaSteps = (int) (255.0f / (cellSize * (alphaMax - alphaMin)));
    }

    public final WaveAnimator getTapGuide() {
        if (tapGuide == null) {
            tapGuide = new WaveAnimator(getTapGuideTool());
        }
        return tapGuide;
    }

    @Override
    public final void onScaleChanged(float newScale) {
        super.onScaleChanged(newScale);
    }

    @Override
    public final void setTouchPoint(float x, float y) {
        super.setTouchPoint(x, y);
    }

    @Override
    public final void updateItems(float newScale, float offsetX, float offsetY) {
        super.onScaleChanged(newScale);
        super.setTouchPoint(offsetX, offsetY);
        // The pixel layer fades in as the scale passes from the lower to the upper threshold.
        int alphaValue = 0;
        // Inside the band, alpha falls by alphaSteps for each whole unit above the lower bound.
        // With scale 10, the lower bound is 11.25 and the upper is 25, so a newScale of 20 gives
        // 255 - 8 * 18 = 111; for a positive cellSize the result stays within 0 to 255.
        if (alphaMin * cellSize + scale < newScale && alphaMax * cellSize + scale > newScale) {
            alphaValue = 255 - (((int) (newScale - (alphaMin * cellSize + scale))) * alphaSteps);
        } else if (alphaMin * cellSize + scale >= newScale) {
            // Reached at or below the lower bound; above the upper bound, alphaValue keeps its
            // initial 0.
            alphaValue = 255;
        } else {
            float upperLimit = alphaMax * cellSize + scale;
            int comparison = upperLimit < newScale ? -1 : (upperLimit == newScale ? 0 : 1);
        }
        // setAlpha stores into both layerAlpha and this.alpha, which the posted runnable and the
        // item updates below read.
        setAlpha(alphaValue);

        // Posted to the main thread for the UI callback; the runnable reads alpha when it runs,
        // not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // Alpha 100 is the switch point. hintShown flips only when a callback exists, so
                // without one the change is reported on a later update.
                if (alpha > 100 && !hintShown) {
                    if (overlayCallback != null) {
                        overlayCallback.onVisibilityChanged(true);
                        hintShown = true;
                    }
                } else if (alpha <= 100 && hintShown) {
                    if (overlayCallback != null) {
                        overlayCallback.onVisibilityChanged(false);
                        hintShown = false;
                    }
                }
            }
        });

        // Cross-fade: the pixel buffer takes alpha while the fill, hint and outline items take its
        // complement, so at alpha 111 they get 144.
        this.pixelBuffer.setAlpha(this.alpha);
        this.fillRenderer.setAlpha(255 - this.alpha);
        this.hintRenderer.setAlpha(255 - this.alpha);
        this.outlineRenderer.setAlpha(255 - this.alpha);
        // Applies offsets and scale to every unlocked item after the alphas are set.
        super.updateItems(newScale, offsetX, offsetY);
    }

    @Override
    public final void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.alpha = alpha;
    }

    @Override
    public final void addItem(PaintItem paintItem) {
        super.addItem(paintItem);
    }

    /**
     * True once the zoom passes the lower bound of the fade band.
     */
    public final boolean isFading() {
        return this.alpha < 255;
    }

    /**
     * The guide appears only while the layer is fading and the preference allows it.
     */
    public final boolean shouldShowGuide() {
        return isFading() && shouldShowTapGuide();
    }

    public final @Override
    void requestRedraw() {
        super.requestRedraw();
    }

    /**
     * Each item is created once and kept, while its GL setup (setupProgram or init) runs on every
     * call. The scene list is then rebuilt so no item is added twice.
     */
    public final void prepare() {
        if (this.pixelBuffer == null) {
            this.pixelBuffer = new BrushLayer(this.template.getThumbnail());
            this.pixelBuffer.updatePositions(this.template.width * 1, this.template.height * 1);
        }
        this.pixelBuffer.setupProgram();
        if (this.fillRenderer == null) {
            Integer color = Integer.valueOf(-1);
            List<Integer> colorPalettes = new ArrayList<>();
            int length = 0;
            // The arrays are sized by the total point count of all regions, which must be at least
            // the number of non-null cells scanned below.
            for (PictureRegion region : this.template.getRegions()) {
                length += region.points.length;
            }
            this.colorIndices = new int[length];
            this.pixelIndices = new int[length];
            int i = 0;
            // Caches the region index for each color, so getRegionIndex runs once per distinct
            // color.
            HashMap map = new HashMap<>();
            // Row-major scan, so entries come out in row order and colorIndices stays parallel to
            // pixelIndices.
            for (int y = 0; y < this.template.height; y++) {
                for (int x = 0; x < this.template.width; x++) {
                    GridCell cell = this.template.getCell(x, y);
                    if (cell != null) {
                        Integer order = (Integer) map.get(cell.getColor());
                        if (order == null) {
                            order = Integer.valueOf(this.template.getRegionIndex(cell.getColor()));
                            map.put(cell.getColor(), order);
                        }
                        this.colorIndices[i] = order.intValue();
                        // Flat pixel index; for example, x 3 and y 2 on a width of 10 give 23.
                        this.pixelIndices[i] = (this.template.width * y) + x;
                        i++;
                    }
                }
            }
            this.fillRenderer = new ColorRegionLayer(this.colorIndices, this.pixelIndices, this.template.width, this.context);
        }
        this.fillRenderer.init();
        if (this.hintRenderer == null) {
            this.hintRenderer = new PaintEffect(this.sparkles);
        }
        this.hintRenderer.init();
        if (this.outlineRenderer == null) {
            this.outlineRenderer = new OutlineLayer(createOutlineList(), this.template.width, this.template.height);
            this.outlineRenderer.updatePositions(this.template.width * 1, this.template.height * 1);
        }
        this.outlineRenderer.setupProgram();

        if (this.previewRenderer == null) {
            this.previewRenderer = new OutlineLayer(this.template.getBitmapCopy());
            this.previewRenderer.updatePositions(this.template.width * 1, this.template.height * 1);
        }
        this.previewRenderer.setupProgram();

        // Replaced with a new mask on every call, unlike the other items.
        this.fillMask = new MaskLayer();

        getTapGuideTool();
        this.tapGuideTool.init();
        // Locked so updateItems leaves the guide's transform alone until WaveAnimator unlocks it.
        this.tapGuideTool.locked = true;

        // Cleared before re-adding so repeated calls keep one copy of each item; super.addItem
        // also points each item back at this layer.
        this.sceneItems.clear();
        super.addItem(this.fillRenderer);
        super.addItem(this.pixelBuffer);
        super.addItem(this.hintRenderer);
        super.addItem(this.outlineRenderer);
        super.addItem(this.previewRenderer);
        super.addItem(this.tapGuideTool);
    }
}
