/*
 * Draws one palette swatch for a PaintTool. The swatch is a colored square, drawn larger and
 * framed by a colored border when the pen is enabled. It shows the color's number, or a completion
 * icon once the pen is locked. All geometry is computed once from dimension resources around the
 * center of a pen_width by pen_height box, so drawing assumes the view has that size. setPen must
 * be called before the first draw, because onDraw reads pen without a null check. The pen's start
 * and reset callbacks only invalidate, so every visual state is rebuilt from the pen in onDraw.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.painting.tool.PaintTool;

public class PaintColorView extends View implements PaintTool.StartListener, PaintTool.ResetListener {

    private RectF normalRect = new RectF();
    private RectF selectedRect = new RectF();
    /**
     * Area for the completion bitmap shown when the pen is locked.
     */
    private RectF completeRect = new RectF();
    /**
     * Outline drawn around the swatch only while the pen is enabled.
     */
    private RectF boardRect = new RectF();
    private Paint normalPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint blackStrokePaint = new Paint();
    private PaintTool pen;
    private int penWidth;
    private int penHeight;
    private int centerX;
    private int centerY;
    private int colorSizeNormal;
    private int colorSizeSelected;
    private Matrix matrix = new Matrix();
    private Bitmap completeBitmap;
    private float textSizeNormal;
    private float textSizeSelected;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    public PaintColorView(Context context) {
        super(context);
        initSizes(context);
    }

    public PaintColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes(context);
    }

    public PaintColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes(context);
    }

    private void initSizes(Context context) {
        penWidth = context.getResources().getDimensionPixelSize(R.dimen.pen_width);
        penHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_height);
        colorSizeNormal = context.getResources().getDimensionPixelSize(R.dimen.pen_color_normal_size);
        colorSizeSelected = context.getResources().getDimensionPixelSize(R.dimen.pen_color_selected_size);
        // Center of the pen box. Every rectangle below is laid out around this point, not around
        // the view's measured size.
        centerX = penWidth / 2;
        centerY = penHeight / 2;
        // A square of the given side centered on the pen box. For example, a 100 by 120 box with
        // side 60 gives (20, 30, 80, 90).
        normalRect.set(centerX - colorSizeNormal / 2f, centerY - colorSizeNormal / 2f, centerX + colorSizeNormal / 2f, centerY + colorSizeNormal / 2f);
        selectedRect.set(centerX - colorSizeSelected / 2f, centerY - colorSizeSelected / 2f, centerX + colorSizeSelected / 2f, centerY + colorSizeSelected / 2f);
        // Trims the board by 3 and insets it 1.5 per side, leaving a path 6 px narrower than the
        // board. With a board of 80 and center 50 the rect spans 13 to 87, and the 3 px stroke
        // centered on it covers 11.5 to 88.5, inside the 10 to 90 board.
        int size = context.getResources().getDimensionPixelSize(R.dimen.pen_board_size) - 3;
        boardRect.set(centerX - size / 2f + 1.5f, centerY - size / 2f + 1.5f, centerX + size / 2f - 1.5f, centerY + size / 2f - 1.5f);
        initCompleteRect(context);
        matrix.setTranslate(DeviceUtils.dpToPx(16), DeviceUtils.dpToPx(30));
        // Two text sizes; onDraw switches between them with the pen's enabled state.
        textSizeNormal = DeviceUtils.spToPx(getContext(), 23.04f);
        textSizeSelected = DeviceUtils.spToPx(getContext(), 25f);
        textPaint.setTextSize(textSizeNormal);
        regularTypeface = ResourcesCompat.getFont(context, R.font.gotham_book);
        boldTypeface = ResourcesCompat.getFont(context, R.font.gotham_bold);
        textPaint.setTypeface(regularTypeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        blackStrokePaint.setColor(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(3);
    }

    /**
     * Weights the channels by perceived brightness (0.299, 0.587, 0.114) and ignores alpha. A
     * color counts as dark when darkness is at least 0.5. Pure red gives luminance 76.2 and
     * darkness 0.70, so it is dark and gets white text; pure green gives 149.7 and 0.41, so it
     * gets black text.
     */
    private static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (darkness < 0.5) ? false : true;
    }

    private void initCompleteRect(Context context) {
        int completeWidth = context.getResources().getDimensionPixelSize(R.dimen.pen_complete_width);
        int completeHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_complete_height);

        // Halves with integer division before the float conversion, so an odd size loses a pixel;
        // a width of 45 gives half-widths of 22.
        completeRect.set(centerX - completeWidth / 2, centerY - completeHeight / 2,
                centerX + completeWidth / 2, centerY + completeHeight / 2);
    }

    @Override
    public final void onStart() {
        invalidate();
    }

    @Override
    public final void onReset() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Logger.debug("PaintColorView", "onDraw " + pen.getType());
        Logger.debug("PaintColorView", "onDraw color = " + pen.getCurrentColor());

        // init stroke color
        int strokeColor = pen.getCurrentColor() == Color.WHITE ? Color.BLACK : pen.getCurrentColor();

        normalPaint.setColor(pen.getCurrentColor());
        strokePaint.setColor(strokeColor);
        textPaint.setColor(isDarkColor(pen.getCurrentColor()) ? Color.WHITE : Color.BLACK);

        // A white square also gets a black outline. Because the fill is drawn over the same rect
        // afterwards, it covers the inner half of the 3 px stroke and leaves 1.5 px showing
        // outside.
        if (pen.getCurrentColor() == Color.WHITE) {
            canvas.drawRect(pen.isEnabled() ? selectedRect : normalRect, blackStrokePaint);
        }

        // Enabled pens get the border, the larger square and bold, larger text. The border is
        // drawn first so the fill lies on top of it.
        if (pen.isEnabled()) {
            textPaint.setTypeface(boldTypeface);
            canvas.drawRect(boardRect, strokePaint);
            textPaint.setTextSize(textSizeSelected);
            canvas.drawRect(selectedRect, normalPaint);
        } else {
            textPaint.setTypeface(regularTypeface);
            canvas.drawRect(normalRect, normalPaint);
            textPaint.setTextSize(textSizeNormal);
        }

        if (pen.locked) {
            // The icon is chosen by the same darkness test as the text: the white icon on dark
            // colors, the black one on light colors.
            completeBitmap = BitmapFactory.decodeResource(
                    getResources(),
                    isDarkColor(pen.getCurrentColor()) ? R.drawable.btn_paint_complete_white : R.drawable.btn_paint_complete_black
            );
            canvas.drawBitmap(completeBitmap, null, completeRect, normalPaint);
        } else {
            // The baseline is dropped by a quarter of the normal text size plus 4 px to roughly
            // center the digits. For example, a 60 px normal size puts it at centerY + 19. The
            // normal size is used even when the larger selected text is drawn.
            canvas.drawText(Integer.toString(pen.colorSelection.startIndex), centerX, centerY + textSizeNormal / 4 + 4, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface DoubleTapListener {
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public final boolean onDoubleTap(final MotionEvent motionEvent) {
            return super.onDoubleTap(motionEvent);
        }
    };
    final GestureDetector gestureDetector = new GestureDetector(getContext(), this.gestureListener);
    private DoubleTapListener doubleTapListener;


    /**
     * Detaches this view from the previous pen so it no longer invalidates this view, then listens
     * to the new pen and redraws. The new pen must not be null, since it is dereferenced right
     * after assignment.
     */
    public final void setPen(final PaintTool pen) {
        if (this.pen != null) {
            this.pen.setStartListener(null);
            this.pen.setResetListener(null);
            Log.d("pentrace1","setPen: listener null "+this.pen.colorSelection.startIndex + " new pen "+pen.colorSelection.startIndex);
        }
        this.pen = pen;
        this.pen.setStartListener(this);
        this.pen.setResetListener(this);
        invalidate();
    }
}
