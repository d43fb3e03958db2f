/*
 * Draws a horizontal progress bar with "progress/max" centred over it. The text is dark over the
 * empty part of the bar and white over the filled part. onDraw first draws the dark text onto the
 * view. It then draws the same text into an offscreen bitmap and paints a white rectangle as wide
 * as the filled part using SRC_IN, so only the glyph pixels under the fill turn white. That bitmap
 * is composited on top. Both constructors call initPaint once to set the drawables and the text
 * paint.
 */
package com.norsalix.game.colorfy.activities.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;

/**
 * 进度条
 */
public class CustomProgressBar extends ProgressBar {

    private Context context;
    private Paint textPaint;
    /**
     * SRC_IN keeps only the pixels where the destination already has content. It is set on
     * textPaint only for the white-rectangle step and cleared at the end of onDraw.
     */
    private PorterDuffXfermode xferMode;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public CustomProgressBar(Context context) {
        // Without attributes, the horizontal style is passed explicitly so the bar draws as a
        // horizontal bar.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initPaint();
    }


    private void initPaint() {
        setIndeterminate(false);
        setIndeterminateDrawable(ContextCompat.getDrawable(context, android.R.drawable.progress_indeterminate_horizontal));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.exp_bg));

        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(DeviceUtils.spToPx(context, 12.0F));
        textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.gotham_book));
        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    private String getText() {
        return getProgress() + "/" + getMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String text = getText();
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textPaint.setColor(0xff020202);
        // Subtracting the centre of the measured glyph box centres the visible text, not its
        // origin. For a width of 200 and a bounds centreX of 20, x is 100 - 20 = 80. The same
        // applies vertically, where centreY is negative, which moves the baseline down.
        final float drawStartx = getWidth() / 2 - bounds.centerX();
        final float drawStarty = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, drawStartx, drawStarty, textPaint);


        // A bitmap the size of the view is created on every draw and recycled at the end of the
        // same call.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasText = new Canvas(bitmap);
        canvasText.drawText(text, drawStartx, drawStarty, textPaint);
        textPaint.setXfermode(xferMode);
        textPaint.setColor(0xffffffff);
        // Integer maths, multiplying before dividing: width 300, progress 50 and max 200 give
        // 15000 / 200 = 75 pixels. A max of 0 makes this division throw ArithmeticException.
        final float r = getWidth() * getProgress() / getMax();
        final RectF rectF = new RectF(0, 0, r, getHeight());
        canvasText.drawRect(rectF, textPaint);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // The transfer mode is reset so the next draw's first text pass paints normally.
        textPaint.setXfermode(null);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
